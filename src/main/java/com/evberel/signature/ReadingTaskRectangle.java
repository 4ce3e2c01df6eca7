/*
 * Holds one marked rectangle on a document page: its id, page, flags and PDF-space position and
 * size, plus three RectF views for the screen, the previous screen position and the unzoomed
 * document. It is written to Android Parcels and to Java serialization. The RectF fields are
 * transient, so writeObject and readObject pass them through the Rects helpers after the default
 * fields. set and the copy constructor share RectF instances with the source, while deepCopy gives
 * the copy its own.
 */
package com.evberel.signature;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.Rects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ReadingTaskRectangle implements Parcelable, Serializable
{
	/**
	 * Fixed so that stored serialized objects stay readable; changing it makes earlier data fail
	 * to load with InvalidClassException.
	 */
	private static final long serialVersionUID = 5230492743023861569L;

	public String 		 	mId;
	private boolean 	 	mSelected = false;
	private boolean 	 	mIsCompleted;
	public boolean 		    mIsEnabled;
	public  boolean 		mRequired = false;

	/**
	 * All four PDF values start at -1 until assigned.
	 */
	public  float 			mPDF_X = -1;
	public  float 			mPDF_Y = -1;
	public  float 			mPDF_Height = -1;
	public  float 			mPDF_Width = -1;

	private int				mPage = -1;
	/**
	 * Default serialization skips these three; writeObject and readObject handle them explicitly.
	 */
	transient private RectF mScreenRect;
	transient private RectF	mOldScreenRect;
	transient private RectF	mDocRect;

	/** Document reference number */
	private int				mDocRefNumber = 1;


	public ReadingTaskRectangle()
	{
		mScreenRect 	= new RectF();
		mOldScreenRect	= new RectF();
		mDocRect 		= new RectF();
	}

	/**
	 * Keeps the given RectF references without copying them; the other fields keep their initial
	 * values (page -1, doc reference 1, id null).
	 */
	public ReadingTaskRectangle( RectF screenRect, RectF oldScreenRect, RectF docRect )
	{
		mScreenRect  	= screenRect;
		mOldScreenRect	= oldScreenRect;
		mDocRect     	= docRect;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so a change to one must be
	 * mirrored in the other; the four flags travel as one boolean array of length 4.
	 */
	public ReadingTaskRectangle( Parcel parcel )
	{
		mId 			= parcel.readString            ();

		mPage			= parcel.readInt               ();

		boolean[] boolArray = new boolean[4];
		parcel.readBooleanArray                 (boolArray);

		mSelected       = boolArray[0];
		mIsEnabled      = boolArray[1];
		mIsCompleted	= boolArray[2];
		mRequired	    = boolArray[3];

		mPDF_X    		= parcel.readFloat             ();
		mPDF_Y    		= parcel.readFloat             ();
		mPDF_Width		= parcel.readFloat             ();
		mPDF_Height     = parcel.readFloat             ();

		mScreenRect		= parcel.readParcelable(RectF.class.getClassLoader());
		mOldScreenRect	= parcel.readParcelable(RectF.class.getClassLoader());
		mDocRect		= parcel.readParcelable(RectF.class.getClassLoader());

		// Read last, matching its position at the end of writeToParcel.
		mDocRefNumber	= parcel.readInt	();
	}

	/**
	 * Shares the RectF instances of the source through set, so edits to one object's rectangles
	 * show in the other.
	 */
	public ReadingTaskRectangle( ReadingTaskRectangle backup )
	{
		set( backup );
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags )
	{
		out.writeString             (mId            );

		out.writeInt                (mPage          );
		out.writeBooleanArray       (new boolean[]
							 			{ mSelected, mIsEnabled, mIsCompleted, mRequired } );

		out.writeFloat              (mPDF_X    		);
		out.writeFloat              (mPDF_Y    		);
		out.writeFloat              (mPDF_Width		);
		out.writeFloat              (mPDF_Height	);

		out.writeParcelable         (mScreenRect, flags);
		out.writeParcelable         (mOldScreenRect	, flags);
		out.writeParcelable         (mDocRect			, flags);

		out.writeInt				(mDocRefNumber	);
	}

    /**
     * Required by Parcelable; rebuilds each object through the Parcel constructor.
     */
    public static final Parcelable.Creator<ReadingTaskRectangle> CREATOR =
												new Parcelable.Creator<ReadingTaskRectangle>()
	{
		@Override
		public ReadingTaskRectangle createFromParcel(Parcel in)
		{
			return new ReadingTaskRectangle(in);
		}

		@Override
		public ReadingTaskRectangle[] newArray(int size)
		{
			return new ReadingTaskRectangle[size];
		}
	};

	/**
	 * Returns null, not an empty list, for null or empty input; each element is cast, so any
	 * element of another type throws ClassCastException.
	 */
	public static ArrayList<ReadingTaskRectangle> convertParcelableArrayArrayList2ReadingTaskRectangleArrayList(ArrayList<Parcelable> src)
	{
		ArrayList<ReadingTaskRectangle> dest = null;

		if ( null != src && src.size() > 0 )
		{
			dest = new ArrayList<ReadingTaskRectangle>();

			for ( Parcelable parcelable : src )
			{
				dest.add((ReadingTaskRectangle) parcelable);
			}
		}

		return dest;
	}

	// ---------------------------------------------------------------
	// Serializable stuff
	private void writeObject(ObjectOutputStream out)
				throws IOException
	{
		// Default fields go first, then the three rectangles; readObject consumes them in the same
		// order.
		out.defaultWriteObject	(				);

		Rects.writeRectF		(out, mScreenRect	);
		Rects.writeRectF		(out, mOldScreenRect	);
		Rects.writeRectF		(out, mDocRect		);
		out.writeInt			(mDocRefNumber		);
	}

	private void readObject(ObjectInputStream in)
				throws IOException, ClassNotFoundException
	{
		in.defaultReadObject	(				);

		mScreenRect 	= Rects.readRectF(in);
		mOldScreenRect 	= Rects.readRectF(in);
		mDocRect    	= Rects.readRectF(in);
		// Whatever was stored, a deserialized rectangle always starts unselected.
		mSelected		= false;

		try {
				// Data written without mDocRefNumber falls back to 1
				mDocRefNumber = in.readInt();
		} catch (Exception e) {
			mDocRefNumber = 1;
		}
	}

	// FIXME: Clean up those clumsy backup objects
	public ReadingTaskRectangle backup()
	{
		// Goes through the copy constructor, so the result shares its RectF instances with this
		// object.
		return new ReadingTaskRectangle(this);
	}
	@Override
	public ReadingTaskRectangle clone()
	{
		return backup();
	}

	public void set( ReadingTaskRectangle backup )
	{
		// Copies references only; use deepCopy when the two objects must not share rectangles.
		mScreenRect 	= backup.mScreenRect;
		mOldScreenRect 	= backup.mOldScreenRect;
		mDocRect    	= backup.mDocRect;

		mId				= backup.mId;
		mPage			= backup.mPage;
		mSelected		= backup.mSelected;
		mIsEnabled		= backup.mIsEnabled;
		mIsCompleted	= backup.mIsCompleted;
		mRequired		= backup.mRequired;

		mPDF_X			= backup.mPDF_X;
		mPDF_Y			= backup.mPDF_Y;
		mPDF_Height		= backup.mPDF_Height;
		mPDF_Width		= backup.mPDF_Width;

		mDocRefNumber	= backup.mDocRefNumber;
	}

	// This is not a shallow copy of this object.
	// <br>
	// <br> When this object is used as a parameter to some other class,  the value
	// of this object can be changed outside of the instance of the object that
	// 'holds' the info.
	public void deepCopy( ReadingTaskRectangle backup )
	{
		set(backup);

		// Replaces the shared references that set just assigned with independent copies.
		this.mScreenRect	= new RectF(backup.mScreenRect)	;
		this.mOldScreenRect	= new RectF(backup.mOldScreenRect);
		this.mDocRect		= new RectF(backup.mDocRect)	;
	}

	public boolean isSelected()
	{
		return mSelected;
	}
	public void setSelected(boolean iSSelected)
	{
		mSelected = iSSelected;
	}

	public boolean isCompleted()
	{
		return mIsCompleted;
	}
	public void setIsCompleted(boolean iSCompleted)
	{
		mIsCompleted = iSCompleted;
	}

	// Get the rectangle in "screen coordinates"
	public RectF getScreenRect()
	{
		// Returns the live instance, not a copy; callers that edit it change this object.
		return mScreenRect;
	}
	public void setScreenRect( RectF rect )
	{
		mScreenRect = rect;
	}

	// Get the old rectangle in "screen coordinates"
	public RectF getOldScreenRect()
	{
		return mOldScreenRect;
	}
	public void setOldScreenRect( RectF rect )
	{
		mOldScreenRect = rect;
	}

	// Get the rectangle in "document coordinates" (unzoomed)
	public RectF getDocRect()
	{
		return mDocRect;
	}
	public void setDocRect( RectF rect )
	{
		mDocRect = rect;
	}

	public int getPage() {
		return mPage;
	}
	public void setPage(int page) {
		mPage = page;
	}

	public int getDocRefNumber()
	{
		return this.mDocRefNumber;
	}
	public void setDocRefNumber(int value)
	{
		this.mDocRefNumber = value;
	}
}
