/*
 * Holds one licensed product's name, version, feature text and latest allowed release date, and
 * moves it between Android components by Parcel or Java serialization. FromXmlElement fills a new
 * instance from a JDOM <Product> element, taking each child's trimmed text. It then either marks
 * the product unlimited or parses the date text into a Date. writeToParcel and the Parcel
 * constructor must keep the same field order, because a Parcel is read back in exactly the order
 * it was written.
 */
package com.evberel.licensing;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jdom2.Element;

public class Product implements Parcelable, Serializable {

    /**
     * Fixed so that serialized instances stay readable as long as the field layout does not
     * change.
     */
    private static final long serialVersionUID = -8157920113141241175L;


    private String mNameString;
    private String mVersionString;
    private String mFeatures;
    private String mMaxReleaseDateString;
    private Date mMaxReleaseDate;
    /**
     * When true, no release date was parsed and mMaxReleaseDate is left at its previous value.
     */
    private boolean mIsUnlimited;

    /* XML Tags */
    public static final String XmlRootNode = "Product";
    /**
     * Holds the same text as XmlRootNode.
     */
    public static final String XmlName = "Product";
    public static final String XmlNameString = "NameString";
    public static final String XmlVersionString = "VersionString";
    public static final String XmlFeatures = "Features";
    public static final String XmlMaxReleaseDate = "MaxReleaseDate";

    public Product() {

    }

    /**
     * Creates and fills up the properties of a Product object from an XML Element.
     * @param productElement <Product>-Element
     */
    public static Product FromXmlElement(Element productElement) {
        Product product = new Product();

        // Rejects a null element, and any element whose name is not exactly "Product", with
        // IllegalArgumentException.
        if (productElement == null) {
            throw new IllegalArgumentException("Parsing ProductAsString: productLicenseElement is " +
                    "null!");
        }
        else if (!productElement.getName().equals(XmlRootNode)) {
            throw new IllegalArgumentException("Parsing ProductAsString: Wrong Root Element found: " +
                    productElement.getName());
        }

        // Child Elements
        List<Element> childElements = productElement.getChildren();

        // Only a fully childless element is rejected here; a missing single child such as
        // NameString makes getChildTextTrim return null for that field.
        if (childElements.isEmpty()) {
            throw new IllegalArgumentException("Parsing ProductAsString: No child nodes");
        }

        product.setNameString(productElement.getChildTextTrim(XmlNameString));
        product.setVersionString(productElement.getChildTextTrim(XmlVersionString));
        product.setFeatures(productElement.getChildTextTrim(XmlFeatures));

        product.setMaxReleaseDateString(productElement.getChildTextTrim(XmlMaxReleaseDate));
        // The match ignores case, so "unlimited" and "UNLIMITED" also mark the product unlimited
        // and skip date parsing.
        if (product.getMaxReleaseDateString().equalsIgnoreCase("Unlimited")) {
            product.setIsUnlimited(true);
        }
        else {
            product.setIsUnlimited(false);
            // Passes the raw text to the String overload, which turns it into a Date or throws.
            product.setMaxReleaseDate(product.getMaxReleaseDateString());
        }

        return product;
    }

    /**
     * Returns NameString
     * @return
     */
    public String getNameString() {
        return mNameString;
    }

    /**
     * Sets the mNameString
     * @param nameString
     */
    public void setNameString(String nameString) { mNameString = nameString; }

    /**
     * Returns VersionString
     * @return
     */
    public String getVersionString() {
        return mVersionString;
    }

    /**
     * Sets the mVersionString
     * @param versionString
     */
    public void setVersionString(String versionString) {
        mVersionString = versionString;
    }

    /**
     * Returns Features
     * @return
     */
    public String getFeatures() {
        return mFeatures;
    }

    /**
     * Sets the mFeatures
     * @param features
     */
    public void setFeatures(String features) {
        mFeatures = features;
    }

    /**
     * Returns MaxReleaseDateString
     * @return
     */
    public String getMaxReleaseDateString() {
        return mMaxReleaseDateString;
    }

    /**
     * Sets the mMaxReleaseDateString
     * @param maxReleaseDateString
     */
    public void setMaxReleaseDateString(String maxReleaseDateString) {
        mMaxReleaseDateString = maxReleaseDateString;
    }

    /**
     * Returns mMaxReleaseDate
     * @return
     */
    public Date getMaxReleaseDate() {
        return mMaxReleaseDate;
    }

    /**
     * Sets the mMaxReleaseDate
     * @param maxReleaseDate
     */
    public void setMaxReleaseDate(Date maxReleaseDate) {
        mMaxReleaseDate = maxReleaseDate;
    }

    /**
     * Sets the mMaxReleaseDate
     * @param date
     */
    public void setMaxReleaseDate(String date) {
        // A new formatter is built on each call, and Locale.US keeps the digit parsing independent
        // of the device language. Parsing uses the default time zone, so the result is midnight
        // local time on that day.
        SimpleDateFormat formatYearMonthDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        try {
            // parse reads from the start of the text and may stop before its end, so text after a
            // valid yyyy-MM-dd prefix is ignored. The formatter is lenient by default, so a month
            // of 13 rolls into the next year instead of failing.
            mMaxReleaseDate = formatYearMonthDay.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // Rewraps the checked ParseException so that FromXmlElement callers only deal with
            // IllegalArgumentException.
            throw new IllegalArgumentException("Parsing ProductLicenseAsString: Wrong Date Element " +
                    "found: " + date);
        }
    }

    /**
     * Returns mIsUnlimited
     * @return
     */
    public boolean isUnlimited() {
        return mIsUnlimited;
    }

    /**
     * Sets mIsUnlimited
     * @param isUnlimited
     */
    public void setIsUnlimited(boolean isUnlimited) {
        mIsUnlimited = isUnlimited;
    }

    // Parcelable requires a constructor taking a Parcel and an object creator
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the five values in the order writeToParcel wrote them, rebuilding the date from epoch
     * milliseconds.
     */
    public Product(Parcel in) {
        mNameString = in.readString();
        mVersionString = in.readString();
        mFeatures = in.readString();
        mMaxReleaseDateString = in.readString();
        mMaxReleaseDate = new Date(in.readLong());

        // The flag travels as a one-element boolean array, matching writeBooleanArray, so element
        // 0 holds it.
        mIsUnlimited = in.createBooleanArray()[0];
    }

    /**
     * Android looks up this field by the name CREATOR when it rebuilds a Product from a Parcel.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mNameString);
        dest.writeString(mVersionString);
        dest.writeString(mFeatures);
        dest.writeString(mMaxReleaseDateString);
        // The date is written as epoch milliseconds, which the Parcel constructor wraps back into
        // a Date.
        dest.writeLong(mMaxReleaseDate.getTime());

        dest.writeBooleanArray(new boolean[] {mIsUnlimited});
    }

    /**
     * Converts an ArrayList<Parcelable> into an ArrayList<Product> to reconstruct the original list
     * of Product.
     * @param parcelables
     * @return
     */
    public static ArrayList<Product> convertParcelableArrayList2ProductLicenseArrayList(
            ArrayList<Parcelable> parcelables) {
        // Returns null, not an empty list, when the input is null or has no elements.
        ArrayList<Product> products = null;

        if (parcelables != null && parcelables.size() > 0) {
            products = new ArrayList<>();

            for (Parcelable parcelable : parcelables) {
                // Every element must be a Product, or the cast throws ClassCastException.
                products.add((Product) parcelable);
            }
        }

        return products;
    }

}
