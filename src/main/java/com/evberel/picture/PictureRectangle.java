/*
 * Holds one picture area placed on a document page. It keeps its screen rectangles, its position
 * and size in PDF units, capture settings such as the resolution range and color depth, status
 * flags, the image bytes and an optional capture time. It is passed as a Parcelable, whose
 * constructor must read fields in the order writeToParcel writes them. It is also Serializable,
 * with the three transient RectF fields written by hand through Rects. set copies references,
 * deepCopy copies contents, and toXml renders the object as a PictureAnnotationConfiguration
 * element.
 */
package com.evberel.picture;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.ColorDepthType;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Rects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.jdom2.Element;

public class PictureRectangle implements Parcelable, Serializable
{
    public boolean mSelected;
    /**
     * Transient for Java serialization, so writeObject and readObject handle these three by hand;
     * writeToParcel still writes them.
     */
    private transient RectF mScreenRect;
    private transient RectF mOldScreenRect;
    private transient RectF mPictureRect;
    /**
     * Starts as -1; toXml writes it as the pageNumber attribute.
     */
    public int mPage;
    public int mIndex;
    /**
     * Set to the current time on construction, but the Parcel constructor, the copy constructor
     * and set replace it with the source's value.
     */
    private long mTimestampCreated;
    public String mId;
    public boolean mIsEnabled;
    public boolean mIsCompleted;
    public boolean mIsRequired;
    public boolean mIsAdhoc;
    /**
     * All four PDF values start at -1.0; isPictureAdhoc tests X and Y for -1.0.
     */
    public float mPDF_X;
    public float mPDF_Y;
    public float mPDF_Height;
    public float mPDF_Width;
    public int mMinResolution;
    public int mMaxResolution;
    public ColorDepthType mColorDepth;
    public int mDocRefNumber;
    /**
     * The no-argument and RectF constructors start it as an empty array rather than null.
     */
    public byte[] mPictureImageBytes;
    public boolean mAddAsAttachment;
    /**
     * Null means no time: it is parceled as 0, and toXml omits the localTimeInUtc element.
     */
    public Date mLocalTimeInUtc;
    /**
     * Changing this value makes objects serialized earlier unreadable by ObjectInputStream.
     */
    private static final long serialVersionUID = -8827359396664033055L;
    private static final String XmlNameLocalTimeInUtc = "localTimeInUtc";
    /**
     * Required by the Parcelable contract; the static block at the end builds it.
     */
    public static final Creator<PictureRectangle> CREATOR;
    public static final float DEFAULTWIDTH_unscaled = 150.0f;
    public static final float DEFAULTHEIGHT_unscaled = 150.0f;
    public static final float MinPictureRectSizeInPoints = 75.0f;
    
    /**
     * Gives each rectangle its own empty RectF so the getters return non-null objects.
     */
    public PictureRectangle() {
        this.mPage = -1;
        this.mTimestampCreated = System.currentTimeMillis();
        this.mSelected = false;
        this.mIsAdhoc = false;
        this.mPDF_X = -1.0f;
        this.mPDF_Y = -1.0f;
        this.mPDF_Height = -1.0f;
        this.mPDF_Width = -1.0f;
        this.mDocRefNumber = 1;
        this.mScreenRect = new RectF();
        this.mOldScreenRect = new RectF();
        this.mPictureRect = new RectF();
        this.mPictureImageBytes = new byte[0];
    }
    
    /**
     * Keeps the three rectangles by reference, so later changes by the caller show up here.
     */
    public PictureRectangle(final RectF screenRect, final RectF oldScreenRect, final RectF pictureRect) {
        this.mPage = -1;
        this.mTimestampCreated = System.currentTimeMillis();
        this.mSelected = false;
        this.mIsAdhoc = false;
        this.mPDF_X = -1.0f;
        this.mPDF_Y = -1.0f;
        this.mPDF_Height = -1.0f;
        this.mPDF_Width = -1.0f;
        this.mDocRefNumber = 1;
        this.mScreenRect = screenRect;
        this.mOldScreenRect = oldScreenRect;
        this.mPictureRect = pictureRect;
        this.mPictureImageBytes = new byte[0];
    }


