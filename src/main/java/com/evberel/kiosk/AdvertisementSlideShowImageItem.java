/*
 * Represents a slide show image item that carries an interval in seconds besides the shared path
 * and size. It is read from the path and intervalInSeconds attributes of an "image" element. In a
 * parcel the interval follows the base item's type ordinal, path and size.
 */
package com.evberel.kiosk;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.pdf.exceptions.ArgumentNullException;

import org.jdom2.Element;

public class AdvertisementSlideShowImageItem extends AdvertisementSlideShowItem {

	private static final long serialVersionUID = 3955491668304873074L;

	public int mIntervalInSeconds; // Only prescribed for image-content

	public static final String XmlRootNode = "image";
	private static final String IntervalXmlNode = "intervalInSeconds";

	// The creatorsm which will be used to instantiate this java-object with parcel-pattern
	public static final Parcelable.Creator<AdvertisementSlideShowImageItem> CREATOR = new Parcelable.Creator<AdvertisementSlideShowImageItem>() {
		// Used when the exact class is already known, as with readParcelable, so it has to consume
		// the ordinal itself before the constructor reads the rest.
		public AdvertisementSlideShowImageItem createFromParcel(Parcel parcel) {
			parcel.readInt(); // leading type ordinal written by the base item
			return new AdvertisementSlideShowImageItem(parcel);
		}

		public AdvertisementSlideShowImageItem[] newArray(int size) {
			return new AdvertisementSlideShowImageItem[size];
		}
	};

	public AdvertisementSlideShowImageItem() {
		mItemType = AdvertisementSlideShowItemType.image;
		mSize = new Rect();
	}

	/**
	 * Expects the parcel to be positioned just after the type ordinal, which each CREATOR consumes
	 * before calling this.
	 */
	public AdvertisementSlideShowImageItem(Parcel parcel) {
		super();
		super.initParcel(parcel);
		mItemType = AdvertisementSlideShowItemType.image;

		mIntervalInSeconds = parcel.readInt();
	}

	// from Parcelable
	@Override
	public int describeContents() {

		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);

		// Written last, after the base fields, matching the read order in the Parcel constructor.
		parcel.writeInt(mIntervalInSeconds);
	}

	

	// to/from Xml
	public static AdvertisementSlideShowImageItem FromXmlElement(Element element) throws ArgumentNullException, IllegalArgumentException {
		if (element == null)
			throw new ArgumentNullException("Parsing AdvertisementSlideShowImageItem ... null object as parameter!");
		// The element name must match exactly, case included.
		if (!element.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing AdvertisementSlideShowImageItem ... Wrong Root Element found: " + element.getName());
		AdvertisementSlideShowImageItem advertisementSlideShowImageItem = null;

		try {
			advertisementSlideShowImageItem = new AdvertisementSlideShowImageItem();

			advertisementSlideShowImageItem.mPath = element.getAttributeValue(PathXmlNode);
			// A missing or non-numeric attribute makes parseInt throw, so null is returned; "5"
			// gives 5.
			advertisementSlideShowImageItem.mIntervalInSeconds = Integer.parseInt(element.getAttributeValue(IntervalXmlNode));

		} catch (Exception e) {
			e.printStackTrace();
			advertisementSlideShowImageItem = null;
		}

		return advertisementSlideShowImageItem;
	}

}
