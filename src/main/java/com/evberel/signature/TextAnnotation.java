package com.evberel.signature;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;

import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.Fonts;
import com.evberel.helper.Rects;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.TouchImageView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Element;

/** Represents a text annotation, an editable area with text on it. Can be moved and scaled. */
public class TextAnnotation implements Parcelable, Serializable, Comparable<TextAnnotation> {
    /**
     * Constant, internal Id's for text annotation settings xml file.
     */
    protected static final String XmlNameTextColor = "textColor";
    protected static final String[] XmlNameTextColors = new String[]{"A", "R", "G", "B"};
    protected static final String XmlNameFontSettings = "fontSettings";
    protected static final String XmlNameFontName = "fontName";
    protected static final String XmlNameFontSize = "fontSize";
    protected static final String XmlNamePositionY = "positionY";
    protected static final String XmlNamePositionX = "positionX";
    protected static final String XmlNameWidth = "width";
    protected static final String XmlNameHeight = "height";
    protected static final String XmlNameFontStyleBold = "fontStyleBold";
    protected static final String XmlNameFontStyleItalic = "fontStyleItalic";
    protected static final String XmlNameText = "text";
    protected static final String XmlNamePageNumber = "pageNumber";
    protected static final String XmlNameTextAlign = "textAlign";
    protected static final String XmlNameTypewriterAnnotation = "typewriterAnnotation";
    protected static final String XmlNameDocRefNumber = "DocRefNumber";
    public static final String XmlNameLocalTimeInUtc = "localTimeInUtc";
    /**
     * Empty space in percent to increase width
     */
    public static final float WSC_ADDITIONAL_WIDTH_PERCENTAGE = 0.05f;
    /**
     * Creation timestamp ({@code System.currentTimeMillis()})
     */
    long mTimestampCreated = System.currentTimeMillis();
    public String mId;
    /**
     * The text of the annotation
     */
    public String mText;
    public boolean mSelected = false;
    public boolean mValid = false;
    public String mTypefaceString; // the font name written to the xml
    public String mFontfamilyName; // the font family name used to load the typeface
    /**
     * Paint object holding typeface, color and text size on screen
     */
    transient
    public Paint mPaint;
    /**
     * helper Rect to calculate the string bounds
     */
    transient Rect mHelpRect;
    /**
     * page number of the annotation
     */
    public int mPage = -1;
    /**
     * number of the (sub-)document this annotation belongs to
     */
    public int mDocRefNumber = 1;
    /**
     * Screen position of the text annotation in pixel
     */
    public float[] mScreenPos = new float[2];
    float[] mOldScreenPos = new float[2];
    /**
     * Document position of the text annotation in pixel
     */
    public float[] mDocPos = new float[2];
    int mIndex;
    public boolean mIsEnabled;
    public boolean mIsCompleted;
    /**
     * (visual) rectangle of the TextAnnotation on screen, in pixel
     */
    public transient RectF mScreenRect;
    /**
     * (visual) rectangle of the text annotation on screen, BEFORE the last scaling/moving occurred.
     * basically necessary to have free movable (and scalable) text annotations.
     */
    public transient RectF mOldScreenRect;
    /**
     * (visual) rectangle of the TextAnnotation in ORG doc, in pixel
     */
    public transient RectF mDocRect;
    /**
     * Text size on the old screen and in the original document
     */
    public float mOldScreenTextSize;
    public float mDocTextSize;
    public int mDocHeight;
    /**
     * Matrix for the points in the document
     */
    public transient Matrix mDocmatrix;
    /**
     * Local creation time in UTC, written to the xml if set
     */
    public Date mLocalTimeInUtc;
    private static final long serialVersionUID = 3034373621033173401L;
    private float mPointsFactor;

    public TextAnnotation() {
        initialize();
    }

    public TextAnnotation(TextAnnotation old) {
        set(old);
    }

    public TextAnnotation(String text) {
        initialize();
        if (check4AllowedText(text)) {
            mValid = true;
        }
        mText = text;
    }

    private void createPaint() {
        mPaint = new Paint(0);
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setTypeface(Typeface.DEFAULT);
    }

    private void initialize() {
        createPaint();

        mHelpRect = new Rect();

        mScreenRect = new RectF();
        mOldScreenRect = new RectF();
        mDocRect = new RectF();
        mDocmatrix = new Matrix();
    }

