/*
 * Holds the details needed to locate one document page image: a document id, a DPI value, an image
 * file path with a thumbnail path derived from it, and flags for disk caching and forced
 * reloading. Instances cross process or component boundaries as Android Parcels, using a fixed
 * field order shared by the Parcel constructor and writeToParcel, and also support Java
 * serialization. The thumbnail path is either set explicitly or computed from the file path, both
 * when the file path is set and lazily on first read.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.Calculate;

import java.io.Serializable;
import java.util.Vector;

public class BitmapReference implements Parcelable, Serializable
{
    private static final long serialVersionUID = 5764067790355596696L;

    private String            mDocId;

    private boolean           mCached2Disk;

    private String            mPath2File;

    private String            mPath2Thumbnail;

    private boolean           mForceReload;

    /**
     * Defaults to -1 from both this initializer and the no-argument constructor; only the
     * two-argument constructor and setDPI put a caller's value here.
     */
    private float             mDPI             = -1;

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, boolean pair, file path,
     * thumbnail path, DPI. Changing one side without the other shifts every later field.
     */
    public BitmapReference(Parcel aParcel)
    {
        mDocId = aParcel.readString();
        // Both flags travel as one two-element array, so this array must have the same length that
        // writeToParcel writes.
        boolean[] tBools = new boolean[2];
        aParcel.readBooleanArray(tBools);
        mCached2Disk = tBools[0];
        mForceReload = tBools[1];
        mPath2File = aParcel.readString();
        mPath2Thumbnail = aParcel.readString();
        mDPI = aParcel.readFloat();
    }

    public BitmapReference()
    {
        mCached2Disk = false;
        mForceReload = false;
        mDPI = -1;
    }

    public BitmapReference(String aDocId, float aDPI)
    {
        mDocId = aDocId;
        mCached2Disk = false;
        mForceReload = false;
        mDPI = aDPI;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aParcel, int flags)
    {
        aParcel.writeString(mDocId);
        aParcel.writeBooleanArray(new boolean[] { mCached2Disk, mForceReload });
        aParcel.writeString(mPath2File);
        aParcel.writeString(mPath2Thumbnail);
        aParcel.writeFloat(mDPI);
    }

    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel, for example when a
     * list of references is unpacked from an Intent.
     */
    public static final Parcelable.Creator<BitmapReference> CREATOR =
                                                                        new Parcelable.Creator<BitmapReference>()
                                                                        {

                                                                            @Override
                                                                            public BitmapReference createFromParcel(
                                                                                                                    Parcel source)
                                                                            {
                                                                                return new BitmapReference(
                                                                                                           source);
                                                                            }

                                                                            @Override
                                                                            public BitmapReference[] newArray(
                                                                                                              int size)
                                                                            {
                                                                                return new BitmapReference[size];
                                                                            }
                                                                        };

    /**
     * Returns null, not an empty Vector, when the input is null or has no elements. Each element
     * is cast directly, so any element that is not a BitmapReference throws ClassCastException.
     */
    static public Vector<BitmapReference> convertParcelableArray2Vector(
                                                                        Parcelable[] aParcelable)
    {
        Vector<BitmapReference> rReferences = null;
        if ( (aParcelable != null) && (aParcelable.length > 0) )
        {
            rReferences = new Vector<BitmapReference>();
            for (Parcelable tReference : aParcelable)
            {
                rReferences.add((BitmapReference)tReference);
            }
        }
        return rReferences;
    }

    public String getDocId()
    {
        return mDocId;
    }

    public void setDocId(String aDocId)
    {
        mDocId = aDocId;
    }

    /**
     * Valid means only that the id has more than 10 characters, so an 11-character id passes.
     * mDocId must be non-null before this is called.
     */
    public boolean hasValidDocId()
    {
        boolean rResult = false;
        if (mDocId.length() > 10)
        {
            rResult = true;
        }
        return rResult;
    }

    public boolean isCached2Disk()
    {
        return mCached2Disk;
    }

    public void setCached2Disk(boolean aCached2Disk)
    {
        mCached2Disk = aCached2Disk;
    }

    public String getPath2File()
    {
        return mPath2File;
    }

    /**
     * Setting the file path always recomputes the thumbnail path, replacing any value set earlier
     * through setPath2Thumbnail(String).
     */
    public void setPath2File(String aPath2File)
    {
        mPath2File = aPath2File;
        setPath2Thumbnail();
    }

    /**
     * Computes the thumbnail path on first use if it was never set. It stays null while mPath2File
     * is also null.
     */
    public String getPath2Thumbnail()
    {
        if (mPath2Thumbnail == null)
        {
            setPath2Thumbnail();
        }
        return mPath2Thumbnail;
    }

    public void setPath2Thumbnail(String aPath2Thumbnail)
    {
        mPath2Thumbnail = aPath2Thumbnail;
    }

    /**
     * Keeps the text before the first ".jpg" and appends "_thumbnail.jpg". For example,
     * "/docs/page1.jpg" splits to ["/docs/page1"] and gives "/docs/page1_thumbnail.jpg".
     */
    public void setPath2Thumbnail()
    {
        if (mPath2File == null)
        {
            return;
        }

        // String.split drops trailing empty strings, so an array of length 0 appears only when the
        // whole path is made of ".jpg" sequences.
        String[] tPathOfFilenameSplit = mPath2File.split("\\.jpg");
        if (tPathOfFilenameSplit.length == 0)
        {
            tPathOfFilenameSplit = mPath2File.split("\\.png");
        }
        setPath2Thumbnail(tPathOfFilenameSplit[0] + "_thumbnail.jpg");
    }

    public float getDPI()
    {
        return mDPI;
    }

    public void setDPI(float aDPI)
    {
        mDPI = aDPI;
    }

    public float getPointsFactor()
    {
        return Calculate.getPixel2PointsFactor(mDPI);
    }

    public boolean isForceReload()
    {
        return mForceReload;
    }

    public void setForceReload(boolean aForceReload)
    {
        mForceReload = aForceReload;
    }
}
