/*
 * Carries the metadata that goes along with one web service transaction: user and client ids, a
 * random transaction id, a flag asking for workstep info, an optional geo position, the device IP
 * and the target server. The String constructor fills it from the device ids, a fresh UUID and the
 * shared location listener. toXMLString renders it as a TransactionInformation element, and
 * FromXMLString/FromXmlElement parse one back. It also passes between Android components as a
 * Parcel, with writeToParcel and the Parcel constructor kept in the same field order. The two
 * forms carry different fields: the server goes only into the Parcel, and the IP address and
 * product data go only into the XML.
 */
package com.evberel.webservice;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.handler.LicenseHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.XmlHandling;
import com.evberel.helper.listeners.MyLocationListener;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.template.Template;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.math.NumberUtils;
import org.jdom2.Element;

public class TransactionInformation implements Parcelable, Serializable {
	private static final long serialVersionUID = 813523908125189503L;
	private static final String XmlNameUserId = "UserId";
	private static final String XmlNameClientId = "ClientId";
	private static final String XmlNameTransactionId = "TransactionId";
	private static final String XmlNameReturnWorkstepInfo = "ReturnWorkstepInfo";
	private static final String XmlNameGeoLongitude = "GeoLongitude";
	private static final String XmlNameGeoLatitude = "GeoLatitude";
	private static final String XmlNameGeoAccuracy = "GeoAccuracy";
	private static final String XmlNameProductName = "ProductName";
	private static final String XmlNameProductVersion = "ProductVersion";
	private static final String XmlNameProductGITHash = "ProductGitHash";
	private static final String XmlNameProductReleaseDate = "ProductReleaseDate";
	private static final String XmlNameIpAddress = "IpAddress";
	/**
	 * Filled by the no-argument constructor, which every constructor except the Parcel one chains
	 * to; set() does not copy it, so a copy carries the IP read when the copy was made.
	 */
	private String mIpAddress;

	private String mClientId;
	/**
	 * Public and mutable; set() and backup() keep it, so a copy shares the original's transaction
	 * id, while the String constructor draws a new random UUID.
	 */
	public String mTransactionId;
	private boolean mReturnWorkstepInfo;
	
	private Double mGeoLongitude;
	private Double mGeoLatitude;
	/**
	 * The three geo fields stay null until a location is known, and ToXml writes them only when
	 * all three are set.
	 */
	private Double mGeoAccuracy;
	
	public static final String XmlRootNode = "TransactionInformation";
	public static final String XmlName = XmlRootNode;
	
	private String mUserId;
	/**
	 * Key under which ToXml looks up a stored user id in the license preferences; it stays empty
	 * unless the String constructor, set() or a Parcel supplies it, and it is never read from XML.
	 */
	private String mServer = "";

	/**
	 * Static, so one product name is shared by every instance and written into each XML; nothing
	 * in this class assigns it.
	 */
	public static String mNameProductName;

	/**
	 * The IP is read once here, so the XML reports the address the device had when the object was
	 * created, not when it is sent.
	 */
	public TransactionInformation() {
		mIpAddress = IpAddressUtils.getDeviceIPAddress();
	}
	
	/**
	 * The read order must match writeToParcel exactly: user id, client id, transaction id, the
	 * flag array, then longitude, latitude, accuracy and server.
	 */
	public TransactionInformation(Parcel source) {
		mUserId = source.readString();
		mClientId = source.readString();
		mTransactionId = source.readString();
		// writeToParcel writes a one-element boolean array, so the array here must have length one
		// for readBooleanArray to accept it.
		boolean[] values = new boolean[1];
		source.readBooleanArray(values);
		mReturnWorkstepInfo = values[0];
		mGeoLongitude = (Double) source.readValue(Double.class.getClassLoader());
		mGeoLatitude = (Double) source.readValue(Double.class.getClassLoader());
		mGeoAccuracy = (Double) source.readValue(Double.class.getClassLoader());
		mServer = source.readString();
	}
	
	public TransactionInformation(WorkstepDocument workstepDocument) {
		this(workstepDocument.getServerForTransactionInformation());
	}
	
	public TransactionInformation(Template template) {
		this(template.getServerForTransactionInformation());
	}
	
	public TransactionInformation(String server) {
		this();
		mUserId = DeviceUuidFactory.getUserIdAsString();
		mClientId = DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext);
		mTransactionId = GeneralUtils.generateRandomUUIDString();
		mReturnWorkstepInfo = true;
		