    public void set(TextAnnotation old) {
        initialize();
        mText = old.mText;
        mIsEnabled = old.mIsEnabled;
        mIsCompleted = old.mIsCompleted;
        mTypefaceString = old.mTypefaceString;
        mFontfamilyName = old.mFontfamilyName;
        mPaint = new Paint(old.mPaint);
        mPaint.setTypeface(old.mPaint.getTypeface());
        mValid = old.mValid;
        this.mPage = old.mPage;

        this.mDocTextSize = old.mDocTextSize;

        this.mScreenRect = new RectF(old.mScreenRect);
        this.mDocRect = new RectF(old.mDocRect);

        this.mScreenPos[0] = old.mScreenPos[0];
        this.mScreenPos[1] = old.mScreenPos[1];

        this.mOldScreenRect.set(old.mOldScreenRect);
        this.mOldScreenPos[0] = old.mOldScreenPos[0];
        this.mOldScreenPos[1] = old.mOldScreenPos[1];
        this.mOldScreenTextSize = old.mOldScreenTextSize;

        this.mDocPos[0] = old.mDocPos[0];
        this.mDocPos[1] = old.mDocPos[1];
        this.mDocHeight = old.mDocHeight;
        this.mDocmatrix = new Matrix(old.mDocmatrix);

        this.mPointsFactor = old.mPointsFactor;
        this.mDocRefNumber = old.mDocRefNumber;
        this.mLocalTimeInUtc = old.mLocalTimeInUtc != null ? new Date(old.mLocalTimeInUtc.getTime()) : null;
    }

    public static final Parcelable.Creator<TextAnnotation> CREATOR = new Parcelable.Creator<TextAnnotation>() {
        public TextAnnotation createFromParcel(Parcel pc) {
            return new TextAnnotation(pc);
        }

        public TextAnnotation[] newArray(int size) {
            return new TextAnnotation[size];
        }
    };

    /**
     * Field order must match writeToParcel exactly, since Parcel has no field names; adding a
     * field means adding it at the same position in both.
     */
    public TextAnnotation(Parcel pc) {
        initialize();

        mIndex = pc.readInt();
        mTimestampCreated = pc.readLong();

        mId = pc.readString();

        // Exactly four flags are written and read; changing the count on one side only breaks
        // every later field.
        boolean[] bools = new boolean[4];
        pc.readBooleanArray(bools);
        mSelected = bools[0];
        mIsEnabled = bools[1];
        mIsCompleted = bools[2];
        mValid = bools[3];

        mText = pc.readString();

        mTypefaceString = pc.readString();
        mFontfamilyName = pc.readString();
        int style = pc.readInt();
        mPaint.setColor(pc.readInt());
        // The typeface is rebuilt from the family name and the style int, so only family and style
        // survive parceling, not a custom Typeface instance.
        Typeface font = Fonts.getFontFromFontFamilyName(mFontfamilyName, style);
        mPaint.setTextSize(pc.readFloat());
        mPaint.setTypeface(font);

        mPage = pc.readInt();

        mOldScreenTextSize = pc.readFloat();

        mDocTextSize = pc.readFloat();

        pc.readFloatArray(mScreenPos);
        pc.readFloatArray(mOldScreenPos);
        pc.readFloatArray(mDocPos);
        mDocHeight = pc.readInt();

        // The matrix is carried as its nine values and rebuilt with setValues.
        mDocmatrix = new Matrix();
        float[] values = new float[9];
        pc.readFloatArray(values);
        mDocmatrix.setValues(values);

        mScreenRect = pc.readParcelable(RectF.class.getClassLoader());
        mOldScreenRect = pc.readParcelable(RectF.class.getClassLoader());
        // Read back with the same class loader as RectF; each rect is written with writeParcelable
        // in the same slot order in writeToParcel.
        mDocRect = pc.readParcelable(RectF.class.getClassLoader());

        this.mPointsFactor = pc.readFloat();
        this.mDocRefNumber = pc.readInt();
        // 0 is written for a missing local time
        long localTime = pc.readLong();
        // A time of exactly 0 ms cannot be told apart from "no time" and comes back as null.
        this.mLocalTimeInUtc = localTime != 0 ? new Date(localTime) : null;
    }

