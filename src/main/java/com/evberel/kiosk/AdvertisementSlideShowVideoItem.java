/*
 * Represents a slide show video item that adds nothing beyond the shared path and size. It is read
 * from the path attribute of a "video" element, and its parcel holds only the base item's ordinal,
 * path and size.
 */
package com.evberel.kiosk;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.pdf.exceptions.ArgumentNullException;

import org.jdom2.Element;

public class AdvertisementSlideShowVideoItem extends AdvertisementSlideShowItem {
	
	private static final long serialVersionUID = -4135734539031452300L;


	public static final String XmlRootNode = "video";
	
	// The creatorsm which will be used to instantiate this java-object with parcel-pattern
	public static final Parcelable.Creator<AdvertisementSlideShowVideoItem> CREATOR = new Parcelable.Creator<AdvertisementSlideShowVideoItem>() {
		// Used when the class is known up front; the base CREATOR instead reads the ordinal itself
		// and calls the Parcel constructor directly.
		public AdvertisementSlideShowVideoItem createFromParcel(Parcel parcel) {
			parcel.readInt(); // type ordinal written first by the base item
			return new AdvertisementSlideShowVideoItem(parcel);
		}

		public AdvertisementSlideShowVideoItem[] newArray(int size) {
			return new AdvertisementSlideShowVideoItem[size];
		}
	};
	

	/**
	 * Starts with an empty Rect; AdvertisementSlideShow replaces it with the slide show's area
	 * through setSize.
	 */
	public AdvertisementSlideShowVideoItem() {
		mItemType = AdvertisementSlideShowItemType.video;
		mSize = new Rect();
	}
	/**
	 * Reads the path and size through initParcel after the ordinal has been consumed.
	 */
	public AdvertisementSlideShowVideoItem(Parcel parcel) {
		super();
		super.initParcel(parcel);
		mItemType = AdvertisementSlideShowItemType.video;
		
		// Nothing to load here right now!
	}
	
	
	// from Parcelable
	@Override
	public int describeContents() {

		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		
		// Nothing to save right now!
	}
	
	
	
	// to/from Xml
	public static AdvertisementSlideShowVideoItem FromXmlElement(Element element) throws ArgumentNullException, IllegalArgumentException {
		if (element == null)
			throw new ArgumentNullException("Parsing AdvertisementSlideShowVideoItem ... null object as parameter!");
		// The element name must match exactly, case included.
		if (!element.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing AdvertisementSlideShowVideoItem ... Wrong Root Element found: " + element.getName());
		AdvertisementSlideShowVideoItem advertisementSlideShowVideoItem = null;

		try {
			advertisementSlideShowVideoItem = new AdvertisementSlideShowVideoItem();

			// A missing path attribute leaves mPath null rather than failing the parse.
			advertisementSlideShowVideoItem.mPath = element.getAttributeValue(PathXmlNode);

		} catch (Exception e) {
			e.printStackTrace();
			advertisementSlideShowVideoItem = null;
		}

		return advertisementSlideShowVideoItem;
	}
	
}
