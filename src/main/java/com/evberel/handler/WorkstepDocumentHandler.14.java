package com.evberel.handler;
import android.content.res.Configuration;
import android.view.View;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.DocumentImage;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareGetDocIdAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetWorkstepInfoAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import org.jdom2.Element;

public class WorkstepDocumentHandler
{
	public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
	public static WorkstepDocument mWorkstepDocument;

	private static Element sConvertpdf2ImageConfig;

	/**
	 * this triggerd a background task to get basic information about the workstep
	 *
	 * @param wstepdoc the wstepdoc to retrieve data to
	 * @return true if a background task was started, else false
	 */
	public static boolean getWorkstepInformation_v1(final WorkstepDocument wstepdoc)
	{
		// The task id is derived from the workstep id, so a second call for the same workstep
		// while one is queued or running starts nothing.
		if (ThreadPool.sharedInstance().taskExists("GetWorkstepInformation_v1_" + wstepdoc.getWorkstepIdOnServer()))
		{
			return false;
		}

		SIGNificantLog.d("GetWorkstepInformation_v1, start des backgroundtasks for workstep " + wstepdoc.getWorkstepIdOnServer());

		final ConfigChangeAwareGetWorkstepInfoAsyncTask getWorkstepInfoAsyncTask = new ConfigChangeAwareGetWorkstepInfoAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);

		getWorkstepInfoAsyncTask.mWorkstepId = wstepdoc.getWorkstepIdOnServer();
		getWorkstepInfoAsyncTask.mWorkstepDocument = wstepdoc;
		getWorkstepInfoAsyncTask.mTaskID = "GetWorkstepInformation_v1_" + wstepdoc.getWorkstepIdOnServer();
		// Auth headers must be set before they are copied into the shared web service on the next
		// line.
		WebService.setAuthInRequestHeaderProperties(wstepdoc.mURLpre, wstepdoc.mServerUsername, wstepdoc.mServerPassword, wstepdoc, false);
		AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
		AppMembers.sWebService.setURLpre(wstepdoc.mURLpre);
		getWorkstepInfoAsyncTask.mWebService = AppMembers.sWebService;

		final TransactionInformation transInf = new TransactionInformation(wstepdoc);
		getWorkstepInfoAsyncTask.setTransactionInformationXMLString(transInf.toXMLString());
		// The progress dialog is shown only for the document currently on screen and only when an
		// activity exists.
		if (mWorkstepDocument == wstepdoc && AppContext.mCurrentActivity != null)
		{
			DialogHelper.showProgressDialog(AppContext.mCurrentActivity.getString(R.string.progressDialogGetWorkstepInformation_v1Title),
					AppContext.mCurrentActivity.getString(R.string.progressDialogGetWorkstepInformation_v1Message));
		}

