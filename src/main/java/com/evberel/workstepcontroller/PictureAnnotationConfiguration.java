/*
 * Describes one picture to be placed on a document page: its page, size limits, colour depth,
 * name, position box and completion flag. FromXmlElement reads these from an XML element and uses
 * the list of page dimensions to turn the position into a box measured from the top of the page.
 * When no position is given, the box covers the whole page. The parcel constructor and
 * writeToParcel share one field sequence. getDeepCopy uses a field-by-field copy constructor.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.ColorDepthType;
import com.evberel.signature.DimensionF;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

public class PictureAnnotationConfiguration implements Parcelable, Serializable {
    private static final long serialVersionUID = 1297364998249652985L;

    public static final String XmlRootNode = "PictureAnnotationConfiguration";
    public static final String XmlNameId = "id";
    public static final String XmlName = "PictureAnnotationConfiguration";
    public static final String XmlNamePageNumber = "pageNumber";
    public static final String XmlNameDocRefNumber = "DocRefNumber";
    public static final String XmlNameMinResolution = "MinResolution";
    public static final String XmlNameMaxResolution = "MaxResolution";
    public static final String XmlNameColorDepth = "ColorDepth";
    public static final String XmlNameAddAsAttachment = "AddAsAttachment";
    public static final String XmlNameName = "Name";
    public static final String XmlNamePosition = "Position";
    public static final String XmlNamePositionX = "positionX";
    public static final String XmlNamePositionY = "positionY";
    public static final String XmlNamePositionWidth = "width";
    public static final String XmlNamePositionHeight = "height";

    public String mId;
    public int mPageNumber;
    public int mDocRefNumber;
    public int mMinResolution;
    public int mMaxResolution;
    public ColorDepthType mColorDepth;
    /**
     * Set from the same Name child as mImageName during parsing.
     */
    private String mName;
    public String mImageName;
    public boolean mAddAsAttachment;
    public float mPositionX;
    public float mPositionY;
    public float mWidth;
    public float mHeight;
    /**
     * FromXmlElement never sets this, so parsed configurations start as not completed.
     */
    public boolean mIsCompleted;

    public PictureAnnotationConfiguration() {
    }

    /**
     * Reads in the same sequence writeToParcel writes. Colour depth comes back from its ordinal
     * byte, so the ColorDepthType constants must have the same order on both sides.
     * createBooleanArray reads the length-prefixed array written by writeBooleanArray.
     */
    public PictureAnnotationConfiguration(Parcel p) {
        mId = p.readString();
        mName = p.readString();
        mImageName = p.readString();
        mPageNumber = p.readInt();
        mDocRefNumber = p.readInt();
        mMinResolution = p.readInt();
        mMaxResolution = p.readInt();
        mPositionX = p.readFloat();
        mPositionY = p.readFloat();
        mWidth = p.readFloat();
        mHeight = p.readFloat();
        mColorDepth = ColorDepthType.values()[p.readByte()];

        boolean[] booleans = p.createBooleanArray();
        mAddAsAttachment = booleans[0];
        mIsCompleted = booleans[1];
    }

    /**
     * A field-by-field copy is enough for a deep copy because every field is a primitive, a String
     * or an enum constant, and none of these can be changed in place.
     */
    private PictureAnnotationConfiguration(PictureAnnotationConfiguration pictureAnnotationConfig) {
        mMinResolution = pictureAnnotationConfig.mMinResolution;
        mMaxResolution = pictureAnnotationConfig.mMaxResolution;
        mColorDepth = pictureAnnotationConfig.mColorDepth;
        mId = pictureAnnotationConfig.mId;
        mPositionY = pictureAnnotationConfig.mPositionY;
        mPositionX = pictureAnnotationConfig.mPositionX;
        mWidth = pictureAnnotationConfig.mWidth;
        mHeight = pictureAnnotationConfig.mHeight;
        mName = pictureAnnotationConfig.mName;
        mPageNumber = pictureAnnotationConfig.mPageNumber;
        mDocRefNumber = pictureAnnotationConfig.mDocRefNumber;
        mImageName = pictureAnnotationConfig.mImageName;
        mAddAsAttachment = pictureAnnotationConfig.mAddAsAttachment;
        mIsCompleted = pictureAnnotationConfig.mIsCompleted;
    }

    public static PictureAnnotationConfiguration FromXmlElement(Element picAnnoEl, ArrayList<DimensionF> pages)
            throws IllegalArgumentException, UnsupportedWorkstepinformationException,
            InvalidWorkstepinformationException {
        PictureAnnotationConfiguration ret = new PictureAnnotationConfiguration();
        // Parsing PictureAnnotationConfig
        ret.mId = picAnnoEl.getAttributeValue(PictureAnnotationConfiguration.XmlNameId);
        // Integer.valueOf throws NumberFormatException on a missing attribute or child text, so
        // pageNumber, DocRefNumber, MinResolution and MaxResolution are all required.
        ret.mPageNumber = Integer.valueOf(picAnnoEl.getAttributeValue(PictureAnnotationConfiguration.XmlNamePageNumber));
        ret.mDocRefNumber = Integer.valueOf(picAnnoEl.getAttributeValue(PictureAnnotationConfiguration.XmlNameDocRefNumber));
        ret.mMinResolution = Integer.valueOf(picAnnoEl.getChildTextTrim(PictureAnnotationConfiguration.XmlNameMinResolution));
        ret.mMaxResolution = Integer.valueOf(picAnnoEl.getChildTextTrim(PictureAnnotationConfiguration.XmlNameMaxResolution));
        try {
            // A missing or unrecognised ColorDepth value makes valueOf throw. It is caught here
            // and replaced with Color16M.
            ret.mColorDepth = ColorDepthType.valueOf(picAnnoEl.getChildTextTrim(PictureAnnotationConfiguration.XmlNameColorDepth));
        } catch (Exception x) {
            x.printStackTrace();
            ret.mColorDepth = ColorDepthType.Color16M;
        }
        ret.mName = picAnnoEl.getChildTextTrim(PictureAnnotationConfiguration.XmlNameName);
        ret.mImageName = picAnnoEl.getChildTextTrim(PictureAnnotationConfiguration.XmlNameName);

        Element positionElement = picAnnoEl.getChild(PictureAnnotationConfiguration.XmlNamePosition);

        // The page number is used directly as the index into pages. A value outside the list
        // throws IndexOutOfBoundsException, even when a Position element is present.
        DimensionF pageDimension = pages.get(ret.mPageNumber);

        if (positionElement != null) {
            ret.mPositionX = Float.valueOf(positionElement.getAttributeValue(PictureAnnotationConfiguration.XmlNamePositionX));
            ret.mWidth = Float.valueOf(positionElement.getAttributeValue(PictureAnnotationConfiguration.XmlNamePositionWidth));
            ret.mHeight = Float.valueOf(positionElement.getAttributeValue(PictureAnnotationConfiguration.XmlNamePositionHeight));

            // calc Y from top
            ret.mPositionY = pageDimension.getHeight() - Float.valueOf(positionElement.getAttributeValue(PictureAnnotationConfiguration.XmlNamePositionY)) - ret.mHeight;
        } else {
            // if no position found use full page size
            ret.mPositionX = 0;
            ret.mPositionY = 0;
            ret.mWidth = pageDimension.getWidth();
            ret.mHeight = pageDimension.getHeight();
        }

        // The AddAsAttachment child is required. A missing child makes getChildTextTrim return
        // null, and the equalsIgnoreCase call then throws. Only "1" gives true.
        ret.mAddAsAttachment = picAnnoEl.getChildTextTrim(PictureAnnotationConfiguration.XmlNameAddAsAttachment).equalsIgnoreCase("1");

        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mImageName);
        dest.writeInt(mPageNumber);
        dest.writeInt(mDocRefNumber);
        dest.writeInt(mMinResolution);
        dest.writeInt(mMaxResolution);
        dest.writeFloat(mPositionX);
        dest.writeFloat(mPositionY);
        dest.writeFloat(mWidth);
        dest.writeFloat(mHeight);
        // Stored as an ordinal byte, which the Parcel constructor maps back through
        // ColorDepthType.values().
        dest.writeByte((byte) mColorDepth.ordinal());

        boolean[] booleans = new boolean[2];

        booleans[0] = mAddAsAttachment;
        booleans[1] = mIsCompleted;

        dest.writeBooleanArray(booleans);
    }

    /*
     * Creates a deep copy of this instance of PictureAnnotationConfiguration
     */
    public PictureAnnotationConfiguration getDeepCopy() {
        return new PictureAnnotationConfiguration(this);
    }

    // Parcelable implementation
    public static final Parcelable.Creator<PictureAnnotationConfiguration> CREATOR
            = new Parcelable.Creator<PictureAnnotationConfiguration>() {
        public PictureAnnotationConfiguration createFromParcel(Parcel in) {
            return new PictureAnnotationConfiguration(in);
        }

        public PictureAnnotationConfiguration[] newArray(int size) {
            return new PictureAnnotationConfiguration[size];
        }
    };

}
