package com.evberel.signature;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.handler.FileHandler;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

/**
 * Holds one PDF's file names, raw bytes and upload state; it travels through both Parcelable and
 * Java serialization, and set() gives a copy of its own byte array.
 */
public class PDFDocument implements Parcelable, Serializable {

	private static final long serialVersionUID = 676358497002737786L;

	/**
	 * Size limit in bytes for sending mBytes inside the parcel itself below SDK level 24; above it
	 * the array goes through a file instead.
	 */
	private final static int MAX_BYTE_LENGTH = 200000;
	
	/**
	 * document id, used for uploading this document
	 */
	private String mDocId = null;

	/**
	 * the document password entered by the user for this document
	 */
	public String mDocumentPassword = null;

	/**
	 * indicates that an attachment of this document has not been saved yet
	 */
	public boolean mHasUnsavedAttachment = false;

	/**
	 * indicates that this document has been signed
	 */
	public boolean mIsSigned = false;

	private int mBytePosition = -1; // a.k.a. 'offset'
	
	private int mBytesProcessed = 0; // a.k.a. 'length'
	
	/**
	 * indicates if this document is part of an envelope send via SignOnPhone
	 */
	private boolean mIsPartOfEnvelope = false;
	
	/**
	 * indicates that this envelope part has finished uploading
	 */
	private boolean mEnvelopePartFinishedUploading = false;

	/**
	 * indicates that the user was already asked for the password required
	 */
	public boolean mAlreadyAskedForPasswordRequired = false;

	private String mPDFFileNameOnly; // contains only filename, not absolute path

	private String mPDFFilePathOnly;
	
	private String mPDFFilewithAbsolutePath; // contains absolute path

	private String mDefaultFilename;
	
	String mDefaultPath;

	private String mProcessedPDFFilename;

	private String mProcessedFlattenedPDFFilename;

	/**
	 * the byte[] representing the PDF
	 */
	private byte[] mBytes;
	
