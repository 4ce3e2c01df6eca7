/*
 * Models one advertisement screen: an id, a background color, an optional slide show and lists of
 * labels, buttons and checked items. FromXmlElement builds it from an AdvertisementScreen element
 * by handing each child kind to that kind's own parser and dropping children that come back null.
 * The Parcel constructor reads id, color, slide show and the three typed lists in the same order
 * writeToParcel writes them. The getters hand out the live lists, so callers that change them
 * change the screen.
 */
package com.evberel.kiosk;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.pdf.exceptions.ArgumentNullException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.jdom2.Element;

/**
 * Class represents an advertisement screen for the kiosk app.
 * 
 */
public class AdvertisementScreen implements Parcelable, Serializable {

	/**
	 * Default serial version uid
	 */
	private static final long serialVersionUID = -2377381985749522767L;

	/**
	 * Node names for xml file
	 */
	public static final String XmlRootNode = "AdvertisementScreen";
	private static final String XmlBackColorNode = "backColor";
	private static final String XmlIdNode = "id";

	/**
	 * Background color for the screen
	 */
	public int mBackColor;

	/**
	 * Unique id for an advertisement screen
	 */
	public String mId;

	/**
	 * Items in slide show
	 */
	private AdvertisementSlideShow mAdSlideShow;

	/**
	 * Labels of advertisement screen
	 */
	private ArrayList<AdvertisementLabel> mAdLabels;

	/**
	 * Buttons of advertisement screen
	 */
	private ArrayList<AdvertisementButton> mAdButtons;

	/**
	 * Checked items of advertisement screen
	 */
	private ArrayList<AdvertisementCheckedItem> mAdCheckItems;

	/**
	 * A fresh screen has a random UUID id, a black background and empty lists, and both
	 * constructors create the lists, so the list getters never return null; the slide show stays
	 * null until parsed or read.
	 */
	public AdvertisementScreen() {
		mId = UUID.randomUUID().toString();
		mBackColor = Color.BLACK;
		mAdLabels = new ArrayList<AdvertisementLabel>();
		mAdButtons = new ArrayList<AdvertisementButton>();
		mAdCheckItems = new ArrayList<AdvertisementCheckedItem>();
	}

	/**
	 * readTypedList fills a list it is given, so each list is created first; the order labels,
	 * buttons, checked items must match writeToParcel.
	 */
	public AdvertisementScreen(Parcel in) {
		mId = in.readString();
		mBackColor = in.readInt();
		mAdSlideShow = in.readParcelable(AdvertisementSlideShow.class
				.getClassLoader());

		mAdLabels = new ArrayList<AdvertisementLabel>();
		in.readTypedList(mAdLabels, AdvertisementLabel.CREATOR);

		mAdButtons = new ArrayList<AdvertisementButton>();
		in.readTypedList(mAdButtons, AdvertisementButton.CREATOR);

		mAdCheckItems = new ArrayList<AdvertisementCheckedItem>();
		in.readTypedList(mAdCheckItems, AdvertisementCheckedItem.CREATOR);
	}

	public AdvertisementSlideShow getAdvertisementSlideShow() {
		return mAdSlideShow;
	}

	/**
	 * True only when a slide show was set and it reports holding at least one item.
	 */
	public boolean containsAnyAdvertisementSlideShow() {
		return mAdSlideShow != null && mAdSlideShow.containsAnyItem();
	}

	public ArrayList<AdvertisementLabel> getAdvertisementLabel() {
		return mAdLabels;
	}

	public boolean containsAnyAdvertisementLabel() {
		return mAdLabels != null && !mAdLabels.isEmpty();
	}

	public ArrayList<AdvertisementButton> getAdvertisementButtons() {
		return mAdButtons;
	}

	public boolean containsAnyAdvertisementButtons() {
		return mAdButtons != null && !mAdButtons.isEmpty();
	}

	public ArrayList<AdvertisementCheckedItem> getCheckedItems() {
		return mAdCheckItems;
	}

	public boolean containsAnyCheckedItems() {
		return mAdCheckItems != null && !mAdCheckItems.isEmpty();
	}

	/**
	 * Creates new AdvertisementScreen object from XML element
	 */
	public static AdvertisementScreen FromXmlElement(Element rootNode)
			throws ArgumentNullException, IllegalArgumentException {
		// A null element, a wrong name or an element with no children throws; any failure after
		// that prints the error and returns null.
		if (rootNode == null)
			throw new ArgumentNullException(
					"Parsing AdvertisementScreen ... null object as parameter!");

		if (!rootNode.getName().equals(XmlRootNode))
			throw new IllegalArgumentException(
					"Parsing AdvertisementScreen ... Wrong Root Element found: "
							+ rootNode.getName());

		if (rootNode.getChildren().isEmpty())
			throw new IllegalArgumentException(
					"Parsing AdvertisementScreen: No child nodes");

		try {
			AdvertisementScreen advertisementScreen = new AdvertisementScreen();
			// The parsed id replaces the random one; if the attribute is missing the id becomes
			// null and AdvertisementScreens lookups by id skip this screen.
			advertisementScreen.mId = rootNode.getAttributeValue(XmlIdNode);

			// A missing or malformed backColor throws here, so the whole screen becomes null
			// rather than keeping the black default.
			advertisementScreen.mBackColor = Color.parseColor(rootNode
					.getAttributeValue(XmlBackColorNode));

			// getChild gives null when there is no slideShow child, and that null is passed on as
			// is; any exception from the slide show parser makes the whole screen null.
			advertisementScreen.mAdSlideShow = AdvertisementSlideShow
					.FromXmlElement(rootNode.getChild("slideShow"));

			// Only direct children named label are taken, so the child parser's null and name
			// checks always pass; a child that fails to parse returns null and is skipped.
			for (Element node : rootNode
					.getChildren(AdvertisementLabel.XmlRootNode)) {
				AdvertisementLabel adLabel = AdvertisementLabel
						.FromXmlElement(node);

				if (adLabel != null)
					advertisementScreen.mAdLabels.add(adLabel);
			}

			// Same pattern for button children: bad buttons are dropped while the rest are kept in
			// document order.
			for (Element node : rootNode
					.getChildren(AdvertisementButton.XmlRootNode)) {
				AdvertisementButton adButton = AdvertisementButton
						.FromXmlElement(node);

				if (adButton != null)
					advertisementScreen.mAdButtons.add(adButton);
			}

			// Same pattern for checkItem children.
			for (Element node : rootNode
					.getChildren(AdvertisementCheckedItem.XmlRootNode)) {
				AdvertisementCheckedItem adCheckedItem = AdvertisementCheckedItem
						.FromXmlElement(node);

				if (adCheckedItem != null)
					advertisementScreen.mAdCheckItems.add(adCheckedItem);
			}

			return advertisementScreen;
		} catch (Exception e) {
			// Besides printing, the caller AdvertisementScreens skips this screen when null comes
			// back.
			e.printStackTrace();
			return null;
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeInt(mBackColor);
		// A null slide show is written as a null marker, which readParcelable on the other side
		// turns back into null.
		dest.writeParcelable(mAdSlideShow, flags);
		dest.writeTypedList(mAdLabels);
		dest.writeTypedList(mAdButtons);
		dest.writeTypedList(mAdCheckItems);
	}

	public static final Parcelable.Creator<AdvertisementScreen> CREATOR = new Parcelable.Creator<AdvertisementScreen>() {
		public AdvertisementScreen createFromParcel(Parcel in) {
			return new AdvertisementScreen(in);
		}

		public AdvertisementScreen[] newArray(int size) {
			return new AdvertisementScreen[size];
		}
	};
}
