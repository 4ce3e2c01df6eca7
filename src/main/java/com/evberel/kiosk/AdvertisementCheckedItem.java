/*
 * Describes a checkable item on an advertisement screen, holding an id, a group id, images for the
 * checked and unchecked states and the current checked value, added to the base position, size and
 * background color. It is built from an XML element by FromXmlElement or rebuilt from a Parcel
 * through CREATOR. The parcel constructor reads its fields after the base ints in the same order
 * writeToParcel writes them.
 */
package com.evberel.kiosk;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.pdf.exceptions.ArgumentNullException;

import org.jdom2.Element;

/**
 * Class displays a checked item on advertisement screen.
 * 
 */
public class AdvertisementCheckedItem extends AdvertisementContent {

	/**
	 * Default serial version uid
	 */
	private static final long serialVersionUID = -6392031229445098832L;

	/**
	 * Root node names in XML file
	 */
	public static final String XmlRootNode = "checkItem";

	/**
	 * element names
	 */
	private static final String checkedImageXmlNode = "checkedImage";
	private static final String uncheckedImageXmlNode = "uncheckedImage";
	private static final String valueXmlNode = "value";
	private static final String idXmlNode = "id";
	private static final String groupIdXmlNode = "groupId";

	/**
	 * Unique id for checked item
	 */
	public String mId;

	/**
	 * Checked item group id
	 */
	public String mGroupId;

	/**
	 * Image path for icon displayed when item is checked
	 */
	public String mCheckedImagePath;

	/**
	 * Image path for icon displayed when item is unchecked
	 */
	public String mUncheckedImagePath;

	/**
	 * Value indicates if item is checked or not
	 */
	public boolean mValue;

	public AdvertisementCheckedItem() {
		super();
	}

	public AdvertisementCheckedItem(Parcel in) {
		super.initParcel(in);
		mCheckedImagePath = in.readString();
		mUncheckedImagePath = in.readString();
		// The flag travels as a one-element boolean array; readBooleanArray fills the array it is
		// given and throws if the length differs from the one written.
		boolean[] value = new boolean[1];
		in.readBooleanArray(value);
		mValue = value[0];
		mId = in.readString();
		mGroupId = in.readString();
	}

	@Override
	public int describeContents() {
		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mCheckedImagePath);
		dest.writeString(mUncheckedImagePath);
		// Wraps the single flag in a one-element array so it matches the read in the parcel
		// constructor.
		dest.writeBooleanArray(new boolean[] { mValue });
		dest.writeString(mId);
		dest.writeString(mGroupId);
	}

	public static final Parcelable.Creator<AdvertisementCheckedItem> CREATOR = new Parcelable.Creator<AdvertisementCheckedItem>() {
		public AdvertisementCheckedItem createFromParcel(Parcel in) {
			return new AdvertisementCheckedItem(in);
		}

		public AdvertisementCheckedItem[] newArray(int size) {
			return new AdvertisementCheckedItem[size];
		}
	};

	/**
	 * Creates new AdvertisementCheckedItem object from XML element
	 */
	public static AdvertisementCheckedItem FromXmlElement(Element rootNode)
			throws ArgumentNullException, IllegalArgumentException {
		// A null element or one with the wrong name throws; later failures are caught and give
		// null.
		if (rootNode == null)
			throw new ArgumentNullException(
					"Parsing AdvertisementCheckedItem ... null object as parameter!");

		if (!rootNode.getName().equals(XmlRootNode))
			throw new IllegalArgumentException(
					"Parsing AdvertisementCheckedItem ... Wrong Root Element found: "
							+ rootNode.getName());

		try {
			AdvertisementCheckedItem checkItem = new AdvertisementCheckedItem();

			checkItem.ParseBaseXmlElement(rootNode);
			checkItem.mCheckedImagePath = rootNode
					.getAttributeValue(checkedImageXmlNode);

			checkItem.mUncheckedImagePath = rootNode
					.getAttributeValue(uncheckedImageXmlNode);

			// Only the exact string "1" marks the item checked, so "0", "true" or any other text
			// gives false; a missing value attribute throws here and makes the whole item null.
			checkItem.mValue = rootNode.getAttributeValue(valueXmlNode)
					.equals("1");

			// Id and group id are copied as given; nothing checks that ids are unique or that
			// items sharing a group id agree.
			checkItem.mId = rootNode.getAttributeValue(idXmlNode);

			checkItem.mGroupId = rootNode.getAttributeValue(groupIdXmlNode);

			return checkItem;
		} catch (Exception e) {
			// Printing is the only report of the failure; AdvertisementScreen drops null items.
			e.printStackTrace();
			return null;
		}
	}

}