    /**
     * The read order must match writeToParcel field for field. The booleans come in two arrays of
     * exactly 5 and 1 elements. A stored time of 0 comes back as null.
     */
    public PictureRectangle(final Parcel in) {
        // These defaults are all overwritten below; the timestamp becomes the sender's, not the
        // time of unparceling.
        this.mPage = -1;
        this.mTimestampCreated = System.currentTimeMillis();
        this.mSelected = false;
        this.mIsAdhoc = false;
        this.mPDF_X = -1.0f;
        this.mPDF_Y = -1.0f;
        this.mPDF_Height = -1.0f;
        this.mPDF_Width = -1.0f;
        this.mDocRefNumber = 1;
        this.mColorDepth = in.readParcelable(ColorDepthType.class.getClassLoader());
        this.mMinResolution = in.readInt();
        this.mMaxResolution = in.readInt();
        this.mPage = in.readInt();
        this.mIndex = in.readInt();
        this.mTimestampCreated = in.readLong();
        this.mId = in.readString();
        final boolean[] arrayContainingAllBooleans = new boolean[5];
        in.readBooleanArray(arrayContainingAllBooleans);
        this.mSelected = arrayContainingAllBooleans[0];
        this.mIsEnabled = arrayContainingAllBooleans[1];
        this.mIsCompleted = arrayContainingAllBooleans[2];
        this.mIsRequired = arrayContainingAllBooleans[3];
        this.mIsAdhoc = arrayContainingAllBooleans[4];
        this.mPDF_X = in.readFloat();
        this.mPDF_Y = in.readFloat();
        this.mPDF_Width = in.readFloat();
        this.mPDF_Height = in.readFloat();
        this.mScreenRect = in.readParcelable(RectF.class.getClassLoader());
        this.mOldScreenRect = in.readParcelable(RectF.class.getClassLoader());
        this.mPictureRect = in.readParcelable(RectF.class.getClassLoader());
        this.mDocRefNumber = in.readInt();
        this.mPictureImageBytes = in.createByteArray();
        final boolean[] arrayContainingAllOtherBooleans = new boolean[1];
        in.readBooleanArray(arrayContainingAllOtherBooleans);
        this.mAddAsAttachment = arrayContainingAllOtherBooleans[0];
        final long dateInUtc = in.readLong();
        this.mLocalTimeInUtc = (dateInUtc != 0L) ? new Date(dateInUtc) : null;
    }
    
    /**
     * set replaces every default, so the new object keeps the source's timestamp and shares its
     * rectangles and image bytes; deepCopy gives independent ones.
     */
    public PictureRectangle(final PictureRectangle backupPictureRectangle) {
        this.mPage = -1;
        this.mTimestampCreated = System.currentTimeMillis();
        this.mSelected = false;
        this.mIsAdhoc = false;
        this.mPDF_X = -1.0f;
        this.mPDF_Y = -1.0f;
        this.mPDF_Height = -1.0f;
        this.mPDF_Width = -1.0f;
        this.mDocRefNumber = 1;
        this.set(backupPictureRectangle);
    }
    
    /**
     * 0 means the parceled data holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Each write has a matching read at the same position in the Parcel constructor. Adding,
        // removing or reordering a field needs the same change on both sides, or every later value
        // is read from the wrong place.
        dest.writeParcelable(this.mColorDepth, flags);
        dest.writeInt(this.mMinResolution);
        dest.writeInt(this.mMaxResolution);
        dest.writeInt(this.mPage);
        dest.writeInt(this.mIndex);
        dest.writeLong(this.mTimestampCreated);
        dest.writeString(this.mId);
        // The order is selected, enabled, completed, required, adhoc.
        dest.writeBooleanArray(new boolean[] { this.mSelected, this.mIsEnabled, this.mIsCompleted, this.mIsRequired, this.mIsAdhoc });
        dest.writeFloat(this.mPDF_X);
        dest.writeFloat(this.mPDF_Y);
        dest.writeFloat(this.mPDF_Width);
        dest.writeFloat(this.mPDF_Height);
        dest.writeParcelable(this.mScreenRect, flags);
        dest.writeParcelable(this.mOldScreenRect, flags);
        dest.writeParcelable(this.mPictureRect, flags);
        dest.writeInt(this.mDocRefNumber);
        dest.writeByteArray(this.mPictureImageBytes);
        dest.writeBooleanArray(new boolean[] { this.mAddAsAttachment });
        // A null date is written as 0, which the Parcel constructor reads back as null.
        final long dateTimeInUtc = (this.mLocalTimeInUtc != null) ? this.mLocalTimeInUtc.getTime() : 0L;
        dest.writeLong(dateTimeInUtc);
    }
    
    /**
     * After the default fields, the rectangles follow in the order screen, old screen, picture,
     * which readObject must repeat.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        Rects.writeRectF(out, this.mScreenRect);
        Rects.writeRectF(out, this.mOldScreenRect);
        Rects.writeRectF(out, this.mPictureRect);
    }
    
    /**
     * No constructor of this class runs during deserialization, so without these reads the
     * transient rectangles would stay null.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.mScreenRect = Rects.readRectF(in);
        this.mOldScreenRect = Rects.readRectF(in);
        this.mPictureRect = Rects.readRectF(in);
    }
    
    /**
     * Shallow copy: the result shares this object's rectangles and image bytes.
     */
    public PictureRectangle backup() {
        return new PictureRectangle(this);
    }
    