    @Override
    public void writeToParcel(Parcel pc, int flags) {
        pc.writeInt(this.mIndex);
        pc.writeLong(this.mTimestampCreated);

        pc.writeString(this.mId);

        boolean[] bools = new boolean[]{mSelected, mIsEnabled, mIsCompleted, mValid};
        pc.writeBooleanArray(bools);
        pc.writeString(mText);

        pc.writeString(mTypefaceString);
        pc.writeString(mFontfamilyName);
        // Guards against a null Paint, which is transient and left null if an instance is built
        // without initialize().
        if (mPaint == null) {
            createPaint();
        }
        int fontStyle = mPaint.getTypeface().getStyle();
        pc.writeInt(fontStyle);
        pc.writeInt(mPaint.getColor());
        pc.writeFloat(mPaint.getTextSize());

        pc.writeInt(this.mPage);

        pc.writeFloat(this.mOldScreenTextSize);
        pc.writeFloat(this.mDocTextSize);

        pc.writeFloatArray(mScreenPos);
        pc.writeFloatArray(mOldScreenPos);
        pc.writeFloatArray(mDocPos);
        pc.writeInt(mDocHeight);
        float[] values = new float[9];
        mDocmatrix.getValues(values);
        pc.writeFloatArray(values);

        pc.writeParcelable(mScreenRect, flags);
        pc.writeParcelable(mOldScreenRect, flags);
        pc.writeParcelable(mDocRect, flags);

        pc.writeFloat(mPointsFactor);
        pc.writeInt(this.mDocRefNumber);
        // Writes 0 for a missing time, matching the null check in the Parcel constructor.
        pc.writeLong(this.mLocalTimeInUtc != null ? this.mLocalTimeInUtc.getTime() : 0);
    }

    /**
     * Returns null, not an empty list, for a null or empty input. Every item must be a
     * TextAnnotation or a ClassCastException is thrown.
     */
    public static ArrayList<TextAnnotation> convertParcelableArrayArrayList2TextAnnotationArrayList(ArrayList<Parcelable> list) {
        ArrayList<TextAnnotation> returnValue = null;
        if (list != null && list.size() > 0) {
            returnValue = new ArrayList<>();
            for (Parcelable item : list) {
                returnValue.add((TextAnnotation) item);
            }
        }
        return returnValue;
    }

    // Paint, Matrix and RectF objects are not serializable
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        int fontStyle = mPaint.getTypeface().getStyle();
        out.writeInt(fontStyle);
        out.writeInt(mPaint.getColor());
        out.writeFloat(mPaint.getTextSize());

        float[] values = new float[9];
        mDocmatrix.getValues(values);
        out.writeObject(values);

        Rects.writeRectF(out, mScreenRect);
        Rects.writeRectF(out, mOldScreenRect);
        Rects.writeRectF(out, mDocRect);

