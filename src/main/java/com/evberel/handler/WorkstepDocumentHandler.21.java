package com.evberel.handler;
import android.content.Context;
import android.os.Bundle;
import com.evberel.enums.EditMode;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareImageDownloadAsyncTask;
import com.evberel.webservice.thread.ImageDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkStepInformation;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import org.jdom2.Element;

public class WorkstepDocumentHandler {
    
	public static WorkstepDocument mWorkstepDocument;

    /**
     * determines the retrieval order for the given pages
     * 
     * 1. current page 2. signature pages 3. pdf form field pages 4.
     * reading rect pages 5. all other pages
     * 
     * pages that need no download are removed from the given list first
     * 
     * @param _pagenumbersByDocument
     *            the pages which have to be loaded, pairs of doc reference
     *            number and page index; entries are removed while ordering
     * @param _pagenumber
     *            page we currently are looking at
     * @param docRefNumber
     *            doc reference number of the current page
     * @param _forceReload
     *            if set, only pages with a valid doc id marked for reload
     *            are kept
     * @param document
     *            the workstep document
     * @return the pages in retrieval order
     */
	public static ArrayList<SIGNificantDataPair<Integer, Integer>> findPageOrder4Retrieve(
			ArrayList<SIGNificantDataPair<Integer, Integer>> _pagenumbersByDocument, int _pagenumber, int docRefNumber, boolean _forceReload,
			WorkstepDocument document) {
        // pages that need no download
        ArrayList<SIGNificantDataPair<Integer, Integer>> torem = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
		ArrayList<SIGNificantDataPair<Integer, Integer>> toReturnPageOrderList = new ArrayList<SIGNificantDataPair<Integer,Integer>>();
		
		if(_forceReload)
		{
		    // drop pages with a valid doc id that are not marked for reload
		    for (Iterator<SIGNificantDataPair<Integer, Integer>> iterator = _pagenumbersByDocument.iterator(); iterator.hasNext();) {
                SIGNificantDataPair<Integer, Integer> pair = iterator.next();
                // Pairs hold the doc reference number as key and the page index as value, so the
                // value goes first in this lookup.
                int documentIndexForPageIndexInDocReference = document.getDocumentIndexForPageIndexInDocReference(pair.getValue(), pair.getKey());
                
                BitmapReference ref = document.mBitmapRefVector.get(documentIndexForPageIndexInDocReference);
                if(ref.hasValidDocId() && !ref.isForceReload()) {
                    // The pair is rebuilt from the document index rather than reused, so removeAll
                    // below depends on SIGNificantDataPair equality matching the caller's pairs.
                    torem.add(document.getDocRefAndPageNumberForDocumentIndex(documentIndexForPageIndexInDocReference));
                }
            }
		}
		else
		{
	        for (Iterator<SIGNificantDataPair<Integer, Integer>> iterator = _pagenumbersByDocument.iterator(); iterator.hasNext();) {
                SIGNificantDataPair<Integer, Integer> pair = iterator.next();
                int documentIndexForPageIndexInDocReference = document.getDocumentIndexForPageIndexInDocReference(pair.getValue(), pair.getKey());
                
                // Three reasons drop a page: it is already on disk, it has no doc id to download
                // with, or a task for it is already queued.
                if (document.mBitmapRefVector.get(documentIndexForPageIndexInDocReference).isCached2Disk()) {
                    torem.add(document.getDocRefAndPageNumberForDocumentIndex(documentIndexForPageIndexInDocReference));
                } else if(!document.mBitmapRefVector.get(documentIndexForPageIndexInDocReference).hasValidDocId()) {
                    // pages without a valid doc id are skipped
                    torem.add(document.getDocRefAndPageNumberForDocumentIndex(documentIndexForPageIndexInDocReference));
                } else if (ThreadPool.sharedInstance().taskExists(documentIndexForPageIndexInDocReference+"_"+document.getWorkstepId())) {
                    // a download task for this page already exists
                    torem.add(document.getDocRefAndPageNumberForDocumentIndex(documentIndexForPageIndexInDocReference));
                }
            }
		}

		if (!torem.isEmpty())
			_pagenumbersByDocument.removeAll(torem);

		// If every page was dropped, the empty list is returned before any ordering work.
		if (_pagenumbersByDocument.size() <= 0)
			return toReturnPageOrderList;

        // 1. always add actual page & add it at the beginning
        SIGNificantDataPair<Integer, Integer> docRef = new SIGNificantDataPair<Integer, Integer>(docRefNumber, _pagenumber);
        // contains and indexOf rely on pair equality. Each bucket below removes what it takes, so
        // a page shared by several signatures, form fields or rects appears only once, in its
        // earliest bucket.
        if (_pagenumbersByDocument.contains(docRef)) {
            toReturnPageOrderList.add(_pagenumbersByDocument.remove(_pagenumbersByDocument.indexOf(docRef)));
        }

		// 2. add sigrect pages
		for (Sig sig : document.mWorkstepInfo.mSignaturesInfo.mSignatures) {
			// Signature pages are 1-based and are shifted to the 0-based page index used in the
			// pairs, so mPage 3 becomes index 2.
			docRef = new SIGNificantDataPair<Integer, Integer>(sig.getDocRefNumber(), (sig.mPage - 1));
			if (_pagenumbersByDocument.contains(docRef)) {
				toReturnPageOrderList
						.add(_pagenumbersByDocument.remove(_pagenumbersByDocument
								.indexOf(docRef)));
			}
		}
		
		// 2a. add pdformfield pages of all groups
		if (document.mWorkstepInfo != null
				&& document.mWorkstepInfo.mPdfForms != null
				&& document.mWorkstepInfo.mPdfForms.getPdfFormsGroups() != null) {
			for (PdfFormsGroup group : document.mWorkstepInfo.mPdfForms.getPdfFormsGroups())
			{
				for(PdfFormField formfield : group.getFormFields())
				{
					// Form field page indexes are used as they are, without the 1-based shift
					// applied to signatures and reading rects.
					docRef = new SIGNificantDataPair<Integer, Integer>(
					        formfield.getDocRefNumber(),
							formfield.getPositionPageIndex());
					if (_pagenumbersByDocument.contains(docRef)) {
						toReturnPageOrderList
								.add(_pagenumbersByDocument.remove(_pagenumbersByDocument.indexOf(docRef)));
					}
				}
			}
		}
		
		// 3. add readingrect pages
		for (ReadingTaskRectangle readingrect : document.mReadingRects) {
            // Reading rect pages are 1-based like signatures, so getPage() 1 becomes index 0.
            docRef = new SIGNificantDataPair<Integer, Integer>(
                    readingrect.getDocRefNumber(),
                    (readingrect.getPage() - 1));
            if (_pagenumbersByDocument.contains(docRef)) {
                toReturnPageOrderList.add(_pagenumbersByDocument
                        .remove(_pagenumbersByDocument.indexOf(docRef)));
            }
        }

		// 4. add remaining pages
		if (_pagenumbersByDocument.size() > 0) {
			// Whatever no bucket claimed keeps its original relative order at the end.
			toReturnPageOrderList.addAll(_pagenumbersByDocument);
		}
		
		return toReturnPageOrderList;
	}

