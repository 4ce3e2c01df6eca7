/*
 * Describes a text label on an advertisement screen with its text, alignment, text color, font and
 * image path, added to the base position, size and background color. FromXmlElement fills the base
 * fields first, then the label attributes, and returns null if any label attribute fails to parse.
 * The parcel constructor and writeToParcel mirror each other field by field after the base ints.
 */
package com.evberel.kiosk;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.TextAlignment;
import com.evberel.pdf.exceptions.ArgumentNullException;

import org.jdom2.Element;

/**
 * Class displays a label on advertisement screen.
 * 
 */
public class AdvertisementLabel extends AdvertisementContent {

	/**
	 * Default serial version uid
	 */
	private static final long serialVersionUID = -2697742875515176124L;

	/**
	 * Root node names in xml file
	 */
	public static final String XmlRootNode = "label";

	/**
	 * element names
	 */
	private static final String textXmlNode = "text";
	private static final String vTextAlignXmlNode = "vTextAlign";
	private static final String hTextAlignXmlNode = "hTextAlign";
	private static final String textColorXmlNode = "textColor";
	private static final String fontXmlNode = "font";
	private static final String imageXmlNode = "image";

	/**
	 * Text to be shown in label
	 */
	public String mText;

	/**
	 * Combines the vertical and horizontal alignment read from the vTextAlign and hTextAlign
	 * attributes.
	 */
	public TextAlignment mTextAlignment;

	/**
	 * Text color of label
	 */
	public int mTextColor;

	/**
	 * Font name for label
	 */
	public String mFont;

	/**
	 * Path to image file to show in label
	 */
	public String mImagePath;

	public AdvertisementLabel() {
		super();
	}

	/**
	 * Field order here must match writeToParcel exactly, after the base ints that initParcel
	 * reads.
	 */
	public AdvertisementLabel(Parcel in) {
		super.initParcel(in);
		mText = in.readString();
		mTextAlignment = in.readParcelable(TextAlignment.class.getClassLoader());
		mTextColor = in.readInt();
		mFont = in.readString();
		mImagePath = in.readString();
	}

	public int describeContents() {
		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mText);
		dest.writeParcelable(mTextAlignment, flags);
		dest.writeInt(mTextColor);
		dest.writeString(mFont);
		dest.writeString(mImagePath);
	}

	public static final Parcelable.Creator<AdvertisementLabel> CREATOR = new Parcelable.Creator<AdvertisementLabel>() {
		public AdvertisementLabel createFromParcel(Parcel in) {
			return new AdvertisementLabel(in);
		}

		public AdvertisementLabel[] newArray(int size) {
			return new AdvertisementLabel[size];
		}
	};

	/**
	 * Creates new AdvertisementLabel object from XML element
	 */
	public static AdvertisementLabel FromXmlElement(Element rootNode)
			throws ArgumentNullException, IllegalArgumentException {
		// Only a null element or a wrong name throws; every later failure is turned into a null
		// return.
		if (rootNode == null)
			throw new ArgumentNullException(
					"Parsing AdvertisementLabel ... null object as parameter!");

		if (!rootNode.getName().equals(XmlRootNode))
			throw new IllegalArgumentException(
					"Parsing AdvertisementLabel ... Wrong Root Element found: "
							+ rootNode.getName());

		try {
			AdvertisementLabel advertisementLabel = new AdvertisementLabel();
			// Base attributes that fail to parse are printed and skipped inside
			// ParseBaseXmlElement, so they never make the label null.
			advertisementLabel.ParseBaseXmlElement(rootNode);
			advertisementLabel.mText = rootNode
					.getAttributeValue(textXmlNode);

			advertisementLabel.mFont = rootNode.getAttributeValue(fontXmlNode);

			advertisementLabel.mImagePath = rootNode
					.getAttributeValue(imageXmlNode);

			TextAlignment alignment = new TextAlignment();
			// Enum names must match exactly and case-sensitively; a missing or unknown vTextAlign
			// or hTextAlign throws and the label becomes null.
			alignment.VerticalAlignment = TextAlignment.Vertical.valueOf(
					rootNode.getAttributeValue(vTextAlignXmlNode));
			alignment.HorizontalAlignment = TextAlignment.Horizontal.valueOf(
					rootNode.getAttributeValue(hTextAlignXmlNode));
			advertisementLabel.mTextAlignment = alignment;

			// A missing or malformed textColor also makes the label null; "#00FF00", for instance,
			// parses to opaque green, 0xFF00FF00.
			advertisementLabel.mTextColor = Color.parseColor(rootNode
					.getAttributeValue(textColorXmlNode));

			return advertisementLabel;
		} catch (Exception e) {
			// The caller, AdvertisementScreen, leaves null labels out of its list.
			e.printStackTrace();
			return null;
		}
	}

}
