/*
 * Keeps string key-value pairs as a HashMap that can move across Android parcels and to and from a
 * JDOM element. In XML, each pair is an Information child of an AdditionalInformation root, with
 * the key in a key attribute and the value as text. In a parcel, an int holding twice the entry
 * count comes first, then key and value strings alternating, and the parcel constructor reads them
 * back in the same order.
 */
package com.evberel.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class AdditionalInformation extends HashMap<String, String> implements
		Parcelable, Serializable {
	private static final String XmlInformationNode = "Information";
	private static final String XmlAttributeNameKey = "key";
	public static final String XmlRoot = "AdditionalInformation";

	public static final Parcelable.Creator<AdditionalInformation> CREATOR = new Creator<AdditionalInformation>() {

		@Override
		public AdditionalInformation[] newArray(int size) {
			return new AdditionalInformation[size];
		}

		@Override
		public AdditionalInformation createFromParcel(Parcel source) {
			return new AdditionalInformation(source);
		}
	};

	AdditionalInformation(Parcel source) {
		super();
		// the stored count is twice the number of entries (key and value)
		final int size = source.readInt();
		// With 3 entries the stored count is 6, so the loop runs for i = 0, 2 and 4, reading one
		// key and one value each time.
		for (int i = 0; i < size; i += 2) {
			put(source.readString(), source.readString());
		}
	}

	public AdditionalInformation() {
		super();
	}

	public static AdditionalInformation FromXmlElement(Element elementRoot) {
		AdditionalInformation result = new AdditionalInformation();
		if (elementRoot != null) {
			List<Element> children = elementRoot
					.getChildren(XmlInformationNode);
			if (children != null) {
				// A child whose key repeats an earlier one overwrites it, so only the last value
				// for a key survives.
				for (int i = 0; i < children.size(); i++) {
					Element currentInformation = children.get(i);
					String key = currentInformation
							.getAttributeValue(XmlAttributeNameKey);
					String value = currentInformation.getValue();
					result.put(key, value);
				}
			}
		}
		return result;
	}

	public Element toJdomElement() {
		Element elementRoot = new Element(XmlRoot);

		Set<java.util.Map.Entry<String, String>> entrySet = this.entrySet();
		// HashMap iteration order is unspecified, so the Information children may come out in any
		// order.
		for (java.util.Map.Entry<String, String> entry : entrySet) {
			Element current = new Element(XmlInformationNode);
			current.addContent(entry.getValue());
			Attribute attribute = new Attribute(XmlAttributeNameKey, entry.getKey());
			current.setAttribute(attribute);
			elementRoot.addContent(current);
		}

		return elementRoot;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int size = 0;
		Set<Entry<String, String>> entries = entrySet();
		if (entries != null) {
			// Shifting left by one doubles the entry count, to match the step of two in the parcel
			// constructor.
			size = entries.size() << 1;
		}
		dest.writeInt(size);
		if (entries != null) {
			for (Entry<String, String> entry : entries) {
				dest.writeString(entry.getKey());
				dest.writeString(entry.getValue());
			}
		}
	}
};