    /**
     * starts downloads for the given pages, at most as many as the thread
     * pool runs at once
     * 
     * @param _pagenumbersByDocument
     *            the pagenumbers which have to be loaded
     * @param _zoomMode
     *            requested zoommode
     * @param document
     *            current document
     */
    public static void retrievePagePNG(ArrayList<SIGNificantDataPair<Integer, Integer>> _pagenumbersByDocument,
            ZoomMode _zoomMode, WorkstepDocument document) {
        if (document == null || document.getWorkstepId() == null) {
            SIGNificantLog.e(
                    "Significant",
                    "retrievePagePNG, wei\u00df nicht welcher webservice zum holen eines bildes benutzt werden soll, sowohl docid als auch mWorkstepId sind null!",
                    null);
            return;
        }

        if (_pagenumbersByDocument.size() <= 0)
                return;

		// forceReload is false here, so cached pages, pages without a doc id and pages with an
		// existing task are filtered out before downloading.
		_pagenumbersByDocument = findPageOrder4Retrieve(_pagenumbersByDocument, 
		        document.mPageIndex, document.mDocRefNumber, false, document);
        
        if (_pagenumbersByDocument.size() <= 0) {
            SIGNificantLog
                    .d("retrievePagePNG: pagenumbers.size = 0 after findPageOrder4Retrieve");
            return;
        }

		// The workstep's sync state is created on first use, otherwise switched to loadingImages.
		// The global state is refreshed afterwards so it reflects this change.
		WorkstepSyncState stepData = SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(document.getWorkstepId());
		if (stepData == null)
			stepData = SyncStateManager.sharedInstance().addItem(
					WorkstepSyncStateType.WorkstepDocument, document,
					null, SyncState.loadingImages);
		else
			stepData = SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(document.getWorkstepId(), SyncState.loadingImages);
		DocumentImage.updateGlobalSyncState();
		
		// The PDF document is created only once per workstep and shared by all download tasks
		// started below.
		if (document.getDocument() == null) {
			document.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath, document
					.mWorkstepInfo.mDocumentName);
			document.getDocument().useDefaultNames();
		}

