package com.evberel.workstepcontroller;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;
import com.evberel.helper.Calculate;
import com.evberel.helper.Rects;
import com.evberel.helper.SIGNificantLog;
import com.evberel.ui.TouchImageView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

/**
 * Base class for a positioned form field. It keeps the document geometry in points, the
 * document-pixel rects and positions, and the screen-pixel rects and positions, and maps between
 * them with mDocmatrix.
 */
public abstract class PdfFormField implements Parcelable, Serializable
{
	private static final long serialVersionUID = -1693665958808148161L;

	// element fields
	private String mId;
	private float mPositionX;
	private float mPositionY;
	private float mWidth;
	private float mHeight;
	private int mPositionPage;
	private boolean mIsReadonly;
	private boolean mIsRequired;
	private int mCustomOrder;
	/**
	 * Used when the XML or the serialized stream gives no value.
	 */
	private int mDocRefNumber = 1; // default value

	// runtime storage fields (are modifiable)

	// The currently used screen position
	private float[] mScreenPos = new float[2];

	// The old screen position
	private float[] mOldScreenPos = new float[2];

	private float[] mDocPos = new float[2];

	// The field type of this PdfFormField
	private PdfFormFieldType mType;

	private PdfFormsGroup mFormsGroup;

	// The paint of this field
	private transient Paint mPaint;

	// The rect of currently used screen paint
	private transient RectF mScreenRect;

	// The rect of oldScreenPaint
	private transient RectF mOldScreenRect;

	private transient RectF mDocRect;

	// Value that determines whether this field is currently being edited
	private boolean mIsSelected = false;

	private transient Matrix mDocmatrix;

	private float mDocTextSize; // The size of text within the field in document pixels

	private float mOldScreenTextSize;

	public String getId()
	{
		return mId;
	}

	public void setId(String id)
	{
		mId = id;
	}

	public float getPositionX()
	{
		return mPositionX;
	}

	public void setPositionX(float positionX)
	{
		mPositionX = positionX;
	}

	public float getPositionY()
	{
		return mPositionY;
	}

	public void setPositionY(float positionY)
	{
		mPositionY = positionY;
	}

	public float getHeight()
	{
		return mHeight;
	}

	public void setHeight(float height)
	{
		mHeight = height;
	}

	public float getWidth()
	{
		return mWidth;
	}

	public void setWidth(float width)
	{
		mWidth = width;
	}

	// pageindex starting with 1 to n
	public int getPositionPage()
	{
		return mPositionPage;
	}

	// pageindex starting with 0 to n - 1
	public int getPositionPageIndex()
	{
		// For example, mPositionPage 1 gives index 0.
		return mPositionPage - 1;
	}

	public void setPositionPage(int positionPage)
	{
		mPositionPage = positionPage;
	}

	public boolean isReadonly()
	{
		return mIsReadonly;
	}

	public void setReadonly(boolean readonly)
	{
		mIsReadonly = readonly;
	}

	public boolean isRequired()
	{
		return mIsRequired;
	}

	public void setRequired(boolean required)
	{
		mIsRequired = required;
	}

	public int getCustomOrder()
	{
		return mCustomOrder;
	}

	public void setCustomOrder(int customOrder)
	{
		mCustomOrder = customOrder;
	}

	public float[] getScreenPos()
	{
		return mScreenPos;
	}

	public void setScreenPos(float[] screenPos)
	{
		mScreenPos = screenPos;
	}

	public float[] getOldScreenPos()
	{
		return mOldScreenPos;
	}

	public void setOldScreenPos(float[] oldScreenPos)
	{
		mOldScreenPos = oldScreenPos;
	}

	public float[] getDocPos()
	{
		return mDocPos;
	}

	public void setDocPos(float[] docPos)
	{
		mDocPos = docPos;
	}

	public RectF getDocRect()
	{
		return mDocRect;
	}

	public void setDocRect(RectF docRect)
	{
		mDocRect = docRect;
	}

