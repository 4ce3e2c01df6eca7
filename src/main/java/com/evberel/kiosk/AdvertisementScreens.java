/*
 * Holds the list of advertisement screens plus the id of the one to show first, and can be parsed
 * from an AdvertisementScreens XML element or sent through a Parcel. FromXmlElement adds every
 * child screen that parses and skips failures. getDefault picks the screen whose id matches the
 * default attribute and falls back to the first screen.
 */
package com.evberel.kiosk;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.CheckString;
import com.evberel.pdf.exceptions.ArgumentNullException;

import java.util.ArrayList;

import org.jdom2.Element;

/**
 * Advertisement screens displayed in kiosk
 * 
 */
public class AdvertisementScreens extends ArrayList<AdvertisementScreen>
		implements Parcelable {

	/**
	 * Root node name
	 */
	public static final String XmlRootNode = "AdvertisementScreens";

	/**
	 * Attribute name for default advertisement screen to display
	 */
	private static final String XmlDefaultNode = "default";

	/**
	 * Default serial version uid
	 */
	private static final long serialVersionUID = -8725120143358028125L;

	/**
	 * Id of advertisement screen to be shown initially
	 */
	private String mDefault;

	public AdvertisementScreens() {
	}

	/**
	 * Reads the default id, then the screens into a temporary list that is appended, mirroring
	 * writeToParcel.
	 */
	public AdvertisementScreens(Parcel in) {
		mDefault = in.readString();

		ArrayList<AdvertisementScreen> list = new ArrayList<AdvertisementScreen>();
		in.readTypedList(list, AdvertisementScreen.CREATOR);
		addAll(list);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mDefault);
		dest.writeTypedList(this);
	}

	public static final Parcelable.Creator<AdvertisementScreens> CREATOR = new Parcelable.Creator<AdvertisementScreens>() {
		public AdvertisementScreens createFromParcel(Parcel in) {
			return new AdvertisementScreens(in);
		}

		public AdvertisementScreens[] newArray(int size) {
			return new AdvertisementScreens[size];
		}
	};

	/**
	 * Example: with screens "a" and "b" and default "B", the case-insensitive lookup returns "b";
	 * with default "c" or null it returns "a". An empty list gives null.
	 */
	public AdvertisementScreen getDefault() {
		if (!isEmpty()) {
			AdvertisementScreen adScreenDefault = getAdvertisementScreenById(mDefault);

			return adScreenDefault != null ? adScreenDefault : get(0);
		}

		return null;
	}

	/**
	 * Matching ignores case, skips screens with a null or empty id and returns the first match
	 * when ids repeat; a null id finds nothing.
	 */
	public AdvertisementScreen getAdvertisementScreenById(String id) {
		if (!isEmpty()) {
			for (AdvertisementScreen item : this) {
				if (!CheckString.isNullOrEmpty(item.mId)
						&& item.mId.equalsIgnoreCase(id)) {
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Creates new AdvertisementScreens object from XML element
	 */
	public static AdvertisementScreens FromXmlElement(Element rootNode)
			throws ArgumentNullException, IllegalArgumentException {
		AdvertisementScreens advertisementScreens = new AdvertisementScreens();

		if (rootNode == null)
			throw new ArgumentNullException(
					"Parsing AdvertisementScreens ... null object as parameter!");

		if (!rootNode.getName().equals(XmlRootNode))
			throw new IllegalArgumentException(
					"Parsing AdvertisementScreens ... Wrong Root Element found: "
							+ rootNode.getName());

		// A root with no children at all throws, but one whose children all have other names
		// yields an empty list.
		if (rootNode.getChildren().isEmpty())
			throw new IllegalArgumentException(
					"Parsing AdvertisementScreens: No child nodes");

		try {
			advertisementScreens.mDefault = rootNode
					.getAttributeValue(XmlDefaultNode);

			for (Element childNode : rootNode
					.getChildren(AdvertisementScreen.XmlRootNode)) {
				AdvertisementScreen advertisementScreen = null;
				// The inner catch keeps one bad screen from ending the loop; the screen parser
				// also returns null on its own failures, and both cases are skipped.
				try {
					advertisementScreen = AdvertisementScreen
							.FromXmlElement(childNode);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (advertisementScreen != null)
					advertisementScreens.add(advertisementScreen);
			}
		} catch (Exception e) {
			// After the checks pass the result is never null: a failure here returns whatever
			// screens were already added.
			e.printStackTrace();
		}

		return advertisementScreens;
	}

}