        // The auth headers are written into AppMembers.sRequestHeaderProperties first, because the
        // WebService built next reads those shared properties.
        WebService.setAuthInRequestHeaderProperties(document.mURLpre,
                document.mServerUsername, document.mServerPassword, document, false);
        WebService mWebService = new WebService(document.mURLpre,
        		AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        
		SIGNificantLog.d("retrievePagePNG: threadAnz " + 0
				+ ", restpagesAnz 0");

        // number of tasks enqueued here
        int started = 0;
        // Only newly enqueued tasks count toward the pool's maximum. Pages whose task already
        // exists are skipped without using a slot, so with a maximum of 4 the loop may pass more
        // than 4 entries. Pages beyond the limit are not queued by this call.
        for (int i=0; started<ThreadPool.sharedInstance().getMaxRunningTasks() && i < _pagenumbersByDocument.size(); ++i) {
            int pageindex = _pagenumbersByDocument.get(i).getValue();
            int docRefNumber = _pagenumbersByDocument.get(i).getKey();
            int documentIndexForPageIndexInDocReference = document.getDocumentIndexForPageIndexInDocReference(pageindex, docRefNumber);
            
            // Same id format as the existing-task check in findPageOrder4Retrieve, for example
            // "2_" followed by the workstep id.
            String taskID = documentIndexForPageIndexInDocReference+"_"+document.getWorkstepId();
            if( ThreadPool.sharedInstance().taskExists(taskID) == false)
            {
                ImageDownloadParameters p = new ImageDownloadParameters();
                // The server-side workstep id is sent in the request, while the local workstep id
                // identifies the task and its sync state.
                p.setWorkstepId(document.getWorkstepIdOnServer());
                p.setWebService(mWebService);
                TransactionInformation trxinfo = new TransactionInformation(document);
                p.setTransactioninfoXMLString(trxinfo.toXMLString());
                p.setUsedGfxFormat(AppContext.mResources.getString(R.string.pref_default_gfx_quality));
                p.setPDFDocument(document.getDocument());
                
                p.setBitmapReference(document.mBitmapRefVector.get(documentIndexForPageIndexInDocReference));
                p.setPagenumber(pageindex);
                p.setDocRefNumber(docRefNumber);

                ConfigChangeAwareAsyncTask task = new ConfigChangeAwareImageDownloadAsyncTask(p, DocumentImage.sConfigChangeAwareAsyncTaskHandler);

                task.mTaskID = taskID;
                task.mWorkstepId = document.getWorkstepId();
                task.mWorkstepDocument = document;
                // If no sync state could be obtained, the task carries a null sync state id.
                task.mSyncStateId = stepData != null ? stepData.getSyncStateId() : null;

                ThreadPool.sharedInstance().enqueue(task);
                started++;
            }
        }
    }