		mServer = server;
		
		// Location is copied only when both latitude and longitude are known; accuracy is taken as
		// it is and may still be null, in which case ToXml leaves out all geo elements.
		MyLocationListener locationListener = LocationHandler.sLocationListener;
		if(locationListener.getLatitude() != null && 
				locationListener.getLongitude() != null) {
			mGeoLongitude = locationListener.getLongitude();
			mGeoLatitude = locationListener.getLatitude();
			mGeoAccuracy = locationListener.getAccuracy();
		}
	}
	
	public TransactionInformation(TransactionInformation transactionInformation) {
		// this() gives the copy a fresh device IP; every other field comes from the source.
		this();
		set(transactionInformation);
	}

	public static TransactionInformation FromXMLString(String TransactionInformationAsXML) {
		Element transactionInformationElement =  XmlHandling.FromXmlString(TransactionInformationAsXML);
		return FromXmlElement( transactionInformationElement);
	}
	
	public static TransactionInformation FromXmlElement(Element transactionInformationElement) {
		// The instance is built before the checks, so it also gets the local device IP; the
		// product and IP elements of the XML are not read back, and mServer keeps its empty
		// default.
		TransactionInformation transactionInformation = new TransactionInformation();
		
		if (transactionInformationElement == null) {
			throw new IllegalArgumentException("Parsing TransactionInformationAsString: transactionInformationElement is null!");					
		}
		if (!transactionInformationElement.getName().equals(XmlRootNode)) {
			throw new IllegalArgumentException("Parsing TransactionInformationAsString: Wrong Root Element found: " + transactionInformationElement.getName());					
		}				
		// A root with no children is rejected, but a single missing child is not: getChildTextTrim
		// returns null for it.
		List<Element> childElements = transactionInformationElement.getChildren();
		if (childElements.isEmpty()) {
			throw new IllegalArgumentException("Parsing TransactionInformationAsString: No child nodes");	
		}
		transactionInformation.mUserId = transactionInformationElement.getChildTextTrim(XmlNameUserId);
		transactionInformation.mClientId = transactionInformationElement.getChildTextTrim(XmlNameClientId);
		transactionInformation.mTransactionId = transactionInformationElement.getChildTextTrim(XmlNameTransactionId);
		// Only the text "1", with case ignored, means true; "0" or any other text gives false,
		// which matches what ToXml writes.
		transactionInformation.mReturnWorkstepInfo = transactionInformationElement.getChildTextTrim(XmlNameReturnWorkstepInfo).equalsIgnoreCase("1"); 
		// ToXml leaves the geo elements out when no location is known: the fields stay null then.
		transactionInformation.mGeoLongitude = NumberUtils.createDouble(transactionInformationElement.getChildTextTrim(XmlNameGeoLongitude)); 
		transactionInformation.mGeoLatitude = NumberUtils.createDouble(transactionInformationElement.getChildTextTrim(XmlNameGeoLatitude)); 
		transactionInformation.mGeoAccuracy = NumberUtils.createDouble(transactionInformationElement.getChildTextTrim(XmlNameGeoAccuracy));
		return transactionInformation;
	}
	
	public void set(TransactionInformation transactionInformation) {
		mUserId = transactionInformation.mUserId;
		mClientId = transactionInformation.mClientId;
		mTransactionId = transactionInformation.mTransactionId;
		mReturnWorkstepInfo = transactionInformation.mReturnWorkstepInfo;
		mServer = transactionInformation.mServer;
		mGeoLongitude = transactionInformation.mGeoLongitude;
		mGeoLatitude = transactionInformation.mGeoLatitude;
		mGeoAccuracy = transactionInformation.mGeoAccuracy;
	}

	/**
	 * Returns a new instance with every field except the IP copied; clone() returns the same
	 * thing.
	 */
	public TransactionInformation backup() {
		return new TransactionInformation(this);
	}

	@Override
	public TransactionInformation clone() {
		return backup();
	}

	/**
	 * Converts TransactionInformation to XML document
	 */
	private Element ToXml() {
		Element TransactionInformationElement = new Element(XmlRootNode);

		// create each element of one specific item
		Element UserId = new Element(XmlNameUserId);
		// A user id stored in the license preferences under the server key wins over mUserId,
		// which is only the default for that lookup; when there is no preference store at all, the
		// text passed on is null.
		SharedPreferences licensePreference = LicenseHandler.getLicensePreference();
		String old = null;
		if(licensePreference != null) {
			old = licensePreference.getString(mServer, mUserId);
		}
		UserId.setText(old);
		TransactionInformationElement.addContent(UserId);
		
		Element ClientId = new Element(XmlNameClientId);
		ClientId.setText(mClientId);
		TransactionInformationElement.addContent(ClientId);

		Element TransactionId = new Element(XmlNameTransactionId);
		TransactionId.setText(mTransactionId);
		TransactionInformationElement.addContent(TransactionId);

		Element ReturnWorkstepInfo = new Element(XmlNameReturnWorkstepInfo);

		// Encoded as "1" or "0", the only values FromXmlElement tells apart.
		ReturnWorkstepInfo.setText(mReturnWorkstepInfo ? "1" : "0");
		TransactionInformationElement.addContent(ReturnWorkstepInfo);
		
		Element ProductName = new Element(XmlNameProductName);
		ProductName.setText(mNameProductName);
		TransactionInformationElement.addContent(ProductName);
		
		Element ProductVersion = new Element(XmlNameProductVersion);
		ProductVersion.setText(SdkManager.getAppVersion());
		TransactionInformationElement.addContent(ProductVersion);
		
		Element ProductGitHash = new Element(XmlNameProductGITHash);
		ProductGitHash.setText("fb439c4a");
		TransactionInformationElement.addContent(ProductGitHash);
		
		Element ProductReleaseDate = new Element(XmlNameProductReleaseDate);
		ProductReleaseDate.setText(SdkManager.getAppBuildDate());
		TransactionInformationElement.addContent(ProductReleaseDate);
		
		Element IpAddress = new Element(XmlNameIpAddress);
		IpAddress.setText(mIpAddress);
		TransactionInformationElement.addContent(IpAddress);
		
		// All three values must be present; a fix without accuracy produces no geo elements, and
		// FromXmlElement then reads all three as null.
		if(mGeoLongitude != null && mGeoLatitude != null && mGeoAccuracy != null) {
			Element GeoLongitude = new Element(XmlNameGeoLongitude);
			GeoLongitude.setText(String.valueOf(mGeoLongitude));
			TransactionInformationElement.addContent(GeoLongitude);
			
			Element GeoLatitude = new Element(XmlNameGeoLatitude);
			GeoLatitude.setText(String.valueOf(mGeoLatitude));
			TransactionInformationElement.addContent(GeoLatitude);
			
			Element GeoAccuracy = new Element(XmlNameGeoAccuracy);
			GeoAccuracy.setText(String.valueOf(mGeoAccuracy));
			TransactionInformationElement.addContent(GeoAccuracy);
		}

		return TransactionInformationElement;
	}

	/**
	 * Converts TransactionInformation to XML and get XML string as String
	 */
	public String toXMLString() {
		return XmlHandling.elementToString(ToXml());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUserId);
		dest.writeString(mClientId);
		dest.writeString(mTransactionId);
		// Wrapped in a one-element array because the read side expects exactly that shape.
		dest.writeBooleanArray(new boolean[]{mReturnWorkstepInfo});
		// The doubles are written as nullable values, and the order here fixes the order the Parcel
		// constructor reads them in.
		dest.writeValue(mGeoLongitude);
		dest.writeValue(mGeoLatitude);
		dest.writeValue(mGeoAccuracy);
		dest.writeString(mServer);
	}
	
	// this is used to regenerate your object. All Parcelables must have a CREATOR that implements these two methods
	public static final Parcelable.Creator<TransactionInformation> CREATOR = new Parcelable.Creator<TransactionInformation>() {
		@Override
		public TransactionInformation createFromParcel(Parcel in) {
			return new TransactionInformation(in);
		}

		@Override
		public TransactionInformation[] newArray(int size) {
			return new TransactionInformation[size];
		}
	};
	
	/**
	 * Returns null, not an empty Vector, when the array is null or empty; each item is cast, so an
	 * element of another Parcelable type throws ClassCastException.
	 */
	public static Vector<TransactionInformation> convertParcelableArray2Vector(Parcelable[] transactionsParcelable) {
		Vector<TransactionInformation> result = null;
		if (transactionsParcelable != null && transactionsParcelable.length > 0) {
			result = new Vector<TransactionInformation>();
			for (Parcelable item: transactionsParcelable) {
				result.add((TransactionInformation) item);
			}
		}
		return result;
	}
}
