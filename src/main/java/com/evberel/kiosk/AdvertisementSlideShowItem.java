/*
 * Defines the common state of a slide show item, its type, path and expected size, and two ways to
 * serialize it. As a Parcelable it writes the type ordinal, path and size. The CREATOR here reads
 * the ordinal to choose the subclass, whose Parcel constructor reads the rest through initParcel.
 * Under Java serialization the size is transient and is written by hand as four ints.
 */
package com.evberel.kiosk;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class AdvertisementSlideShowItem implements Parcelable, Serializable {

	private static final long serialVersionUID = 254946550954898038L;

	public static enum AdvertisementSlideShowItemType {
		image, video
	}
	
	protected AdvertisementSlideShowItemType mItemType;
	
	protected String mPath; // Could be a Url, too
	protected static final String PathXmlNode = "path";
	
	protected transient Rect mSize; // Width and Height is the EXPECTED size!
	
	/**
	 * The caller must already have consumed the type ordinal; reads the path and then the size, in
	 * the order writeToParcel writes them.
	 */
	protected void initParcel(Parcel parcel) {
		mPath = parcel.readString();
		mSize = parcel.readParcelable(Rect.class.getClassLoader());
	}

	public AdvertisementSlideShowItemType getType() {
		return mItemType;
	}
	public String getStringPath() {
		return mPath;
	}
	public Uri getUriPath() {
		return Uri.parse(mPath);
	}
	public Rect getSize() {
		return mSize;
	}
	/**
	 * A null argument is ignored and the previous size is kept.
	 */
	public void setSize(Rect newSize) {
		if(newSize != null) {
			mSize = newSize;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {

		parcel.writeInt(mItemType.ordinal());
		parcel.writeString(mPath);
		parcel.writeParcelable(mSize, flags);

	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();

		// A null size is written as four zeros, so after readObject mSize is an empty Rect and
		// never null.
		out.writeInt((mSize != null) ? mSize.left : 0);
		out.writeInt((mSize != null) ? mSize.top : 0);
		out.writeInt((mSize != null) ? mSize.right : 0);
		out.writeInt((mSize != null) ? mSize.bottom : 0);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		mSize = new Rect(in.readInt(), in.readInt(), in.readInt(), in.readInt());
	}




	// Parcelable-Pattern
	public static final Parcelable.Creator<AdvertisementSlideShowItem> CREATOR = new Parcelable.Creator<AdvertisementSlideShowItem>() {
		public AdvertisementSlideShowItem createFromParcel(Parcel parcel) {

			// Ordinals follow the enum's declaration order, image 0 and video 1, so reordering the
			// constants changes how stored parcels decode; any type other than video takes the
			// image branch.
			AdvertisementSlideShowItemType itemType = AdvertisementSlideShowItemType.values()[parcel.readInt()];

			switch(itemType) {
			case video:
				return new AdvertisementSlideShowVideoItem(parcel);

			default:
				// image:
				return new AdvertisementSlideShowImageItem(parcel);
			}
		}

		public AdvertisementSlideShowItem[] newArray(int size) {
			return new AdvertisementSlideShowItem[size];
		}
	};

}
