/*
 * Holds the client-side state of one signing workstep: its ids, credentials, page bitmaps,
 * signature, picture and reading rectangles, text annotations, and the stack of saved offline
 * states. The offline stack drives sync decisions, disk paths and file clean-up; its top entry is
 * always the current state, and clean-up deletes older entries together with the page images that
 * share their file name prefix. Page positions are kept as a document reference number plus a page
 * index inside it, and are turned into flat document indexes through the workstep information when
 * it exists. The object travels between components both as a Parcelable and through Java
 * serialization, and each path carries a different subset of fields.
 */
package com.evberel.signature;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.WebServiceCall;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.CheckString;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.UrlUtils;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature_sdk.R;
import com.evberel.ui.Thumbnail;
import com.evberel.ui.TouchImageView;
import com.evberel.workstepcontroller.ClientAction;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.EnvelopeDocumentInformation;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;
import java.util.Vector;

public class WorkstepDocument implements Parcelable, Serializable
{
	public static final String DIRECTORY_INDICATOR = "/";
	public static final String OfflineFilenamePrefix = "Workstep";
	public static final String STANDALONE_PDF_DIR = "PDFs";
	public static final String THUMBNAIL_INDICATOR = "_thumbnail";

	/* Serealizable hat eine Version und muss/kann/soll deswegen von serila ver versorgt werden! */
	private static final long serialVersionUID = 6930582699720139655L;

	/**
	 * Local workstep id; it also serves as the directory name for saved states, and a "template_"
	 * prefix marks documents created from a template.
	 */
	private String mWorkstepId;
	public String mURLpre;
	/**
	 * Page index inside the document reference given by mDocRefNumber; a negative value tells
	 * initializeViewParameters to choose the start page.
	 */
	public int mPageIndex;
	public String mLocalizedErrorMessage; // client localized error message
	public String mWorkstepName;	
	private ArrayList<TextAnnotation> mTextAnnotations;
	
	/**
	 * Server id for template-created documents; it stays null until such a document has been
	 * synced, which the template checks below rely on.
	 */
	private String mWorkstepIdOnServer;
	
	// drin stehen die verschiedenen Offline Zustände, die das Dokument hatte
	public Stack<String> mOfflineFilenames;	
	
	/**
	 * Pending web service request; replacing it through the setter also passes the old request's
	 * signature image to Bitmaps.dumpBitmap.
	 */
	private WorkstepWebserviceRequestData mWorkstepWebserviceRequestData;
	
	
	public WorkStepInformation mWorkstepInfo; //wird nicht in der parcelable verwendet
	/**
	 * Single PDF used before mPDFDocuments; getDocument prefers it, and only this one document
	 * goes into the parcel's single-document slot.
	 */
	public PDFDocument mPDFDocument; // wird aber jetzt in der parcelable verwendet!
	public ArrayList<SignatureRectangle> mRects;
	public ArrayList<PictureRectangle> mPictureRects;
	public ArrayList<ReadingTaskRectangle> mReadingRects;
	/**
	 * One BitmapReference per page of the flat document, so DPI lookups, thumbnails and page
	 * counts all index into this vector.
	 */
	public volatile Vector<BitmapReference> mBitmapRefVector;
	/**
	 * Thumbnail cache; it is transient and not parcelled, so it starts out null after either
	 * restore path and is rebuilt lazily by getThumbnailList.
	 */
	private transient ArrayList<Thumbnail> mThumbnails;
	public File mTempFile;
	
	public String mServerUsername = null;
	public String mServerPassword = null;
	public String mUseCredentialsOnlyInSessionId = null;
	
	public ErrorInfo mWorkstepErrorInfo;
	
	/**
	 * Folder the document is grouped in (defaults to the inbox folder).
	 */
	public Folder mFolder;    
	public boolean mHasNotBeenViewedAlready; /* can not be derived from doc reference properties! */
	
	public ArrayList<PDFDocument> mPDFDocuments; 
    /**
     * One-based document reference number that goes with mPageIndex; both restore paths fall back
     * to 1.
     */
    public int mDocRefNumber = 1;
	
	/**
	 * View transform; it is transient, so writeObject and readObject carry its nine values by
	 * hand.
	 */
	public transient Matrix mMatrix = new Matrix();
	public boolean mIsPortraitView = true;
	/**
	 * Fallback DPI for pages without their own; -1 means not yet known, and
	 * initializeViewParameters sets it only once.
	 */
	private float mDefaultDocumentDPI = -1;
	
	public boolean mHasAnyImageDocIdLoaded = false;
	public boolean mImagesDownloadCompleted = false; // indicator if all image doc id download has finished yet
	public boolean mGetAllImageDocIds = false;
	public boolean mIsUploadedAndConverted = false;
	public boolean mFinishActionsAlreadyCalled = false;
	private boolean mIsOnlyHelpDemoDocument = false;
	
	public ClientLicenseInformation mClientLicenseInformation;
	
    @SuppressWarnings("unused")
	public WorkstepDocument(String workstepName)
	{
		this.mWorkstepId = workstepName;
		this.mWorkstepIdOnServer = null;
		// The offline stack starts empty, so getLastOfflineFileName and getPreviousOfflineFileName
		// need a name pushed first, because Vector.get(-1) throws.
		this.mOfflineFilenames = new Stack<String>();
		this.mRects = new ArrayList<SignatureRectangle>();
		this.mPictureRects = new ArrayList<PictureRectangle>();
		this.mReadingRects = new ArrayList<ReadingTaskRectangle>();
		this.mTextAnnotations = new ArrayList<TextAnnotation>();
		this.mServerUsername = null;
		this.mServerPassword = null;
		this.mUseCredentialsOnlyInSessionId = null;
		
		this.mHasNotBeenViewedAlready = true;
		this.mDocRefNumber = 1;
		this.mPDFDocuments = new ArrayList<PDFDocument>();
	}
    
    public ArrayList<TextAnnotation> getTextAnnotations()
    {
    	return this.mTextAnnotations;
    }
    
	/**
	 * Stores the caller's list itself, not a copy, so later changes to either side are shared.
	 */
	public  void setTextAnnotations(ArrayList<TextAnnotation> value)
	{
		this.mTextAnnotations = value;
	}
	
	public WorkStepInformation getWorkstepInfo() {
		return mWorkstepInfo;
	}
	
	public void setWorkstepInfo(WorkStepInformation workstepInfo) {
		this.mWorkstepInfo = workstepInfo;
	}
	
	public Stack<String> getOfflineFilenames() {
		return mOfflineFilenames;
	}
	
	/**
	 * Top of the offline stack, which is the most recently saved state; the stack must not be
	 * empty.
	 */
	public String getLastOfflineFileName() {
		return mOfflineFilenames.get(mOfflineFilenames.size() - 1);
	}
	
