/*
 * Rotates one page, or every page of the current document reference, by a clockwise angle, and
 * keeps the page images and the overlaid form fields and rectangles in step with the new
 * orientation. rotate builds one WorkstepWebserviceRequestData and picks one of three paths: a
 * server call run by an async task, a standalone path that rotates the PDF itself and re-renders
 * page images, or an offline path that rotates the cached page bitmaps. The standalone and offline
 * paths both go through offlineRotate. It calls rotatePage for each affected page, and rotatePage
 * calls rotateElements to move the overlays. All state is shared through static fields of
 * WorkstepDocumentHandler, AppMembers, AppContext and DocumentImage. Background threads hand their
 * outcome back through AppMembers.sOfflineResult and post UI updates with runOnUiThread.
 */
package com.evberel.handler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.evberel.enums.GfxFormats;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.PdfPageInformation;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.TouchImageView;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.PageRotationConfiguration;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Holds no instance state of its own; every method reads and writes the shared static document,
 * view and web service fields.
 */
public class RotateDocumentHandler {

	/**
	 * Created lazily by sharedInstance and cleared by onDestroy.
	 */
	private static RotateDocumentHandler sRotateDocumentHandler;

	/**
	 * Creates the instance on the first call and returns the same object until onDestroy clears
	 * it; the next call after that creates a fresh one.
	 */
	public static RotateDocumentHandler sharedInstance() {
		if (sRotateDocumentHandler == null) {
			sRotateDocumentHandler = new RotateDocumentHandler();
		}

		return sRotateDocumentHandler;
	}

	/**
	 * Only drops the static reference; a background rotation that is already running keeps using
	 * the shared static fields.
	 */
	public static void onDestroy() {
		sRotateDocumentHandler = null;
	}

	/**
	 * rotationInDegrees is acted on in rotatePage and rotateElements only for 90, 180 and 270.
	 * isRotationForAllPages selects whether the whole current document reference is rotated or
	 * only the page shown.
	 */
	public void rotate(final int rotationInDegrees,
			final boolean isRotationForAllPages) {
		// prepare rotation data
		final WorkstepWebserviceRequestData lWorkstepWebserviceRequestData = new WorkstepWebserviceRequestData();
		// offlineRotate sets this call type again, so the request stored for later upload carries
		// it on every path.
		lWorkstepWebserviceRequestData.mWebServiceCall = WebServiceCall.RotateWorkstepDocumentPages_v1;
		lWorkstepWebserviceRequestData.mPageRotationConfig = new PageRotationConfiguration();

		lWorkstepWebserviceRequestData.mPageRotationConfig.mClockwiseAngle = rotationInDegrees;
		// Document reference numbers are 1-based, which is why the envelope page count list below
		// is read at mDocRefNumber - 1.
		lWorkstepWebserviceRequestData.mPageRotationConfig.mDocRefNumber = WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber;
		lWorkstepWebserviceRequestData.mPageRotationConfig.mAllPages = isRotationForAllPages;

		// mNumber means two things. For a single page it is the 1-based page number (mPageIndex 0
		// gives 1). For all pages it is that reference's page count (docRef 2 reads
		// getEnvelopePageCounts().get(1)).
		if (!isRotationForAllPages)
			lWorkstepWebserviceRequestData.mPageRotationConfig.mNumber = WorkstepDocumentHandler.mWorkstepDocument.mPageIndex + 1;
		else
			lWorkstepWebserviceRequestData.mPageRotationConfig.mNumber = (Integer) WorkstepDocumentHandler.mWorkstepDocument
					.getEnvelopePageCounts()
					.get(WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber - 1);

		// get annotated data (if any)
		lWorkstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

		// we are online and the document is not syncable
		if (!AppMembers.sIsOffline
				&& WorkstepDocumentHandler.mWorkstepDocument.isNotSyncable()) {
			// The server path is taken only when the device is online and isNotSyncable() returns
			// true; every other case is handled locally.
			onlineRotate(lWorkstepWebserviceRequestData);
		} else {
			// we are in standalone mode
			if (AppContext.isStandaloneApp()) {
				// Standalone runs offlineRotate synchronously here and then re-renders the PDF on
				// its own worker thread.
				standaloneRotate(lWorkstepWebserviceRequestData);
			} else { // we are offline
				// we are offline and text annotations have to be applied first
				TextAnnotateHandler
						.offlineTextAnnotate(
								lWorkstepWebserviceRequestData,
								WorkstepDocumentHandler.mWorkstepDocument);

				// we have to wait for the rotated bitmaps
				DialogHelper
						.showProgressDialog(
								AppContext.mResources
										.getString(R.string.progressDialogRotatePageTitle),
								AppContext.mResources
										.getString(R.string.progressDialogRotatePageMessage));

				// run the rotation in background
				new Thread(new Runnable() {
					// Offline text annotations are applied before this thread starts, so the
					// bitmaps it rotates already hold them. The UI work is posted back because
					// views may only be touched on the main thread.
					public void run() {
						// save offline
						offlineRotate(lWorkstepWebserviceRequestData);

						// refreshing ui has to be done in UI-thread
						AppContext.mCurrentActivity
								.runOnUiThread(new Runnable() {
									public void run() {
										// The progress dialog is removed before the result is
										// handled, so the handler does not act while the dialog is
										// still up.
										DialogHelper.removeProgressDialog();
										// sOfflineResult is set at the end of offlineRotate. It
										// stays at its previous value if offlineRotate skipped its
										// body because the document or its bitmap vector was null.
										DocumentImage.sConfigChangeAwareAsyncTaskHandler
												.handleAsyncTaskResult(
														AppMembers.sOfflineResult,
														WorkstepDocumentHandler.mWorkstepDocument);
										// Called after the result is handled so the view redraws
										// at both zoom arguments set to 100 and shows the rotated
										// page.
										AppContext.mCurrentDocumentImage
												.switchAktZoomMode(
														100.0F,
														100.0F);
									}
								});
					}
				}).start();
			}
		}
	}

