/*
 * Carries the data for one web service request about a workstep: the call type, transaction
 * identity, signature settings, a photo attachment, text and freehand annotations, and a matrix
 * and two rectangles used to map screen positions into the document. Instances travel either as a
 * Parcel, through CREATOR, the Parcel constructor and writeToParcel, or through Java
 * serialization, where writeObject and readObject handle the three transient graphics fields by
 * hand. Each writer and its reader must handle fields in the same order, so a new field has to be
 * added at the same position in both. generateTransactionInformation fills the two transaction
 * fields from a WorkstepDocument.
 */
package com.evberel.workstepcontroller;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.WebServiceCall;
import com.evberel.helper.Rects;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.HashBinding;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.TransactionInformation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class WorkstepWebserviceRequestData implements Parcelable, Serializable {

    private static final long serialVersionUID = -8437167049605817949L;

    /**
     * Parcel rebuilds instances through this creator, and createFromParcel delegates to the Parcel
     * constructor, so that constructor's read order decides whether a written Parcel can be read
     * back.
     */
    public static final Creator<WorkstepWebserviceRequestData> CREATOR = new Creator<WorkstepWebserviceRequestData>() {
        @Override
        public WorkstepWebserviceRequestData createFromParcel(Parcel in) {
            return new WorkstepWebserviceRequestData(in);
        }

        @Override
        public WorkstepWebserviceRequestData[] newArray(int size) {
            return new WorkstepWebserviceRequestData[size];
        }
    };

    // FIELDS
    public boolean mUseBioVerification = false;
    public ArrayList<TextAnnotation> mTextAnnotations;

    public ArrayList<FreehandAnnotation> mFreehandAnnotations;

    // FOTO
    public String mAttachmentId;

    public String mAttachmentFileExtension;

    public String mAttachmentFilename;

    public byte[] mAttachmentbytes;

    public int mFotoXDPI;

    public int mFotoYDPI;
    // END OF FOTO

    // SIGNATURE
    public String mTransactionId;

    public Signature mSignatureConfig;

    /**
     * Defaults to 1, the same default SigFieldPosition uses, and is carried by both the Parcel and
     * the serialized form.
     */
    public int mDocRefNumber = 1;
    /**
     * Transient, so default serialization skips it; writeObject stores its nine values instead and
     * readObject builds a new Matrix from them.
     */
    public transient Matrix mScreen2DocMatrix;

    /**
     * Java deserialization does not run this initializer, so readObject must assign the field from
     * the stream or it would stay null.
     */
    public transient RectF mAktSignBoundingRect = new RectF();

    public transient RectF mNewDocRect = new RectF();

    public WebServiceCall mWebServiceCall;

    // contains informations to which workstep document the signature belongs
    public String mTransactionInformationXMLString;

    public String mRejectReason;

    public HashBinding mHashBinding;

    public PdfFormsGroup mFormsGroup;

    public ReadingTaskRectangle mConfirmReadingRect;

    public PictureRectangle mPictureRectangleAnnotation;

    public PageRotationConfiguration mPageRotationConfig;

    public Date mLocalTimeInUtc;


    // END OF SIGNATURE

    public WorkstepWebserviceRequestData() {
        // Starts as the identity matrix so that writeToParcel and writeObject can read nine values
        // even if no mapping was ever set.
        mScreen2DocMatrix = new Matrix();

    }

    public WorkstepWebserviceRequestData(Parcel in) {

        // The call type travels as its enum ordinal, so reordering WebServiceCall constants
        // changes which call an already written Parcel decodes to.
        mWebServiceCall = WebServiceCall.values()[in.readInt()];
        mTransactionId = in.readString();
        mTransactionInformationXMLString = in.readString();
        mSignatureConfig = in.readParcelable(Signature.class.getClassLoader());
        // The matrix travels as the nine floats from getValues, and the array must have length 9
        // because readFloatArray needs the written length.
        this.mScreen2DocMatrix = new Matrix();
        float[] values = new float[9];
        in.readFloatArray(values);
        mScreen2DocMatrix.setValues(values);
        this.mAktSignBoundingRect = in.readParcelable(RectF.class.getClassLoader());
        this.mNewDocRect = in.readParcelable(RectF.class.getClassLoader());

        // A one-element array to match the one written by writeToParcel, since readBooleanArray
        // needs the lengths to agree.
        boolean[] booleanarray = new boolean[1];
        in.readBooleanArray(booleanarray);

        mUseBioVerification = booleanarray[0];

        // The length prefix lets the reader allocate a matching array before readByteArray; a
        // 3-byte photo is written as 3 followed by the bytes and read into a new byte[3]. A null
        // attachment on the sender arrives as an empty array, not null.
        int bytesLength = in.readInt();
        mAttachmentbytes = new byte[bytesLength];
        in.readByteArray(mAttachmentbytes);
        mAttachmentFilename = in.readString();
        mAttachmentId = in.readString();
        mAttachmentFileExtension = in.readString();
        mFotoXDPI = in.readInt();
        mFotoYDPI = in.readInt();
        mRejectReason = in.readString();
        // The lists are created before readTypedList fills them, so both fields are non-null lists
        // after unparceling.
        mTextAnnotations = new ArrayList<>();
        in.readTypedList(mTextAnnotations, TextAnnotation.CREATOR);
        mFreehandAnnotations = new ArrayList<>();
        in.readTypedList(mFreehandAnnotations, FreehandAnnotation.CREATOR);
        mHashBinding = in.readParcelable(HashBinding.class.getClassLoader());

        mDocRefNumber = in.readInt();

        mFormsGroup = in.readParcelable(PdfFormsGroup.class.getClassLoader());
        mConfirmReadingRect = in.readParcelable(ReadingTaskRectangle.class.getClassLoader());
        mPictureRectangleAnnotation = in.readParcelable(PictureRectangle.class.getClassLoader());
        mPageRotationConfig = in.readParcelable(PageRotationConfiguration.class.getClassLoader());
        // A null time was written as 0, so it comes back as the Date at epoch millisecond 0 rather
        // than null.
        mLocalTimeInUtc = new Date(in.readLong());
    }

    /**
     * Takes both transaction fields from one TransactionInformation built for the document, so the
     * id and the XML string describe the same document.
     */
    public void generateTransactionInformation(WorkstepDocument doc) {
        TransactionInformation transInfo = new TransactionInformation(doc);
        this.mTransactionId = transInfo.mTransactionId;
        this.mTransactionInformationXMLString = transInfo.toXMLString();
    }

    /**
     * Writes the non-transient fields first, then the two rectangles through the Rects helper,
     * then the matrix as a float array; readObject must read in exactly this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        Rects.writeRectF(out, mAktSignBoundingRect);
        Rects.writeRectF(out, mNewDocRect);

        float[] values = new float[9];
        mScreen2DocMatrix.getValues(values);
        out.writeObject(values);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        mAktSignBoundingRect = Rects.readRectF(in);
        mNewDocRect = Rects.readRectF(in);

        // A new Matrix is needed because the transient field is null after default
        // deserialization.
        this.mScreen2DocMatrix = new Matrix();
        float[] values = (float[]) in.readObject();
        mScreen2DocMatrix.setValues(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the Parcel constructor field by field.
        dest.writeInt(mWebServiceCall.ordinal());
        dest.writeString(mTransactionId);
        dest.writeString(mTransactionInformationXMLString);
        dest.writeParcelable(mSignatureConfig, flags);
        float[] values = new float[9];
        mScreen2DocMatrix.getValues(values);
        dest.writeFloatArray(values);
        dest.writeParcelable(this.mAktSignBoundingRect, flags);
        dest.writeParcelable(this.mNewDocRect, flags);

        dest.writeBooleanArray(new boolean[]{mUseBioVerification});
        // Writing 0 and an empty array when there is no attachment keeps the length prefix and the
        // array in agreement for the reader.
        int length = mAttachmentbytes != null ? mAttachmentbytes.length : 0;
        dest.writeInt(length);
        dest.writeByteArray(mAttachmentbytes != null ? mAttachmentbytes : new byte[0]);
        dest.writeString(mAttachmentFilename);
        dest.writeString(mAttachmentId);
        dest.writeString(mAttachmentFileExtension);
        dest.writeInt(mFotoXDPI);
        dest.writeInt(mFotoYDPI);
        dest.writeString(mRejectReason);
        dest.writeTypedList(mTextAnnotations);
        dest.writeTypedList(mFreehandAnnotations);
        dest.writeParcelable(mHashBinding, flags);

        dest.writeInt(mDocRefNumber);

        dest.writeParcelable(mFormsGroup, flags);
        dest.writeParcelable(mConfirmReadingRect, flags);
        dest.writeParcelable(mPictureRectangleAnnotation, flags);
        dest.writeParcelable(mPageRotationConfig, flags);
        dest.writeLong(mLocalTimeInUtc != null ? mLocalTimeInUtc.getTime() : 0);
    }
}