	public float getDocTextSize()
	{
		return mDocTextSize;
	}

	public void setDocTextSize(float docTextSize)
	{
		mDocTextSize = docTextSize;
	}
	
	public float getOldScreenTextSize()
	{
		return mOldScreenTextSize;
	}

	public void setOldScreenTextSize(float oldScreenTextSize)
	{
		mOldScreenTextSize = oldScreenTextSize;
	}

	public PdfFormFieldType getType()
	{
		return mType;
	}

	public void setType(PdfFormFieldType type)
	{
		mType = type;
	}

	public void setFormsGroup(PdfFormsGroup formsGroup)
	{
		mFormsGroup = formsGroup;
	}

	public PdfFormsGroup getFormsGroup()
	{
		return mFormsGroup;
	}

	public Paint getPaint()
	{
		return mPaint;
	}

	public void setPaint(Paint paint)
	{
		mPaint = paint;
	}

	public RectF getScreenRect()
	{
		return mScreenRect;
	}

	public void setScreenRect(RectF screenRect)
	{
		mScreenRect = screenRect;
	}

	public boolean isSelected()
	{
		return mIsSelected;
	}

	public void setSelected(boolean selected)
	{
		mIsSelected = selected;
	}

	public Matrix getDocmatrix()
	{
		return mDocmatrix;
	}

	public void setDocmatrix(Matrix docmatrix)
	{
		mDocmatrix = docmatrix;
	}

	public int getDocRefNumber()
	{
		return mDocRefNumber;
	}

	public void setDocRefNumber(int docRefNumber)
	{
		mDocRefNumber = docRefNumber;
	}

	public static final String XmlNameId = "id";
	public static final String XmlNamePositionX = "positionX";
	public static final String XmlNamePositionY = "positionY";
	public static final String XmlNameHeight = "height";
	public static final String XmlNameWidth = "width";
	public static final String XmlNamePositionPage = "positionPage";
	public static final String XmlNameIsReadonly = "isReadonly";
	public static final String XmlNameisRequired = "isRequired";
	public static final String XmlNameCustomOrder = "customOrder";
	public static final String XmlNameDocRefNumber = "DocRefNumber";

	/**
	 * Basic constructor
	 */
	public PdfFormField()
	{
		// Paint, rects and matrix must exist before any mapping or parcel write, so every
		// constructor path runs initialize.
		initialize();
	}

	/**
	 * de-serialization constructor (needed for saving and restoring the parcelable)
	 */
	public PdfFormField(Parcel in)
	{
		// readFromParcel calls initialize itself before it fills the fields.
		readFromParcel(in);
	}

	// initialize the paint, the rects and the document matrix
	void initialize()
	{
		// initialize the paint
		mPaint = new Paint(0);
		mPaint.setDither(true);
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setSubpixelText(true);
		mPaint.setTypeface(Typeface.DEFAULT);
		mPaint.setColor(Color.BLACK);

		mScreenRect = new RectF();
		mOldScreenRect = new RectF();
		mDocRect = new RectF();
		mDocmatrix = new Matrix();
	}

	public abstract Element toXmlElement();

	public abstract boolean isDone();

	public abstract boolean hasChanged();

	public abstract boolean hasChangedOnScreen();

	public abstract void initOnScreenValue();

	public abstract void persistOnScreenValue();

	public abstract PdfFormField getDeepCopy(PdfFormsGroup copyOfFormsGroup);

