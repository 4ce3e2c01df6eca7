/*
 * Holds a person's identity id and five name parts as plain strings, which can be filled from XML,
 * from a Parcel, through setters or through the indexed KvmSerializable property methods. XML
 * parsing runs as a chain: FromXmlString builds a JDOM Document, FromXmlDoc checks that it has a
 * root element, and FromXmlElement reads each named child's trimmed text. JDOM parse and I/O
 * errors are printed and give a null result. A wrong element name or a childless element raises
 * IllegalArgumentException instead. The Parcel constructor, writeToParcel and the property indices
 * 0 to 5 all use the same field order: id, first, middle, last, title, suffix.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evberel.helper.SIGNificantLog;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Hashtable;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.xml.sax.InputSource;

/**
 * The <IdentityInformation> object, holding the identity id and the
 * name parts (first, middle and last name, title and suffix) of a person.
 */
public class IdentityInformation implements Parcelable, Serializable, KvmSerializable {

	/**
	 * Java serialization checks this value, so changing it stops existing serialized instances
	 * from being read back.
	 */
	private static final long serialVersionUID = 9216455325337146498L;

	public static final String XmlName = "IdentityInformation";

	public static final String XmlRootNode = XmlName;

	public static final String XmlNameIdentityId = "IdentityId";
	
	public static final String XmlNameFirstName = "FirstName";

	public static final String XmlNameMiddleName = "MiddleName";
	
	public static final String XmlNameLastName = "LastName";
	
	public static final String XmlNameTitle = "Title";
	
	public static final String XmlNameSuffix = "Suffix";
	
	/**
	 * None of the six name fields is validated, so any of them may be null, for example when the
	 * matching XML child is absent.
	 */
	private String mIdentityId;
	
	private String mFirstName;
	
	private String mMiddleName;
	
	private String mLastName;
	
	private String mTitle;
	
	private String mSuffix;
	
	/**
     * public constructor
     */
	public IdentityInformation() {
		//empty
	}
	
	/**
	 * public constructor
	 * 
	 * @param identityId
	 * @param firstName
	 * @param middleName
	 * @param lastName
	 * @param title
	 * @param suffix
	 */
	public IdentityInformation(String identityId, String firstName, String middleName, String lastName, String title, String suffix) {
		mIdentityId = identityId;
		mFirstName  = firstName;
		mMiddleName = middleName;
		mLastName   = lastName;
		mTitle      = title;
		mSuffix     = suffix;
	}

	public String getIdentityId() {
		return mIdentityId;
	}