	/**
	 * Returns the state before the current one, or the current one when only a single state
	 * exists; for example, with [A, B, C] this gives B, and with [A] it gives A.
	 */
	public String getPreviousOfflineFileName() {
		if (mOfflineFilenames.size() > 1) {
			return mOfflineFilenames.get(mOfflineFilenames.size() - 2);
		}
		return mOfflineFilenames.get(mOfflineFilenames.size() - 1);
	}
	
	public void setOfflineFilenames(Stack<String> offlineFilenames) {
		this.mOfflineFilenames = offlineFilenames;
	}
	
	/**
	 * The first pushed name is the base state, so any extra entry means local changes have been
	 * saved offline and not yet dropped.
	 */
	public boolean isOffline() {
		return mOfflineFilenames.size() > 1;
	}
	
	public boolean isOnline() {
		return !isOffline();
	}
	
	/**
	 * wenn es offline files gibt, dann muss es nachgezogen werden (true), sonst ob es kommentare gibt oder nicht
	 */
	public boolean isSyncable() {
		if (AppContext.isStandaloneApp()) return false; // app macht nicht mit server
		if(this.isOffline()) return true;
		// annotationen die nicht mehr gültig sind, löschen
		for (Iterator<TextAnnotation> iterator = mTextAnnotations.iterator(); iterator.hasNext();) {
			TextAnnotation a = iterator.next();
			if(a != null && a.mValid == false) {
				iterator.remove();
			}	
		}
		return (mTextAnnotations != null && !mTextAnnotations.isEmpty());
	}
	
	public boolean isNotSyncable() {
		return !this.isSyncable();
	}
	
	/**
	 * Synced is simply the negation of syncable, so an offline document or one with valid text
	 * annotations counts as unsynced.
	 */
	public boolean isSynced() { 
		return this.isNotSyncable();
	}
	
	public boolean isUnSynced() { 
		return !this.isSynced();
	}
	
	public boolean isAdhocDocument() {
		return (!this.isDesignerDocument() && !this.isTemplateCreatedDocument());
	}
	
	public PDFDocument getDocument() {
		if(mPDFDocument!=null)
			return mPDFDocument;
		if(mPDFDocuments != null && !mPDFDocuments.isEmpty())
			return mPDFDocuments.get(0);
		
		return null;
	}
	
	public boolean isDesignerDocument() {
		// Designer documents are recognised only by a primary PDF named "MyDocument.pdf" (ignoring
		// case), and template-created documents are always excluded.
		return (this.getDocument() != null && this.getDocument().getFileNameOnly().equalsIgnoreCase("MyDocument.pdf") && !this.isTemplateCreatedDocument());
	}
	
	public boolean isTemplateCreatedDocument() {
		return (mWorkstepId != null && mWorkstepId.startsWith("template_"));
	}
	
	public boolean isTemplateCreatedDocumentOnServer() {
		return (this.isTemplateCreatedDocument() && mWorkstepIdOnServer != null);
	}
	
	public boolean isTemplateCreatedDocumentNotYetSyncedWithServer() {
		return (this.isTemplateCreatedDocument() && mWorkstepIdOnServer == null);
	}
	
	
	public boolean isFinished() {
		return (mWorkstepInfo != null && mWorkstepInfo.isWorkstepFinished());
	}
	
	public boolean isRejected() {
		return (mWorkstepInfo != null && mWorkstepInfo.isWorkstepRejected());
	}
	
	public boolean isFinishedOrRejected() {
		return this.isFinished() || this.isRejected();
	}