	// large byte arrays are parcelled through an encrypted file instead of the parcel itself
	public boolean forceParcelToFile() {
		// From SDK level 24 on, the bytes always go through the file, whatever their size; below
		// that only arrays longer than MAX_BYTE_LENGTH do, so 200000 bytes stay in the parcel and
		// 200001 do not.
		if(Build.VERSION.SDK_INT < 24) {
			if (mBytes != null && mBytes.length > MAX_BYTE_LENGTH) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	public static final String dummyFilename = "MyDocument.pdf";
	public static final String mPdfSuffix = ".pdf";
	public static final String mProcessedPrefix = "processed_";
	public static final String mFlattenedSuffix = "_flattened";

	/**
	 * For Parcelable
	 */
	public static final Parcelable.Creator<PDFDocument> CREATOR = new Parcelable.Creator<PDFDocument>() {
		@Override
		public PDFDocument createFromParcel(Parcel in) {
			return new PDFDocument(in);
		}

		@Override
		public PDFDocument[] newArray(int size) {
			return new PDFDocument[size];
		}
	};

	public PDFDocument(String pNewDefaultPath) {
		mDefaultPath = pNewDefaultPath;
		mDefaultFilename = dummyFilename;
		setFileNameOnly(dummyFilename);
	}

	public PDFDocument(String pNewDefaultPath, String pNewDefaultFilename) {
		mDefaultPath = pNewDefaultPath;
		mDefaultFilename = pNewDefaultFilename;
		setFileNameOnly(pNewDefaultFilename);
	}

	public PDFDocument(PDFDocument pPDFDocument) {
		set(pPDFDocument);
	}

	/**
	 * Used for deserialization
	 * 
	 * @param in
	 */
	public PDFDocument(Parcel in) {
		this.mDocId = in.readString();
		mDefaultPath = in.readString();
		this.mPDFFilePathOnly = in.readString();
		this.mPDFFilewithAbsolutePath = in.readString();
		this.mPDFFileNameOnly = in.readString();
		this.mProcessedPDFFilename = in.readString();
		this.mProcessedFlattenedPDFFilename = in.readString();
		this.mDefaultFilename = in.readString();
		this.mDocumentPassword = in.readString();
		boolean[] readBooleanArray = new boolean[5];
		in.readBooleanArray(readBooleanArray);
		this.mHasUnsavedAttachment = readBooleanArray[0];
		this.mIsSigned = readBooleanArray[1];
		this.mIsPartOfEnvelope = readBooleanArray[2];
		this.mEnvelopePartFinishedUploading = readBooleanArray[3];
		this.mAlreadyAskedForPasswordRequired = readBooleanArray[4];
		// The length is always read so the parcel position matches writeToParcel; the array is
		// sized first because forceParcelToFile() looks at mBytes.length, which must match the
		// writer's decision.
		this.mBytes = new byte[in.readInt()];
		// Reader and writer must reach the same branch, otherwise the next read takes a byte array
		// where a file name was written, or the reverse.
		if(!forceParcelToFile()){
			this.mBytes = in.createByteArray();
		}
		else{
			final String lFilename = in.readString();
			@SuppressWarnings("unchecked")
			final byte [] lTmpBytes = (byte[]) FileHandler.loadObjectFromEncryptedFile(new File(lFilename), Long.toString(serialVersionUID)); 
			this.mBytes = lTmpBytes;
			// The file is only a handoff for this one parcel, so it is deleted once read;
			// parcelling the same object twice therefore needs a fresh write each time.
			new File(lFilename).delete();
		}
		// Must stay the last two reads, matching the order of the last two writes in
		// writeToParcel.
		this.mBytePosition = in.readInt();
		this.mBytesProcessed = in.readInt();
	}

	/**
	 * For Parcelable
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * For Parcelable used for serialization
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mDocId);
		dest.writeString(mDefaultPath);
		dest.writeString(mPDFFilePathOnly);
		dest.writeString(mPDFFilewithAbsolutePath);
		dest.writeString(mPDFFileNameOnly);
		dest.writeString(mProcessedPDFFilename);
		dest.writeString(mProcessedFlattenedPDFFilename);
		dest.writeString(mDefaultFilename);
		dest.writeString(mDocumentPassword);
		// The order of these five flags is the wire format read back in the Parcel constructor;
		// change both together.
		boolean[] writeBooleanArray = new boolean[5];
		writeBooleanArray[0] = mHasUnsavedAttachment;
		writeBooleanArray[1] = mIsSigned;
		writeBooleanArray[2] = mIsPartOfEnvelope;
		writeBooleanArray[3] = mEnvelopePartFinishedUploading;
		writeBooleanArray[4] = mAlreadyAskedForPasswordRequired;
		dest.writeBooleanArray(writeBooleanArray);
		// A null array is written as length 0; on the reading side that gives an empty array, not
		// null, before the payload is read.
		int bytesLength = (mBytes != null) ? mBytes.length : 0;
		dest.writeInt(bytesLength);
		if(forceParcelToFile() ){
			// The file is named after mDocId when it has text, followed by a random UUID, so every
			// parcel write gets its own file even when two documents share an id.
			final String lFilename = AppContext.mContext.getFilesDir().toString() + "/" +"parcelPDFDocument_" + (mDocId != null && mDocId.trim().length() > 0 ? mDocId + "_" : "") + GeneralUtils.generateRandomUUIDString();
			File lFile = new File(lFilename);
			// Any leftover file with the same name is removed before the new one is written.
			if(lFile.exists()){
				lFile.delete();
			}
			FileHandler.saveObject2EncryptedFile(mBytes, lFilename, Long.toString(serialVersionUID)); 
			dest.writeString(lFilename);			
		}
		else{
			dest.writeByteArray(mBytes);
			
		}
		dest.writeInt(mBytePosition);
		dest.writeInt(mBytesProcessed);
	}

	public void set(PDFDocument pPDFDocument) {
		this.mDocId = pPDFDocument.mDocId;
		this.mPDFFileNameOnly = pPDFDocument.mPDFFileNameOnly;
		this.mPDFFilePathOnly = pPDFDocument.mPDFFilePathOnly;
		this.mPDFFilewithAbsolutePath = pPDFDocument.mPDFFilewithAbsolutePath;
		this.mProcessedPDFFilename = pPDFDocument.mProcessedPDFFilename;
		this.mProcessedFlattenedPDFFilename = pPDFDocument.mProcessedFlattenedPDFFilename;
		this.mDocumentPassword = pPDFDocument.mDocumentPassword;
		this.mHasUnsavedAttachment = pPDFDocument.mHasUnsavedAttachment;
		this.mIsSigned = pPDFDocument.mIsSigned;
		this.mDefaultFilename = pPDFDocument.mDefaultFilename;
		this.mDefaultPath = pPDFDocument.mDefaultPath;
		// The bytes are cloned so a backup stays unchanged when the live document's array is
		// changed in place.
		this.mBytes = pPDFDocument.mBytes != null ? pPDFDocument.mBytes.clone() : null;
		this.mBytePosition = pPDFDocument.mBytePosition;
		this.mBytesProcessed = pPDFDocument.mBytesProcessed;
		this.mIsPartOfEnvelope = pPDFDocument.mIsPartOfEnvelope;
		this.mEnvelopePartFinishedUploading = pPDFDocument.mEnvelopePartFinishedUploading;
		this.mAlreadyAskedForPasswordRequired = pPDFDocument.mAlreadyAskedForPasswordRequired;
	}

	/**
	 * Helper function to allow a backup, which can be restored if needed
	 * @return
	 */
	public PDFDocument backup() {
		return new PDFDocument(this);
	}
	
	@Override
	public PDFDocument clone() {
        return backup();
    }

	public String getLatestFilename() {
		// check if a processed version of the document is available
		String lFile = mPDFFilePathOnly + File.separator + mProcessedPDFFilename; 
		if (new File(lFile).exists() == false)
			return mPDFFileNameOnly; // return the user-supplied file, since there is not a processed document available
		return mProcessedPDFFilename; // return the processed file
	}
	
	/**
	 * A general function to be called to set the document to a default document
	 */
	public void useDefaultNames() {
		mPDFFilePathOnly = mDefaultPath;
		// Path, name and processed names are all reset together so the derived names never point
		// at a different file.
		mPDFFilewithAbsolutePath = mDefaultPath + File.separator + mDefaultFilename;
		mPDFFileNameOnly = mDefaultFilename;
		updateProcessedPdfFilename();
		updateProcessedFlattenedPdfFilename();
	}

	/**
	 * Example: "doc.pdf" becomes "processed_doc.pdf".
	 */
	private void updateProcessedPdfFilename() {
		mProcessedPDFFilename = mProcessedPrefix + mPDFFileNameOnly;
	}

	/**
	 * Example: "processed_doc.pdf" becomes "processed_doc_flattened.pdf"; with no dot,
	 * "processed_doc" becomes "processed_doc_flattened". Needs mProcessedPDFFilename to be
	 * non-null.
	 */
	private void updateProcessedFlattenedPdfFilename() {
		// add the flattened identifier right in front of the extension
		int lDotPosition = mProcessedPDFFilename.lastIndexOf(".");
		if (lDotPosition >= 0) {
			mProcessedFlattenedPDFFilename = mProcessedPDFFilename.substring(0, lDotPosition);
			mProcessedFlattenedPDFFilename += mFlattenedSuffix;
			mProcessedFlattenedPDFFilename += mProcessedPDFFilename.substring(lDotPosition);
		} else {
			mProcessedFlattenedPDFFilename = mProcessedPDFFilename + mFlattenedSuffix;
		}
	}

	public String getFilePathOnly() {
		return mPDFFilePathOnly;
	}
	
	public void setFilePathOnly(String pFilePathOnly) {
		mPDFFilePathOnly = pFilePathOnly;
		// The absolute path is rebuilt from the new directory and the current name, so set the
		// name first if both change.
		mPDFFilewithAbsolutePath = mPDFFilePathOnly + File.separator + mPDFFileNameOnly;
	}

	public String getFilewithAbsolutePath() {
		return mPDFFilewithAbsolutePath;
	}

	/**
	 * setup the filename as well as the absolute path
	 * @param pFilewithAbsolutePath
	 */
	public void setFilewithAbsolutePath(String pFilewithAbsolutePath) {
		// Null resets every name to the defaults instead of storing null.
		if (pFilewithAbsolutePath == null) {
			useDefaultNames();
			return;
		}
		mPDFFilewithAbsolutePath = pFilewithAbsolutePath;
		// double check if it is a PDF file. if not, add .pdf to this name
		if (mPDFFilewithAbsolutePath.toLowerCase(Build.VERSION.SDK_INT >= 24 ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(mPdfSuffix) == false) {
			mPDFFilewithAbsolutePath += mPdfSuffix;
		}
		// retrieve the filename and path
		AbsoluteFile lFile = new AbsoluteFile(mPDFFilewithAbsolutePath);
		mPDFFileNameOnly = lFile.getName();
		updateProcessedPdfFilename();
		updateProcessedFlattenedPdfFilename();

		mPDFFilePathOnly = lFile.getAbsoluteParent();
		// A root or missing parent, or a directory that cannot be read and written, falls back to
		// mDefaultPath; mPDFFilewithAbsolutePath still keeps the path that was given.
		if (mPDFFilePathOnly == null || mPDFFilePathOnly.equals("/")) {
			mPDFFilePathOnly = mDefaultPath;
		} else if (new AbsoluteFile(mPDFFilePathOnly).isReadWriteableDirectory() == false) {
			mPDFFilePathOnly = mDefaultPath;
		}
	}

	public String getFileNameOnly() {
		return mPDFFileNameOnly;
	}

	public String getDefaultFilename() {
		return mDefaultFilename;
	}

	public void setDefaultFilename(String pAdapterDefaultFilename) {
		mDefaultFilename = pAdapterDefaultFilename;
	}

	public void setFileNameOnly(String pFileNameOnly) {
		mPDFFileNameOnly = pFileNameOnly;
		updateProcessedPdfFilename();
		updateProcessedFlattenedPdfFilename();
		// Needs the path to be set first; in the constructors it is still null at this point, so
		// the absolute path starts with "null".
		mPDFFilewithAbsolutePath = mPDFFilePathOnly + File.separator + mPDFFileNameOnly;
	}

	public String getProcessedFilename() {
		return mProcessedPDFFilename;
	}

	public void setProcessedFilename(String pProcessedFilename) {
		mProcessedPDFFilename = pProcessedFilename;
		updateProcessedFlattenedPdfFilename();
	}

	public String getProcessedFlattenedFilename() {
		return mProcessedFlattenedPDFFilename;
	}

	public byte[] getBytes() {
		return mBytes;
	}

	public void setBytes(byte[] pBytes) {
		mBytes = pBytes;
	}

	/**
	 * Get the assigned document id, used for uploading this document.
	 * 
	 * @return the document id
	 */
	public String getDocId() {
		return mDocId;
	}

	/**
	 * Set a document id, used for uploading this document.
	 * 
	 * @param pDocumentId
	 */
	public void setDocId(String pDocumentId) {
		this.mDocId = pDocumentId;
	}

	/**
	 * The position to where the stored data should be written to
	 * 
	 * @return the actual data char position
	 */
	public int getBytePosition() {
		return mBytePosition;
	}

	/**
	 * Set the actual data char position
	 * 
	 * @param pPosition
	 */
	public void setBytePosition(int pPosition) {
		this.mBytePosition = pPosition;
	}

	/**
	 * The amount of data which had been sent to the server
	 * 
	 * @return the amount of data
	 */
	public int getBytesProcessed() {
		return mBytesProcessed;
	}

	/**
	 * Sets the amount of data sent to the server
	 * 
	 * @param pBytesProcessed
	 */
	public void setBytesProcessed(int pBytesProcessed) {
		this.mBytesProcessed = pBytesProcessed;
	}

	/**
	 * This function is used to reset all variables, related to the uploading process, if the upload did not succeed.
	 */
	public void resetAfterUploadFailed() {
		// reset the information pertaining to the server
		setDocId(null);
		// Position and count go back to 0 here, while a new document starts with position -1.
		setBytePosition(0);
		setBytesProcessed(0);
		// also drop the bytes
		setBytes(null);
	}

	/**
	 * indicates if this document is part of an envelope send via SignOnPhone
	 * 
	 * @return true if this document is part of an envelope
	 */
	public boolean isPartOfEnvelope() {
		return mIsPartOfEnvelope;
	}

	/**
	 * Set this document to being part if an envelope sent via SignOnPhone
	 * 
	 * @param pIsPartOfEnvelope
	 */
	public void setIsPartOfEnvelope(boolean pIsPartOfEnvelope) {
		this.mIsPartOfEnvelope = pIsPartOfEnvelope;
	}
	
	/**
	 * indicates that this envelope part has finished uploading
	 * 
	 * @return
	 */
	public boolean isEnvelopePartFinishedUploading() {
		// Reports false for any document that is not part of an envelope, whatever flag was
		// stored.
		return mIsPartOfEnvelope ? mEnvelopePartFinishedUploading : false;
	}
	
	/**
	 * sets that this envelope part has finished uploading
	 * 
	 * @param pEnvelopePartFinishedUploading
	 */
	public void setEnvelopePartFinishedUploading(boolean pEnvelopePartFinishedUploading) {
		this.mEnvelopePartFinishedUploading = pEnvelopePartFinishedUploading;
	}
}