	/**
	 * Throws IllegalArgumentException when there are no child nodes, or when any required child is
	 * missing or does not parse; each failure is logged and then wrapped, so callers see only the
	 * one exception type.
	 */
	protected void SetDefaultInputElementParametersFromXmlElement(Element inputElement) throws IllegalArgumentException
	{
		if (inputElement.getChildren().isEmpty())
			throw new IllegalArgumentException("Parsing inputElement: No child nodes");

		try
		{
			String value;
			setId(inputElement.getAttributeValue(XmlNameId));
			setPositionPage(Integer.valueOf(inputElement.getChildTextTrim(XmlNamePositionPage)));
			setPositionX(Float.valueOf(inputElement.getChildTextTrim(XmlNamePositionX)));
			setPositionY(Float.valueOf(inputElement.getChildTextTrim(XmlNamePositionY)));
			setHeight(Float.valueOf(inputElement.getChildTextTrim(XmlNameHeight)));
			setWidth(Float.valueOf(inputElement.getChildTextTrim(XmlNameWidth)));

			value = inputElement.getChildTextTrim(XmlNameIsReadonly);
			// Only "1" means true; any other text means false, and a missing child gives a null
			// value that lands in the catch.
			setReadonly(value.equalsIgnoreCase("1") ? true : false);

			value = inputElement.getChildTextTrim(XmlNameisRequired);
			setRequired(value.equalsIgnoreCase("1") ? true : false);

			value = inputElement.getChildTextTrim(XmlNameCustomOrder);
			setCustomOrder(Integer.valueOf(value));

			value = inputElement.getChildTextTrim(XmlNameDocRefNumber);
			if (value != null)
				mDocRefNumber = Integer.valueOf(value);
		}
		catch (Exception e)
		{
			SIGNificantLog.d("InputElement FromXmlElement, error: " + e.getLocalizedMessage());
			throw new IllegalArgumentException("Parsing InputElement: incorrect.");
		}
	}

	// Serialize this object to an ObjectOutputStream.
	void serialize(ObjectOutputStream out) throws IOException
	{
		// serialize the style of the paint
		// (the paint is transient, so style and color have to be stored manually)
		out.writeInt(mPaint.getTypeface().getStyle());

		// serialize the color of the paint
		out.writeInt(mPaint.getColor());

		// serialize the textsize of paint
		out.writeFloat(mPaint.getTextSize());

		Matrix matrix = mDocmatrix;
		float[] values = new float[9];
		matrix.getValues(values);
		// The matrix is stored as its 9 float values, since Matrix itself is not written by the
		// stream.
		out.writeObject(values);

		// serialize the used screenrect
		RectF rect = mScreenRect;
		Rects.writeRectF(out, rect);

		// serialize the old screenrect
		rect = mOldScreenRect;
		Rects.writeRectF(out, rect);

		// serialize the docRect
		rect = mDocRect;
		Rects.writeRectF(out, rect);

		// serialize docRefNumber
		out.writeInt(mDocRefNumber);
	}

