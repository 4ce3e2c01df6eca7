/*
 * Represents one signature field on a document page, holding its on-screen rectangle, its
 * rectangle at touch-down and its document rectangle, along with signature data, a params bundle,
 * status flags and PDF coordinates. It can be sent between Android components as a Parcelable,
 * where writeToParcel and the Parcel constructor must keep the same field order. It can also be
 * stored through Java serialization, where writeObject appends the transient bundle and rectangles
 * after the default fields and readObject reads them back in that order. set() copies references
 * only, while deepCopy() also gives the copy its own rectangles and bundle.
 */
package com.evberel.signature;

import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.SigType;
import com.evberel.helper.Rects;
import com.evberel.helper.SignatureParams;
import com.evberel.workstepcontroller.signature.AllowedSignatureTypes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

public class SignatureRectangle
        implements Parcelable, Serializable {
    /**
     * Fixed id, so earlier serialized streams still load as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = -8827359396664033055L;

    /**
     * Delegates to the Parcel constructor, whose read order must match writeToParcel exactly.
     */
    public static final Parcelable.Creator<SignatureRectangle> CREATOR = new Parcelable.Creator<SignatureRectangle>() {
        @Override
        public SignatureRectangle createFromParcel(final Parcel source) {
            return new SignatureRectangle(source);
        }

        @Override
        public SignatureRectangle[] newArray(final int size) {
            return new SignatureRectangle[size];
        }
    };

    public boolean mSelected = false;

    // variables regarding position on screen
    private transient RectF mScreenRect; // current scroll offset
    /**
     * Transient rectangles are written and read by hand in writeObject/readObject through the
     * Rects helpers.
     */
    private transient RectF mOldScreenRect; // offset on touch-down
    private transient RectF mDocRect;

    /**
     * Not transient, so defaultWriteObject serializes it; it is also written to the parcel.
     */
    private SignatureDataContainer mSignatureData;

    /**
     * Transient because Bundle is not Serializable; writeObject keeps only its string values.
     */
    public transient Bundle mParamsBundle;
    private String mDateFormat;
    /**
     * Stays -1 until setPage is called.
     */
    private int mPage = -1;
    public AllowedSignatureTypes mAllowedSigTypes;
    /**
     * Defaults to 1, the same value readObject falls back to when the stream ends before it.
     */
    private int mDocRefNumber = 1;

    public static final float DEFAULTWIDTH_unscaled = 236f;
    public static final float DEFAULTHEIGHT_unscaled = 110f;

    /**
     * Set when the object is constructed, but the Parcel constructor and set() overwrite it with
     * the source's value.
     */
    long mTimestampCreated = System.currentTimeMillis();
    long mTimestampSigned = -1;

    // marks the signature as disabled
    public boolean mIsEnabled;
    // the disabled signature may have been completed previously, hence mark it.
    public boolean mIsCompleted;
    // A user needn't sign on the signatures that are not required.
    public boolean mRequired;

    public String mId;

    /**
     * -1 marks an unset coordinate; isSignatureAdhoc checks X and Y against -1.
     */
    public float mPDF_X = -1;
    public float mPDF_Y = -1;
    public float mPDF_Height = -1;
    public float mPDF_Width = -1;

    /**
     * Starts with empty rectangles and an empty bundle, so writeObject's loop over the bundle's
     * keys has a bundle to read.
     */
    public SignatureRectangle()
    {
        mScreenRect    = new RectF();
        mOldScreenRect = new RectF();
        mDocRect       = new RectF();
        mParamsBundle  = new Bundle();
    }
    /**
     * Keeps the given rectangles by reference, so later changes the caller makes to them show up
     * here.
     */
    public SignatureRectangle(RectF drawnRect,
                              RectF drawnOldRect,
                              RectF docRect)
    {
        mScreenRect    = drawnRect;
        mOldScreenRect = drawnOldRect;
        mDocRect       = docRect;
        mParamsBundle  = new Bundle();
    }

    public SignatureRectangle(final Parcel in) {
        this.mDateFormat = in.readString();
        this.mPage = in.readInt();

        this.mTimestampCreated = in.readLong();
        this.mTimestampSigned = in.readLong();

        this.mId = in.readString();
        // The four flags travel as one boolean array in the order selected, enabled, completed,
        // required; the array length must match the 4 written.
        boolean[] selectedArray = new boolean[4];
        in.readBooleanArray(selectedArray);
    	  this.mSelected = selectedArray[0];
        this.mIsEnabled = selectedArray[1];
        this.mIsCompleted = selectedArray[2];
        this.mRequired = selectedArray[3];
        this.mPDF_X = in.readFloat();
        this.mPDF_Y = in.readFloat();
        this.mPDF_Width = in.readFloat();
        this.mPDF_Height = in.readFloat();

        this.mScreenRect = in.readParcelable(RectF.class.getClassLoader());
        this.mOldScreenRect = in.readParcelable(RectF.class.getClassLoader());
        this.mDocRect = in.readParcelable(RectF.class.getClassLoader());
        this.mSignatureData = in.readParcelable(SignatureDataContainer.class.getClassLoader());
        this.mParamsBundle = in.readParcelable(Bundle.class.getClassLoader());
        this.mAllowedSigTypes = in.readParcelable(AllowedSignatureTypes.class.getClassLoader());
        this.mDocRefNumber = in.readInt();
    }

    /**
     * Field initializers run first, then set() overwrites every field, including the creation
     * timestamp, and shares the source's rectangles, data and bundle.
     */
    public SignatureRectangle(SignatureRectangle signatureRectangle)
    {
        set(signatureRectangle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.mDateFormat);
        dest.writeInt(this.mPage);

        dest.writeLong(this.mTimestampCreated);
        dest.writeLong(this.mTimestampSigned);

        dest.writeString(this.mId);
        // Same flag order the Parcel constructor unpacks.
        boolean selectedArray[] = {
        		this.mSelected,
                this.mIsEnabled,
                this.mIsCompleted,
                this.mRequired
        };
        dest.writeBooleanArray(selectedArray);

        dest.writeFloat(this.mPDF_X);
        dest.writeFloat(this.mPDF_Y);
        dest.writeFloat(this.mPDF_Width);
        dest.writeFloat(this.mPDF_Height);

        dest.writeParcelable(mScreenRect, flags);
        dest.writeParcelable(mOldScreenRect, flags);
        dest.writeParcelable(mDocRect, flags);
        dest.writeParcelable(mSignatureData, flags);
        dest.writeParcelable(mParamsBundle, flags);
        dest.writeParcelable(mAllowedSigTypes, flags);
        dest.writeInt(mDocRefNumber);
    }

    /**
     * Returns null rather than an empty list for null or empty input; each element is cast, so an
     * element of another type throws ClassCastException.
     */
    public static ArrayList<SignatureRectangle> convertParcelableArrayArrayList2SignatureRectangleArrayList(final ArrayList<Parcelable> list) {
        ArrayList<SignatureRectangle> result = null;

        if (list != null && list.size() > 0) {
        	result = new ArrayList<SignatureRectangle>();
    		for (final Parcelable o : list) {
    			result.add((SignatureRectangle) o);
    		}
        }

        return result;
    }

    private void writeObject(ObjectOutputStream oos)
            throws IOException
            {
        oos.defaultWriteObject();

        // Bundles are not Serializable:
        Set<String> keys = mParamsBundle.keySet();
        // The pair count is written first so readObject knows how many key/value pairs follow.
        // Each value is read with getString, and writeUTF accepts neither null nor text longer
        // than 65535 encoded bytes.
        oos.writeInt(mParamsBundle.size());
        for (String key : keys)
        {
            oos.writeUTF(key);
            oos.writeUTF(mParamsBundle.getString(key));
        }
        // Order here must match the three readRectF calls in readObject.
        Rects.writeRectF(oos, mScreenRect);
        Rects.writeRectF(oos, mOldScreenRect);
        Rects.writeRectF(oos, mDocRect);
        // Written last, so a stream that ends before it can still be read with the default value.
        oos.writeInt(mDocRefNumber);
    }

    private void readObject(ObjectInputStream oin)
            throws IOException, ClassNotFoundException
            {
        oin.defaultReadObject();

        // The transient bundle is null after default deserialization, so a new one is created and
        // filled with the stored string pairs.
        mParamsBundle = new Bundle();
        int pairs = oin.readInt();
        for (int i = 0; i < pairs; i++)
        {
            String key = oin.readUTF();
            String val = oin.readUTF();
            mParamsBundle.putString(key, val);
        }
        mScreenRect    = Rects.readRectF(oin);
        mOldScreenRect = Rects.readRectF(oin);
        mDocRect       = Rects.readRectF(oin);
        // older streams may lack the document reference number
        try{
            // Any exception, such as end of stream, leaves the value at 1.
            mDocRefNumber = oin.readInt();
        }
        catch(Exception e){
			mDocRefNumber = 1;
        }
    }

    /**
     * Creates a shallow copy of this SignatureRectangle
     * @return the copy
     */
    public SignatureRectangle backup() {
        return new SignatureRectangle(this);
    }

    /**
     * Simply uses backup()
     */
    @Override
    public SignatureRectangle clone() {
        // Goes through the copy constructor rather than Object.clone, so the result is as shallow
        // as backup().
        return backup();
    }

    /**
     * Restore all values from the given SignatureRectangle.
     * Note: backup() and clone() are both shallow copies.
     * @param signatureRectangle
     */
    public void set(SignatureRectangle signatureRectangle) {
        // Every field is copied by reference, so both objects share the same RectF,
        // SignatureDataContainer, Bundle and AllowedSignatureTypes instances.
        mSelected       = signatureRectangle.mSelected;
        mScreenRect     = signatureRectangle.mScreenRect;
        mOldScreenRect  = signatureRectangle.mOldScreenRect;
        mDocRect        = signatureRectangle.mDocRect;
        mSignatureData  = signatureRectangle.mSignatureData;
        mDateFormat     = signatureRectangle.mDateFormat;
        mPage           = signatureRectangle.mPage;
        mTimestampCreated = signatureRectangle.mTimestampCreated;
        mTimestampSigned = signatureRectangle.mTimestampSigned;
        mId = signatureRectangle.mId;
        mIsEnabled = signatureRectangle.mIsEnabled;
        mIsCompleted = signatureRectangle.mIsCompleted;
        mRequired = signatureRectangle.mRequired;
        mPDF_X = signatureRectangle.mPDF_X;
        mPDF_Y = signatureRectangle.mPDF_Y;
        mPDF_Height = signatureRectangle.mPDF_Height;
        mPDF_Width = signatureRectangle.mPDF_Width;
        mParamsBundle   = signatureRectangle.mParamsBundle;
        mAllowedSigTypes = signatureRectangle.mAllowedSigTypes;
        mDocRefNumber = signatureRectangle.mDocRefNumber;
    }

    /**
     * Like set(), but copies the rectangles and the params bundle
     * @param signatureRectangle
     */
    public void deepCopy(SignatureRectangle signatureRectangle)
    {
        set(signatureRectangle);
        // Replaces the references shared by set() with new RectF and Bundle copies, so moving this
        // copy does not move the source; signature data and allowed types stay shared.
        mScreenRect    = new RectF(signatureRectangle.mScreenRect);
        mOldScreenRect = new RectF(signatureRectangle.mOldScreenRect);
        mDocRect       = new RectF(signatureRectangle.mDocRect);
        mSignatureData = signatureRectangle.mSignatureData;
        mParamsBundle  = new Bundle(signatureRectangle.mParamsBundle);
    }

    public boolean isSelected() {
    	return mSelected;
    }

    public void setSelected(final boolean selected) {
    	mSelected = selected;
    }

    /**
	 * @return the screen rectangle
	 */
	public RectF getScreenRect() {
		return mScreenRect;
	}

	/**
	 * @param drawnRect the screen rectangle to set
	 */
	public void setScreenRect(RectF drawnRect) {
		mScreenRect = drawnRect;
	}

	/**
	 * @return the old screen rectangle
	 */
	public RectF getOldScreenRect() {
		return mOldScreenRect;
	}

	/**
	 * @param drawnOldRect the old screen rectangle to set
	 */
	public void setOldScreenRect(RectF drawnOldRect) {
		mOldScreenRect = drawnOldRect;
	}

	/**
	 * @return the Rectangle within the PDF document
	 */
	public RectF getDocRect() {
		return mDocRect;
	}

	/**
	 * @param docRect the current Rectangle inside the document
	 */
	public void setDocRect(RectF docRect) {
		mDocRect = docRect;
	}

	public SignatureDataContainer getSignatureData() {
		return mSignatureData;
	}

	public void setSignatureData(SignatureDataContainer signatureData)
	{
	    mSignatureData = signatureData;
	}

    public int getPage() {
        return mPage;
    }

    public void setPage(int p) {
        mPage = p;
    }

	public String getDateFormat()
	{
		return mDateFormat;
	}

	public void setDateFormat(String dateFormat)
	{
		mDateFormat = dateFormat;
	}

	public SigType getSigType()
	{
		// Not stored; the helper derives it from the params bundle and the allowed types on each
		// call.
		return SignatureParams.getSigType(mParamsBundle, mAllowedSigTypes);
	}

	public boolean isSignatureAdhoc() {
        // Example: id "adhoc_3" with mPDF_X -1 returns true; the same id with X 40 and Y 80
        // returns false because it has a PDF position; a null id returns false.
        return ((mId != null) && mId.startsWith("adhoc_") && (mPDF_X == -1 || mPDF_Y == -1));
    }
	public int getDocRefNumber(){
		return mDocRefNumber;
	}

	public void setDocRefNumber(int docRefNumber){
		mDocRefNumber = docRefNumber;
	}
}