    /**
     * for workstep document data
     * 
     * downloads all pages of the specific document which are not cached on
     * disk yet
     * 
     * @param document
     *            the WorkstepDocument to be downloaded
     * @return number of pages already cached on disk
     */
    public static int retrieveAllPagePNGs(WorkstepDocument document) {
        SIGNificantLog.d("retrieveAllPagePNGs: "
                + document.getWorkstepIdOnServer());
        ArrayList<SIGNificantDataPair<Integer, Integer>> mPagenumbersByDocument = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
        // collect all pages not yet cached on disk
        int available = 0;
        // Pages are counted by document index across all doc references. Each uncached index is
        // turned back into a doc reference and page pair.
        int pageanz = document.mBitmapRefVector.size();
        for (int p = 0; p < pageanz; p++) {
            if (document.mBitmapRefVector.get(p).isCached2Disk() == false
                    ) {
                mPagenumbersByDocument.add(document.getDocRefAndPageNumberForDocumentIndex(p));
            } else {
                available++;
            }

        }

        // update download text and icon if this is the current document
        try {
            // This is a reference comparison, so only the document currently held in
            // mWorkstepDocument updates the UI.
            if (document == mWorkstepDocument)
                AppContext.getDocumentImage()
                        .updateDownloadTextAndIcon();
        } catch (ClassCastException e) {
            // hmm, dann eben nicht
        }

		// Downloads start only if at least one page is missing. The return value still reports the
		// cached count either way.
		if (available < pageanz) {
			ZoomMode _zoommode;
			// An absent or identity matrix means the view is unzoomed, so the full page mode is
			// requested.
			if (document.mMatrix == null || document.mMatrix.isIdentity()) {
				_zoommode = ZoomMode.FullPage;
			} else {
				_zoommode = ZoomMode.FullKeep;
			}

			retrievePagePNG(mPagenumbersByDocument, _zoommode, document);
		}

        return available;
    }