		ThreadPool.sharedInstance().enqueue(getWorkstepInfoAsyncTask);
		return true;
	}

	public static void getWorkstepDocumentImages_v1(final Template template)
	{
		if (template == null)
		{
			return;
		}
		// The raw config is parsed once and kept for all later downloads.
		if (sConvertpdf2ImageConfig == null)
		{
			sConvertpdf2ImageConfig = XmlHandling.LoadXmlConfigFromFile(AppContext.mResources.openRawResource(R.raw.convertpdf2image));
		}
		// Work on a clone so the cached config keeps its original dpi, imageFormat and Pages
		// content for later calls.
		final Element xml = sConvertpdf2ImageConfig.clone();

		final ArrayList<Integer> pageIndizes2Retrieve = new ArrayList<Integer>();
		final Vector<BitmapReference> bitmapRefVector = template.getBitmapRefVector();
		final int bitmapRefVectorSize = bitmapRefVector.size();
		for (int i = 0; i < bitmapRefVectorSize; ++i)
		{
			// A page is requested when it has no usable doc id yet or is flagged for a forced
			// reload.
			if (!bitmapRefVector.get(i).hasValidDocId())
			{
				pageIndizes2Retrieve.add(i);
			}
			else if (bitmapRefVector.get(i).isForceReload())
			{
				pageIndizes2Retrieve.add(i);
			}
		}

		SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template: pageIndizes " + pageIndizes2Retrieve);

		// Checked before the DPI lookup, which reads the first entry and would fail on an empty
		// list.
		if (pageIndizes2Retrieve.isEmpty())
		{
			SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1 4 template: no page indizes found to load!", null);
			return;
		}

		// workaround, da die anderen seiten in einem template verschiedene dpi haben können. und es dann dicke fehler
		// gibt.
		final Element dpiElement = xml.getChild("dpi");
		// All pages in one request must share one DPI, so the first page picked sets it and pages
		// with a different rounded DPI are dropped from this request. Example: first page at 150.4
		// DPI gives 150; a page at 199.6 rounds to 200 and is left for a later call.
		final int dpi4Template = (int) Math.round(bitmapRefVector.get((pageIndizes2Retrieve.get(0))).getDPI());
		if (dpiElement != null)
		{
			SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template, hole bilder mit " + dpi4Template + " DPI.");
			dpiElement.setText(Integer.valueOf(dpi4Template).toString());

			Iterator<Integer> it = pageIndizes2Retrieve.iterator();
			while (it.hasNext())
			{
				Integer cur = it.next();
				int curDPI = (int) Math.round(bitmapRefVector.get((cur)).getDPI());
				if (curDPI != dpi4Template)
				{
					SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template, seite mit index " + cur + " wird noch nicht geholt, weil sie folgende DPI hat: " + curDPI + ".");
					// Removing through the iterator is needed here; removing from the list during
					// a for-each loop would throw a ConcurrentModificationException.
					it.remove();
				}
			}

			SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template: finale pageIndizes: " + pageIndizes2Retrieve);

			final Element formatElement = xml.getChild("imageFormat");
			if (formatElement != null)
			{
				formatElement.setText(AppContext.mResources.getString(R.string.pref_default_gfx_quality));
			}
			else
			{
				SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1 4 template, imageFormat not found in XML", null);
				// Without an image format the request is not sent at all, unlike the workstep
				// variant, which only logs a warning.
				return;
			}

			Element pagesElement = xml.getChild("Pages");
			if (pagesElement == null)
			{
				pagesElement = new Element("Pages");
				xml.addContent(pagesElement);
			}
			else
			{
				// Page entries from the cached template must not leak into this request, so any
				// existing Page children are cleared before adding the selected pages.
				pagesElement.removeChildren("Page");
			}

			final AbstractList<SIGNificantDataPair<Integer, Integer>> pageNumbers = template.getPageNumbers();
			for (final int currentPageIndex: pageIndizes2Retrieve)
			{
				// The pair holds the document reference number as key and the zero-based page
				// index as value, indexed in the same order as the bitmap reference vector.
				final SIGNificantDataPair<Integer, Integer> currentPair = pageNumbers.get(currentPageIndex);

				final Element ePage = new Element("Page");
				ePage.setAttribute("DocRefNumber", String.valueOf(currentPair.getKey()));
				//+1 because of zero-based counting
				ePage.setAttribute("Number", String.valueOf(currentPair.getValue() + 1));
				pagesElement.addContent(ePage);
			}

			final ConfigChangeAwareTemplateDownloadAsyncTask getTemplateImagesAsyncTask = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
			getTemplateImagesAsyncTask.mTaskID = template.getName() + "_GetWorkstepDocumentImages_v1";
			getTemplateImagesAsyncTask.mTransactionInformationXMLString = new TransactionInformation(template).toXMLString();

			getTemplateImagesAsyncTask.mTemplateDownloadParameters = new TemplateDownloadParameters();
			getTemplateImagesAsyncTask.mTemplateDownloadParameters.setTemplate(template);

			// This passes null instead of a workstep document, and a separate WebService is built
			// so the shared instance keeps its own URL and headers.
			WebService.setAuthInRequestHeaderProperties(template.getUrlPre(), template.getServerUsername(), template.getServerPassword(), null, false);
			final WebService webService = new WebService(template.getUrlPre(), AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

			getTemplateImagesAsyncTask.mTemplateDownloadParameters.setWebService(webService);
			getTemplateImagesAsyncTask.mTemplateDownloadParameters.setImageFormat(xml);
			getTemplateImagesAsyncTask.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.GetWorkstepDocumentImages_v2);
			ThreadPool.sharedInstance().enqueue(getTemplateImagesAsyncTask);
		}
		else
		{
			SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1 4 template: dpi not found in XML!", null);
			return;
		}
	}

	/**
	 * this triggers a background task to get all the Images of the given Workstepdocuments from the server
	 *
	 * @param wstepdoc the wstepdoc to retrieve data for
	 * @return true if a background task was started, else false
	 */
	public static boolean getWorkstepDocumentImages_v1(final WorkstepDocument wstepdoc)
	{
		if (wstepdoc == null || wstepdoc.mWorkstepInfo == null)
		{
			return false;
		}

		// The current page shown in the view is saved first so that mPageIndex and mDocRefNumber,
		// used to order the retrieval below, reflect where the user is.
		if (wstepdoc == mWorkstepDocument && AppMembers.sDocumentView != null)
		{
			final SIGNificantDataPair<Integer, Integer> p = wstepdoc.getDocRefAndPageNumberForDocumentIndex(
					AppMembers.sDocumentView.getCurrentItem());
			WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(wstepdoc, p.getValue(), p.getKey());
		}

		ArrayList<SIGNificantDataPair<Integer, Integer>> pageNums = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
		for (int i = 0; i < wstepdoc.mWorkstepInfo.mNumberOfPages; i++)
		{
			pageNums.add(wstepdoc.getDocRefAndPageNumberForDocumentIndex(i));
		}
		ArrayList<SIGNificantDataPair<Integer, Integer>> pageIndizes = findPageOrder4Retrieve(pageNums, wstepdoc.mPageIndex, wstepdoc.mDocRefNumber, true, wstepdoc);

		// When nothing is left to fetch, the first time a full download is restarted with
		// mGetAllImageDocIds set; the flag stays set, so this retry happens only once.
		boolean tryAgainWithAllImageDocIds = pageIndizes.isEmpty() && !wstepdoc.mGetAllImageDocIds;

		if (tryAgainWithAllImageDocIds)
		{
			wstepdoc.mGetAllImageDocIds = true;
			return WorkstepDocumentHandler.startWorkstepDownloadInBackground();
		}

		SIGNificantLog.d("GetWorkstepDocumentImages_v1, start des backgroundtasks!");
		if (sConvertpdf2ImageConfig == null)
		{
			sConvertpdf2ImageConfig = XmlHandling.LoadXmlConfigFromFile(AppContext.mResources.openRawResource(R.raw.convertpdf2image));
		}
		final Element xml = sConvertpdf2ImageConfig.clone();

		if (wstepdoc.mGetAllImageDocIds)
		{
			SIGNificantLog.d("Significant", "GetWorkstepDocumentImages_v1: wstepdoc.mGetAllImageDocIds ist gesetzt, ich mu\u00df alle images auf force stellen, wenn die list leer ist!");

			// With all doc ids requested and nothing found, every page is marked forced and the
			// order is computed again over all pages.
			if (pageIndizes.isEmpty())
			{
				wstepdoc.forceAllDocIds2Load();

				for (int i = 0; i < wstepdoc.mWorkstepInfo.mNumberOfPages; i++)
				{
					pageIndizes.add(wstepdoc.getDocRefAndPageNumberForDocumentIndex(i));
				}
				SIGNificantLog.d("Significant", "GetWorkstepDocumentImages_v1: rufe jetzt findPageOrder4Retrieve erneut!");
				pageIndizes = findPageOrder4Retrieve(pageIndizes, wstepdoc.mPageIndex, wstepdoc.mDocRefNumber, true, wstepdoc);
			}
		}

		if (pageIndizes.isEmpty())
		{
			SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1: no page indizes found to load!", null);
			return false;
		}

		final Element dpiElement = xml.getChild("dpi");
		// The DPI comes from the first page in retrieval order, which findPageOrder4Retrieve puts
		// first; other pages with a different DPI are left out of this request.
		final int documentIndexForPageIndexInDocReference = wstepdoc.getDocumentIndexForPageIndexInDocReference(pageIndizes.get(0).getValue(), pageIndizes.get(0).getKey());
		SIGNificantLog.d("GetWorkstepDocumentImages_v1: benutze die DPI von seite: " + pageIndizes.get(0) + ", und das ist: " +
				wstepdoc.mBitmapRefVector.get(documentIndexForPageIndexInDocReference).getDPI());
		final int dpi4Template = (int) Math.round(wstepdoc.mBitmapRefVector.get(documentIndexForPageIndexInDocReference).getDPI());

		if (dpiElement != null)
		{
			SIGNificantLog.d("GetWorkstepDocumentImages_v1, hole bilder mit " + dpi4Template + " DPI.");
			dpiElement.setText(Integer.valueOf(dpi4Template).toString());

			Iterator<SIGNificantDataPair<Integer, Integer>> it = pageIndizes.iterator();
			while (it.hasNext())
			{
				SIGNificantDataPair<Integer, Integer> curPair = it.next();
				Integer cur = wstepdoc.getDocumentIndexForPageIndexInDocReference(curPair.getValue(), curPair.getKey());
				int curDPI = (int) Math.round(wstepdoc.mBitmapRefVector.get((cur)).getDPI());
				if (curDPI != dpi4Template)
				{
					SIGNificantLog.d("GetWorkstepDocumentImages_v1, seite mit index " + cur + " wird noch nicht geholt, weil sie folgende DPI hat: " + curDPI + ".");
					it.remove();
				}
			}
		}
		else
		{
			SIGNificantLog.w("Significant", "GetWorkstepDocumentImages_v1: dpi not found in XML!");
		}

		final Element formatElement = xml.getChild("imageFormat");
		if (formatElement != null)
		{
			formatElement.setText(AppContext.mResources.getString(R.string.pref_default_gfx_quality));
		}
		else
		{
			SIGNificantLog.w("Significant", "GetWorkstepDocumentImages_v1, imageFormat not found in XML");
		}

		// When all doc ids are wanted every remaining page goes into one request; otherwise the
		// page count is capped at the thread pool's maximum running tasks. Example: 12 pages with
		// a cap of 4 sends only the first 4 in retrieval order.
		int maxRunningTasks = 0;

		if (wstepdoc.mGetAllImageDocIds)
		{
			maxRunningTasks = pageIndizes.size();
		}
		else
		{
			maxRunningTasks = ThreadPool.sharedInstance().getMaxRunningTasks();
		}

		Element pagesElement = xml.getChild("Pages");
		if (pagesElement == null)
		{
			pagesElement = new Element("Pages");
			xml.addContent(pagesElement);
		}
		else
		{
			pagesElement.removeChildren("Page");
		}

		int startedTasks = 0;
		final Iterator<SIGNificantDataPair<Integer, Integer>> it = pageIndizes.iterator();
		while (it.hasNext())
		{
			SIGNificantDataPair<Integer, Integer> currentPair = it.next();

			// Pages past the cap are skipped here and not put in this request.
			if (startedTasks >= maxRunningTasks)
			{
				break;
			}
			final Element ePage = new Element("Page");
			ePage.setAttribute("Number", Integer.toString(currentPair.getValue() + 1));
			ePage.setAttribute("DocRefNumber", String.valueOf(currentPair.getKey()));
			pagesElement.addContent(ePage);
			startedTasks++;
		}

		final ConfigChangeAwareGetDocIdAsyncTask getDocIdAsyncTask = new ConfigChangeAwareGetDocIdAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
		getDocIdAsyncTask.mWorkstepId = wstepdoc.getWorkstepIdOnServer();
		WebService.setAuthInRequestHeaderProperties(wstepdoc.mURLpre, wstepdoc.mServerUsername, wstepdoc.mServerPassword, wstepdoc, false);
		final WebService webService = new WebService(wstepdoc.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
		getDocIdAsyncTask.mWebService = webService;
		final TransactionInformation transInf = new TransactionInformation(wstepdoc);
		getDocIdAsyncTask.setTransactionInformationXMLString(transInf.toXMLString());
		getDocIdAsyncTask.mServerConvertpdf2jpgConfig = xml;
		ThreadPool.sharedInstance().enqueue(getDocIdAsyncTask);
		return true;
	}

	/**
	 * removes the workstep document from mWorkstepDocumentList and also deletes the image files from file system. also
	 * considers that no or only one document exists afterwards
	 *
	 * @param wstepdoc the WorkstepDocument to remove
	 */
	public static void removeWorkstepDocumentFromListAndFile(final WorkstepDocument wstepdoc)
	{
		removeWorkstepDocumentFromListAndFile(wstepdoc, true);
	}

	/**
	 * removes the workstep document from mWorkstepDocumentList and also deletes the image files from file system
	 *
	 * @param wstepdoc       the WorkstepDocument to remove
	 * @param onLocalStorage if true wstepdoc is also removed from the SyncStateManager
	 */
	public static void removeWorkstepDocumentFromListAndFile(WorkstepDocument wstepdoc, final boolean onLocalStorage)
	{
		WorkstepDocument newWstepdoc = wstepdoc;
		// A document without workstep info or bitmaps is looked up again by workstep id to find
		// the full instance held in the list.
		if (wstepdoc.mWorkstepInfo == null || wstepdoc.mBitmapRefVector == null || wstepdoc.mBitmapRefVector.isEmpty())
		{
			newWstepdoc = findWorkstepDocumentById(wstepdoc.getWorkstepId());
		}


		if (newWstepdoc == null)
		{
			return;
		}

		DocumentImage.deleteBitmapRefVector(newWstepdoc.mBitmapRefVector);
		// Image bitmaps are deleted before the list entry is removed, and even when the list is
		// null.
		AbsoluteFile.deleteRecursive(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(newWstepdoc.getWorkstepId()));

		if (mWorkstepDocumentList == null)
		{
			return;
		}

		mWorkstepDocumentList.remove(newWstepdoc);
		if (onLocalStorage)
		{
			SyncStateManager.sharedInstance().removeItemByWorkstepId(newWstepdoc.getWorkstepId());
		}
		// The saved link map is rewritten before the file is removed if the list became empty.
		WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File(); // save map info to file

		if (mWorkstepDocumentList.size() <= 0)
		{
			removeRecentWorkstepDocumentLinkMapFile(true); // remove map file
		}
		else if (newWstepdoc == mWorkstepDocument)
		{
			mWorkstepDocument = null;
			WorkstepDocumentHandler.setupWorkstepMode();
		}
		else
		{
			SyncStateManager.sharedInstance().updateGlobalSyncState(mWorkstepDocumentList);
		}

		FolderHandler.deleteFolderAfterFinish(newWstepdoc.mFolder);

		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
		if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
		{
			ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
		}
	}

	/**
	 * updates workstep document bitmapreferencevector with current values from documentview
	 * e.g. after a reload of orientation
	 *
	 * @param wstepdoc the workstep document to update, may be null
	 * @param pageNum  the page index within the document reference
	 * @param docRefNr the document reference number
	 */
	public static void updateWorkstepDocumentFromViewAndSave(final WorkstepDocument wstepdoc,
			final int pageNum, final int docRefNr)
	{
		if (wstepdoc == null)
		{
			return;
		}

		int index = wstepdoc.getDocumentIndexForPageIndexInDocReference(pageNum, docRefNr);
		// An index past the end of the vector is clamped to the last page.
		if (wstepdoc.mBitmapRefVector != null && index >= wstepdoc.mBitmapRefVector.size())
		{
			index = wstepdoc.mBitmapRefVector.size() - 1;
		}

		if (index >= 0)
		{
			// only update, if we got a valid index
			wstepdoc.mPageIndex = pageNum;
			wstepdoc.mDocRefNumber = docRefNr;
		}
		else if (wstepdoc.mPageIndex < 0)
		{
			wstepdoc.mPageIndex = 0;
			wstepdoc.mDocRefNumber = 1;
		}

		// A negative default DPI means it has not been set; it is taken from the resolution
		// preference.
		if (wstepdoc.getDefaultDocumentDPI() < 0) // should just happen once
		{
			wstepdoc.setDefaultDocumentDPI(Float.valueOf(AppContext.mPreferences.getString(
					AppContext.mResources.getString(R.string.pref_key_gfx_resolution),
					AppContext.mResources.getString(R.string.pref_default_gfx_resolution))));
		}

		// This uses AppMembers.sDocumentView without a null check, so callers must have a document
		// view.
		wstepdoc.updatePdfFormFieldsDocRect(AppMembers.sDocumentView.getCurMatrix());

		if (index >= 0)
		{
			// only update, if we got a valid index
			if (wstepdoc.mBitmapRefVector != null && wstepdoc.mBitmapRefVector.get(index).isCached2Disk())
			{
				// The view matrix is copied only for a page cached to disk and only when it is not
				// the identity, so an unzoomed view does not overwrite a saved matrix.
				if (AppMembers.sDocumentView.getCurView() != null && !AppMembers.sDocumentView.getCurView().matrix.isIdentity())
				{
					wstepdoc.mMatrix.set(AppMembers.sDocumentView.getCurMatrix());
				}
			}
		}

		// Anything other than landscape, including an undefined orientation, is stored as
		// portrait.
		wstepdoc.mIsPortraitView = AppContext.mResources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

		WorkstepDocumentHandler.saveWorkstepDocument2File(wstepdoc);
	}

}