	public void setIdentityId(String identityId) {
		mIdentityId = identityId;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public String getMiddleName() {
		return mMiddleName;
	}

	public void setMiddleName(String middleName) {
		mMiddleName = middleName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getSuffix() {
		return mSuffix;
	}
	
	public void setSuffix(String suffix) {
		mSuffix = suffix;
	}

	/**
	 * The title and the middle name are added only when non-empty, but the first name is always
	 * appended. A null first name therefore appears as the text "null". Example: title "Dr", first
	 * "Anna", empty middle gives "Dr Anna".
	 */
	public String getTitleAndFirstNameAsString() {
		StringBuilder returnString = new StringBuilder();
		if (!TextUtils.isEmpty(mTitle)){
			returnString.append(mTitle).append(" ");
		}
		returnString.append(mFirstName);
		if (!TextUtils.isEmpty(mMiddleName)) {
			returnString.append(" ").append(mMiddleName);
		}
	
		return returnString.toString();
	}
	
	/**
	 * The last name is always appended, so a null last name gives "null". The suffix follows after
	 * one space only when non-empty. Example: "Smith" with suffix "Jr" gives "Smith Jr", and with
	 * an empty suffix gives "Smith".
	 */
	public String getLastNameAndSuffixAsString() {
		StringBuilder returnString = new StringBuilder();
		returnString.append(mLastName);
		if (!TextUtils.isEmpty(mSuffix)) {
			returnString.append(" ").append(mSuffix);
		}
		return returnString.toString();
	}


	/**
     * Parse the string to build the IdentityInformation Object
     * 
     * @param in - the XML formatted string. 
     * @return IdentityInformation, or null if the string could not be parsed
     * @throws IllegalArgumentException
     * @throws InvalidWorkstepinformationException
     * @throws UnsupportedWorkstepinformationException
     */
	public static IdentityInformation FromXmlString(String in) throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException {
		// The entity resolver set on this parser answers every external entity with empty content,
		// so a DOCTYPE reference does not pull data from outside the string.
		SAXBuilder parser = new SAXBuilder();
		// external entities are never loaded
		parser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		// Stays null when the build throws JDOMException or IOException, because those are only
		// printed below.
		IdentityInformation identityInformation = null;
		try {
			// A null input fails in the StringReader constructor. The IllegalArgumentException and
			// workstep exceptions raised by FromXmlElement are not caught here and reach the
			// caller.
			identityInformation = FromXmlDoc(parser.build(new StringReader(in)));
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return identityInformation;
	}
	
	/**
     * Parse an XML Document object to build the IdentityInformation Object
     * 
     * @param doc - the XML Document object  
     * @return IdentityInformation, or null if no valid root element was found
     * @throws IllegalArgumentException
     * @throws InvalidWorkstepinformationException
     * @throws UnsupportedWorkstepinformationException
     */
	public static IdentityInformation FromXmlDoc(Document doc) throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException {
		try {
			// verify valid Root Element
			Element element = doc.getRootElement();
			// Calls FromXmlElement only when the element is present and is the document root.
			if ((element != null) && (element.isRootElement())) {
				return FromXmlElement(element);
			} else {
				// This exception is caught just below, so a missing root ends in a null return
				// rather than an exception.
				throw new JDOMException("Parsing IdentityInformationXml: wrong or no root element found");
			}
		} catch (JDOMException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 
	 * @param element - the <IdentityInformation> element
	 * @return the IdentityInformation object described by the element passed
	 * @throws UnsupportedWorkstepinformationException
	 * @throws InvalidWorkstepinformationException
	 */
	public static IdentityInformation FromXmlElement(
			Element element) throws UnsupportedWorkstepinformationException,
			InvalidWorkstepinformationException {
		IdentityInformation identityInformation = new IdentityInformation();

		// The element name must match "IdentityInformation" exactly, including case.
		if (element.getName().equals(XmlName)) {
			// At least one child element is required. Which children are present is not checked,
			// so any single child passes.
			if (!element.getChildren().isEmpty()) {
				try {
					// getChildTextTrim returns null for an absent child, so missing parts simply
					// stay null. Only an IllegalArgumentException raised while reading is turned
					// into InvalidWorkstepinformationException.
					identityInformation.setIdentityId(element.getChildTextTrim(XmlNameIdentityId));
					
					identityInformation.setFirstName(element.getChildTextTrim(XmlNameFirstName));

					identityInformation.setMiddleName(element.getChildTextTrim(XmlNameMiddleName));

					identityInformation.setLastName(element.getChildTextTrim(XmlNameLastName));
					
					identityInformation.setTitle(element.getChildTextTrim(XmlNameTitle));

					identityInformation.setSuffix(element.getChildTextTrim(XmlNameSuffix));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					SIGNificantLog.d("IdentityInformation FromXmlElement, error: "+e.getLocalizedMessage());
					throw new InvalidWorkstepinformationException("Parsing IdentityInformation: incorrect.");
				}
			} else {
				throw new IllegalArgumentException("Parsing IdentityInformation: No child nodes");
			}
		} else {
			throw new IllegalArgumentException(
					"Parsing IdentityInformation: Wrong Root Element found: "
							+ element.getName());
		}

		return identityInformation;
	}

	/**
	 * Methods and data objects required for Parcelable interface 
	 */
	public IdentityInformation(Parcel in)
	{
		// Reads in the exact order used by writeToParcel. Adding or reordering a field means
		// changing both methods together, or every later field shifts.
		mIdentityId  = in.readString();
		mFirstName  = in.readString();
		mMiddleName = in.readString();
		mLastName   = in.readString();
		mTitle      = in.readString();
		mSuffix     = in.readString();
	}
	
	@Override
	public int describeContents() {
		// Returns 0 because only strings are written, with no file descriptors or other special
		// objects.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mIdentityId);
		dest.writeString(mFirstName);
		dest.writeString(mMiddleName);
		dest.writeString(mLastName);
		dest.writeString(mTitle);
		dest.writeString(mSuffix);
	}
	
	/**
	 * Android looks up this static field by name to rebuild instances from a Parcel through the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<IdentityInformation> CREATOR = new Parcelable.Creator<IdentityInformation>() 
	{
		@Override
		public IdentityInformation createFromParcel(Parcel source)
		{
			return new IdentityInformation(source);
		}

		@Override
		public IdentityInformation[] newArray(int size)
		{
			return new IdentityInformation[size];
		}
	};

	/***
	 * methods needed for KvmSerializable interface
	 */
	@Override
	public Object getProperty(int index) {
		// Indices follow the Parcel field order. Any index outside 0 to 5 returns null.
		switch(index){
		case 0: return this.mIdentityId;
		case 1: return this.mFirstName;
		case 2: return this.mMiddleName;
		case 3: return this.mLastName;
		case 4: return this.mTitle;
		case 5: return this.mSuffix;
		}
		
		return null;
	}

	@Override
	public int getPropertyCount() {
		// Must equal the number of cases in getProperty and setProperty.
		return 6;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties,
			PropertyInfo info) {
		// The index is ignored. The name comes from the table's "name" entry and the type is
		// always string, and when the table is null, info is left unchanged.
		if (properties!=null){
			// Set the data type to string
			info.type = PropertyInfo.STRING_CLASS; 
			// Set the name of the property
			info.name=(String)properties.get("name");
		}
		
	}

	@Override
	public void setProperty(int index, Object value) {
		
		// The value must not be null because toString is called on it. Indices outside 0 to 5 fall
		// to the default case and change nothing.
		switch (index) {
		  case 0:
		              mIdentityId = value.toString();
		              break;
		  case 1:
		              mFirstName = value.toString();
		              break;
		  case 2:
		              mMiddleName = value.toString();
		              break;
		  case 3:
		              mLastName = value.toString();
		              break;   
		  case 4:
		              mTitle = value.toString();
		              break;
		  case 5:
		              mSuffix = value.toString();
		              break;
		  default:
		              break;
        }
		
	}
	
}