	public static void createDocumentFromQuickstartTemplate() {
		
		// close all change widget editors
		closeAllEditors(EditMode.none, true);
		
		Template template = new Template();
		template.setDPI(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), AppContext.mResources.getString(R.string.pref_default_gfx_resolution))));
		
		SIGNificantLog
				.d("DocumentImage, create quickstart guide");
		
		// set some really needed members
		
		// workstep id with the template_ prefix and a random uuid
		WorkstepDocument document = new WorkstepDocument("template_"+GeneralUtils.generateRandomUUIDString());
		document.mPageIndex = 0;
		document.mDocRefNumber = 1;
		// Template pages are copied locally below, so no image doc ids are fetched.
		document.mGetAllImageDocIds = false;
		document.setIsOnlyHelpDemoDocument(true);
		document.setDefaultDocumentDPI(template.getDPI());
		

		// create workstepinformation xml from resources and copy the jpeg images to cache
		
		Element element = null;
		try {
			InputStream wsinfoin = AppContext.mResources.openRawResource(R.raw.workstepinformation);
        	
            element = XmlHandling.LoadXmlConfigFromFile(wsinfoin);
        } catch (Exception e) {
			SIGNificantLog
					.e("Significant",
							"DocumentImage, createDocumentFromTemplate: Error reading file: "
									+ e.toString(), e);
        	// If the bundled workstep information cannot be read, a dialog is shown and no
        	// document replaces the current one.
        	Bundle bundle = new Bundle();
    		bundle.putString("TEMPLATE_INVALID_TEMPLATE_NAME", "Quickstart Guide");
    		DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_INVALID, bundle);
        	return;
        }
        
        document.mBitmapRefVector = new Vector<BitmapReference>();
        
		File templatecachedir = AppContext.mContext.getDir("quickstart_guide", Context.MODE_PRIVATE);
        
        ArrayList<Integer> rawfileids = new ArrayList<Integer>();
        int maxTemplatePageCount = 100;
		boolean bAllPagesFound = false;
        int nCurPageIndex = 0;
		int nCountTemplatePages = 0;
		// collect all available quickpages
		while (!bAllPagesFound)
        {
        	try
			{
        		int rawfileID;
        		// Pages are found by reflection as raw resources named quickstart_0, quickstart_1
        		// and so on. The first missing index ends the search, so a gap hides all later
        		// pages.
        		Field f = R.raw.class.getDeclaredField("quickstart_" + nCurPageIndex);
				
				// The field is static, so the object passed to getInt is ignored.
				rawfileID = f.getInt(f);
				nCountTemplatePages++;
				nCurPageIndex++;
				rawfileids.add(rawfileID);
			}
			catch (Exception e)
			{
				// no further page resource
				SIGNificantLog.d("found " + nCountTemplatePages + " quickstartguide pages!");
				bAllPagesFound = true;
			}
			
			// This caps the search at 100 pages even if more resources exist.
			if(nCurPageIndex >= maxTemplatePageCount)
				bAllPagesFound = true;
        }

		// bitmapref vec
        for (int i = 0; i < nCountTemplatePages; ++i) {
        	InputStream is = AppContext.mResources.openRawResource(rawfileids.get(i));
        	
        	// Each page is copied into the app-private quickstart_guide directory as
        	// quickstart_i.jpg. Repeated runs overwrite the same files.
        	File tempfile = new File(templatecachedir.getAbsolutePath() + File.separator + "quickstart_" + i + ".jpg");
        	FileHandler.copy(is, tempfile);
        	
        	BitmapReference ref = new BitmapReference();
        	// Marking the page as cached with a file path keeps the download code from ever
        	// fetching template pages.
        	ref.setCached2Disk(true);
        	ref.setDocId("template_"+i);
    		ref.setPath2File(tempfile.getAbsolutePath());
        	
    		document.mBitmapRefVector.add(ref);
        }
        
        try {
			WorkStepInformation wsi = WorkStepInformation.FromXmlElement(element);
			
			// The document becomes current only after this succeeds. On either parse error a
			// dialog is shown and the previous document stays in place.
			updateWorkstepDocumentFromWorkstepInformation(document, WebServiceResult.WorkstepDocumentCreatedFromTemplate, wsi, null, false);
        } catch (UnsupportedWorkstepinformationException e) {
			e.printStackTrace();
			
			SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
			
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
			return;
		} catch (InvalidWorkstepinformationException e) {
			e.printStackTrace();

			SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
			
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
			return;
		}
        
        mWorkstepDocument = document;
        
        // clear pending after-sync actions
        Action2CallAfterSyncHandler.clear();
        
        // Pending after-sync actions are cleared first so none of them run against the new
        // template document.
        loadWorkstepDocumentToScreen(true, false, true);
	}

	/**
	 * builds the app-scheme link and the http link for the document, joined
	 * by a degree sign
	 * 
	 * @param _currentDocument
	 * @return the joined links, or null if the server url cannot be split
	 */
	public static String generateDocumentLinks(WorkstepDocument _currentDocument) {
		String result = null;
		String resultHttpLink = null;

		String wsid = null, serverurl = null;
		if(_currentDocument != null) {
			wsid = _currentDocument.getWorkstepIdOnServer();
			serverurl = _currentDocument.mURLpre;
		}
		
		// When the document or its URL is missing, splitting falls back to the default server URL.
		// A null bundle means no links are produced.
		Bundle bundle = CheckString.splitUrlPre(serverurl,
				AppContext.mResources
						.getString(R.string.pref_default_server4_url));
		// all necessary things found in url pref?
		if (bundle != null) {
			String protocol, server, port, path;
			protocol = bundle.getString("protocol");
			server = bundle.getString("server");
			// Port and path are appended as query parameters. For example, port 443 and path ws
			// give "&port=443&path=ws".
			port = "&port=" + bundle.getString("port");
			path = "&path=" + bundle.getString("path");

			String customreshtttp = String.format(AppContext.mCurrentActivity
					.getString(R.string.workstepLinkTitle), AppContext.getAppName(),
					"Android/iOS");
			String customressignf = String.format(AppContext.mCurrentActivity
					.getString(R.string.httpWorkstepLinkTitle), AppContext.getAppName(),
					"Android/iOS");

			String longlink4signhttp = "launch.vendor.example/AndroidAppLauncher.aspx?WorkstepId="
					+ wsid
					+ "&server="
					+ server
					+ port
					+ "&protocol="
					+ protocol + path;

			// The same launcher target serves both links. Only the scheme differs: the server's
			// protocol here, and the app scheme below.
			String longlinkhttp = protocol + "://" + longlink4signhttp;

			String linksecnonpreviewhtml = (customressignf + ": <a href='"
					+ longlinkhttp + "'>" + longlinkhttp + "</a>");

			String longlink4signf = "significant://" + longlink4signhttp;
			String linkprotocoliss = (customreshtttp + ": <a href='"
					+ longlink4signf + "'>" + longlink4signf + "</a>");
			// join both lines
			resultHttpLink = linkprotocoliss + "\u00b0" + linksecnonpreviewhtml;
			result = resultHttpLink;
		}
		return result;
	}

	public static void setDpiFromPrefs(WorkstepDocument mWorkstepDocumentReadyForLoading) {
		// A negative DPI means none was set, so documents that already have a DPI keep it. The
		// preference is stored as a string, and the default is parsed and re-stringified so both
		// paths go through Float.valueOf.
		if(mWorkstepDocumentReadyForLoading.getDefaultDocumentDPI() < 0)
			mWorkstepDocumentReadyForLoading.setDefaultDocumentDPI(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), Float.valueOf(AppContext.mResources.getString(R.string.pref_default_gfx_resolution)).toString())));

	}
}