	/**
	 * Replaces any running web service task with a new one configured for this workstep's server
	 * and runs the single rotation request in the background.
	 */
	private void onlineRotate(
			WorkstepWebserviceRequestData lWorkstepWebserviceRequestData) {
		// start background task
		DocumentImage.mAsyncWebServiceTask = GeneralUtils
				.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

		SIGNificantLog.d("AddPictureAnnotation, start des backgroundtasks!");

		// Cleared so the result handler does not take a result left over from an earlier offline
		// operation as the outcome of this server call.
		AppMembers.sOfflineResult = null;
		DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(
				DocumentImage.sConfigChangeAwareAsyncTaskHandler);
		DocumentImage.mAsyncWebServiceTask.mWorkstepId = WorkstepDocumentHandler.mWorkstepDocument
				.getWorkstepIdOnServer();

		// Authentication is set for this document's server URL and credentials before the shared
		// web service takes the request header properties, custom query parameters and URL prefix.
		WebService.setAuthInRequestHeaderProperties(
				WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
				WorkstepDocumentHandler.mWorkstepDocument.mServerUsername,
				WorkstepDocumentHandler.mWorkstepDocument.mServerPassword,
				WorkstepDocumentHandler.mWorkstepDocument, false);
		AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(
				AppMembers.sRequestHeaderProperties,
				AppMembers.sCustomQueryParams);
		AppMembers.sWebService
				.setURLpre(WorkstepDocumentHandler.mWorkstepDocument.mURLpre);

		// The task uses the shared web service object configured just above, not a copy.
		DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
		// Transaction information is serialised to XML once, from the document's state at this
		// moment.
		DocumentImage.mAsyncWebServiceTask
				.setTransactionInformationXMLString((new TransactionInformation(
						WorkstepDocumentHandler.mWorkstepDocument))
						.toXMLString());
		DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources
				.getString(R.string.progressDialogRotatePageMessage);
		DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources
				.getString(R.string.progressDialogRotatePageTitle);

		// The task expects a list of requests; a rotation always sends exactly one.
		ArrayList<WorkstepWebserviceRequestData> wArrayList = new ArrayList<WorkstepWebserviceRequestData>();
		wArrayList.add(lWorkstepWebserviceRequestData);
		DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = wArrayList;

		// Da mAsyncWebServiceTask hier neu ist (wurde gerade gesetzt),
		// können wir die Methode auf dem einzelnen Objekt aufrufen
		DocumentImage.mAsyncWebServiceTask
				.execute(new WebServiceCall[] { WebServiceCall.RotateWorkstepDocumentPages_v1 });
	}

	/**
	 * Rotates annotations and records the request through offlineRotate, then on a worker thread
	 * stamps text annotations into the PDF, rotates the PDF pages, saves the result and re-renders
	 * the affected page PNGs.
	 */
	private void standaloneRotate(
			WorkstepWebserviceRequestData lWorkstepWebserviceRequestData) {
		// cache wd for inner class usage
		final WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
		// Directory of this workstep's standalone PDFs; both the source and the target PDF are
		// resolved in it.
		final File workstepPDFDir = AbsoluteFile
				.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDocument
						.getWorkstepId());
		// Resolved before offlineRotate, which calls generateNewOfflineFilename. It therefore
		// names the PDF as it was before this rotation, while the target file inside the thread is
		// resolved after that call.
		final File formerPictureStateStandalonePDFPath = new File(
				workstepPDFDir,
				workstepDocument.getLastOfflineFileName() + ".pdf");

		// Runs before the text annotations are applied. In standalone mode rotatePage skips bitmap
		// work, so this only moves overlays and records the request.
		offlineRotate(lWorkstepWebserviceRequestData);

		// here we need to apply textual annotations on the current page
		TextAnnotateHandler.offlineTextAnnotate(lWorkstepWebserviceRequestData,
				workstepDocument);

		// Captured in final locals so the worker thread reads the settings without going back
		// through the request object.
		final PageRotationConfiguration pageRotationConfiguration = lWorkstepWebserviceRequestData.mPageRotationConfig;
		// Copied, using the ArrayList copy constructor, so the worker thread reads a snapshot of
		// the annotation list and not the live list held by the request and view.
		final ArrayList textAnnotations = new ArrayList(
				lWorkstepWebserviceRequestData.mTextAnnotations);

		// When annotations exist, the newest entry of mOfflineFilenames is dropped before the
		// worker thread reads getLastOfflineFileName for the target file.
		if (!textAnnotations.isEmpty())
			workstepDocument.mOfflineFilenames.pop();

		// long processes need progress dialogs
		DialogHelper
				.showProgressDialog(
						AppContext.mResources
								.getString(R.string.progressDialogRotatePageTitle),
						AppContext.mResources
								.getString(R.string.progressDialogRotatePageMessage));