	public boolean isNavigationDrawerTaskTabFragmentAvailable() {
		// Any of four conditions enables the task tab: the standalone adhoc-as-task preference, a
		// non-empty task list, or the reject or finish policy being allowed. The map lookups unbox
		// their results, so when the task list is empty both policy entries must be present.
		if(mWorkstepInfo != null && mWorkstepInfo.mPolicyInfo != null && mWorkstepInfo.mPolicyInfo.mWorkstepTasks != null) {
	    	
	    	// wenn off-line und task falls man adhoc als tasks braucht
	    	boolean standaloneAdhocSignAsTask = (AppContext.isStandaloneApp() && 
	    			AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask), 
	    			AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks)));
	    	
	    	if(standaloneAdhocSignAsTask || !mWorkstepInfo.mPolicyInfo.mWorkstepTasks.isEmpty() ||
	    			mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowRejectWorkstep).booleanValue() ||
	    			mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep).booleanValue()) {
	    		return true;
	    	}
		}
		return false;
	}

    @Override
	public int describeContents()
	{
		return 0;
	}

	public boolean isOnlyHelpDemoDocument() {
		return this.mIsOnlyHelpDemoDocument;
	}
	
	public void setIsOnlyHelpDemoDocument(boolean set) {
		this.mIsOnlyHelpDemoDocument = set;
	}
	
	/**
	 * Takes the workstep's own task answer; in the standalone app it also counts adhoc signature
	 * or picture slots as tasks when the matching preference is on, and each loop stops at the
	 * first adhoc slot it finds.
	 */
	public boolean hasTasksAvailable()	{
		if(mWorkstepInfo != null) {
		    boolean hasTasks = mWorkstepInfo.hasTasksAvailable();
		    
		    if (AppContext.isStandaloneApp()) {
				// es gibt adhoc signatur slots in unserem standalone dokument
				// UND wir wollen sie als tasks darstellen
				boolean standaloneAdhocSignAsTask = (AppContext.isStandaloneApp() && 
		    			AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask), 
		    			AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks)));
		    	boolean hasStandaloneAdhocSignatureSlots = false;
		    	if (standaloneAdhocSignAsTask && this.mRects != null) {
			    	for (Iterator<SignatureRectangle> iterator = this.mRects.iterator(); iterator.hasNext();) {
			    		SignatureRectangle rect = iterator.next();
						if (rect.isSignatureAdhoc()) {
							hasStandaloneAdhocSignatureSlots = true;
							break;
						}
					}
		    	}  
		    	
				// es gibt adhoc pictures slots in unserem standalone dokument
				// UND wir wollen sie als tasks darstellen
				boolean standaloneAdhocPictureAsTask = (AppContext.isStandaloneApp() && 
						AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_picture_asTask), 
		    			AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_picture_asTasks)));
				boolean hasStandaloneAdhocPictureSlots = false;
		    	if (standaloneAdhocPictureAsTask && this.mPictureRects != null) {
			    	for (Iterator<PictureRectangle> iterator = this.mPictureRects.iterator(); iterator.hasNext();) {
			    		PictureRectangle rect = iterator.next();
						if (rect.isPictureAdhoc()) {
							hasStandaloneAdhocPictureSlots = true;
							break;
						}
					}
		    	} 
		    	
		    	hasTasks = hasTasks || hasStandaloneAdhocSignatureSlots || hasStandaloneAdhocPictureSlots;
		    }
		    
		    return hasTasks;
		}
		return false;		
	}	
	
	public boolean hasRequiredTasksAvailable() {
		return mWorkstepInfo != null && mWorkstepInfo.hasRequiredTasksAvailable();		
	}
	
	/**
	 * Non-template documents use the local id on the server too; template documents return the
	 * server id, which is null until setWorkstepIdOnServer is called.
	 */
	public String getWorkstepIdOnServer() {
		if(!this.isTemplateCreatedDocument())
			return mWorkstepId;
		return mWorkstepIdOnServer;
	}
	
	public String getWorkstepId() {
		return mWorkstepId;
	}
	
	public void setWorkstepIdOnServer(String workstepIdOnServer) {
		this.mWorkstepIdOnServer = workstepIdOnServer;
	}


	/**
	 * Picks the first finish-time client action whose client name matches this app's name,
	 * ignoring case, and returns null when there is no workstep info, finish action or action
	 * list.
	 */
	public ClientAction getClientAction() {
		if(mWorkstepInfo != null && mWorkstepInfo.mFinishAction != null && mWorkstepInfo.mFinishAction.mClientActions != null) {
			for(ClientAction action : mWorkstepInfo.mFinishAction.mClientActions) {
				if(action.mClientName.equalsIgnoreCase("SIGNificant AndroidApp"))
				{
					return action;					
				}
			}
		}
		return null;
	}
	
	public float getDefaultDocumentDPI() {
		return this.mDefaultDocumentDPI;
	}
	
	public void setDefaultDocumentDPI(float dpi) {
		this.mDefaultDocumentDPI = dpi;
	}
	
	// liefert die default dpi, wenn keine passende bitmapreferenz existiert
	public float getDPIofPage(int pageNumber) {
		if(this.mBitmapRefVector != null && pageNumber >= 0 && pageNumber < this.mBitmapRefVector.size()) {
			BitmapReference bmpRef = this.mBitmapRefVector.get(pageNumber);
			if(bmpRef != null)
				return bmpRef.getDPI();
			else
				return this.mDefaultDocumentDPI;
		}
		else {
			// werte die außerhalb der ranges liegen mit dem defaultwert setzen
			return this.mDefaultDocumentDPI;
		}		
	}	
	
	public float getCurrentDPI() {
		// The current position is stored per document reference, so it is first turned into a flat
		// document index before the DPI lookup.
		return this.getDPIofPage(this.getDocumentIndexForPageIndexInDocReference(mPageIndex, mDocRefNumber));
	}

    public  void initializeViewParameters(float dpi, int adhocCallID) {
        // The adhoc call id is read as a flat document index and split into a doc reference and a
        // page; without one the view opens at page 0 of reference 1.
        if(mPageIndex < 0) {
            if(adhocCallID >= 0){
                SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = this.getDocRefAndPageNumberForDocumentIndex(adhocCallID);
                mPageIndex = docRefAndPageNumber.getValue();
                mDocRefNumber = docRefAndPageNumber.getKey();
            } else {
                mPageIndex = 0;
                mDocRefNumber = 1;
            }
        }
		// Only the first positive DPI is kept, so later calls with a different DPI do not
		// overwrite the default.
		if(this.mDefaultDocumentDPI < 0 && dpi > 0) {
			mDefaultDocumentDPI = dpi;
		}			
		// update all pdf form fields that haven't been initialized yet with their docrects
		this.updatePdfFormFieldsDocRect(new Matrix());
	}
    
    /**
     * Uses the first non-empty candidate in this order: the argument, the primary PDF's processed
     * name, then "processed_" plus the document name, the workstep name or the id. For example, a
     * null argument and a workstep name "Offer" give "processed_Offer" and then
     * "processed_Offer.pdf". It returns null only when all candidates are empty.
     */
    public String prepareProcessedPdfFilename(String filename) {
    	if ((filename == null || filename.length() <= 0) && this.getDocument() != null) {
			filename = this.getDocument().getProcessedFilename();
    	}
		if ((filename == null || filename.length() <= 0) && mWorkstepInfo != null) {
			filename = "processed_" + mWorkstepInfo.mDocumentName;
		}
		if ((filename == null || filename.length() <= 0) && mWorkstepName != null) {
			filename = "processed_" + mWorkstepName;
		}
		if ((filename == null || filename.length() <= 0) && mWorkstepId != null) {
			filename = "processed_" + mWorkstepId;
		}
		if (filename != null && filename.length() > 0) {
			filename = CheckString.replaceInvalidFilenameString(filename);
			// The check ignores case, so a name that already ends in ".PDF" gets no second
			// extension.
			if (!filename.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
				filename = filename + ".pdf";
			}
			return filename;			
		}
		return null;
    }

	/**
	 * Rebuilds instances through the Parcel constructor, which must read the fields in exactly the
	 * order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<WorkstepDocument> CREATOR = new Parcelable.Creator<WorkstepDocument>()
	{
	    @Override
	    public WorkstepDocument createFromParcel(Parcel in)
	    {
	    	return new WorkstepDocument(in);
	    }

	    @Override
	    public WorkstepDocument[] newArray(int size)
	    {
	        return new WorkstepDocument[size];
	    }
	};

	/**
	 * Reads in the same order as writeToParcel. The offline stack, the rectangles and the
	 * annotations are not in the parcel and come back empty, and mWorkstepInfo and the bitmap refs
	 * are not restored here.
	 */
	public WorkstepDocument(Parcel in)
	{
		SIGNificantLog.d("WorkstepDocument(Parcel in) parcelling started ...");

		mWorkstepId = in.readString();
		mURLpre = in.readString();		
		mPageIndex = in.readInt();
		mLocalizedErrorMessage = in.readString();
		
		mWorkstepName = in.readString();
		mOfflineFilenames = new Stack<String>();
		mRects = new ArrayList<SignatureRectangle>();
		mPictureRects = new ArrayList<PictureRectangle>();
		mReadingRects = new ArrayList<ReadingTaskRectangle>();
		mTextAnnotations = new ArrayList<TextAnnotation>();
		mServerUsername = in.readString();
		mServerPassword = in.readString();
		mUseCredentialsOnlyInSessionId = in.readString();
		mWorkstepIdOnServer = in.readString();
		
		// The array length must match the six flags writeToParcel packs, and their positions must
		// line up one for one.
		boolean[] booleanArray = new boolean[6];
		in.readBooleanArray(booleanArray);		
		this.mImagesDownloadCompleted = booleanArray[0];
		this.mHasAnyImageDocIdLoaded = booleanArray[1];
		this.mGetAllImageDocIds = booleanArray[2];
		this.mIsUploadedAndConverted = booleanArray[3];
		this.mFinishActionsAlreadyCalled = booleanArray[4];
		this.mIsPortraitView = booleanArray[5];

		// pdfdoc read parcelable
		this.mPDFDocument = (PDFDocument)in.readParcelable(PDFDocument.class.getClassLoader());
		
		// workstep error info read parcelable
		this.mWorkstepErrorInfo = (ErrorInfo) in.readParcelable(ErrorInfo.class.getClassLoader());
		
		this.mDefaultDocumentDPI = in.readFloat();
				
		try {
			// If the folder cannot be read, the document falls back to the inbox folder instead of
			// failing the whole parcel.
			this.mFolder = (Folder) in.readParcelable(Folder.class.getClassLoader());
		} catch (Exception e) {
			this.mFolder = Folder.inboxFolder;
		}
		
		boolean[] booleanArray2 = new boolean[2];
		in.readBooleanArray(booleanArray2);
		this.mHasNotBeenViewedAlready = booleanArray2[0];			
		this.mIsOnlyHelpDemoDocument = booleanArray2[1];	

		
		try {
			this.mClientLicenseInformation = (ClientLicenseInformation) in.readParcelable(ClientLicenseInformation.class.getClassLoader());
			// The shared server-licensed flag is set true only for a non-null, non-demo, licensed
			// information object; every other case sets it false.
			LicenseCombinationHandler.sharedInstance().updateIsServerLicensed(this.mClientLicenseInformation == null 
					|| this.mClientLicenseInformation.isDemoLicense() || !this.mClientLicenseInformation.isLicensed() ? false : true);
		} catch(Exception e) {
			SIGNificantLog.w("WorkstepDocument from parcel -> ClientLicenseInformation failed!", e);
			this.mClientLicenseInformation = null;
		}

		
		SIGNificantLog.d("WorkstepDocument(Parcel in) parcelling done ...");
		
		// Doc reference number and document list are read last because writeToParcel writes them
		// last.
		this.mDocRefNumber = in.readInt();
		this.mPDFDocuments = new ArrayList<PDFDocument>();
		in.readTypedList(mPDFDocuments, PDFDocument.CREATOR);
	}

    /**
     * Default serialization covers the non-transient fields; after it come the matrix values and
     * then the doc reference number, and readObject reads them back in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
    	out.defaultWriteObject();
    	
		// the matrix is transient, so serialize its values
    	float[] m = new float[9];
    	this.mMatrix.getValues(m);
    	out.writeObject(m);		
		
		out.writeInt(mDocRefNumber);
    }

    /**
     * restores the transient matrix and fills in defaults for values
     * missing in older serialized worksteps
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // The folder check below covers streams whose folder field was stored as null.
        in.defaultReadObject();
        
    	if(this.mFolder == null) {
    		this.mFolder = Folder.inboxFolder;
    	}
        
		this.mMatrix = new Matrix();
		
		float[] m = (float[]) in.readObject();
		this.mMatrix.setValues(m);
		
		try {
			// Streams without a trailing int make this read throw, and the document then falls
			// back to reference 1.
			this.mDocRefNumber = in.readInt();
		} catch (Exception ex) {
			this.mDocRefNumber = 1;
		}
		
		if(this.mPDFDocuments == null)
		{
			this.mPDFDocuments = new ArrayList<PDFDocument>();
		}
    }

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{				
		dest.writeString(mWorkstepId);
		dest.writeString(mURLpre);
		dest.writeInt(mPageIndex);
		dest.writeString(mLocalizedErrorMessage);
		
		dest.writeString(mWorkstepName);
		dest.writeString(mServerUsername);
		dest.writeString(mServerPassword);
		dest.writeString(mUseCredentialsOnlyInSessionId);
		dest.writeString(mWorkstepIdOnServer);
		
		boolean[] booleanArray = new boolean[6];
		booleanArray[0] = this.mImagesDownloadCompleted;
		booleanArray[1] = this.mHasAnyImageDocIdLoaded;
		booleanArray[2] = this.mGetAllImageDocIds;
		booleanArray[3] = this.mIsUploadedAndConverted;
		booleanArray[4] = this.mFinishActionsAlreadyCalled;
		booleanArray[5] = this.mIsPortraitView;	
		dest.writeBooleanArray(booleanArray);		

		// pdf document to parcelable
		dest.writeParcelable(this.getDocument(), flags);
		
		// workstep error to parcelable
		dest.writeParcelable(mWorkstepErrorInfo, flags);
		
		dest.writeFloat(mDefaultDocumentDPI);
		
		dest.writeParcelable(mFolder, flags);
		
		boolean[] booleanArray2 = new boolean[2];
		booleanArray2[0] = this.mHasNotBeenViewedAlready;
		booleanArray2[1] = this.mIsOnlyHelpDemoDocument;
		dest.writeBooleanArray(booleanArray2);
		
		dest.writeParcelable(mClientLicenseInformation, flags);
		
		dest.writeInt(mDocRefNumber);
		
		dest.writeTypedList(mPDFDocuments);
	}
	

	@SuppressWarnings("unused")
	public String getPath4Saving2Disk()
	{
		if (!mOfflineFilenames.isEmpty())
		{
			return new File(mWorkstepId, mOfflineFilenames.get(mOfflineFilenames.size() - 1)).getPath();
		}

		return null;
	}
	
	
	@SuppressWarnings("unused")
	public String getPath4Saving2Disk(String filename)
	{
		return new File(mWorkstepId, filename).getPath();
	}
	

	/**
	 * Appends the thumbnail marker to the whole path, so "abc/Workstep17" becomes
	 * "abc/Workstep17_thumbnail".
	 */
	public String getThumbnailPath4Saving2Disk(String filename) {
		String thumbnailPath = this.getPath4Saving2Disk(filename);
		if(thumbnailPath != null) {
			thumbnailPath += THUMBNAIL_INDICATOR;
		}
		return thumbnailPath;		
	}	
	

	/**
	 * Same layout as the other path helpers, but for any stack position; an out-of-range index or
	 * a null entry is logged and gives null.
	 */
	public String getPath4Saving2Disk(int offlinefilenameIndex)
	{
		if (!mOfflineFilenames.isEmpty() && offlinefilenameIndex >= 0 && offlinefilenameIndex < mOfflineFilenames.size() && mOfflineFilenames.get(offlinefilenameIndex) != null)
		{								
			return new File(mWorkstepId, mOfflineFilenames.get(offlinefilenameIndex)).getPath();
		}
		else
		{
			SIGNificantLog.d("WorkstepDocument, getPath4Saving2Disk, mOfflineFilenames.get(" + offlinefilenameIndex + ") war nicht ok!");
		}
		return null;
	}

	public String generateNewOfflineFilename()
	{		
		// Names are the prefix followed by the current time in milliseconds, for example
		// "Workstep" plus the current millisecond count.
		return OfflineFilenamePrefix + System.currentTimeMillis();
	}
	
	public void addNewOfflineFilename(String filename)
	{
		mOfflineFilenames.push(filename);
	}
	
	/**
	 * @return the replaced filename is returned, if it is not available, null is returned
	 */
	public String replaceOfflineFilename(String withThisOne) {
		if(CheckString.isNullOrEmptyOrOnlyWhiteSpace(withThisOne)) {
			return null;
		}		
		String replacedFilename = null;
		if(!mOfflineFilenames.isEmpty()) {
			replacedFilename = mOfflineFilenames.pop();
		}
		mOfflineFilenames.push(withThisOne);
		return replacedFilename;
	}
	
	public void removeLastAddedOfflineFilename() {
		// The base state is never popped, so the stack keeps at least one entry.
		if(!mOfflineFilenames.isEmpty() && mOfflineFilenames.size() > 1) {
			mOfflineFilenames.pop();
		}
	}

	
	/**
	 * Deletes every state except the newest: for a stack of four, indexes 0 to 2 are removed from
	 * disk and their names dropped, leaving one entry.
	 */
	public void removeOldOfflineFiles()
	{
		
		
		if (mOfflineFilenames != null && mOfflineFilenames.size() > 1)
		{
			int offset = mOfflineFilenames.size() - 1;
			
			// Names are collected first and removed after the loop, so the indexes used by
			// removeFromDisk(i) stay valid while it runs.
			AbstractCollection<String> removeList = new Vector<String>();			

			SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, lösche " + offset + " alte Workstep Zustände!");
			
			for (int i = 0; i < offset; i++)
			{
				// datei löschen
				removeFromDisk(i);
				
				// den namen die die zu löschen stehen in die liste schreiben	
				removeList.add(mOfflineFilenames.get(i));
				
				SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, habe datei " + mOfflineFilenames.get(i) + " gelöscht!");
			}

			SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, stack wird von " + mOfflineFilenames.size() + " elementen auf das letzte element reduziert!");
			
			// namen aus stack löschen die zu löschen standen
			mOfflineFilenames.removeAll(removeList);
			
			SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, stackgröße jetzt: " + mOfflineFilenames.size());
		}
	}
	
	/**
	 * Deletes the oldest offset states; offset must be below the size, so at least one state
	 * remains. Example: with five entries and offset 2, indexes 0 and 1 go and three remain.
	 */
	public void removeOldOfflineFiles(int offset)
	{
		
		
		if (mOfflineFilenames.size() > 1 && offset < mOfflineFilenames.size())
		{
			SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, lösche " + offset + " alte Workstep Zustände!");
			
			AbstractCollection<String> removeList = new Vector<String>();
			for (int i = 0; i < offset; i++)
			{
				// datei löschen
				removeFromDisk(i);
				
				// den namen die die zu löschen stehen in die liste schreiben	
				removeList.add(mOfflineFilenames.get(i));
				
				SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, habe datei " + mOfflineFilenames.get(i) + " gelöscht!");
			}
			
			SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, stack wird von " + mOfflineFilenames.size() + " elementen auf " + (mOfflineFilenames.size() - offset) + " elemente reduziert!");

			// namen aus stack löschen die zu löschen standen
			mOfflineFilenames.removeAll(removeList);
			
			SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, stackgröße jetzt: " + mOfflineFilenames.size());
		}
	}

	
	/**
	 * Removes the newest state's file and its matching page images. For attachment uploads it also
	 * removes the attachment and its thumbnail, and the thumbnail name inserts the marker before
	 * the first dot, so "scan.jpg" becomes "scan_thumbnail.jpg" and "scan" becomes
	 * "scan_thumbnail".
	 */
	public void removeFromDisk()
	{
		// When the stack is empty the path is null, and the result of the AbsoluteFile helper for
		// null decides whether anything happens.
		File f = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(getPath4Saving2Disk());
		if(f != null && f.exists()) {
			f.delete();
			File parentDir = new File(f.getParent());
			// Images are deleted here (true) without touching bitmap refs (false), and files still
			// referenced by a page are kept.
			removeImagesFromDiskOrInvalidateBitmapReferences(new File (f.getParent()), f.getName(), true, false);
		
			if(mWorkstepWebserviceRequestData != null &&
					(mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4 ||
					mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v3)){
				File attachmentFile = new File(parentDir, mWorkstepWebserviceRequestData.mAttachmentFilename);
				if(attachmentFile.exists()) {
					attachmentFile.delete();
				}
				String thumbnailFilename = mWorkstepWebserviceRequestData.mAttachmentFilename.contains(".") ?
						mWorkstepWebserviceRequestData.mAttachmentFilename.substring(0, mWorkstepWebserviceRequestData.mAttachmentFilename.indexOf(".")) +
								THUMBNAIL_INDICATOR + mWorkstepWebserviceRequestData.mAttachmentFilename.substring(mWorkstepWebserviceRequestData.mAttachmentFilename.indexOf(".")) :
										mWorkstepWebserviceRequestData.mAttachmentFilename + THUMBNAIL_INDICATOR;
				File thumbnailFile = new File(parentDir, thumbnailFilename);
				if(thumbnailFile.exists()) {
					thumbnailFile.delete();
				}
			}
			
		}
	}
	
	public void forceAllDocIds2Load() {
		this.setAllImageDocIds2Load(true);
	}
	
	/**
	 * Sets the reload flag on every page reference; passing true is what forceAllDocIds2Load uses
	 * to make every page reload.
	 */
	public void setAllImageDocIds2Load(boolean forceReload) {
		if(this.mBitmapRefVector != null) {
			for(BitmapReference r : this.mBitmapRefVector) {
				r.setForceReload(forceReload);
			}
		}
	}
	
	public boolean isAnyImageDocIdForceReload() {
		if(this.mBitmapRefVector != null) {
			for(BitmapReference r : this.mBitmapRefVector) {
				if(r.isForceReload()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A null vector counts as not loaded, while an empty vector counts as fully loaded because no
	 * entry fails the check.
	 */
	public boolean hasAllDocIdsLoaded() {
		if(this.mBitmapRefVector != null) {
			for(BitmapReference r : this.mBitmapRefVector) {
				if(!r.hasValidDocId()) 
					return false;
			}
			return true;
		}
		return false;
	}
	
	
	/**
	 * Needs a non-null bitmap vector, because pageImagesDownloaded returns 0 for null and size()
	 * would then be called on null.
	 */
	public boolean allPageImagesDownloaded() {
		return this.pageImagesDownloaded() == this.mBitmapRefVector.size();
	}
	
	public int pageImagesDownloaded() {
		if(this.mBitmapRefVector == null) {
			return 0;
		}
		
		// Once the completed flag is set, every page counts as downloaded without checking the
		// disk cache flags.
		if(this.mImagesDownloadCompleted) {
			return this.mBitmapRefVector.size();
		}
		
		int counter = 0;
		
		for(BitmapReference bmpRef : this.mBitmapRefVector) {
			if(bmpRef.isCached2Disk()) {
				counter++;
			}
		}
		
		return counter;
	}
	
	
	public void setDefaultDPIinBitmapRefsWithoutDPI() {
		this.setDPIinBitmapRefsWithoutDPI(this.mDefaultDocumentDPI);
	}
	
	/**
	 * A DPI below 1 counts as missing, so 0 or the -1 default gets replaced while real values are
	 * left alone.
	 */
	public void setDPIinBitmapRefsWithoutDPI(float dpi) {
		if(this.mBitmapRefVector != null) {
			for(BitmapReference r : this.mBitmapRefVector) {
				if(r.getDPI() < 1.0f) 
					r.setDPI(dpi);
			}
		}
	}
	
	/**
	 * Compares absolute paths ignoring case; image clean-up uses it to keep files that a page
	 * still points to.
	 */
	boolean isCurrentlyReferenced(String path2File) {
		if(path2File == null) {
			return false;
		}

		if(this.mBitmapRefVector != null) {
			for(BitmapReference r : this.mBitmapRefVector) {
				if(r != null && r.getPath2File() != null && r.getPath2File().equalsIgnoreCase(path2File)) 
					return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Clears the cached-to-disk flag and the file and thumbnail paths of every page reference
	 * whose image belongs to that state, without deleting any files.
	 */
	public void invalidateBitmapReferences(int offlinefilenameIndex) {
		if (offlinefilenameIndex >= 0 && offlinefilenameIndex < mOfflineFilenames.size() && !mOfflineFilenames.isEmpty() && mOfflineFilenames.get(offlinefilenameIndex) != null) {		
			File f = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(getPath4Saving2Disk(offlinefilenameIndex));
			removeImagesFromDiskOrInvalidateBitmapReferences(new File (f.getParent()), f.getName(), false, true);
		}
	}
	
	/**
	 * For each GfxFormats value, lists files in dir whose names start with the state name and end
	 * with that value's text. The two flags choose the work: delete unreferenced files, and/or
	 * detach bitmap refs pointing at those files. The match is a plain prefix test on the name.
	 */
	private void removeImagesFromDiskOrInvalidateBitmapReferences(File dir, final String name, boolean removeFromDisk, boolean invalidateBitmapHandlingObj)
	{
		
		// alle bekannten grafikendungen sammeln
		ArrayList<String> grafikextensions = new ArrayList<String>();
		GfxFormats[] gfxFormatArray = GfxFormats.values();
		for (int i = 0; i < gfxFormatArray.length; i++) {
			grafikextensions.add(gfxFormatArray[i].toString());
		}
		
		// schleife durch alle endungen durchlaufen
		for (final String grafikext : grafikextensions)
		{
			File[] fileList = dir.listFiles(new FileFilter()
			{
				// Holds the current name only for the log messages below.
				String filenameOnly;

				// jetzt filen, die auf das bestimmte workstepfile passen
				@Override
				public boolean accept(File pathname)
				{
					
					filenameOnly = pathname.getName();
					
					// debugausgaben
					SIGNificantLog.d("WorkstepDocument, removeFromDisk mit pos, löschfilter, aktueller dateiname: " + filenameOnly + ", workstepname: " + name + ", extension: " + grafikext);
					
					// nur echte dateien zum löschen verwenden
					if (pathname != null
							&& pathname.isFile()
							// immer mit der kompletten übergebenen workstepdocument.name+pos entnommen aus dem filter objekt aufrufen!
							&& pathname.getName().startsWith(name)
							&& pathname.getName().endsWith(grafikext))
					{
						// debug
						SIGNificantLog.d("WorkstepDocument, removeFromDisk mit pos, nehme datei " + pathname + " in die löschliste auf!");
						
						return true;
					}
					
					// debug
					SIGNificantLog.d("WorkstepDocument, removeFromDisk mit pos, nehme datei " + pathname + " NICHT in die löschliste auf!");
					
					return false;
				}
			});

			// wenn es tatsächlich verzeichnisinhalte zu löschen gibt
			if (fileList != null)
			{
				 for (int i = 0; i < fileList.length; i++) {
                     // Files that a page reference still points to are never deleted, even in
                     // delete mode.
                     if (removeFromDisk && !this.isCurrentlyReferenced(fileList[i].getAbsolutePath())) {
                    	 fileList[i].delete();
                     }
                     if (invalidateBitmapHandlingObj) {
                    	 // wenn bitmapreferenz in dieser datei ist: löschen/invalidieren
                    	 for(BitmapReference bmpRef : this.mBitmapRefVector) {
            		    	if(bmpRef != null && bmpRef.getPath2File() != null && bmpRef.getPath2File().equalsIgnoreCase(fileList[i].getAbsolutePath())) {
            		    		bmpRef.setCached2Disk(false);
            		    		// bmpref final filename löschen
            		    		bmpRef.setPath2File(null);
            					// bmpref thumbnail löschen
            		    		bmpRef.setPath2Thumbnail(null);
            		    	}
            		    }
                     	
                     }
                 }
			}
		}
	}

	/**
	 * Index checks mirror getPath4Saving2Disk(int); invalid positions are skipped silently here.
	 */
	private void removeFromDisk(int offlinefilenameIndex)
	{		
		if (offlinefilenameIndex >= 0 && offlinefilenameIndex < mOfflineFilenames.size() && !mOfflineFilenames.isEmpty() && mOfflineFilenames.get(offlinefilenameIndex) != null)
		{
			removeFromDisk(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(getPath4Saving2Disk(offlinefilenameIndex)));
		}
	}
	
	private void removeFromDisk(File f)
	{	
		if(f != null && f.exists()){

			f.delete();

			removeImagesFromDiskOrInvalidateBitmapReferences(new File (f.getParent()), f.getName(), true, false);
		}
	}

	
	/**
	 * Clears the error and temp-file state; request data and older offline states are dropped only
	 * when the matching flag is true.
	 */
	public void reset(boolean resetWebServiceData, boolean removeOldFiles)
	{			
		mLocalizedErrorMessage = null;
		if(resetWebServiceData)
			mWorkstepWebserviceRequestData = null;
		mWorkstepErrorInfo = null;
		mTempFile = null;
		
		// je nach parameter das ganze loadcache entsorgen
		if(removeOldFiles)
			removeOldOfflineFiles();	
	}	
	
	/**
	 * Gives each form field that still has an empty document rectangle one built from its page
	 * height, the page DPI and the matrix scale. The field's page is first turned into a flat
	 * index, which is used directly for mPageSizes and minus one for mBitmapRefVector. Fields with
	 * a rectangle already, or with a height or DPI that is not positive, are skipped.
	 */
	public void updatePdfFormFieldsDocRect(Matrix scaleMatrix) {		
		if(this.mWorkstepInfo != null && this.mWorkstepInfo.mPdfForms.getPdfFormsGroups() != null
				&& this.mWorkstepInfo.mPageSizes != null && this.mBitmapRefVector != null && !this.mBitmapRefVector.isEmpty()) {    		
			for (Iterator<PdfFormsGroup> groups = this.mWorkstepInfo.mPdfForms.getPdfFormsGroups().iterator(); groups.hasNext();) {
				PdfFormsGroup group = groups.next();
				for (Iterator<PdfFormField> fields = group.getFormFields().iterator(); fields.hasNext();) {
					PdfFormField field = fields.next();		

					// in field.getPositionPage is the index in the document references saved, so compute the real document index
					int realFieldIndex = getDocumentIndexForPageIndexInDocReference(field.getPositionPage(), field.getDocRefNumber());

					float incomingDocHeight = this.mWorkstepInfo.mPageSizes.get(realFieldIndex).getHeight();
					float incomingDpi = this.mBitmapRefVector.get(realFieldIndex - 1).getDPI();
					
					// only init fields without a docrect yet
					if(incomingDocHeight > 0 && incomingDpi > 0 && field.getDocRect().isEmpty()) {
						field.initDocRect(incomingDocHeight, incomingDpi, TouchImageView.getScaleFromMatrix(scaleMatrix));
					}							
				}			
			}
		} 
	}
	
	public void removeAdhocSignRects() {
		if(this.mRects != null) {
	    	// Matches are collected and removed after the loop, so the list is not changed while
	    	// it is being iterated.
	    	AbstractCollection<SignatureRectangle> list4Removing = new ArrayList<SignatureRectangle>();
	    	for (Iterator<SignatureRectangle> iterator = this.mRects.iterator(); iterator.hasNext();) {
	    		SignatureRectangle rect = iterator.next();
				if (rect.isSignatureAdhoc()) {
					list4Removing.add(rect);
				}
			}
	    	this.mRects.removeAll(list4Removing);
		}
	}

	public void removeAdhocPictureRects() {
		if(this.mPictureRects != null) {
	    	AbstractCollection<PictureRectangle> list4Removing = new ArrayList<PictureRectangle>();
	    	for (Iterator<PictureRectangle> iterator = this.mPictureRects.iterator(); iterator.hasNext();) {
	    		PictureRectangle rect = iterator.next();
				if (rect.isPictureAdhoc()) {
					list4Removing.add(rect);
				}
			}
	    	this.mPictureRects.removeAll(list4Removing);
		}
	}

	/**
	 * Returns clones of adhoc signature slots not yet completed, each with a new random id so the
	 * copies never carry the originals' ids; mRects itself stays unchanged.
	 */
	public ArrayList<SignatureRectangle> getUnsignedAdhocSignRects() {
		ArrayList<SignatureRectangle> returnList = new ArrayList<SignatureRectangle>();
		if(this.mRects != null) {
			for (Iterator<SignatureRectangle> iterator = this.mRects.iterator(); iterator.hasNext();) {
				SignatureRectangle rect = iterator.next();
				if (rect.isSignatureAdhoc() && !rect.mIsCompleted) {
					SignatureRectangle newRect = rect.clone();
					newRect.mId = UUID.randomUUID().toString();
					returnList.add(newRect);
				}
			}
		}
		return returnList;
	}

	/**
	 * Same as the signature version, applied to adhoc picture slots.
	 */
	public ArrayList<PictureRectangle> getUncompletedAdhocPictureRects() {
		ArrayList<PictureRectangle> returnList = new ArrayList<PictureRectangle>();
		if(this.mPictureRects != null) {
			for (Iterator<PictureRectangle> iterator = this.mPictureRects.iterator(); iterator.hasNext();) {
				PictureRectangle rect = iterator.next();
				if (rect.isPictureAdhoc() && !rect.mIsCompleted) {
					PictureRectangle newRect = rect.clone();
					newRect.mId = UUID.randomUUID().toString();
					returnList.add(newRect);
				}
			}
		}
		return returnList;
	}

	/**
	 * Does nothing when no document view exists; form groups are handed over only when workstep
	 * info is present.
	 */
	public void updatePdfElementListsFromAppMembers() {
		if(AppMembers.sDocumentView != null) {
			// the element lists of this document get attached to the documentview
			
			AppMembers.sDocumentView.setSignatureRectangles(this.mRects);
			AppMembers.sDocumentView.setPictureRectangles(this.mPictureRects);
			AppMembers.sDocumentView.setTextAnnotations(this.mTextAnnotations);
			AppMembers.sDocumentView.setReadingTaskRectangles(this.mReadingRects);
			AppMembers.sDocumentView.setBitmapRefVector(this.mBitmapRefVector);
			if(this.mWorkstepInfo != null)
				AppMembers.sDocumentView.setPdfFormsGroups(this.mWorkstepInfo.mPdfForms.getPdfFormsGroups());
		}
	}
		
	/**
	 * Keeps the cache aligned with the page list. Extra thumbnails are trimmed from the end: five
	 * thumbnails and three pages remove indexes 4 and 3. Missing ones are appended, and any whose
	 * path differs from the page's thumbnail path are replaced. When the vector is null or empty
	 * the cache is returned as it is.
	 */
	public ArrayList<Thumbnail> getThumbnailList() {
		if(this.mThumbnails == null) {
			this.mThumbnails = new ArrayList<Thumbnail>();
		}
		
		if(this.mBitmapRefVector != null && !this.mBitmapRefVector.isEmpty()){
		
			for(int i = this.mThumbnails.size(); i > this.mBitmapRefVector.size(); i--) {
				this.mThumbnails.remove(i - 1);
			}
		
			if(this.mBitmapRefVector != null) {
				for(int i = 0; i < this.mBitmapRefVector.size(); i++) {
					Thumbnail currentThumbnail = null;
					BitmapReference bmpRef = this.mBitmapRefVector.get(i);
					
					boolean newThumbNail = false;
					boolean replacedThumbNail = false;
					
					try {
						// ArrayList.get throws past the end, which is how a missing thumbnail is
						// detected and appended.
						currentThumbnail = this.mThumbnails.get(i);	
					} catch (Exception e) {					
						this.mThumbnails.add(new Thumbnail(bmpRef));
						newThumbNail = true;
					}
					
					if(!newThumbNail) {
						if(bmpRef != null) {
							// nachsehen ob das thumbnail den richtigen filenamen benutzt
							if(currentThumbnail == null || currentThumbnail.getPath() == null || !currentThumbnail.getPath().equals(bmpRef.getPath2Thumbnail())) {
								this.mThumbnails.set(i, new Thumbnail(bmpRef));
								replacedThumbNail = true;
							}
						}
					}
					
					// Only a change to the first thumbnail refreshes the navigation drawer, and
					// that refresh is posted to the UI thread of the current activity.
					if(i == 0 && (newThumbNail || replacedThumbNail)) {
						AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
									NavigationDrawerHandler.sharedInstance().mNavigationDrawer.update();
								}							
							}
						});
					}
				}
			}
		}
		
		return this.mThumbnails;
	}
	
	/**
	 * Builds a thumbnail for page 0 when none is cached, but keeps it in the cache only if the
	 * page image is already cached to disk.
	 */
	public BitmapDrawable getFirstThumbnailBitmap() {
		if(this.mThumbnails != null && !this.mThumbnails.isEmpty()) {
			return this.mThumbnails.get(0).getThumbnail();
		} else if(this.mBitmapRefVector != null && this.mBitmapRefVector.size() > 0) {
			Thumbnail t = new Thumbnail(this.mBitmapRefVector.get(0));
			if(this.mBitmapRefVector.get(0).isCached2Disk()) {
				if(this.mThumbnails == null) {
					this.mThumbnails = new ArrayList<Thumbnail>();
				}
				this.mThumbnails.add(t);
			}
			return t.getThumbnail();
		} else {
			return null;
		}
	}
	
	/**
	 * Clamps the index into the page range: -3 becomes 0, and 7 with five pages becomes 4. It then
	 * prefers the cached thumbnail and otherwise builds an uncached one.
	 */
	public BitmapDrawable getThumbnailForIndex(int pageIdx) {
		if(pageIdx < 0)
			pageIdx = 0;
		if(this.mBitmapRefVector != null && pageIdx >= this.mBitmapRefVector.size())
			pageIdx = this.mBitmapRefVector.size() -1;
		
		if(this.mThumbnails != null && pageIdx < this.mThumbnails.size()) {
			return this.mThumbnails.get(pageIdx).getThumbnail();
		} else if(this.mBitmapRefVector != null && this.mBitmapRefVector.size() > 0) {
			return new Thumbnail(this.mBitmapRefVector.get(pageIdx)).getThumbnail();
		} else {
			return null;
		}
	}
	
	
	public int getPageNumbers() {
		if (this.mBitmapRefVector == null)
			return 0;
		else 
			return this.mBitmapRefVector.size();
	}
	
	
	public boolean hasEnvelopes()
	{		
		return mWorkstepInfo != null && mWorkstepInfo.hasEnvelopes();
	}

	/**
	 * Without workstep info the document counts as one envelope.
	 */
	public int getEnvelopeCount()
	{
		if (mWorkstepInfo != null)
			return mWorkstepInfo.getEnvelopeCount();

		// 1 Envelope Count wenn das DokumentWorkstepInformation Objekt noch nicht gefüllt wurde
		return 1;
	}
	
	/**
	 * Uses the envelope information's counts when they exist; otherwise it returns a single entry
	 * holding the total page count, or an empty list when the bitmap vector is null.
	 */
	public ArrayList<Integer> getEnvelopePageCounts()
	{
		ArrayList<Integer> envelopePageCountsList = new ArrayList<Integer>();
		
		if (mWorkstepInfo != null && mWorkstepInfo.mEnvelopeInformation != null) {
			envelopePageCountsList = mWorkstepInfo.mEnvelopeInformation.getEnvelopePageCounts();
		}

		if (envelopePageCountsList.isEmpty() && this.mBitmapRefVector != null) {
			envelopePageCountsList.add(this.mBitmapRefVector.size());
		}
		
		return envelopePageCountsList;
	}

	/**
	 * Without workstep info the page index is taken as the flat document index and the doc
	 * reference is ignored.
	 */
	public int getDocumentIndexForPageIndexInDocReference(int position, int docRefPosition) {

		if (this.mWorkstepInfo !=null) {
			return mWorkstepInfo.getDocumentIndexForPageIndexInDocReference(position, docRefPosition);
		}
		
		return position;
	}
	
	/**
	 * Fallback pair: doc reference 1 as key and the given index as value, matching how
	 * initializeViewParameters reads key and value.
	 */
	public SIGNificantDataPair<Integer, Integer> getDocRefAndPageNumberForDocumentIndex(int documentIndex) {	
		if (this.mWorkstepInfo != null) {
			return mWorkstepInfo.getDocRefAndPageNumberForDocumentIndex(documentIndex);		
		}
		return new SIGNificantDataPair<Integer, Integer>(1, documentIndex);
	}
	
	public WorkstepWebserviceRequestData getWorkstepWebserviceRequestData()
    {
    	return mWorkstepWebserviceRequestData;
    }
	
	/**
	 * The signature image is passed to Bitmaps.dumpBitmap only when a different request object
	 * replaces one that holds an image; setting the same object again changes nothing.
	 */
	public void setWorkstepWebserviceRequestData (final WorkstepWebserviceRequestData data)
	{
		if (this.mWorkstepWebserviceRequestData != null && this.mWorkstepWebserviceRequestData.mSignatureConfig != null &&
				this.mWorkstepWebserviceRequestData.mSignatureConfig.mSignatureImage != null &&
				this.mWorkstepWebserviceRequestData != data) {	
			// dump the bitmap of the replaced request data
			this.mWorkstepWebserviceRequestData.mSignatureConfig.mSignatureImage = 
					Bitmaps.dumpBitmap(this.mWorkstepWebserviceRequestData.mSignatureConfig.mSignatureImage);
		}
		
    	mWorkstepWebserviceRequestData = data;
    }
    
	/**
	 * Clamps the index into the envelope range, so -1 gives the first name and too large an index
	 * gives the last; without envelopes the workstep name is returned.
	 */
	public String getEnvelopeName(int envelopeIndex)
	{
		if (hasEnvelopes())
		{
			String name = null;

			// auf der 0 Position bleiben
			if (envelopeIndex < 0)
				envelopeIndex = 0;

			// auf der Infoanzahl Position bleiben
			if (envelopeIndex >= getEnvelopeCount())
				envelopeIndex = getEnvelopeCount() - 1;

			name = mWorkstepInfo.mEnvelopeInformation.get(envelopeIndex).getDocumentName();

			return name;
		}

		return mWorkstepName;
	}

	public ArrayList<String> getEnvelopeNames()
	{
		ArrayList<String> retList = new ArrayList<String>();

		if (hasEnvelopes())
		{
			for (EnvelopeDocumentInformation docInfo : mWorkstepInfo.mEnvelopeInformation)
			{
				retList.add(docInfo.getDocumentName());
			}
		}
		else
		{
			retList.add(mWorkstepName);
		}

		return retList;
	}

	/**
	 * Uses this document's URL prefix, or the configured web service server when the prefix is
	 * empty, and returns an empty string when neither gives a value.
	 */
	public String getServerForTransactionInformation() {		
		String urlPre = mURLpre;
		if(urlPre == null || urlPre.isEmpty()) {
			// fall back to the configured server
			urlPre = AppMembers.sWebService.getServer();
		}		
		String server = "";
		if(urlPre != null && !urlPre.isEmpty()) {
			server = UrlUtils.getServerFromURL(urlPre);
		}
		
		return server;		
	}
 }
