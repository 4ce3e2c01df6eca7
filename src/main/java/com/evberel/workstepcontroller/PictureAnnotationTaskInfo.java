/*
 * Holds the task-wide picture settings (minimum and maximum resolution, colour depth) together
 * with the list of per-picture PictureAnnotationConfiguration entries. FromXmlElement reads the
 * settings and then parses each configuration child with the same page-dimension list. The
 * configurations keep their own values, and the task-wide settings are not copied into them.
 * Parcelling writes the settings, then the typed list. The deep copy duplicates every
 * configuration through its own getDeepCopy.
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
import java.util.List;

import org.jdom2.Element;

public class PictureAnnotationTaskInfo implements Parcelable, Serializable {
    private static final long serialVersionUID = 3727679547822776367L;

    public static final String XmlRootNode = "PictureAnnotationTaskInfo";
    public static final String XmlNamePictureAnnotationConfiguration = "PictureAnnotationConfiguration";
    public static final String XmlNameMinResolution = "MinResolution";
    public static final String XmlNameMaxResolution = "MaxResolution";
    public static final String XmlNameColorDepth = "ColorDepth";
    public static final String XmlName = "PictureAnnotationTaskInfo";

    public ArrayList<PictureAnnotationConfiguration> mPictureAnnotationConfig;
    public int mMinResolution;
    public int mMaxResolution;
    public ColorDepthType mColorDepth;

    public PictureAnnotationTaskInfo() {
        mPictureAnnotationConfig = new ArrayList<PictureAnnotationConfiguration>();
    }

    /**
     * Reads in the sequence writeToParcel uses. The list is filled through
     * PictureAnnotationConfiguration.CREATOR.
     */
    protected PictureAnnotationTaskInfo(Parcel in) {
        mMinResolution = in.readInt();
        mMaxResolution = in.readInt();
        mColorDepth = (ColorDepthType) in.readParcelable(ColorDepthType.class.getClassLoader());
        mPictureAnnotationConfig = new ArrayList<PictureAnnotationConfiguration>();
        in.readTypedList(mPictureAnnotationConfig, PictureAnnotationConfiguration.CREATOR);
    }

    public static final Creator<PictureAnnotationTaskInfo> CREATOR = new Creator<PictureAnnotationTaskInfo>() {
        @Override
        public PictureAnnotationTaskInfo createFromParcel(Parcel in) {
            return new PictureAnnotationTaskInfo(in);
        }

        @Override
        public PictureAnnotationTaskInfo[] newArray(int size) {
            return new PictureAnnotationTaskInfo[size];
        }
    };


    /*
     * Creates a deep copy of this instance of PictureAnnotationTaskInfo
     */
    public PictureAnnotationTaskInfo getDeepCopy() {
        return new PictureAnnotationTaskInfo(this);
    }

    private PictureAnnotationTaskInfo(PictureAnnotationTaskInfo pictureAnnotationTaskInfo) {
        mMinResolution = pictureAnnotationTaskInfo.mMinResolution;
        mMaxResolution = pictureAnnotationTaskInfo.mMaxResolution;
        mColorDepth = pictureAnnotationTaskInfo.mColorDepth;
        mPictureAnnotationConfig = pictureAnnotationTaskInfo.getPictureAnnotationConfigDeepCopy();
    }

    /**
     * Keeps a null list as null, and copies each entry through its own getDeepCopy so the two
     * instances share no configuration objects.
     */
    private ArrayList<PictureAnnotationConfiguration> getPictureAnnotationConfigDeepCopy() {
        if (this.mPictureAnnotationConfig == null) {
            return null;
        }
        ArrayList<PictureAnnotationConfiguration> pictureAnnotationconfigCopy = new ArrayList<PictureAnnotationConfiguration>();
        for (PictureAnnotationConfiguration item : this.mPictureAnnotationConfig) {
            pictureAnnotationconfigCopy.add(item.getDeepCopy());
        }
        return pictureAnnotationconfigCopy;
    }

    /**
     * Checks the root name and rejects an element with no children before reading anything else.
     * Exceptions from a configuration parse are not caught here and reach the caller unchanged.
     */
    public static PictureAnnotationTaskInfo FromXmlElement(Element pdfFormsEl, ArrayList<DimensionF> pages)
            throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException {
        PictureAnnotationTaskInfo pictureAnnotationTaskInfo = new PictureAnnotationTaskInfo();
        // Parsing PictureAnnotationTaskInfo element
        if (!pdfFormsEl.getName().equals(PictureAnnotationTaskInfo.XmlRootNode)) {
            throw new IllegalArgumentException("Parsing PdfForms: Wrong Root Element found: " + pdfFormsEl.getName());
        }

        List<Element> RootNoteChildren = pdfFormsEl.getChildren();
        if (RootNoteChildren.isEmpty()) {
            throw new IllegalArgumentException("Parsing PolicyeElement: No child nodes");
        }

        // Parsing global picture annotation settings
        pictureAnnotationTaskInfo.mMinResolution = Integer.valueOf(pdfFormsEl.getChild(PictureAnnotationTaskInfo.XmlNameMinResolution).getTextTrim());
        pictureAnnotationTaskInfo.mMaxResolution = Integer.valueOf(pdfFormsEl.getChild(PictureAnnotationTaskInfo.XmlNameMaxResolution).getTextTrim());

        Element element = pdfFormsEl.getChild(PictureAnnotationTaskInfo.XmlNameColorDepth);
        // Only the exact texts "Grayscale256" and "Color16M" are recognised. Any other value
        // leaves mColorDepth null, and a missing ColorDepth child throws.
        if (element.getTextTrim().equals("Grayscale256")) {
            pictureAnnotationTaskInfo.mColorDepth = ColorDepthType.Grayscale256;
        } else if (element.getTextTrim().equals("Color16M")) {
            pictureAnnotationTaskInfo.mColorDepth = ColorDepthType.Color16M;
        }

        // Create new List of PictureAnnotationConfiguration elements
        pictureAnnotationTaskInfo.mPictureAnnotationConfig = new ArrayList<PictureAnnotationConfiguration>();

        // Parsing child elements
        List<Element> children = pdfFormsEl.getChildren(PictureAnnotationTaskInfo.XmlNamePictureAnnotationConfiguration);
        if (children != null) {

            for (int i = 0; i < children.size(); ++i) {
                PictureAnnotationConfiguration config = PictureAnnotationConfiguration.FromXmlElement(children.get(i), pages);
                pictureAnnotationTaskInfo.mPictureAnnotationConfig.add(config);
            }
        }

        return pictureAnnotationTaskInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mMinResolution);
        dest.writeInt(this.mMaxResolution);
        // The colour depth is written as a Parcelable, matching the readParcelable call in the
        // Parcel constructor.
        dest.writeParcelable(this.mColorDepth, flags);
        dest.writeTypedList(this.mPictureAnnotationConfig);
    }
}
