/*
 * Implements a text input form field on top of PdfFormField, keeping three values: the committed
 * mValue, the editing buffer mValueOnScreen and mValueInitial as loaded. initOnScreenValue and
 * persistOnScreenValue move text between the committed value and the buffer. hasChangedOnScreen
 * compares the committed value against the buffer, and hasChanged compares it against the loaded
 * value; toXmlElement emits output only when hasChanged is true. The field is read from XML and
 * carried through Parcel and Java serialization, and each pair of writer and reader must keep the
 * same field order.
 */
package com.evberel.workstepcontroller;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;
import com.evberel.helper.Calculate;
import com.evberel.helper.SIGNificantLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class TextBox extends PdfFormField 
{
	public TextBox()
	{
		// The field type is set after initialize() so that it holds for this instance.
		initialize();
		setType(PdfFormFieldType.textBox);
	}

    private static final long serialVersionUID = -2214971454183489733L;

    /**
     * Static and mutable, so a change affects every multi-line box the next time initDocRect runs.
     */
    public static int mMultiLineDefaultTextSizeInPoints = 11;

	private boolean mIsMultiLine;
	public boolean isMultiLine()
	{
		return mIsMultiLine;
	}
	public void setMultiLine(boolean isMultiLine)
	{
		mIsMultiLine = isMultiLine;
	}
	
	private boolean mIsPassword;
	public boolean isPassword() 
	{
		return mIsPassword;
	}
	public void setIsPassword(boolean isPassword) 
	{
		mIsPassword = isPassword;
	}
	
	private boolean mIsFileSelect;
	public boolean isFileSelect() {
		return mIsFileSelect;
	}
	public void setFileSelect(boolean isFileSelect) {
		mIsFileSelect = isFileSelect;
	}
	
	/**
	 * The committed value, which the XML output, isDone and both change checks use.
	 */
	private String mValue;
	private String mValueOnScreen;
	private String mValueInitial; // needed to check, if there is a difference
									// between the current and initial state.
	public String getText() 
	{
		return getValue();
	}
	public void setText(String text) 
	{
		setValue(text);
	}
	public String getValue() 
	{
		return mValue;
	}
	public void setValue(String value) 
	{
		mValue = value;
	}	
	public void setInitialValue(String value) 
	{
		mValueInitial = value;
	}	
	public String getValueOnScreen()
    {
        return mValueOnScreen;
    }
    public void setValueOnScreen(String valueOnScreen) 
    {
        mValueOnScreen = valueOnScreen;
    }
	public String getValueInitial() 
	{
		return mValueInitial;
	}
	public String getInitialValue()
	{
	    return getValueInitial();
    }
	
	/**
	 * Read from XML and carried through copies and parcels; no method in this class checks text
	 * against it.
	 */
	private int mMaxLength;
	public int getMaxLength() 
	{
		return mMaxLength;
	}
	public void setMaxLength(int maxLength) 
	{
		mMaxLength = maxLength;
	}
	
    public static final String XmlRootNode = "textBox";
    public static final String XmlName = XmlRootNode;

    public static final String XmlNameIsMultiLine = "isMultiLine";
    public static final String XmlNameIsPassword = "isPassword";
    public static final String XmlNameIsFileSelect = "isFileSelect";
    public static final String XmlNameMaxLength = "maxLength";
    public static final String XmlNameValue = "value";
    
    /**
     * Starts an edit by loading the committed text into the screen buffer.
     */
    @Override
    public void initOnScreenValue()
    {
        mValueOnScreen = mValue; 
    }
    /**
     * Commits the edit by copying the screen buffer back into the committed value.
     */
    @Override
    public void persistOnScreenValue()
    {
        mValue = mValueOnScreen; 
    }
    
    /**
     * Whitespace-only text counts as not done, so "  " returns false.
     */
    @Override
	public boolean isDone() 
	{		
		return mValue != null && mValue.trim().length() > 0;
	}
    
    /**
     * Checks the root name and requires at least one child before reading the shared input
     * parameters and the text-box-specific children.
     */
    public static TextBox FromXmlElement(Element xmlElement) throws IllegalArgumentException
    {
    	TextBox textBox = new TextBox();
    	
    	if(!xmlElement.getName().equals(TextBox.XmlRootNode)) throw new IllegalArgumentException("Parsing textBoxElement: Wrong Root Element found: " + xmlElement.getName());
    	if(xmlElement.getChildren().isEmpty()) throw new IllegalArgumentException("Parsing textBoxElement: No child nodes");

    	textBox.SetDefaultInputElementParametersFromXmlElement(xmlElement);

        try
        {   
        	// A missing child makes getChildTextTrim return null, and the resulting
        	// NullPointerException is rethrown as IllegalArgumentException.
        	textBox.setMultiLine(xmlElement.getChildTextTrim(TextBox.XmlNameIsMultiLine).equalsIgnoreCase("1"));
        	textBox.setIsPassword(xmlElement.getChildTextTrim(TextBox.XmlNameIsPassword).equalsIgnoreCase("1"));
        	textBox.setFileSelect(xmlElement.getChildTextTrim(TextBox.XmlNameIsFileSelect).equalsIgnoreCase("1"));
        	textBox.setMaxLength(Integer.parseInt(xmlElement.getChildTextTrim(TextBox.XmlNameMaxLength), 10));
        	// A missing value child leaves the text null without raising an error.
        	textBox.setText(xmlElement.getChildTextTrim(TextBox.XmlNameValue));
        	// Recording the loaded value makes hasChanged false immediately after parsing.
        	textBox.mValueInitial = textBox.mValue;
        }
        catch (Exception exc)
        {
            SIGNificantLog.d("textBoxElement FromXmlElement, error: " + exc.getLocalizedMessage());
            throw new IllegalArgumentException("Parsing textBoxElement: incorrect.");
        }
    	return textBox;
    }
    
	@Override
	public Element toXmlElement() 
	{
		// Callers must expect null for an unchanged field.
		if(!hasChanged())
		{
			return null;
		}
		
		// Only the id, the DocRefNumber and the value are written, because this output carries the
		// edit rather than the field definition.
		Element xmlElement = new Element(TextBox.XmlRootNode);
		xmlElement.setAttribute(new Attribute("id", getId()));
		xmlElement.setAttribute(new Attribute("DocRefNumber", String.valueOf(this.getDocRefNumber())));

        Element xmlElementValue = new Element(TextBox.XmlNameValue);
		xmlElementValue.setText(mValue);
        xmlElement.addContent(xmlElementValue);
		
		return xmlElement;
	}

    /*
    * needed for parceling and creating the class
    */

    public TextBox(Parcel in) 
    {
    	// Reads the inherited part first, matching the super.writeToParcel call that begins
    	// writeToParcel. The reads below follow the same order as the writes.
    	readFromParcel(in);
    	
		/* boolean */
    	boolean[] booleanValues = new boolean[3];
    	in.readBooleanArray(booleanValues);
		mIsMultiLine = booleanValues[0];
		mIsPassword = booleanValues[1];
		mIsFileSelect = booleanValues[2];

		/* String */
		mValue = in.readString();
        mValueOnScreen = in.readString();

		/* Integer */
		mMaxLength = in.readInt();
    }

    public static final Parcelable.Creator<TextBox> CREATOR = new Parcelable.Creator<TextBox>() 
    {
        public TextBox createFromParcel(Parcel in) 
        {
            return new TextBox(in);
        }

        public TextBox[] newArray(int size) 
        {
            return new TextBox[size];
        }
    };
    
    @Override
    public void writeToParcel(Parcel out, int flags) 
    {
    	super.writeToParcel(out, flags);
    	
    	/* boolean */
    	boolean[] booleanValues = new boolean[3];
    	booleanValues[0] = mIsMultiLine;
    	booleanValues[1] = mIsPassword;
    	booleanValues[2] = mIsFileSelect;
    	out.writeBooleanArray(booleanValues);

    	/* String */
    	out.writeString(mValue);
        // mValueInitial is not written, so it is null after unparcelling.
        out.writeString(mValueOnScreen);

    	/* Integer */
    	out.writeInt(mMaxLength);
    }
    
    /**
     * Returns null rather than an empty list for null or empty input. Any element that is not a
     * TextBox throws ClassCastException at the cast.
     */
    static public ArrayList<TextBox> convertParcelableArrayList2TextBoxArrayList(ArrayList<Parcelable> parcelableArrayList)
    {
    	ArrayList<TextBox> textBoxArrayList = null;
    	
    	if(parcelableArrayList != null && parcelableArrayList.size() > 0)
    	{
    		textBoxArrayList = new ArrayList<TextBox>();
    		
    		for (Parcelable parcelable : parcelableArrayList)
    		{
    			textBoxArrayList.add((TextBox) parcelable);
    		}
    		
    	}
    	
    	return textBoxArrayList;
    }
    
    /**
     * Default serialization handles this class's fields first, then serialize(out) runs;
     * readObject must follow the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        serialize(out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        deserialize(in);
    }
	
	@Override
	public void initDocRect(float scaledPageWidth, float pageHeight, float currentZoom)
	{
		super.initDocRect(scaledPageWidth, pageHeight, currentZoom);
		
		if(isMultiLine())
		{
			// use a smaller paint text size for multi-line form fields
			Float textSize = mMultiLineDefaultTextSizeInPoints * (1.0f - 0.2f);
			
			// Converts the size to pixels relative to the page height, then derives the screen
			// size as the document size times the zoom, so a zoom of 2 doubles it.
			setDocTextSize(Calculate.Points2Pixel(textSize, pageHeight));
            setOldScreenTextSize(getDocTextSize() * currentZoom);
            getPaint().setTextSize(getOldScreenTextSize());
		}
	}	
	
	@Override
	public PdfFormField getDeepCopy(PdfFormsGroup groupRef)
	{
		TextBox deepCopy = new TextBox();
		
		deepCopy.mIsMultiLine 		= mIsMultiLine;
		deepCopy.mIsPassword 		= mIsPassword;
		deepCopy.mIsFileSelect 		= mIsFileSelect;
		deepCopy.mValue 			= mValue;
        deepCopy.mValueOnScreen         = mValueOnScreen;
		deepCopy.mValueInitial 		= mValueInitial;
		deepCopy.mMaxLength 		= mMaxLength;
        deepCopy.setId(getId());
        deepCopy.setPositionX(getPositionX());
        deepCopy.setPositionY(getPositionY());
        deepCopy.setHeight(getHeight());
        deepCopy.setWidth(getWidth());
        deepCopy.setPositionPage(getPositionPage());
        deepCopy.setReadonly(isReadonly());
        deepCopy.setRequired(isRequired());
        deepCopy.setCustomOrder(getCustomOrder());
        deepCopy.setType(getType());
        deepCopy.setFormsGroup(groupRef);
        deepCopy.setDocRefNumber(getDocRefNumber());
        deepCopy.setPaint(new Paint(getPaint()));
        deepCopy.setOldScreenTextSize(getOldScreenTextSize());
        deepCopy.setDocTextSize(getDocTextSize());
        deepCopy.setScreenRect(new RectF(getScreenRect()));
        deepCopy.setDocRect(new RectF(getDocRect()));
        deepCopy.setScreenPos((float[]) getScreenPos().clone());
        deepCopy.setOldScreenPos((float[]) getOldScreenPos().clone());
        deepCopy.setDocPos((float[]) getDocPos().clone());
        deepCopy.setSelected(isSelected());
        deepCopy.setDocmatrix(new Matrix(getDocmatrix()));
		
		return deepCopy;
	}
	
	@Override
	public boolean hasChangedOnScreen() 
	{
		// mValue may be null. A null mValueOnScreen counts as changed unless mValue is null as
		// well.
		if(mValue == null ? mValueOnScreen != null : !mValue.equals(mValueOnScreen))
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean hasChanged()
	{
	    // mValue may be null. A null initial value, for example after unparcelling, counts as
	    // changed unless mValue is null as well.
	    if(mValue == null ? mValueInitial != null : !mValue.equals(mValueInitial))
	    {
	        return true;
	    }
	    
	    return false;
	}
}
