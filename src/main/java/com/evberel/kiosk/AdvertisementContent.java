/*
 * Holds the position, size and background color shared by every kind of advertisement content, and
 * supplies the common halves of XML parsing and parcel handling. Subclasses call
 * ParseBaseXmlElement before reading their own attributes, and pair writeToParcel here with
 * initParcel in their parcel constructors, so the five base ints always come first in a parcel.
 */
package com.evberel.kiosk;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * Base class for content displayed on advertisement screen
 * 
 */
abstract public class AdvertisementContent implements Parcelable, Serializable {

	/**
	 * Default serial version uid
	 */
	private static final long serialVersionUID = -43491143749474086L;

	/**
	 * Attribute names for elements
	 */
	protected final String xXmlNode = "x";
	protected final String yXmlNode = "y";
	protected final String widthXmlNode = "width";
	protected final String heightXmlNode = "height";
	protected final String backColorXmlNode = "backColor";

	/**
	 * Position for the element
	 */
	protected int mPositionX;
	protected int mPositionY;

	/**
	 * Size of element
	 */
	protected int mWidth;
	protected int mHeight;

	/**
	 * Background color of element
	 */
	protected int mBackColor;

	public AdvertisementContent() {

	}

	public int getX() {
		return mPositionX;
	}

	public int getY() {
		return mPositionY;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getBackColor() {
		return mBackColor;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Reads height before width, matching the write order below; changing one side without the
	 * other swaps the two values.
	 */
	protected void initParcel(Parcel in) {
		mPositionX = in.readInt();
		mPositionY = in.readInt();
		mHeight = in.readInt();
		mWidth = in.readInt();
		mBackColor = in.readInt();
	}

	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeInt(mPositionX);
		dest.writeInt(mPositionY);
		dest.writeInt(mHeight);
		dest.writeInt(mWidth);
		dest.writeInt(mBackColor);
	}

	/**
	 * Stops at the first missing or unparsable attribute and only prints the error: fields already
	 * set keep their values and, on a fresh object, the rest stay zero. For example width="abc"
	 * leaves width, height and backColor at 0.
	 */
	protected void ParseBaseXmlElement(Element rootNode) {
		try {
			mPositionX = Integer.parseInt(rootNode.getAttributeValue(xXmlNode));

			mPositionY = Integer.parseInt(rootNode.getAttributeValue(yXmlNode));

			mWidth = Integer.parseInt(rootNode.getAttributeValue(widthXmlNode));

			mHeight = Integer
					.parseInt(rootNode.getAttributeValue(heightXmlNode));

			mBackColor = Color.parseColor(rootNode
					.getAttributeValue(backColorXmlNode));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