	// Restore this object from an ObjectInputStream.
	void deserialize(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Runs first so mPaint exists before its color, size and typeface are set.
		initialize();

		// deserialize the style of the paint
		// (the paint is transient, so style and color have to be restored manually)
		int typefaceStyle = in.readInt();

		// deserialize the color of the paint
		mPaint.setColor(in.readInt());

		// create the typeface of the paint and set it
		Typeface oldTypeface = Typeface.DEFAULT;
		Typeface typeface = Typeface.create(oldTypeface, typefaceStyle);
		mPaint.setTextSize(in.readFloat());
		mPaint.setTypeface(typeface);

		// deserialize the matrix
		Matrix matrix = new Matrix();
		float[] values = (float[]) in.readObject();
		matrix.setValues(values);
		mDocmatrix = matrix;

		// deserialize the screenrect
		RectF rect = Rects.readRectF(in);
		mScreenRect = rect;

		// deserialize the old screenrect
		rect = Rects.readRectF(in);
		mOldScreenRect = rect;

		// deserialize the docRect
		rect = Rects.readRectF(in);
		mDocRect = rect;

		// deserialize the docRefNumber, falling back to the default if it can't be read
		try
		{
			mDocRefNumber = in.readInt();
		}
		catch (Exception exception)
		{
			// Falls back to the default of 1 when the stream ends before this value.
			mDocRefNumber = 1;
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Reads must match writeToParcel field for field; adding or reordering a field means changing
	 * both methods together.
	 */
	public void readFromParcel(Parcel in)
	{
		initialize();

		mId = in.readString();
		mPositionX = in.readFloat();
		mPositionY = in.readFloat();
		mHeight = in.readFloat();
		mWidth = in.readFloat();
		mPositionPage = in.readInt();

		boolean[] myBooleanArray = new boolean[2];
		in.readBooleanArray(myBooleanArray);
		mIsReadonly = myBooleanArray[0];
		mIsRequired = myBooleanArray[1];

		mCustomOrder = in.readInt();

		// readFormsElementsFromParcel the style of the paint
		int typefaceStyle = in.readInt();

		// readFormsElementsFromParcel the color of the paint
		mPaint.setColor(in.readInt());

		// create the typeface of the paint and set it
		Typeface oldTypeface = Typeface.DEFAULT;
		Typeface typeface = Typeface.create(oldTypeface, typefaceStyle);
		mPaint.setTextSize(in.readFloat());
		mPaint.setTypeface(typeface);

		// These read into the existing two-element arrays, so the written arrays must also have
		// length 2 or the read fails.
		in.readFloatArray(mScreenPos);

		in.readFloatArray(mOldScreenPos);

		in.readFloatArray(mDocPos);

		float[] values = new float[9];
		mDocmatrix = new Matrix();
		in.readFloatArray(values);
		mDocmatrix.setValues(values);

		// readFormsElementsFromParcel the screenrect
		mScreenRect = in.readParcelable(RectF.class.getClassLoader());

		// readFormsElementsFromParcel the old screenrect
		mOldScreenRect = in.readParcelable(RectF.class.getClassLoader());

		// readFormsElementsFromParcel the docRect
		mDocRect = in.readParcelable(RectF.class.getClassLoader());

		mDocTextSize = in.readFloat();

		mDocRefNumber = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mId);
		dest.writeFloat(mPositionX);
		dest.writeFloat(mPositionY);
		dest.writeFloat(mHeight);
		dest.writeFloat(mWidth);
		dest.writeInt(mPositionPage);
		dest.writeBooleanArray(new boolean[] {mIsReadonly, mIsRequired});
		dest.writeInt(mCustomOrder);

		// write style, color and textsize of the paint
		dest.writeInt(mPaint.getTypeface().getStyle());
		dest.writeInt(mPaint.getColor());
		dest.writeFloat(mPaint.getTextSize());

		dest.writeFloatArray(mScreenPos);
		dest.writeFloatArray(mOldScreenPos);
		dest.writeFloatArray(mDocPos);

		float[] values = new float[9];
		mDocmatrix.getValues(values);
		dest.writeFloatArray(values);

		dest.writeParcelable(mScreenRect, flags);
		dest.writeParcelable(mOldScreenRect, flags);
		dest.writeParcelable(mDocRect, flags);

		dest.writeFloat(mDocTextSize);
		dest.writeInt(mDocRefNumber);
	}

	/**
	 * Returns null rather than an empty list when the input is null or empty; it throws
	 * ClassCastException if any element is not a PdfFormField.
	 */
	public static ArrayList<PdfFormField> convertParcelableArrayList2PdfFormFieldArrayList(ArrayList<Parcelable> list)
	{
		ArrayList<PdfFormField> listOfPdfFormFields = null;

		// translate the list of parcelables to a list of PdfFormFields
		if (list != null && list.size() > 0)
		{
			listOfPdfFormFields = new ArrayList<PdfFormField>();

			for (Parcelable formsField : list)
				listOfPdfFormFields.add((PdfFormField) formsField);
		}

		return listOfPdfFormFields;
	}

	// Computes the document rect, document position and text sizes from the field's position in points
	public void initDocRect(float imageHeight, float scale, float zoom)
	{
		// The XML origin is bottom-left, so Y is flipped against imageHeight to get top-left
		// coordinates. For example, imageHeight 800, Y 100 and height 20 give top 680 and bottom
		// 700, in points, before scaling.
		float readjustPixelPosX = this.getPositionX() + this.getWidth();
		float readjustPixelPosY = imageHeight - this.getPositionY() - this.getHeight();

		float left = Calculate.Points2Pixel(mPositionX, scale);
		float top = Calculate.Points2Pixel(readjustPixelPosY, scale);
		float right = Calculate.Points2Pixel(readjustPixelPosX, scale);
		float bottom = Calculate.Points2Pixel(imageHeight - mPositionY, scale);

		// set the document position
		float[] matrixvalues = mDocPos;
		matrixvalues[0] = left;
		matrixvalues[1] = top;

		mDocRect.set(left, top, right, bottom);

		// convert doc textSize (points) to pixel using density scale and adjust it to the field height
		mDocTextSize = Calculate.Points2Pixel(mHeight * 0.80f, scale);

		// Calculate the screen TEXTSIZE using the actual zoom (NOTE: Density scale already included in mDocTextSize!)
		mOldScreenTextSize = mDocTextSize * zoom;
		
		// Set the TEXTSIZE of paint to the calculated value 
		this.mPaint.setTextSize(mOldScreenTextSize);
	}

	/**
	 * Also stores docmatrix as mDocmatrix, so later calls without an argument reuse it.
	 */
	public void MapScreen2Doc(Matrix docmatrix)
	{
		final float scale = TouchImageView.getScaleFromMatrix(docmatrix);

		// Map screen position to document position
		docmatrix.mapRect(mDocRect, mScreenRect);
		docmatrix.mapPoints(mDocPos, mScreenPos);

		// Calculate the DOCUMENT TEXTSIZE using the matrix scale and map it back to DOCUMENT
		mDocTextSize = mPaint.getTextSize() * scale;

		mDocmatrix = docmatrix;
	}

	public void MapScreen2Doc()
	{
		MapScreen2Doc(mDocmatrix);
	}

	public void MapDoc2Screen()
	{
		MapDoc2Screen(mDocmatrix);
	}

	public void MapDoc2Screen(Matrix docmatrix)
	{
		// mDocmatrix is not updated here, unlike in MapScreen2Doc.
		final float scale = TouchImageView.getScaleFromMatrix(docmatrix);

		// Map document position to screen position
		docmatrix.mapRect(mScreenRect, mDocRect);
		docmatrix.mapPoints(mScreenPos, mDocPos);

		// Calculate the SCREEN TEXTSIZE using actual matrix scale and map it back to SCREEN
		this.mPaint.setTextSize(mDocTextSize * scale);
	}

	public void MapOldScreen2Screen(Matrix docmatrix)
	{
		final float scale = TouchImageView.getScaleFromMatrix(docmatrix);

		// Map the OLD SCREEN RECT to current screen position using actual matrix
		docmatrix.mapRect(mScreenRect, mOldScreenRect);

		// Map the OLD SCREEN POS to current screen position using actual matrix
		docmatrix.mapPoints(mScreenPos, mOldScreenPos);

		// Map the OLD SCREEN TEXTSIZE back to current screen textsize using actual matrix scale
		this.mPaint.setTextSize(mOldScreenTextSize * scale);
	}

	/**
	 * Takes a snapshot of the current screen state so MapOldScreen2Screen can reapply it under a
	 * new matrix.
	 */
	public void SaveScreen2OldScreen()
	{
		// Set the OLD SCREEN RECT equal to current SCREEN RECT
		mOldScreenRect.set(this.mScreenRect);

		// Set the OLD SCREEN POS equal to current SCREEN POS
		mOldScreenPos[0] = this.mScreenPos[0];
		mOldScreenPos[1] = this.mScreenPos[1];

		// Set the OLD SCREEN TEXTSIZE equal to current SCREEN TEXTSIZE
		mOldScreenTextSize = this.mPaint.getTextSize();
	}
}
