/*
 * Models a slide show of image and video items that is built from a "slideShow" XML element and
 * passed between components as a Parcelable. FromXmlElement parses the inherited content fields
 * first, then turns each child element into an item whose size is the slide show's own rectangle.
 * In a parcel, the base fields come first and the typed item list follows, and the Parcel
 * constructor reads them in that same order. Each item is recreated through
 * AdvertisementSlideShowItem.CREATOR, which picks the image or video subclass from a leading type
 * ordinal.
 */
package com.evberel.kiosk;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.pdf.exceptions.ArgumentNullException;

import java.util.ArrayList;

import org.jdom2.Element;

public class AdvertisementSlideShow extends AdvertisementContent {

	private static final long serialVersionUID = -4470699121872994992L;

	/**
	 * Holds the items in document order and is non-null after either constructor;
	 * getSlideShowItems returns this same list, so callers that change it change the slide show.
	 */
	private ArrayList<AdvertisementSlideShowItem> mAdSlideShowItems;

	public static final String XmlRootNode = "slideShow";

	// The creator which will be used to instantiate this java-object with parcel-pattern
	public static final Parcelable.Creator<AdvertisementSlideShow> CREATOR = new Parcelable.Creator<AdvertisementSlideShow>() {
		@Override
		public AdvertisementSlideShow createFromParcel(Parcel parcel) {
			return new AdvertisementSlideShow(parcel);
		}

		@Override
		public AdvertisementSlideShow[] newArray(int size) {
			return new AdvertisementSlideShow[size];
		}
	};

	public AdvertisementSlideShow() {
		super();
		mAdSlideShowItems = new ArrayList<>();
	}

	public AdvertisementSlideShow(Parcel parcel) {
		super();
		super.initParcel(parcel);

		mAdSlideShowItems = new ArrayList<>();
		// Read after the base fields because writeToParcel writes them first; the base item
		// CREATOR reads each item's type ordinal to choose its subclass.
		parcel.readTypedList(mAdSlideShowItems, AdvertisementSlideShowItem.CREATOR);
	}

	// Getters for the fields of this class
	public ArrayList<AdvertisementSlideShowItem> getSlideShowItems() {
		return mAdSlideShowItems;
	}

	public boolean containsAnyItem() {
		return mAdSlideShowItems != null && !mAdSlideShowItems.isEmpty();
	}

	/**
	 * Stops at the first image item, and a null or empty list gives false; containsAnyVideo does
	 * the same for video items.
	 */
	public boolean containsAnyImage() {
		if (mAdSlideShowItems != null) {
			for (AdvertisementSlideShowItem item : mAdSlideShowItems) {
				if (item.mItemType == AdvertisementSlideShowItem.AdvertisementSlideShowItemType.image) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean containsAnyVideo() {
		if (mAdSlideShowItems != null) {
			for (AdvertisementSlideShowItem item : mAdSlideShowItems) {
				if (item.mItemType == AdvertisementSlideShowItem.AdvertisementSlideShowItemType.video) {
					return true;
				}
			}
		}
		return false;
	}

	// from Parcelable
	@Override
	public int describeContents() {

		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);

		parcel.writeTypedList(mAdSlideShowItems);
	}



	// to/from Xml
	public static AdvertisementSlideShow FromXmlElement(Element element) throws ArgumentNullException, IllegalArgumentException {
		if (element == null)
			throw new ArgumentNullException("Parsing AdvertisementSlideShow ... null object as parameter!");
		if (!element.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing AdvertisementSlideShow ... Wrong Root Element found: " + element.getName());
		AdvertisementSlideShow advertisementSlideShow = null;

		try {
			advertisementSlideShow = new AdvertisementSlideShow();
			advertisementSlideShow.ParseBaseXmlElement(element);

			// Parse SlideShowItems:
			AdvertisementSlideShowItem slideShowItem;
			// Children are handled in document order, so the list order follows the XML.
			for (Element childElement : element.getChildren()) {
				slideShowItem = null;
				if (childElement.getName().equalsIgnoreCase(AdvertisementSlideShowImageItem.XmlRootNode)) {
					slideShowItem = AdvertisementSlideShowImageItem.FromXmlElement(childElement);
				} else if (childElement.getName().equalsIgnoreCase(AdvertisementSlideShowVideoItem.XmlRootNode)) {
					slideShowItem = AdvertisementSlideShowVideoItem.FromXmlElement(childElement);
				}

				// Size for SlideShowItem has to be set: (Size of SlideShow as parent)
				Rect size = new Rect(advertisementSlideShow.mPositionX, advertisementSlideShow.mPositionY, advertisementSlideShow.mPositionX + advertisementSlideShow.mWidth, advertisementSlideShow.mPositionY + advertisementSlideShow.mHeight);
				slideShowItem.setSize(size);

				advertisementSlideShow.mAdSlideShowItems.add(slideShowItem);
			}

		} catch (Exception e) {
			// Any exception while parsing, including one from an item parser or from setSize, is
			// printed and makes the whole result null rather than a partial slide show.
			e.printStackTrace();
			advertisementSlideShow = null;
		}

		return advertisementSlideShow;
	}

}
