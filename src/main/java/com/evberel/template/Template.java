/*
 * Locally stored signing template that holds its id, name, source workstep, server credentials,
 * rendered page bitmaps, PDF documents and a page map of (document reference, page number) pairs.
 * It travels between components as a Parcelable and is saved to an encrypted file through Java
 * serialization, with readObject moving old single-document and flat page-number data into the
 * current lists. The page map drives the envelope queries: the key of the last pair gives the
 * document count, and a (document, page) pair is turned into a position in the overall page list.
 * The Parcel constructor and writeToParcel depend on the same field order, and a change to one
 * needs the same change to the other.
 */
package com.evberel.template;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.handler.FileHandler;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.UrlUtils;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.PDFDocument;
import com.evberel.ui.Thumbnail;
import com.evberel.workstepcontroller.ClientLicenseInformation;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Vector;

public class Template
    implements Parcelable, Serializable {
    public static final String TEMPLATE_SERIALIZATION_FILENAME = "template";
    public static final String TEMPLATE_ID_PREFIX = "template_";
    public static final String TEMPLATES_DIRECTORY = "templates";
    public static final String TEMPLATE_ADDITIONAL_ERROR_INFORMATION = "template_addition_error_information";

    /**
     * Fixed so that files written by saveToFile can still be read after the class changes;
     * changing it makes earlier saved templates unreadable.
     */
    private static final long serialVersionUID = -8750728115942755784L;
    private String mId;
    private String mName;
    private String mOriginalWorkstepId;
    private String mOriginalWorkstepName;
    /**
     * Starts at -1 until setDPI is called, and is passed through Parcel and serialization
     * unchanged.
     */
    private float mDPI = -1;
    private String mUrlPre;
    private String mServerUsername = null;
    private String mServerPassword = null;
    private String mUseCredentialsOnlyInSessionId = null;
    private Vector<BitmapReference> mBitmapRefVector;
    private boolean mIsCompletelyLoaded = false;
    private ClientLicenseInformation mClientLicenseInformation;
    /**
     * Older flat list of page numbers, read only to build mPageDocRefNumbers with document
     * reference 1.
     */
    private ArrayList<Integer> mPageNumbers;
    /**
     * Each pair is (document reference, page number within that document), in overall page order,
     * and the index of a pair is its page position in the template.
     */
    private ArrayList<SIGNificantDataPair<Integer, Integer>> mPageDocRefNumbers;
    // mPDFDocument is deprecated in favor of mPDFDocuments
    private PDFDocument mPDFDocument;
    private ArrayList<PDFDocument> mPDFDocuments;
    private ArrayList<String> mEnvelopeNames;

    /**
     * The id is TEMPLATE_ID_PREFIX plus a random UUID, and it also names the template directory
     * and the saved file. All lists start empty, not null.
     */
    public Template() {
        mPageNumbers = new ArrayList<Integer>();
        mPageDocRefNumbers = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
        mBitmapRefVector = new Vector<BitmapReference>();
        mId = TEMPLATE_ID_PREFIX + GeneralUtils.generateRandomUUIDString();
        mPDFDocuments = new ArrayList<PDFDocument>();
        mEnvelopeNames = new ArrayList<String>();
    }

    /**
     * Returns the first entry of mPDFDocuments, so the list must hold at least one document when
     * this is called.
     */
    public PDFDocument getPDFDocument() {
        if (mPDFDocuments != null) {
            return mPDFDocuments.get(0);
        } else {
            return null;
        }
    }

    /**
     * Inserts at index 0 and moves earlier entries back instead of replacing them, so
     * getPDFDocument then returns this document.
     */
    public void setPDFDocument(PDFDocument pdfDocument) {
        if(mPDFDocuments == null) {
            mPDFDocuments = new ArrayList<PDFDocument>();
        }
        mPDFDocuments.add(0, pdfDocument);
    }

    public ArrayList<PDFDocument> getPDFDocuments(){
        return mPDFDocuments;
    }

    public void setPDFDocuments(ArrayList<PDFDocument> pdfDocuments){
        this.mPDFDocuments = pdfDocuments;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public ArrayList<String> getEnvelopeNames() {
        return mEnvelopeNames;
    }

    public void setEnvelopeNames(ArrayList<String> name) {
        mEnvelopeNames = name;
    }

    public String getOriginalWorkstepId() {
        return mOriginalWorkstepId;
    }

    public void setOriginalWorkstepId(String originalWorkstepId) {
        mOriginalWorkstepId = originalWorkstepId;
    }

    public String getOriginalWorkstepName() {
        return mOriginalWorkstepName;
    }

    public void setOriginalWorkstepName(String originalWorkstepName) {
        mOriginalWorkstepName = originalWorkstepName;
    }

    public String getUrlPre() {
        return mUrlPre;
    }

    public void setUrlPre(String urlPre) {
        mUrlPre = urlPre;
    }

    public String getServerUsername() {
        return mServerUsername;
    }

    public void setServerUsername(String serverUsername) {
        mServerUsername = serverUsername;
    }

    public String getServerPassword() {
        return mServerPassword; 
    }

    public void setServerPassword(String serverPassword) {
        mServerPassword = serverPassword;
    }

    public String useCredentialsOnlyInSessionId() {
        return mUseCredentialsOnlyInSessionId;
    }

    public void setUseCredentialsOnlyInSessionId(String sessionId) {
        mUseCredentialsOnlyInSessionId = sessionId;
    }

    /**
     * Builds the pair list when it is null. Each old page number becomes a pair with document
     * reference 1, so [3, 5] becomes [(1,3), (1,5)]. The built list is kept for later calls.
     */
    public ArrayList<SIGNificantDataPair<Integer, Integer>> getPageNumbers() {
        if(mPageDocRefNumbers == null) {
            // Backwards compatibility only: generate parsed page numbers/document references from old page array
            mPageDocRefNumbers = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
            ListIterator<Integer> it = mPageNumbers.listIterator();

            while (it.hasNext()) {
                mPageDocRefNumbers.add(new SIGNificantDataPair<Integer, Integer>(1, it.next()));
            }

        }

        return mPageDocRefNumbers;
    }

    public void setPageNumbers(ArrayList<SIGNificantDataPair<Integer, Integer>> pageNumbers) {
        mPageDocRefNumbers = pageNumbers;
    }

    public Vector<BitmapReference> getBitmapRefVector() {
        return mBitmapRefVector;
    }

    public void setBitmapRefVector(Vector<BitmapReference> bitmapRefVector) {
        mBitmapRefVector = bitmapRefVector;
    }

    public boolean isCompletelyLoaded() {
        return mIsCompletelyLoaded;
    }

    public void setIsCompletelyLoaded(boolean isCompletelyLoaded) {
        mIsCompletelyLoaded = isCompletelyLoaded;
    }

    public void setDPI(float DPI) {
        mDPI = DPI;
    }

    public float getDPI() {
        return mDPI;
    }

    public ClientLicenseInformation getClientLicenseInformation() {
        return mClientLicenseInformation;
    }

    public void setClientLicenseInformation(ClientLicenseInformation clientLicenseInformation) {
        mClientLicenseInformation = clientLicenseInformation;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The page map arrives as a count
     * followed by key and value ints for each pair.
     */
    public Template(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mOriginalWorkstepId = in.readString();
        mOriginalWorkstepName = in.readString();
        mUrlPre = in.readString();
        mServerUsername = in.readString();
        mServerPassword = in.readString();
        mUseCredentialsOnlyInSessionId = in.readString();

        mPageDocRefNumbers = new ArrayList<SIGNificantDataPair<Integer,Integer>>();
        int pageDocRefNosSize = in.readInt();
        for(int i = 0;i < pageDocRefNosSize; i++) {
            SIGNificantDataPair<Integer, Integer> docRefPageNoPair = new SIGNificantDataPair<Integer, Integer>(in.readInt(), in.readInt());
            mPageDocRefNumbers.add(docRefPageNoPair);
        }

        mBitmapRefVector = new Vector<BitmapReference>();
        in.readTypedList(mBitmapRefVector,
            BitmapReference.CREATOR);
        // The flag is written as a one-element boolean array, so element 0 holds it.
        mIsCompletelyLoaded = in.createBooleanArray()[0];
        mDPI = in.readFloat();

        mClientLicenseInformation = in.readParcelable(ClientLicenseInformation.class.getClassLoader());

        mPDFDocuments = new ArrayList<PDFDocument>();
        in.readTypedList(mPDFDocuments, PDFDocument.CREATOR);
        mEnvelopeNames = new ArrayList<String>();
        in.readStringList(mEnvelopeNames);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mOriginalWorkstepId);
        dest.writeString(mOriginalWorkstepName);
        dest.writeString(mUrlPre);
        dest.writeString(mServerUsername);
        dest.writeString(mServerPassword);
        dest.writeString(mUseCredentialsOnlyInSessionId);

        dest.writeInt(mPageDocRefNumbers.size());
        for(SIGNificantDataPair<Integer, Integer> docRefPageNoPair : mPageDocRefNumbers) {
            dest.writeInt(docRefPageNoPair.getKey());
            dest.writeInt(docRefPageNoPair.getValue());
        }

        dest.writeTypedList(mBitmapRefVector);
        dest.writeBooleanArray(new boolean[] { mIsCompletelyLoaded });
        dest.writeFloat(mDPI);
        dest.writeParcelable(mClientLicenseInformation, flags);
        dest.writeTypedList(mPDFDocuments);
        dest.writeStringList(mEnvelopeNames);
    }

    public static final Parcelable.Creator<Template> CREATOR
        = new Parcelable.Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };

    /**
     * Returns true when the bitmap list is empty, because no entry fails the check.
     */
    public boolean hasAllDocIdsLoaded() {
        for(BitmapReference bitmapRef : mBitmapRefVector) {
            if(!bitmapRef.hasValidDocId()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false when the bitmap list is empty.
     */
    public boolean isAnyImageDocIdForceReload() {
        for(BitmapReference bitmapRef : mBitmapRefVector) {
            if(bitmapRef.isForceReload()) {
                return true;
            }
        }

        return false;
    }

    public String getTemplateDirectory() {
        return AbsoluteFile.
            getAbsoluteInternalAppDirPath2TemplateFile(mId).toString();
    }

    /**
     * The empty lists are created before defaultReadObject, which replaces any field the stream
     * holds. The migration steps below run only while a list is still empty. That way, data saved
     * with a single mPDFDocument or only mPageNumbers moves into the current lists.
     */
    private void readObject(ObjectInputStream inputStream)
        throws IOException, ClassNotFoundException {
        mPDFDocuments = new ArrayList<>();
        mPageDocRefNumbers = new ArrayList<>();

        inputStream.defaultReadObject();
        //backwards compatibility for mPDFDocument to mPDFDocuments
        if(mPDFDocuments.isEmpty()) {
            if(mPDFDocument != null) {
                mPDFDocuments.add(0, mPDFDocument);
            }
        }
        //backwards compatibility for mPageNumbers to mPageDocRefNumbers
        if(mPageDocRefNumbers.isEmpty()) {
            if((mPageNumbers != null) && (!mPageNumbers.isEmpty())) {
                for(Integer num : mPageNumbers){
                    // Old flat page numbers all belong to document reference 1, so [2, 4] becomes
                    // [(1,2), (1,4)].
                    mPageDocRefNumbers.add(new SIGNificantDataPair<>(1, num));
                }
            }
        }
    }

    /**
     * Serializes this whole object into the file TEMPLATE_SERIALIZATION_FILENAME inside the
     * template directory derived from mId, and passes mId along to FileHandler.
     */
    public void saveToFile() {
        String absoluteTemplateDirectory = getTemplateDirectory();

        if((absoluteTemplateDirectory == null)) {
            return;
        }

        FileHandler.saveObject2EncryptedFile(this,
            absoluteTemplateDirectory + File.separator + TEMPLATE_SERIALIZATION_FILENAME, mId);
    }

    /**
     * Uses the first bitmap reference, so the vector must not be empty. Null is returned only when
     * the vector itself is null.
     */
    public Thumbnail getThumbnail() {
        if(mBitmapRefVector == null) {
            return null;
        }

        return new Thumbnail(mBitmapRefVector.get(0));
    }

    /**
     * A template counts as an envelope when its highest document reference is at least 2.
     */
    public boolean isEnvelopeTemplate() {
        return this.getNumberOfEnvelopeDocuments() >= 2;
    }

    /**
     * Takes the document reference of the last pair, which relies on the pairs being ordered by
     * document. For [(1,1), (1,2), (2,1)] the result is 2. When the list is null the result is 1,
     * and the list must not be empty when it is set.
     */
    public int getNumberOfEnvelopeDocuments() {
        int envelopeDocs = 1;

        if(mPageDocRefNumbers != null) {
            envelopeDocs = mPageDocRefNumbers.get(mPageDocRefNumbers.size() - 1).getKey();
        }

        return envelopeDocs;
    }

    /**
     * Maps a page within a document to its position in the overall page list. For pairs [(1,1),
     * (1,2), (2,1)], docRefId 2 and page 1 give index 2. For a non-envelope template, or when no
     * pair matches, pageNumberInDoc is returned unchanged.
     */
    public int getDocumentIndexForPageIndexInDocReference(int pageNumberInDoc, int docRefId) {
        if(!this.isEnvelopeTemplate()) {
            return pageNumberInDoc;
        }

        int pageIndex = pageNumberInDoc;

        for (SIGNificantDataPair<Integer, Integer> item : mPageDocRefNumbers) {
            if(item.getKey() == docRefId && item.getValue() == pageNumberInDoc) {
                // indexOf finds the first pair equal to item, which is the position being looked
                // up.
                pageIndex = this.mPageDocRefNumbers.indexOf(item);
                break;
            }
        }

        return pageIndex;
    }


    /**
     * Uses the template's own URL prefix and falls back to the server of AppMembers.sWebService
     * when the prefix is null or empty. Returns "" when both are missing, and otherwise the server
     * part extracted by UrlUtils.
     */
    public String getServerForTransactionInformation() {
        String urlPre = this.mUrlPre;

        if((urlPre == null) || urlPre.isEmpty()) {
            urlPre = AppMembers.sWebService.getServer();
        }

        return ((urlPre == null) || urlPre.isEmpty()) ? "" : UrlUtils.getServerFromURL(urlPre);
    }
}