    /**
     * Builds the copy through the copy constructor instead of Object.clone, so no
     * CloneNotSupportedException can arise.
     */
    @Override
    public PictureRectangle clone() {
        return this.backup();
    }
    
    /**
     * Shallow copy: the RectF objects and the byte array are shared with the source.
     */
    public void set(final PictureRectangle backupPictureRectangle) {
        this.mSelected = backupPictureRectangle.mSelected;
        this.mScreenRect = backupPictureRectangle.mScreenRect;
        this.mOldScreenRect = backupPictureRectangle.mOldScreenRect;
        this.mPictureRect = backupPictureRectangle.mPictureRect;
        this.mPage = backupPictureRectangle.mPage;
        this.mIndex = backupPictureRectangle.mIndex;
        this.mTimestampCreated = backupPictureRectangle.mTimestampCreated;
        this.mId = backupPictureRectangle.mId;
        this.mIsEnabled = backupPictureRectangle.mIsEnabled;
        this.mIsCompleted = backupPictureRectangle.mIsCompleted;
        this.mIsRequired = backupPictureRectangle.mIsRequired;
        this.mIsAdhoc = backupPictureRectangle.mIsAdhoc;
        this.mPDF_X = backupPictureRectangle.mPDF_X;
        this.mPDF_Y = backupPictureRectangle.mPDF_Y;
        this.mPDF_Height = backupPictureRectangle.mPDF_Height;
        this.mPDF_Width = backupPictureRectangle.mPDF_Width;
        this.mMinResolution = backupPictureRectangle.mMinResolution;
        this.mMaxResolution = backupPictureRectangle.mMaxResolution;
        this.mColorDepth = backupPictureRectangle.mColorDepth;
        this.mDocRefNumber = backupPictureRectangle.mDocRefNumber;
        this.mAddAsAttachment = backupPictureRectangle.mAddAsAttachment;
        this.mPictureImageBytes = backupPictureRectangle.mPictureImageBytes;
        // Unlike the rectangles and the bytes, the date gets its own Date object, so changing one
        // side's date leaves the other unchanged.
        this.mLocalTimeInUtc = ((backupPictureRectangle.mLocalTimeInUtc != null) ? new Date(backupPictureRectangle.mLocalTimeInUtc.getTime()) : null);
    }
    
    /**
     * Runs set for all fields, then replaces the shared rectangles and image bytes with copies.
     * Afterwards changes to either object's rectangles or bytes don't reach the other.
     */
    public void deepCopy(final PictureRectangle pictureRectangle) {
        this.set(pictureRectangle);
        this.mScreenRect = new RectF(pictureRectangle.mScreenRect);
        this.mOldScreenRect = new RectF(pictureRectangle.mOldScreenRect);
        this.mPictureRect = new RectF(pictureRectangle.mPictureRect);
        // Throws NullPointerException when the source's image bytes are null.
        this.mPictureImageBytes = pictureRectangle.mPictureImageBytes.clone();
        this.mLocalTimeInUtc = ((pictureRectangle.mLocalTimeInUtc != null) ? new Date(pictureRectangle.mLocalTimeInUtc.getTime()) : null);
    }
    
    public boolean isSelected() {
        return this.mSelected;
    }
    
    public void setSelected(final boolean isSelected) {
        this.mSelected = isSelected;
    }
    
    /**
     * Returns the live object, so changes to it change this picture's screen rectangle.
     */
    public RectF getScreenRect() {
        return this.mScreenRect;
    }
    
    public void setScreenRect(final RectF screenRect) {
        this.mScreenRect = screenRect;
    }
    
    /**
     * This rectangle is assigned only in the constructors, set, deepCopy and readObject.
     */
    public RectF getOldScreenRect() {
        return this.mOldScreenRect;
    }
    
    public RectF getPictureRect() {
        return this.mPictureRect;
    }
    
    public void setPictureRect(final RectF pictureRect) {
        this.mPictureRect = pictureRect;
    }
    
    public int getPage() {
        return this.mPage;
    }
    
    public void setPage(final int page) {
        this.mPage = page;
    }
    
    public void setColorDepth(final ColorDepthType colorDepth) {
        this.mColorDepth = colorDepth;
    }
    
