/*
 * Describes one button placed on an advertisement screen: its text, alignment, text color, font
 * and image, added to the position, size and background color kept by the base content class. An
 * object comes either from an XML element through FromXmlElement, which fills the base fields
 * first and then the button attributes, or from a Parcel through CREATOR. The parcel constructor
 * must read the fields in exactly the order writeToParcel writes them, with the base ints first.
 */
package com.evberel.kiosk;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.TextAlignment;
import com.evberel.pdf.exceptions.ArgumentNullException;

import org.jdom2.Element;

/**
 * Class displays a button on advertisement screen.
 * 
 */
public class AdvertisementButton extends AdvertisementContent {

	/**
	 * Default serial version uid
	 */
	private static final long serialVersionUID = 5959239638470604226L;

	/**
	 * Root node names in xml file
	 */
	public static final String XmlRootNode = "button";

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
	 * Text for the advertisement button
	 */
	public String mText;

	/**
	 * Built from the vTextAlign and hTextAlign attributes when parsed from XML, and carried
	 * through a parcel as a nested Parcelable.
	 */
	public TextAlignment mTextAlignment;

	/**
	 * Text color
	 */
	public int mTextColor;

	/**
	 * Font name to be used for button
	 */
	public String mFont;

	/**
	 * Path to image file to display on advertisement button
	 */
	public String mImagePath;

	public AdvertisementButton() {
		super();
	}

	/**
	 * initParcel consumes the five base ints first, so the button fields must be read after them
	 * and in the same order they are written below.
	 */
	public AdvertisementButton(Parcel in) {
		super.initParcel(in);
		mText = in.readString();
		mTextAlignment = in.readParcelable(TextAlignment.class.getClassLoader());
		mTextColor = in.readInt();
		mFont = in.readString();
		mImagePath = in.readString();
	}

	@Override
	public int describeContents() {
		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mText);
		// writeParcelable stores the class name along with the value, and the read side uses
		// TextAlignment's class loader to find it again.
		dest.writeParcelable(mTextAlignment, flags);
		dest.writeInt(mTextColor);
		dest.writeString(mFont);
		dest.writeString(mImagePath);
	}

	public static final Parcelable.Creator<AdvertisementButton> CREATOR = new Parcelable.Creator<AdvertisementButton>() {
		public AdvertisementButton createFromParcel(Parcel in) {
			return new AdvertisementButton(in);
		}

		public AdvertisementButton[] newArray(int size) {
			return new AdvertisementButton[size];
		}
	};

	/**
	 * Creates new AdvertisementButton object from XML element
	 */
	public static AdvertisementButton FromXmlElement(Element rootNode)
			throws ArgumentNullException, IllegalArgumentException {
		// A null element or one with the wrong name throws, but any failure after these two checks
		// yields null instead.
		if (rootNode == null)
			throw new ArgumentNullException(
					"Parsing AdvertisementButton ... null object as parameter!");

		if (!rootNode.getName().equals(XmlRootNode))
			throw new IllegalArgumentException(
					"Parsing AdvertisementButton ... Wrong Root Element found: "
							+ rootNode.getName());

		try {
			AdvertisementButton advertisementButton = new AdvertisementButton();

			// ParseBaseXmlElement catches its own errors, so a bad x, y, width, height or
			// backColor does not stop the button from being built.
			advertisementButton.ParseBaseXmlElement(rootNode);
			// A missing text, font or image attribute leaves that field null rather than failing.
			advertisementButton.mText = rootNode
					.getAttributeValue(textXmlNode);

			advertisementButton.mFont = rootNode.getAttributeValue(fontXmlNode);

			advertisementButton.mImagePath = rootNode
					.getAttributeValue(imageXmlNode);

			TextAlignment alignment = new TextAlignment();
			// valueOf needs the attribute to match an enum constant name exactly, including case;
			// a missing or unknown name throws, and the catch below turns that into a null result.
			alignment.VerticalAlignment = TextAlignment.Vertical.valueOf(
					rootNode.getAttributeValue(vTextAlignXmlNode));
			alignment.HorizontalAlignment = TextAlignment.Horizontal.valueOf(
					rootNode.getAttributeValue(hTextAlignXmlNode));
			advertisementButton.mTextAlignment = alignment;

			// Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a color name; for
			// example "#FF0000" gives opaque red, 0xFFFF0000.
			advertisementButton.mTextColor = Color.parseColor(rootNode
					.getAttributeValue(textColorXmlNode));

			return advertisementButton;
		} catch (Exception e) {
			// The error is only printed; AdvertisementScreen skips null results, so a bad button
			// simply does not appear.
			e.printStackTrace();
			return null;
		}
	}

}