        out.writeInt(mDocRefNumber);
    }

    // Paint, Matrix and RectF objects are not serializable
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // defaultReadObject leaves the transient fields null; initialize() recreates the Paint and
        // helper objects before they are filled.
        initialize();

        int fontStyle = in.readInt();
        mPaint.setColor(in.readInt());
        Typeface font = Fonts.getFontFromFontFamilyName(mFontfamilyName, fontStyle);
        mPaint.setTextSize(in.readFloat());
        mPaint.setTypeface(font);

        mDocmatrix = new Matrix();
        float[] values = (float[]) in.readObject();
        mDocmatrix.setValues(values);

        mScreenRect = Rects.readRectF(in);
        mOldScreenRect = Rects.readRectF(in);
        mDocRect = Rects.readRectF(in);

        // A stream that ends before the doc ref number falls back to 1, the same default as the
        // field initializer.
        try {
            mDocRefNumber = in.readInt();
        } catch (Exception e) {
            mDocRefNumber = 1;
        }
    }

    public long getTimestampCreated() {
        return mTimestampCreated;
    }

    public String getText() {
        return mText;
    }

    public float getPointsFactor() {
        return mPointsFactor;
    }

    public void setPointsFactor(float factor) {
        mPointsFactor = factor;
    }

    /**
     * Maps the Paint alignment to a Layout alignment; RIGHT becomes ALIGN_OPPOSITE, and anything
     * unknown becomes ALIGN_NORMAL.
     */
    public Layout.Alignment getTextAlign() {
        switch (mPaint.getTextAlign()) {
            case LEFT:
                return Layout.Alignment.ALIGN_NORMAL;
            case CENTER:
                return Layout.Alignment.ALIGN_CENTER;
            case RIGHT:
                return Layout.Alignment.ALIGN_OPPOSITE;
            default:
                return Layout.Alignment.ALIGN_NORMAL;
        }
    }

    /**
     * maps the screen rect, position and text size to document coordinates
     *
     * @param doc_matrix the matrix mapping screen to document coordinates (see {@link Matrix#mapRect(RectF, RectF)})
     */
    public void MapScreen2Doc(Matrix doc_matrix) {
        // Text size scales by the matrix scale, e.g. a 20 px screen size with a scale of 2 gives a
        // document size of 40.
        doc_matrix.mapRect(this.mDocRect, this.mScreenRect);
        doc_matrix.mapPoints(this.mDocPos, this.mScreenPos);
        this.mDocTextSize = this.mPaint.getTextSize() * TouchImageView.getScaleFromMatrix(doc_matrix);

        // Keeps a reference to the caller's matrix, not a copy, so later changes to that matrix
        // affect the no-argument MapScreen2Doc.
        this.mDocmatrix = doc_matrix;
    }

    /**
     * maps the screen values to document coordinates using the stored document matrix, see {@link #MapScreen2Doc(Matrix)}
     */
    public void MapScreen2Doc() {
        this.MapScreen2Doc(this.mDocmatrix);
    }

    /**
     * calculates the screen rect values for the given projection matrix
     *
     * @param screen_matrix the screen matrix
     */
    public void MapDoc2Screen(Matrix screen_matrix) {
        screen_matrix.mapRect(this.mScreenRect, this.mDocRect);
        screen_matrix.mapPoints(this.mScreenPos, this.mDocPos);
        this.mPaint.setTextSize(this.mDocTextSize * TouchImageView.getScaleFromMatrix(screen_matrix));
    }

    /**
     * Maps from the snapshot taken by SaveScreen2OldScreen, so repeated gestures scale relative to
     * the start state instead of adding up.
     */
    public void MapOldScreen2Screen(Matrix screen_matrix) {
        screen_matrix.mapRect(this.mScreenRect, this.mOldScreenRect);
        screen_matrix.mapPoints(this.mScreenPos, this.mOldScreenPos);
        this.mPaint.setTextSize(this.mOldScreenTextSize * TouchImageView.getScaleFromMatrix(screen_matrix));
    }

    /**
     * saves the screen text annotation rect to the old position for further moving/scaling
     */
    public void SaveScreen2OldScreen() {
        this.mOldScreenRect.set(this.mScreenRect);
        this.mOldScreenPos[0] = this.mScreenPos[0];
        this.mOldScreenPos[1] = this.mScreenPos[1];
        this.mOldScreenTextSize = this.mPaint.getTextSize();
    }

    /**
     * generates the screen rect of the text; while the text reaches outside the picture bounds,
     * its last character is removed. On success the document values are updated.
     */
    public void generateAllTextRects() {
        // generate the relevant rectangles for checks and moves
        boolean boSuccess = false;
        // The loop cuts one trailing character per pass until the trailing edge fits the picture
        // bounds, or stops with the text unchanged in length zero.
        String text2Use;
        boolean isLTR = !DocumentImage.isRTL();

        while (!boSuccess) {
            // An empty text is measured as a single space, so the rect still has a width and line
            // height.
            if (CheckString.isNullOrEmpty(this.mText)) text2Use = " ";
            else text2Use = this.mText;

            int dummyWidth = (int) this.mPaint.measureText(text2Use);

            mPaint.getTextBounds(text2Use, 0, text2Use.length(), mHelpRect);
            // getTextBounds can be narrower than measureText when there is trailing whitespace, so
            // the wider advance width is used.
            if ((mHelpRect.right - mHelpRect.left) < dummyWidth) {
                mHelpRect.right = mHelpRect.left + dummyWidth;
            }
            Paint.FontMetrics fm = this.mPaint.getFontMetrics();
            mHelpRect.offset(Math.round(this.mScreenPos[0]), Math.round(this.mScreenPos[1]));
            this.mScreenRect.left = mHelpRect.left;
            // Vertical extent comes from the font metrics relative to the baseline, not the glyph
            // bounds, so the rect height does not depend on the characters.
            this.mScreenRect.bottom = this.mScreenPos[1] + fm.descent;
            this.mScreenRect.top = this.mScreenPos[1] + fm.ascent;
            this.mScreenRect.right = mHelpRect.right;

            // dependent on the direction of the document, check if the trailing edge of the
            // annotation rect (plus the additional width) is inside the picture bounds
            float posToCheck = (isLTR ? this.mScreenRect.right : this.mScreenRect.left) + (this.mScreenRect.width() * WSC_ADDITIONAL_WIDTH_PERCENTAGE * (isLTR ? 1 : -1));
            // With no current view the text is accepted without a bounds check.
            if (AppMembers.sDocumentView.getCurView() == null
                    || (AppMembers.sDocumentView.getCurView().isInPictureBounds(posToCheck, this.mScreenRect.bottom))) {
                boSuccess = true;
            }
            else {
                // try to reduce the length of the text
                if (this.mText != null && this.mText.length() > 0) {
                    String newText = this.mText.substring(0, this.mText.length() - 1);

                    SIGNificantLog.d("TextAnnotation, OUTSIDE, replacing text from >" + this.mText + "< to >" + newText + "<, and trying again.");
                    this.mText = newText;
                } else {
                    // Nothing left to cut; the loop ends without success and the document values
                    // stay as they were.
                    break;
                }
            }
        }
        // set final positions
        if (boSuccess) {
            // Order matters: document values are mapped first, then the screen state is taken as
            // the new base for moves.
            this.MapScreen2Doc();
            this.SaveScreen2OldScreen();
        }
    }

    /**
     * @return a fresh backup of this object
     */
    public TextAnnotation backup() {
        // The copy constructor does not copy index, timestamp or id, so backup sets them itself.
        TextAnnotation ta = new TextAnnotation(this);
        ta.mIndex = this.mIndex;
        ta.mTimestampCreated = this.mTimestampCreated;
        ta.mId = this.mId;
        return ta;
    }

    /**
     * Rejects null, empty, and the default placeholder text from resources.
     */
    public static boolean check4AllowedText(String text) {
        return text != null && !text.equals("") && (!text.equals(AppContext.mResources.getString(
                R.string.default_textannotation_text)));
    }

    /**
     * @return this text annotation to a Jdom Element
     * @throws IllegalArgumentException
     * @throws ParserConfigurationException
     * @throws FactoryConfigurationError
     */
    public Element toJDomElement()
            throws IllegalArgumentException, ParserConfigurationException, FactoryConfigurationError {
        // Values go to points with a vertical flip. x and y are the flipped top-left; right and
        // bottom are the right and bottom edges.
        double xdouble = this.mDocRect.left * this.mPointsFactor;
        double ydouble = (this.mDocHeight - this.mDocRect.top) * this.mPointsFactor;
        double right = this.mDocRect.right * this.mPointsFactor;
        double bottom = (this.mDocHeight - this.mDocRect.bottom) * this.mPointsFactor;

        // widen the rectangle by the additional width percentage
        // Widens by 5% of the real width, e.g. left=100, right=300 in points gives right=310,
        // width 210.
        right = right + Math.abs(right - xdouble) * WSC_ADDITIONAL_WIDTH_PERCENTAGE;

        // boxHeight is the box height and boxWidth is its width; positionY is taken as the top
        // minus the height, so it ends up at the bottom edge in flipped coordinates.
        double boxHeight = Math.abs(bottom - ydouble);
        double boxWidth = Math.abs(right - xdouble);

        // Color stuff
        int curCol = this.mPaint.getColor();
        int a = Color.alpha(curCol);
        int r = Color.red(curCol);
        int g = Color.green(curCol);
        int b = Color.blue(curCol);

        String bold = this.mPaint.getTypeface().isBold() ? "1" : "0";
        String italic = this.mPaint.getTypeface().isItalic() ? "1" : "0";

        // The master/root element
        org.jdom2.Element typewriterAnnotationElement = new org.jdom2.Element(XmlNameTypewriterAnnotation);

        // Elements, in third level
        org.jdom2.Element pageNumberElement = new org.jdom2.Element(XmlNamePageNumber);
        org.jdom2.Element positionXElement = new org.jdom2.Element(XmlNamePositionX);
        org.jdom2.Element positionYElement = new org.jdom2.Element(XmlNamePositionY);
        org.jdom2.Element widthElement = new org.jdom2.Element(XmlNameWidth);
        org.jdom2.Element heightElement = new org.jdom2.Element(XmlNameHeight);
        org.jdom2.Element textAlignElement = new org.jdom2.Element(XmlNameTextAlign);
        org.jdom2.Element textElement = new org.jdom2.Element(XmlNameText);
        org.jdom2.Element fontSettingsElement = new org.jdom2.Element(XmlNameFontSettings);

        // Elements, in fourth level, for texColor
        org.jdom2.Element textColorElement = new org.jdom2.Element(XmlNameTextColor);
        org.jdom2.Element alphaElement = new org.jdom2.Element(XmlNameTextColors[0]);
        org.jdom2.Element redElement = new org.jdom2.Element(XmlNameTextColors[1]);
        org.jdom2.Element greenElement = new org.jdom2.Element(XmlNameTextColors[2]);
        org.jdom2.Element blueElement = new org.jdom2.Element(XmlNameTextColors[3]);

        // Elements in fourth level, some more
        org.jdom2.Element fontNameElement = new org.jdom2.Element(XmlNameFontName);
        org.jdom2.Element fontSizeElement = new org.jdom2.Element(XmlNameFontSize);
        org.jdom2.Element fontStyleBoldElement = new org.jdom2.Element(XmlNameFontStyleBold);
        org.jdom2.Element fontStyleItalicElement = new org.jdom2.Element(XmlNameFontStyleItalic);

        org.jdom2.Element docRefNumberElement = new org.jdom2.Element(XmlNameDocRefNumber);

        // Set texts
        pageNumberElement.setText(String.valueOf(mPage));
        positionXElement.setText(String.valueOf(xdouble));
        positionYElement.setText(String.valueOf(ydouble - boxHeight));
        widthElement.setText(String.valueOf(boxWidth));
        heightElement.setText(String.valueOf(boxHeight));
        // Alignment is always written as "Left", whatever the Paint alignment is.
        textAlignElement.setText("Left");
        textElement.setText(this.mText);
        alphaElement.setText(String.valueOf(a));
        redElement.setText(String.valueOf(r));
        greenElement.setText(String.valueOf(g));
        blueElement.setText(String.valueOf(b));
        fontNameElement.setText(this.mTypefaceString);
        fontSizeElement.setText(String.valueOf(this.mDocTextSize * this.mPointsFactor));
        fontStyleBoldElement.setText(String.valueOf(bold));
        fontStyleItalicElement.setText(String.valueOf(italic));

        docRefNumberElement.setText(String.valueOf(this.mDocRefNumber));

        // add them
        typewriterAnnotationElement.addContent(pageNumberElement);
        typewriterAnnotationElement.addContent(positionXElement);
        typewriterAnnotationElement.addContent(positionYElement);
        typewriterAnnotationElement.addContent(widthElement);
        typewriterAnnotationElement.addContent(heightElement);
        typewriterAnnotationElement.addContent(textAlignElement);
        typewriterAnnotationElement.addContent(textElement);
        typewriterAnnotationElement.addContent(fontSettingsElement);
        fontSettingsElement.addContent(textColorElement);
        textColorElement.addContent(alphaElement);
        textColorElement.addContent(redElement);
        textColorElement.addContent(greenElement);
        textColorElement.addContent(blueElement);
        fontSettingsElement.addContent(fontNameElement);
        fontSettingsElement.addContent(fontSizeElement);
        fontSettingsElement.addContent(fontStyleBoldElement);
        fontSettingsElement.addContent(fontStyleItalicElement);

        typewriterAnnotationElement.addContent(docRefNumberElement);

        // Add localTImeInUtc if not null
        if (this.mLocalTimeInUtc != null) {
            // create element
            org.jdom2.Element localTimeInUtcElement = new org.jdom2.Element(XmlNameLocalTimeInUtc);

            // set text
            DateFormat sdf = new SimpleDateFormat(AppMembers.sSimpleDateFormatPattern, Locale.ENGLISH);
            sdf.setTimeZone(AppMembers.sSimpleTimeZone);
            // A literal "Z" is appended, so the pattern and time zone in AppMembers are expected
            // to yield UTC without a zone suffix.
            String dateText = sdf.format(this.mLocalTimeInUtc) + "Z";
            localTimeInUtcElement.setText(dateText);

            // and add
            typewriterAnnotationElement.addContent(localTimeInUtcElement);
        }
        // return the root/master element
        return typewriterAnnotationElement;
    }

    @Override
    public int compareTo(TextAnnotation t) {
        if (this.mDocRefNumber < t.mDocRefNumber) return -1;
        if (this.mDocRefNumber > t.mDocRefNumber) return 1;

        if (this.mPage < t.mPage) return -1;
        if (this.mPage > t.mPage) return 1;

        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