    /**
     * True when the flag is set, or when the id starts with "adhoc_" and X or Y is still -1.0.
     * Example: flag false, id "adhoc_3", X 12, Y -1 gives true; with Y 40 it gives false.
     */
    public boolean isPictureAdhoc() {
        return this.mIsAdhoc || (this.mId != null && this.mId.startsWith("adhoc_") && (this.mPDF_X == -1.0f || this.mPDF_Y == -1.0f));
    }

    public int getDocRefNumber() {
        return this.mDocRefNumber;
    }

    public void setDocRefNumber(final int docRefNumber) {
        this.mDocRefNumber = docRefNumber;
    }

    /**
     * The ColorDepth and id attributes appear only when their fields are non-null, while
     * pageNumber and DocRefNumber always do. The child elements always come in the order
     * MinResolution, MaxResolution, ColorDepth, Name, Position, AddAsAttachment, with
     * localTimeInUtc last when present.
     */
    public Element toXml()
    {
        final Element xmlElement = new Element("PictureAnnotationConfiguration");
        if(this.mColorDepth != null)
        {
            xmlElement.setAttribute("ColorDepth", this.mColorDepth.toString());
        }
        if(mId != null)
        {
            xmlElement.setAttribute("id", mId);
        }
        xmlElement.setAttribute("pageNumber", String.valueOf(this.mPage));
        xmlElement.setAttribute("DocRefNumber", String.valueOf(this.mDocRefNumber));
        final Element minResolutionElement = new Element("MinResolution");
        minResolutionElement.setText(String.valueOf(this.mMinResolution));
        xmlElement.addContent(minResolutionElement);
        final Element maxResolutionElement = new Element("MaxResolution");
        maxResolutionElement.setText(String.valueOf(this.mMaxResolution));
        xmlElement.addContent(maxResolutionElement);
        final Element colorDepthElement = new Element("ColorDepth");
        if(this.mColorDepth != null)
        {
            colorDepthElement.setText(this.mColorDepth.toString());
        }
        xmlElement.addContent(colorDepthElement);
        final Element nameElement = new Element("Name");
        // The Name text is set only when an id exists; otherwise the element stays empty.
        if(this.mId != null)
        {
        	nameElement.setText("annotationImage.jpg");
        }
        xmlElement.addContent(nameElement);
        final Element positionElement = new Element("Position");
        // Unpositioned values appear as "-1.0", since String.valueOf formats the float as is.
        positionElement.setAttribute("positionX", String.valueOf(this.mPDF_X));
        positionElement.setAttribute("positionY", String.valueOf(this.mPDF_Y));
        positionElement.setAttribute("width", String.valueOf(this.mPDF_Width));
        positionElement.setAttribute("height", String.valueOf(this.mPDF_Height));
        xmlElement.addContent(positionElement);
        final Element addAsAttachmentElement = new Element("AddAsAttachment");
        // Written as "1" or "0" rather than true or false.
        addAsAttachmentElement.setText(this.mAddAsAttachment ? "1" : "0");
        xmlElement.addContent(addAsAttachmentElement);
        if(this.mLocalTimeInUtc != null)
        {
            final Element localTimeInUtcElement = new Element("localTimeInUtc");
            // A new formatter per call, set to the shared pattern and time zone; a literal "Z" is
            // appended to the formatted text.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(AppMembers.sSimpleDateFormatPattern, Locale.ENGLISH);
            simpleDateFormat.setTimeZone(AppMembers.sSimpleTimeZone);
            String resultedString = simpleDateFormat.format(this.mLocalTimeInUtc);
            localTimeInUtcElement.setText(resultedString + "Z");
            xmlElement.addContent(localTimeInUtcElement);
        }
        return xmlElement;
    }

    /**
     * Same as toXml for each entry, in list order, but the Name text is cleared; an empty list
     * gives an empty result.
     */
    public static ArrayList<Element> pictureRectanglesToXmlElements(final ArrayList<PictureRectangle> pictureRectangles)
    {
        final ArrayList<Element> resultList = new ArrayList<Element>();
        for (final PictureRectangle documentPar : pictureRectangles)
        {
            final Element actualElement = documentPar.toXml();
            final Element nameElement = actualElement.getChild("Name");
            if(nameElement != null)
            {
            	nameElement.setText("");
            }
            resultList.add(actualElement);
        }
        return resultList;
    }
    
    static {
        // Parcel uses createFromParcel to rebuild an object from the data written by
        // writeToParcel, and newArray to make typed arrays.
        CREATOR = new Creator<PictureRectangle>() {
            @Override
            public PictureRectangle createFromParcel(final Parcel source) {
                return new PictureRectangle(source);
            }
            
            @Override
            public PictureRectangle[] newArray(final int size) {
                return new PictureRectangle[size];
            }
        };
    }
}