		// run the rotation in background
		new Thread(new Runnable() {
			public void run() {
				try {
					// Opens the previous-state PDF with the document password and stamps the
					// copied text annotations into it; the stamped document is the one that gets
					// rotated and saved.
					final PdfDocument stampedDoc = StandaloneWorkstepHandler
							.getTextAnnotatedDocument(
									formerPictureStateStandalonePDFPath,
									workstepDocument.getDocument().mDocumentPassword,
									true, textAnnotations);

					// mNumber is used as a 1-based page number here, the same value set in rotate
					// for the single-page case.
					if (pageRotationConfiguration.mAllPages)
						stampedDoc
								.RotateAllPages(pageRotationConfiguration.mClockwiseAngle);
					else
						stampedDoc.RotatePage(pageRotationConfiguration.mNumber,
								pageRotationConfiguration.mClockwiseAngle);

					// Read again inside the thread, after offlineRotate and the optional pop have
					// changed the offline filename list, so it can differ from the source path.
					File renderedTargetFile = new File(
							workstepPDFDir,
							workstepDocument.getLastOfflineFileName() + ".pdf");
					// The rotated PDF is saved first and then reopened below, so the rendered PNGs
					// come from the saved file.
					stampedDoc.SaveToFile(renderedTargetFile);

					// refresh existing bitmaps, in order to display the recent
					// changes
					if (pageRotationConfiguration.mAllPages) {
						// Reopened from the saved file with the document password so page sizes
						// and rendering reflect the rotated pages.
						final PdfDocument news = new PdfDocument(
								renderedTargetFile.getAbsolutePath(),
								WorkstepDocumentHandler.mWorkstepDocument
										.getDocument().mDocumentPassword);

						final File offlineBasePath = AbsoluteFile
								.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument
										.getPath4Saving2Disk());
						String mOfflineFileExtension = GfxFormats.png.toString();
						String workstepId = WorkstepDocumentHandler.mWorkstepDocument
								.getWorkstepId();

						// PDF pages are 1-based and bitmap references are 0-based. Page j is
						// stored at index j - 1, so page 1 goes to index 0 with file suffix
						// "_0.png".
						for (int j = 1; j <= stampedDoc.GetDocument()
								.getPageCount(); j++) {
							PdfPageInformation pageSize = news.GetPageSize(j);

							int page2Replace = j - 1;

							// The reference id is the workstep id, "_" and the 0-based index. Its
							// DPI comes from getMaxPossibleDPI, given the rotated page size in
							// points, the limits 842 and 1191 and the document's default DPI.
							BitmapReference br = new BitmapReference(
									workstepId + "_" + page2Replace,
									Calculate
											.getMaxPossibleDPI(
													(float) pageSize.mPageSizeInPoints.mWidth,
													(float) pageSize.mPageSizeInPoints.mHeight,
													842,
													1191,
													WorkstepDocumentHandler.mWorkstepDocument
															.getDefaultDocumentDPI()));
							// make it cached to avoid reloading
							br.setCached2Disk(true);
							// The file name has the form base path, "_WorkstepId_", workstep id,
							// "_", page index, ".png", for example "..._WorkstepId_W1_0.png" for
							// the first page of workstep W1.
							String mOfflineFilePath = offlineBasePath
									+ "_WorkstepId_" + workstepId + "_"
									+ page2Replace + "." + mOfflineFileExtension;
							br.setPath2File(mOfflineFilePath);

							// replace the bitmap reference in the vector
							WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector
									.set(page2Replace, br);

							// Renders page j at the reference's own DPI straight into the path the
							// reference now points to.
							news.RenderPage(j, br.getDPI(), true, mOfflineFilePath);
						}
						// and finally close it
						news.Close();
					} else {
						// Still 1-based: used as is for the PDF page calls, and minus one for the
						// vector index and file suffix, so mNumber 3 goes to index 2 and "_2.png".
						int page2Replace = pageRotationConfiguration.mNumber;

						final PdfDocument news = new PdfDocument(
								renderedTargetFile.getAbsolutePath(),
								WorkstepDocumentHandler.mWorkstepDocument
										.getDocument().mDocumentPassword);
						final File offlineBasePath = AbsoluteFile
								.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument
										.getPath4Saving2Disk());
						String mOfflineFileExtension = GfxFormats.png.toString();
						String workstepId = WorkstepDocumentHandler.mWorkstepDocument
								.getWorkstepId();
						// The page size is read from the reopened, rotated PDF, so the width and
						// height used for the DPI are already swapped.
						PdfPageInformation pageSize = news
								.GetPageSize(page2Replace);
						BitmapReference br = new BitmapReference(workstepId
								+ "_" + (page2Replace - 1),
								Calculate
										.getMaxPossibleDPI(
												(float) pageSize.mPageSizeInPoints.mWidth,
												(float) pageSize.mPageSizeInPoints.mHeight,
												842,
												1191,
												WorkstepDocumentHandler.mWorkstepDocument
														.getDefaultDocumentDPI()));
						// make it cached to avoid reloading
						br.setCached2Disk(true);

						// Same naming as the all-pages branch, using the 0-based index.
						String mOfflineFilePath = offlineBasePath
								+ "_WorkstepId_" + workstepId + "_"
								+ (page2Replace - 1) + "." + mOfflineFileExtension;
						br.setPath2File(mOfflineFilePath);

						// replace the bitmap reference in the vector
						WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector
								.set(page2Replace - 1, br);

						// Only this one page is rendered.
						news.RenderPage(page2Replace, br.getDPI(), true,
								mOfflineFilePath);
						news.Close();
					}

					// close the opened file
					stampedDoc.Close();

				} catch (Exception e) {
					// Any failure in stamping, rotating, saving or rendering ends here, and the
					// finally block still updates the UI.
					e.printStackTrace();
					// no result, so the handler below reports the failure instead of the rotation
					AppMembers.sOfflineResult = null;
				} finally {
					// refreshing ui has to be done in UI-thread
					AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
						// Runs after success and after failure, so the progress dialog is always
						// removed and the handler always runs, with null after a failure.
						public void run() {
							// in order to switch off the progress spinner, we
							// have to call that
							DocumentImage.sConfigChangeAwareAsyncTaskHandler
									.handleAsyncTaskResult(
											AppMembers.sOfflineResult,
											WorkstepDocumentHandler.mWorkstepDocument);

							// and finaly make it visible to the user
							AppContext.mCurrentDocumentImage
									.switchAktZoomMode(
											100.0F,
											100.0F);
							
							// The thumbnail list exists only while it is shown, so it is refreshed
							// only when present.
							if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
								ThumbnailHandler.sharedInstance().mThumbnailListView.update();
							}

							// Removed last, after the result, the zoom reset and the thumbnails
							// have been handled.
							DialogHelper.removeProgressDialog();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Commits the view's current state to the document, rotates the affected page images and
	 * overlays locally, and stores the request on the document for later upload. It sets
	 * sOfflineResult last to signal that the work is done.
	 */
	public void offlineRotate(
			WorkstepWebserviceRequestData lWorkstepWebserviceRequestData) {
		// refresh current document properties
		SIGNificantDataPair<Integer, Integer> tPair = WorkstepDocumentHandler.mWorkstepDocument
				.getDocRefAndPageNumberForDocumentIndex(
						AppMembers.sDocumentView.getCurrentItem());
		WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(
				WorkstepDocumentHandler.mWorkstepDocument, tPair.getValue(),
				tPair.getKey());

		// Taken from the request, not from the current view, so all pages and overlays handled
		// below belong to the reference chosen in rotate.
		int docRefNumber = lWorkstepWebserviceRequestData.mPageRotationConfig.mDocRefNumber;

		// If the document or its bitmap vector is null, nothing is rotated and sOfflineResult
		// keeps its previous value.
		if (WorkstepDocumentHandler.mWorkstepDocument != null
				&& WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector != null) {
			String mOfflineFilename;

			// A full rotation generates one new offline filename for all pages; each page's PNG is
			// told apart by its page index suffix.
			if (lWorkstepWebserviceRequestData.mPageRotationConfig.mAllPages) {
				mOfflineFilename = WorkstepDocumentHandler.mWorkstepDocument
						.generateNewOfflineFilename();
				PageRotationConfiguration config = lWorkstepWebserviceRequestData.mPageRotationConfig;
				// Page count of the targeted reference, read at docRefNumber - 1 because reference
				// numbers are 1-based.
				int pageCount = (Integer) WorkstepDocumentHandler.mWorkstepDocument
						.getEnvelopePageCounts()
						.get(config.mDocRefNumber - 1);

				// i is the page index within the reference; it is mapped to the index in the whole
				// document to find the page's bitmap reference.
				for (int i = 0, documentIndex; i < pageCount; i++) {
					documentIndex = WorkstepDocumentHandler.mWorkstepDocument
							.getDocumentIndexForPageIndexInDocReference(i,
									docRefNumber);

					// i is passed as idAdd, so each page gets the file suffix "_i" and
					// rotateElements receives i instead of documentIndex.
					rotatePage(documentIndex, docRefNumber,
							config.mClockwiseAngle, mOfflineFilename, i);
				}
			} else {
				// The single-page case uses the page currently shown as the document index.
				int documentIndex = WorkstepDocumentHandler.mWorkstepDocument.mPageIndex;

				mOfflineFilename = WorkstepDocumentHandler.mWorkstepDocument
						.generateNewOfflineFilename();
				// idAdd -1 marks the single-page case: no suffix on the file name, no view
				// invalidate, and rotateElements receives documentIndex.
				rotatePage(documentIndex, docRefNumber,
						lWorkstepWebserviceRequestData.mPageRotationConfig.mClockwiseAngle,
						mOfflineFilename, -1);
			}

			// After the pages are done, the steps run in order: transaction information is
			// generated except in standalone mode, the request is stored on the document,
			// offlineCompleteRotation runs, the document is saved, and the result flag is set last
			// so a reader never sees it before the save.
			lWorkstepWebserviceRequestData.mWebServiceCall = WebServiceCall.RotateWorkstepDocumentPages_v1;

			// on standalone mode there is no transaction information
			if (!AppContext.isStandaloneApp())
				lWorkstepWebserviceRequestData
						.generateTransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);

			// we save them to the document to be uploaded later on
			WorkstepDocumentHandler.mWorkstepDocument
					.setWorkstepWebserviceRequestData(
							lWorkstepWebserviceRequestData);

			// rotation of annotations must be done
			WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo
					.offlineCompleteRotation();

			// lastly save the workstep document to a file on disk
			WorkstepDocumentHandler
					.saveWorkstepDocument2File(WorkstepDocumentHandler.mWorkstepDocument);

			// needed to let know ConfigChangeAwareAsyncTask that the offlineWork has been
			// already done
			AppMembers.sOfflineResult = WebServiceResult.RotateWorkstepDocumentPages_v1_Result;
		}
	}

	/**
	 * idAdd is a page index within the reference when rotating all pages, or -1 for a single page.
	 * It selects the PNG file suffix and the index passed on to rotateElements.
	 */
	private void rotatePage(int documentIndex, int docRefNumber,
			int rotationInDegrees, String mOfflineFilename, int idAdd) {
		int docIndexNew = documentIndex;
		BitmapReference br;
		float dpi;

		// DPI is read before any bitmap work so rotateElements still gets a value in standalone
		// mode or when writing the file fails.
		br = WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector
				.get(docIndexNew);
		dpi = br.getDPI();

		// If we do a standalone app, just rotate the annotations.
		// In case we're offline, we need to do rotation on bitmap AND
		// annotations.
		if (!AppContext.isStandaloneApp()) {
			// The current page image is read from the file the reference points to; only
			// online-capable, non-standalone builds rotate bitmaps here.
			Bitmap bitmapToRotate = BitmapFactory.decodeFile(br.getPath2File());
			Bitmap rotatedBitmap = null;

			// Only 90, 180 and 270 produce a rotated bitmap; 270 is done as a 90 degree
			// counter-clockwise turn.
			switch (rotationInDegrees) {
			case 90:
				rotatedBitmap = Bitmaps.rotate90CwWithJNIBitmapholder(bitmapToRotate);
				break;
			case 180:
				rotatedBitmap = Bitmaps.rotate180WithJNIBitmapholder(bitmapToRotate);
				break;
			case 270:
				rotatedBitmap = Bitmaps.rotate90CcwWithJNIBitmapholder(bitmapToRotate);
				break;
			}

			// TODO refactor -> putting the following lines into
			// Bitmaps.storeRotatedBitmap(BitmapReference, Bitmap,
			// String)
			FileOutputStream fileOutputStream = null;
			// The rotated image goes to a new file named after the new offline filename, so the
			// previous page image file stays in place.
			try {
				File mOfflineFilePath = null;
				// For example, with idAdd 2 the path ends in "_2.png"; with idAdd -1 it ends in
				// ".png" with no index.
				if (idAdd >= 0) {
					mOfflineFilePath = AbsoluteFile
							.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument
									.getPath4Saving2Disk(mOfflineFilename)
									+ "_"
									+ idAdd
									+ "."
									+ GfxFormats.png);
				} else {
					mOfflineFilePath = AbsoluteFile
							.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument
									.getPath4Saving2Disk(mOfflineFilename)
									+ "." + GfxFormats.png);
				}

				fileOutputStream = new FileOutputStream(mOfflineFilePath);

				// PNG is lossless, so the quality value 100 does not change the output.
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100,
						fileOutputStream);

				// In the all-pages case the document view is invalidated on the UI thread after
				// each page is written; the view may already be gone, hence the null check.
				if (idAdd >= 0)
					AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
						public void run() {
							if (AppMembers.sDocumentView != null) {
								AppMembers.sDocumentView.invalidate();
							}
						};
					});

				// In the all-pages case the reference is fetched again from the vector at the same
				// index before it is updated.
				if (idAdd >= 0)
					br = WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector
							.get(docIndexNew);

				// The reference is pointed at the newly written PNG and marked as cached on disk.
				br.setCached2Disk(true);
				br.setPath2File(mOfflineFilePath.getAbsolutePath());

				// Re-read from the updated reference and passed on to rotateElements.
				dpi = br.getDPI();

				// after changing one page, offline bitmap filenames have
				// to be
				// saved to disk
				WorkstepDocumentHandler
						.saveWorkstepDocument2File(
								WorkstepDocumentHandler.mWorkstepDocument,
								mOfflineFilename);
			} catch (IOException e) {
				// An I/O failure is only logged; the reference keeps its old file, and the
				// overlays below are still rotated.
				e.printStackTrace();
			} finally {
				// Closes the stream on both success and failure.
				GeneralUtils.closeQuietly(fileOutputStream);
			}
			// END TODO
		}

		// Overlays are rotated in every mode, including standalone where no bitmap was touched.
		rotateElements(rotationInDegrees, idAdd >= 0 ? idAdd : documentIndex,
				docRefNumber, dpi);
	}

	/**
	 * Rotates the page size and every overlay on one page (form fields, signature, picture and
	 * reading task rectangles) by 90 or 270 degrees. A 180 degree turn runs the whole pass twice
	 * at 90. dpi converts between PDF points and document pixels.
	 */
	public void rotateElements(final int rotationInDegrees,
			int documentIndex, int docRefNumber, final float dpi) {
		// A rotation can finish on a background thread after the document has been released; in
		// that case nothing is changed.
		if (WorkstepDocumentHandler.mWorkstepDocument == null) {
			SIGNificantLog.d("rotateElements call - workstep document is null!");
			return;
		}

		// a rotation by 180 degrees is done as two rotations by 90 degrees
		int pages2Rotate = 1;
		// documentIndex is the page index within the reference; page is its index in the whole
		// document, and mPageSizes is keyed by page + 1.
		int page = WorkstepDocumentHandler.mWorkstepDocument
				.getDocumentIndexForPageIndexInDocReference(documentIndex,
						docRefNumber);
		int rotation;

		// 180 becomes two 90 degree passes; each pass re-reads the page size swapped by the one
		// before it.
		if (rotationInDegrees == 180) {
			pages2Rotate = 2;
			rotation = 90;
		} else
			rotation = rotationInDegrees;

		// Reused for every form field on the page.
		float lTextSize;
		// Each pass reads the page size, swaps it for 90 or 270, then moves form fields,
		// signatures, pictures and reading rectangles in that order.
		for (int i = 0; i < pages2Rotate; i++) {
			// first: read the current page size
			float pageHeight = WorkstepDocumentHandler.mWorkstepDocument
					.mWorkstepInfo.mPageSizes.get(page + 1).getHeight();
			float pageWidth = WorkstepDocumentHandler.mWorkstepDocument
					.mWorkstepInfo.mPageSizes.get(page + 1).getWidth();

			// update page sizes
			if (rotation == 90) {
				WorkstepDocumentHandler.mWorkstepDocument
						.mWorkstepInfo.mPageSizes.get(page + 1).setHeight(
								pageWidth);
				WorkstepDocumentHandler.mWorkstepDocument
						.mWorkstepInfo.mPageSizes.get(page + 1).setWidth(
								pageHeight);
			} else if (rotation == 270) {
				WorkstepDocumentHandler.mWorkstepDocument
						.mWorkstepInfo.mPageSizes.get(page + 1).setHeight(
								pageWidth);
				WorkstepDocumentHandler.mWorkstepDocument
						.mWorkstepInfo.mPageSizes.get(page + 1).setWidth(
								pageHeight);
			}

			// Matching fields are gathered first and changed afterwards, so the nested walk over
			// the form groups is not mixed with the updates.
			Vector<PdfFormField> toItebare = new Vector<PdfFormField>();

			Iterator<PdfFormsGroup> pfgit = WorkstepDocumentHandler.mWorkstepDocument
					.mWorkstepInfo.mPdfForms
					.getPdfFormsGroups().iterator();
			Iterator<PdfFormField> pffit;
			PdfFormField lPdfFormed;
			while (pfgit.hasNext()) {
				pffit = pfgit.next().getFormFields().iterator();
				while (pffit.hasNext()) {
					lPdfFormed = pffit.next();
					// Fields are matched by their 1-based position page and their reference
					// number; fields on other pages or references are skipped.
					if ((documentIndex + 1) != lPdfFormed.getPositionPage()
							|| !(lPdfFormed.getDocRefNumber() == docRefNumber))
						continue;

					toItebare.add(lPdfFormed);
				}
			}

			// second: rotate pdf form fields
			for (Iterator<PdfFormField> iterator = toItebare.iterator(); iterator
					.hasNext();) {
				lPdfFormed = iterator.next();

				// The field's width and height are swapped; lxWidth is the old height and lxHeight
				// the old width.
				float lxWidth = lPdfFormed.getHeight();
				float lxHeight = lPdfFormed.getWidth();
				// swap width and height as well
				lPdfFormed.setWidth(lxWidth);
				lPdfFormed.setHeight(lxHeight);

				// Re-read after the swap, so this is the new page height, which equals the old
				// page width.
				pageHeight = WorkstepDocumentHandler.mWorkstepDocument
						.mWorkstepInfo.mPageSizes.get(page + 1).getHeight();

				// rotation base code
				float left = lPdfFormed.getDocRect().left;
				float top = lPdfFormed.getDocRect().top;
				float bottom = lPdfFormed.getDocRect().bottom;
				float right = lPdfFormed.getDocRect().right;

				float posx = lPdfFormed.getPositionX();
				float posy = lPdfFormed.getPositionY();

				// At 90 degrees the new X is the old Y, and the new Y is the new page height minus
				// the old right edge in points. The old left and right edges become the new top
				// and bottom.
				if (rotation == 90) {
					float newLeft = Calculate.Points2Pixel(posy, dpi);
					float newRight = Calculate.Points2Pixel(posy + lxWidth,
							dpi);
					lPdfFormed.setPositionX(lPdfFormed.getPositionY());
					lPdfFormed.setPositionY(pageHeight
							- Calculate.Pixel2Points(right, dpi));
					lPdfFormed.getDocRect().set(newLeft, left, newRight, right);
				} else if (rotation == 270) {
					// At 270 degrees the new Y is the old X and the new X is the old top edge in
					// points. The vertical extent is measured down from the new page height.
					float newBottom = Calculate.Points2Pixel(pageHeight - posx,
							dpi);
					float newTop = Calculate.Points2Pixel(pageHeight - posx
							- lxHeight, dpi);
					lPdfFormed.setPositionY(lPdfFormed.getPositionX());
					lPdfFormed.setPositionX(Calculate.Pixel2Points(top, dpi));
					lPdfFormed.getDocRect().set(top, newTop, bottom, newBottom);
				}
				// end of rotation base code
				// reset on screen rectangle
				lPdfFormed.getScreenRect().setEmpty();

				// The document position follows the new top-left corner of the rectangle.
				lPdfFormed.setDocPos(new float[] {
						lPdfFormed.getDocRect().left,
						lPdfFormed.getDocRect().top });

				// Text size is 80 percent of the new field height, turned into pixels; a 20 point
				// high field gets 16 points of text before conversion.
				lTextSize = Calculate.Points2Pixel(
						lPdfFormed.getHeight() * 0.8F, dpi);
				lPdfFormed.setDocTextSize(lTextSize);

				// this saves the last on screen size, will be needed later for
				// scaling
				lPdfFormed
						.setOldScreenTextSize(lPdfFormed.getDocTextSize()
								* TouchImageView
										.getScaleFromMatrix(AppMembers.sDocumentView
												.getCurMatrix()));
				// The paint uses the document text size times the current view scale, so text
				// matches the field at the present zoom.
				lPdfFormed.getPaint().setTextSize(
						lPdfFormed.getOldScreenTextSize());
			}

			// third: rotate signature rectangles
			SignatureRectangle wRect;

			// Signature rectangles come from the document's list and are matched by 1-based page
			// and reference number.
			for (Iterator<SignatureRectangle> iterator = WorkstepDocumentHandler.mWorkstepDocument.mRects
					.iterator(); iterator.hasNext();) {
				wRect = iterator.next();

				if (wRect.getPage() != (documentIndex + 1)
						|| !(wRect.getDocRefNumber() == docRefNumber))
					continue;

				// first: read the new page sizes
				pageHeight = WorkstepDocumentHandler.mWorkstepDocument
						.mWorkstepInfo.mPageSizes.get(page + 1).getHeight();
				// Width is read after the swap, so it equals the page height before rotation.
				pageWidth = WorkstepDocumentHandler.mWorkstepDocument
						.mWorkstepInfo.mPageSizes.get(page + 1).getWidth();
				// h is the pre-rotation page height in pixels; it is used to flip PDF Y, which
				// counts up from the bottom, into document Y, which counts down from the top.
				float h = Calculate.Points2Pixel(pageWidth, dpi);

				// second: if we have any missing document rectangles, we need
				// to calculate them
				if (wRect.getDocRect().isEmpty())
					wRect.setDocRect(new RectF(Calculate.Points2Pixel(
							wRect.mPDF_X, dpi), h
							- Calculate.Points2Pixel(wRect.mPDF_Y
									+ wRect.mPDF_Height, dpi), Calculate
							.Points2Pixel(wRect.mPDF_Width, dpi)
							+ Calculate.Points2Pixel(wRect.mPDF_X, dpi),
							Calculate.Points2Pixel(wRect.mPDF_Height, dpi)
									+ (h - Calculate.Points2Pixel(wRect.mPDF_Y
											+ wRect.mPDF_Height, dpi))));

				// third: temps will help us setting the pdf values correctly
				float left = wRect.getDocRect().left;
				float top = wRect.getDocRect().top;
				float bottom = wRect.getDocRect().bottom;
				float right = wRect.getDocRect().right;

				// convert doc values to pdf again for adhoc signatures,
				// otherwise swap the pdf width and height
				float rwidth;
				float rheight;
				// Adhoc signatures recompute their PDF values from the document rectangle, with
				// width and height already swapped: the horizontal extent becomes the height and
				// the vertical extent becomes the width. Other signatures just swap their stored
				// width and height.
				if (wRect.isSignatureAdhoc()) {
					wRect.mPDF_Height = Calculate.Pixel2Points(wRect
							.getDocRect().right, dpi)
							- Calculate.Pixel2Points(wRect.getDocRect().left,
									dpi);
					wRect.mPDF_Width = Calculate.Pixel2Points(wRect.getDocRect().bottom, dpi)
							- Calculate.Pixel2Points(wRect.getDocRect().top,
									dpi);
					wRect.mPDF_X = Calculate.Pixel2Points(
							wRect.getDocRect().left, dpi);
					// PDF Y counts from the bottom, so it is the page height before rotation
					// (pageWidth after the swap) minus the bottom edge in points.
					wRect.mPDF_Y = pageWidth
							- Calculate
									.Pixel2Points(wRect.getDocRect().bottom, dpi);
					rwidth = wRect.mPDF_Width;
					rheight = wRect.mPDF_Height;
				} else {
					rwidth = wRect.mPDF_Width;
					rheight = wRect.mPDF_Height;

					float x = rwidth;
					rwidth = rheight;
					rheight = x;

					wRect.mPDF_Width = rwidth;
					wRect.mPDF_Height = rheight;
				}

				// Same scheme as the form fields: at 90 degrees the new X is the old Y, the new Y
				// is the new page height minus the right edge, and the old left and right edges
				// become the new top and bottom.
				if (rotation == 90) {
					wRect.mPDF_X = wRect.mPDF_Y;
					wRect.mPDF_Y = pageHeight
							- Calculate.Pixel2Points(right, dpi);

					float newLeft = Calculate.Points2Pixel(wRect.mPDF_X, dpi);
					float newRight = Calculate.Points2Pixel(wRect.mPDF_X
							+ rwidth, dpi);
					wRect.getDocRect().set(newLeft, left, newRight, right);
				} else if (rotation == 270) {
					// At 270 degrees the new Y is the old X and the new X is the old top edge in
					// points.
					wRect.mPDF_Y = wRect.mPDF_X;

					wRect.mPDF_X = Calculate.Pixel2Points(top, dpi);

					float newBottom = Calculate.Points2Pixel(
							pageHeight - wRect.mPDF_Y, dpi);
					float newTop = Calculate.Points2Pixel(pageHeight
							- wRect.mPDF_Y - rheight, dpi);
					wRect.getDocRect().set(top, newTop, bottom, newBottom);
				}

				// reset on screen rectangle
				wRect.getScreenRect().setEmpty();

				// set mPDF_* parameters to uninitialized values, if we rotate
				// an adhoc signature rectangle
				if (wRect.mId != null && wRect.mId.startsWith("adhoc_")) {
					// Rectangles whose id starts with "adhoc_" have their PDF values reset to -1
					// after being rotated; only the document rectangle carries their position
					// afterwards.
					wRect.mPDF_X = -1;
					wRect.mPDF_Y = -1;
					wRect.mPDF_Height = -1;
					wRect.mPDF_Width = -1;
				}
			}

			// fourth: rotate picture rectangles
			Iterator<PictureRectangle> pit = AppMembers.sDocumentView.mPictureRects
					.iterator();
			PictureRectangle pictRect;

			while (pit.hasNext()) {
				pictRect = pit.next();
				if (pictRect.getPage() != (documentIndex + 1)
						|| !(pictRect.getDocRefNumber() == docRefNumber))
					continue;

				// first: read the new page sizes
				pageHeight = WorkstepDocumentHandler.mWorkstepDocument
						.mWorkstepInfo.mPageSizes.get(page + 1).getHeight();
				// Width is read after the swap, so h below is the pixel height before rotation,
				// used for the Y flip as for signatures.
				pageWidth = WorkstepDocumentHandler.mWorkstepDocument
						.mWorkstepInfo.mPageSizes.get(page + 1).getWidth();
				float h = Calculate.Points2Pixel(pageWidth, dpi);

				// second: if we don't have document rectangles, we need to
				// calculate them
				if (pictRect.getPictureRect().isEmpty()) {
					pictRect.setPictureRect(new RectF(Calculate.Points2Pixel(
							pictRect.mPDF_X, dpi), h
							- Calculate.Points2Pixel(pictRect.mPDF_Y
									+ pictRect.mPDF_Height, dpi), Calculate
							.Points2Pixel(pictRect.mPDF_Width, dpi)
							+ Calculate.Points2Pixel(pictRect.mPDF_X, dpi),
							Calculate.Points2Pixel(pictRect.mPDF_Height, dpi)
									+ (h
									- Calculate.Points2Pixel(pictRect.mPDF_Y
											+ pictRect.mPDF_Height, dpi))));
				}

				// third: temps will help us setting the pdf values correctly
				float left = pictRect.getPictureRect().left;
				float top = pictRect.getPictureRect().top;
				float bottom = pictRect.getPictureRect().bottom;
				float right = pictRect.getPictureRect().right;

				// The size is measured in points from the rectangle before rotation; at 90 degrees
				// rheight becomes the new horizontal extent, and at 270 degrees rwidth becomes the
				// new vertical extent.
				float rwidth = Calculate.Pixel2Points(pictRect.getPictureRect().right, dpi)
						- Calculate.Pixel2Points(pictRect.getPictureRect().left, dpi);
				float rheight = Calculate.Pixel2Points(pictRect.getPictureRect().bottom,
						dpi)
						- Calculate.Pixel2Points(pictRect.getPictureRect().top, dpi);

				float posx = Calculate.Pixel2Points(pictRect.getPictureRect().left, dpi);
				// posy is the PDF-style Y of the bottom edge, using the page height before
				// rotation.
				float posy = pageWidth
						- Calculate.Pixel2Points(pictRect.getPictureRect().bottom, dpi);

				// Unlike signatures, picture rectangles keep no rotated mPDF_* values here; only
				// the on-page rectangle moves.
				if (rotation == 90) {
					float newLeft = Calculate.Points2Pixel(posy, dpi);
					float newRight = Calculate.Points2Pixel(posy + rheight, dpi);
					pictRect.getPictureRect().set(newLeft, left, newRight, right);
				} else if (rotation == 270) {
					// The new bottom lies posx points below the new page height, and the new top
					// lies a further rwidth points above it.
					float newBottom = Calculate.Points2Pixel(pageHeight - posx,
							dpi);
					float newTop = Calculate.Points2Pixel(pageHeight - posx
							- rwidth, dpi);
					pictRect.getPictureRect().set(top, newTop, bottom, newBottom);
				}

				// reset on screen rectangle
				pictRect.getScreenRect().setEmpty();
			}

			// rotate reading task rectangles
			Iterator<ReadingTaskRectangle> rit = AppMembers.sDocumentView.mReadingRects
					.iterator();
			// Reading task rectangles come from the document view and follow the same steps as
			// picture rectangles.
			ReadingTaskRectangle readingTaskRect;

			while (rit.hasNext()) {
				readingTaskRect = rit.next();
				if (readingTaskRect.getPage() != (documentIndex + 1)
						|| !(readingTaskRect.getDocRefNumber() == docRefNumber))
					continue;

				// first: read the new page sizes
				pageHeight = WorkstepDocumentHandler.mWorkstepDocument
						.mWorkstepInfo.mPageSizes.get(page + 1).getHeight();
				// Re-read after the swap, so h is the page height before rotation.
				pageWidth = WorkstepDocumentHandler.mWorkstepDocument
						.mWorkstepInfo.mPageSizes.get(page + 1).getWidth();
				float h = Calculate.Points2Pixel(pageWidth, dpi);

				// second: if we don't have document rectangles, we need to
				// calculate them
				if (readingTaskRect.getDocRect().isEmpty()) {
					readingTaskRect.setDocRect(new RectF(Calculate
							.Points2Pixel(readingTaskRect.mPDF_X, dpi), h
							- Calculate.Points2Pixel(readingTaskRect.mPDF_Y
									+ readingTaskRect.mPDF_Height, dpi),
							Calculate.Points2Pixel(readingTaskRect.mPDF_Width,
									dpi)
									+ Calculate.Points2Pixel(
											readingTaskRect.mPDF_X, dpi), Calculate
									.Points2Pixel(readingTaskRect.mPDF_Height, dpi)
									+ (h
									- Calculate.Points2Pixel(
											readingTaskRect.mPDF_Y
													+ readingTaskRect.mPDF_Height,
											dpi))));
				}

				// third: temps will help us setting the pdf values correctly
				float left = readingTaskRect.getDocRect().left;
				float top = readingTaskRect.getDocRect().top;
				float bottom = readingTaskRect.getDocRect().bottom;
				float right = readingTaskRect.getDocRect().right;

				// Measured in points from the rectangle before rotation.
				float rwidth = Calculate.Pixel2Points(
						readingTaskRect.getDocRect().right, dpi)
						- Calculate.Pixel2Points(
								readingTaskRect.getDocRect().left, dpi);
				float rheight = Calculate.Pixel2Points(
						readingTaskRect.getDocRect().bottom, dpi)
						- Calculate.Pixel2Points(readingTaskRect.getDocRect().top,
								dpi);

				float posx = Calculate.Pixel2Points(readingTaskRect.getDocRect().left,
						dpi);
				float posy = pageWidth
						- Calculate.Pixel2Points(
								readingTaskRect.getDocRect().bottom, dpi);

				// At 90 degrees the new left is posy, the old left and right edges become the new
				// top and bottom, and rheight becomes the width.
				if (rotation == 90) {
					float newLeft = Calculate.Points2Pixel(posy, dpi);
					float newRight = Calculate.Points2Pixel(posy + rheight, dpi);
					readingTaskRect.getDocRect().set(newLeft, left, newRight, right);
				} else if (rotation == 270) {
					// At 270 degrees the old top and bottom edges become the new left and right,
					// and the vertical extent is measured down from the new page height.
					float newBottom = Calculate.Points2Pixel(pageHeight - posx,
							dpi);
					float newTop = Calculate.Points2Pixel(pageHeight - posx
							- rwidth, dpi);
					readingTaskRect.getDocRect().set(top, newTop, bottom, newBottom);
				}

				// reset on screen rectangle
				readingTaskRect.getScreenRect().setEmpty();
			}
		}
	}
}
