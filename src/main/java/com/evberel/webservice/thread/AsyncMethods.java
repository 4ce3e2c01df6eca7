package com.evberel.webservice.thread;

import android.content.Context;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.helper.AppContext;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.signature.AnnotationConfigElementParser;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.HashBinding;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.TextAnnotation;
import com.evberel.ui.Thumbnail;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.DocumentHashInformation;
import com.evberel.workstepcontroller.DocumentId;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepId;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static methods and two constants, so no instance is needed and no state is shared
 * between calls through this class; the one outside dependency is AppContext.mContext, which the
 * page caching path uses to reach the app's private file storage.
 */
public class AsyncMethods {



	public static final int DEFAULTCACHEPAGENUMBER = 2;
	/**
	 * 262144 bytes is 256 × 1024. Base64 turns every 3 bytes into 4 characters, so a full chunk
	 * sent through uploadDocumentChunkForAdhocWorkstepCreation becomes 4 × ceil(262144 / 3) = 4 ×
	 * 87382 = 349528 characters in the request.
	 */
	public static final int UPLOADCHUNKSIZE = 262144; // = 256kb


	/**
	 * RetrieveSinglePagePNG method
	 *
	 * This method is meant to download a single PNG and save it to disk.
	 * 
	 * @param imageDownloadparameters
	 * @return generic WebService Async Task Return Type
	 */     
	// only the result type and the exception thrown while trying to download the image are returned
	public static GenericWebServiceAsyncTaskReturnType RetrieveSinglePagePNG(ImageDownloadParameters imageDownloadparameters){
		// Both stay null until a branch below sets them; on success the exception stays null and
		// only the result code is filled in.
		WebServiceResult result = null;
		Exception exceptionReturned = null;
		// The parameter object is unpacked into the private worker. That worker also returns
		// normally when it writes nothing, for example when the page is already cached or no
		// workstep id is given, so PagePNGBytes here means that no exception escaped rather than
		// that new bytes were fetched.
		try {
			internalRetrieveBitmapAndCache2Disk(imageDownloadparameters.getPagenumber(), imageDownloadparameters.getDocRefNumber(), imageDownloadparameters.getBitmapReference(), imageDownloadparameters.getWorkstepId(), imageDownloadparameters.getPDFDocument(), imageDownloadparameters.getWebService(), imageDownloadparameters.getUsedGfxFormat(), imageDownloadparameters.getTransactioninfoXMLString());
			result = WebServiceResult.PagePNGBytes;          
		} catch (OutOfMemoryException e){
			// OutOfMemoryException is the project's own exception type from the webservice
			// package, caught first so it gets its own code instead of falling into the generic
			// branch.
			SIGNificantLog.d( "AsyncMethods, RetrievePagePNG, , OutOfMemoryException!" );
			result = WebServiceResult.OutOfMemoryError;
			exceptionReturned = e;
		} catch (WebServiceWrongResultException e){
			e.printStackTrace();
			result = WebServiceResult.WebService_Wrong_Result_Error;
			exceptionReturned = e;
		}catch (IOException e) {
			e.printStackTrace();
			// check4AuthError decides from the exception message alone whether a failed request
			// was an authentication problem; any other IOException is reported as a generic
			// network error.
			if(WebService.check4AuthError( e.getMessage() )) {
				result = WebServiceResult.ServerAuthentication_Error;
			} else {
				result = WebServiceResult.Network_Generic_Error;
			}  
			exceptionReturned = e;
		} catch (NoInternetException nie){
			// This handler sits after the IOException handler and the file compiles, so
			// NoInternetException cannot be a subtype of IOException; a missing connection
			// therefore always reaches this branch and never the network branch above.
			nie.printStackTrace();
			result = WebServiceResult.NoInternetConnection;  
			exceptionReturned = nie;
		} catch (Exception e) {
			// Catches everything not handled above, including the XML parser, SOAP fault and NTLM
			// exceptions declared by the worker, and reports them all as one generic web service
			// error.
			e.printStackTrace();
			result = WebServiceResult.WebService_Generic_Error;
			exceptionReturned = e;
		} 
		// Every path above assigns result, so the returned object always carries a non-null code;
		// the exception is attached only on failure.
		GenericWebServiceAsyncTaskReturnType returnValue = new GenericWebServiceAsyncTaskReturnType(result);
		returnValue.setException( exceptionReturned );
		return returnValue;
	}





	/**
	 * This method is meant to download a single PNG and store it on disk.
	 * 
	 */
	private static void internalRetrieveBitmapAndCache2Disk(int pageNumber, int docRefNumber, BitmapReference bitmapRef, String workstepId, PDFDocument pdfDocument, WebService webService, String usedGfxFormat, String transactionInfoXmlString)
			throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
		// nothing to do if the bitmap is already cached on disk:
		if(!bitmapRef.isCached2Disk()){
			// Only the workstep id is checked here; without it nothing is requested and nothing is
			// written, and the caller still sees a normal return.
			if( workstepId != null ){
				// Fetches the page file by the document id stored in the bitmap reference; the
				// reply is an XML string that is parsed next, not the raw image.
				String docWebServiceResultRequest =
						webService.GetFileWithId_v2(
								bitmapRef.getDocId(), 
								transactionInfoXmlString
								);
				// create our WorkstepControllerResult from the requestresult and check it:
				WorkstepControllerResult workstepControllerResult = WorkstepControllerResult.FromXmlString(docWebServiceResultRequest);
				// Only an ok reply is unpacked; the image bytes are read from the FileContainer
				// child of the ok info.
				if( workstepControllerResult != null && workstepControllerResult.mBaseResult == BaseResult.ok ) {
					FileContainer fileContainer = null;
					try{
						// A parsing failure that raises IllegalArgumentException is logged and the
						// method returns without writing or marking the page cached, so a later
						// call will request it again.
						fileContainer = FileContainer.FromXmlElement(
								workstepControllerResult.mOkInfo
								.getChild(
										"FileContainer"
										)
								);
					} catch (IllegalArgumentException e){
						e.printStackTrace();
						SIGNificantLog.d("ConfigChangeAwareAsyncTask, RetrieveBitmapAndCache2Disk, error: "
								+ e.getLocalizedMessage());
						return;
					}

					// The name ties the file to document, reference number, page and workstep.
					// With file name "contract", docRefNumber 1, pageNumber 3, workstepId "ws42"
					// and format "png" it becomes "contract_(1)_3_WorkstepId_ws42.png" before
					// invalid characters are replaced.
					String filename = pdfDocument.getFileNameOnly() +
							"_(" + docRefNumber + ")_" + pageNumber + 
							"_WorkstepId_" + workstepId + "." +
							usedGfxFormat;

					if( fileContainer != null ) {
						// Characters that cannot appear in a file name are replaced, so workstep
						// ids or document names with such characters still produce a usable name
						// for openFileOutput.
						String prunedFileName = CheckString.replaceInvalidFilenameString(filename);


						// A bitmap reference that already holds a non-empty path is written to
						// that exact path; otherwise the image goes into the app's private files
						// directory under the pruned name.
						boolean needToSaveFile2PdfSignificantZip = false;
						if(bitmapRef.getPath2File() != null && bitmapRef.getPath2File().length() > 0)
							needToSaveFile2PdfSignificantZip = true;

						OutputStream fdOutputStream = null;

						try {
							if(needToSaveFile2PdfSignificantZip == false) {
								// openFileOutput with MODE_PRIVATE creates or overwrites the named
								// file inside the app's own files directory, readable only by this
								// app.
								fdOutputStream = AppContext.mContext.openFileOutput(prunedFileName, Context.MODE_PRIVATE);
								// The whole decoded image is written in one call, so the full byte
								// array is held in memory at once.
								fdOutputStream.write(fileContainer.getSourceFileContent());
							} else {
								// write the image to the path already set in the bitmap reference
								fdOutputStream = new FileOutputStream(bitmapRef.getPath2File());
								// Writing to the stored path overwrites whatever file is already
								// there.
								fdOutputStream.write(fileContainer.getSourceFileContent());
							}
						} catch (Exception e){
							// Any write failure returns before the reference is updated, so
							// isCached2Disk stays false and the path stays unchanged, and the next
							// request retries the download.
							return;
						} finally{
							// Runs on both the normal path and the early return above, so the
							// stream is closed even when writing failed.
							GeneralUtils.closeQuietly(fdOutputStream);
						}
						// The path is recorded only for the private storage case, built as
						// getFilesDir() plus separator plus the pruned name, which is where
						// openFileOutput wrote. The cached flag is set only after a successful
						// write, and the thumbnail is built last because it reads the bitmap
						// through the path just set.
						if(needToSaveFile2PdfSignificantZip == false)
							bitmapRef.setPath2File(AppContext.mContext.getFilesDir() + File.separator + prunedFileName);
						// update the bitmap reference
						bitmapRef. setCached2Disk( true );

						// now create and save a thumbnail
						Thumbnail.createAndSaveThumbnail(bitmapRef);

					} else {
						// Without a FileContainer nothing is written and the reference keeps its
						// uncached state.
						SIGNificantLog.d("ConfigChangeAwareAsyncTask, RetrieveBitmapAndCache2Disk, fileContainer ist NULL!");
						return;
					}
				} else {
					// A reply that is not ok is only logged; no exception reaches
					// RetrieveSinglePagePNG.
					SIGNificantLog.d( "ConfigChangeAwareAsyncTask, RetrieveBitmapAndCache2Disk, GetFileWithId_v1 returned " + workstepControllerResult.mBaseResult);
				}
			} else {
				SIGNificantLog.d("ConfigChangeAwareAsyncTask, RetrieveBitmapAndCache2Disk, weder mDocId noch mWorkstepId vorhanden, Abbruch!");
			}
		} 
	}





	/**
	 * finish Workstep v2 method
	 * 
	 * @param paramsWorkstepData
	 * @param workstepId
	 * @param webService
	 * @param transactionInfoXmlString
	 * @return generic Workstep Controller Return Type Class
	 */

	public static GenericWorkstepControllerReturnTypeClass finishWorkstep_v2(
			ArrayList<WorkstepWebserviceRequestData> paramsWorkstepData, 
			String workstepId, 
			WebService webService, 
			String transactionInfoXmlString
			){

		// Holds first the annotation reply and then the finish reply; only the last assignment
		// reaches the caller.
		WorkstepControllerResult workstepControllerResult = null;

		WebServiceResult webServiceResultReturned = null;      
		Exception exceptionReturned = null;
		try { 
			// Only the first request data entry is used, and only its text annotations. An empty
			// list makes addTypewriterAnnotations_v2 send nothing and return null. Any exception
			// here skips the finish call entirely, so a workstep is never finished after a failed
			// annotation upload.
			workstepControllerResult = addTypewriterAnnotations_v2(paramsWorkstepData.get( 0 ).mTextAnnotations, workstepId, webService, transactionInfoXmlString);

			// Replaces the annotation reply with the parsed finish reply, so callers never see the
			// annotation result.
			workstepControllerResult = WorkstepControllerResult.FromXmlString(webService.FinishWorkstep_v2(workstepId, transactionInfoXmlString));
			webServiceResultReturned = WebServiceResult.FinishedWorkstep_v1;

		} catch (OutOfMemoryException e){
			webServiceResultReturned = WebServiceResult.OutOfMemoryError;
			exceptionReturned = e;
		} catch (WebServiceWrongResultException e){
			e.printStackTrace();
			webServiceResultReturned = WebServiceResult.WebService_Wrong_Result_Error;
			exceptionReturned = e;
		} catch (IOException e) {
			e.printStackTrace();  
			if(WebService.check4AuthError( e.getMessage() ))
				webServiceResultReturned = WebServiceResult.ServerAuthentication_Error;
			else
				webServiceResultReturned = WebServiceResult.FinishedWorkstep_v1;
			// The controller result is cleared so callers cannot read a stale annotation reply
			// after a failed request.
			workstepControllerResult = null;
			exceptionReturned = e;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			// A malformed reply and a SOAP fault both collapse into the generic error code; the
			// exception kept alongside tells them apart.
			webServiceResultReturned = WebServiceResult.WebService_Generic_Error;
			exceptionReturned = e;
		} catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			webServiceResultReturned = WebServiceResult.WebService_Generic_Error;
			exceptionReturned = e;
		} catch (NtlmAuthenticationException nae){
			nae.printStackTrace();
			webServiceResultReturned = WebServiceResult.ServerAuthentication_Error;
			workstepControllerResult = null;
		} catch (NoInternetException nie){
			nie.printStackTrace();
			// A missing connection clears the result so the caller gets only the
			// NoInternetConnection code.
			webServiceResultReturned = WebServiceResult.NoInternetConnection;
			workstepControllerResult = null;
		}

		// Bundles reply, code and exception; on success the exception is null, and on the NTLM and
		// no-connection paths both the reply and the exception are null.
		GenericWorkstepControllerReturnTypeClass returnValue = new GenericWorkstepControllerReturnTypeClass(
				workstepControllerResult,
				webServiceResultReturned,
				exceptionReturned
				);
		return returnValue;
	}









	/**
	 * getWorkstepInformation_v2
	 * 
	 * @param paramsWorkstepId
	 * @param paramsWebservice
	 * @param paramsTransactionInfoXMLString
	 * @return new generic Workstep Controller Return Type Class
	 */
	public static GenericWorkstepControllerReturnTypeClass getWorkstepInformation_v2(
			String paramsWorkstepId, 
			WebService paramsWebservice,
			String paramsTransactionInfoXMLString
			){

		// Assigned in the try block and in every catch, which the compiler checks before the
		// return.
		GenericWorkstepControllerReturnTypeClass returnValue;
		try {        	
			// request workstep information
			SIGNificantLog.d("AsyncMethods: Calling GetWorkstepInformation_v2 for workstep " + paramsWorkstepId);
			WorkstepControllerResult workstepControllerResult = 
					WorkstepControllerResult.FromXmlString(paramsWebservice.GetWorkstepInformation_v2(
							paramsWorkstepId,
							paramsTransactionInfoXMLString
							)
							);
			// The parsed reply is wrapped first and the success code set afterwards, so the code
			// is present only once parsing has completed without throwing.
			returnValue = new GenericWorkstepControllerReturnTypeClass(workstepControllerResult);
			returnValue.setWebServiceResult(WebServiceResult.WorkstepInformation_v1);
		} catch (OutOfMemoryException e){
			returnValue = new GenericWorkstepControllerReturnTypeClass(
					WebServiceResult.OutOfMemoryError,
					e
					);
			returnValue.setException( e );
		} catch (WebServiceWrongResultException e){
			e.printStackTrace();
			returnValue = new GenericWorkstepControllerReturnTypeClass(
					WebServiceResult.WebService_Wrong_Result_Error,
					e
					);
			returnValue.setException( e );
		} catch (IOException e) {
			e.printStackTrace();
			// Same split as in the other methods: an authentication failure is recognised from the
			// message text, anything else becomes Network_Generic_Error.
			if(WebService.check4AuthError( e.getMessage() ))
				returnValue = new GenericWorkstepControllerReturnTypeClass(
						WebServiceResult.ServerAuthentication_Error,
						e
						);
			else
				returnValue = new GenericWorkstepControllerReturnTypeClass(
						WebServiceResult.Network_Generic_Error,
						e
						);
			returnValue.setException( e );
		} catch (NoInternetException nie) {
			// A missing connection gets its own code here, unlike getClientLicenseInformation_v1,
			// where it falls into the generic branch.
			nie.printStackTrace();
			returnValue = new GenericWorkstepControllerReturnTypeClass(
					WebServiceResult.NoInternetConnection,
					nie
					);
			returnValue.setException( nie );
		} catch (Exception e) {
			// Also receives the parser, SOAP fault and NTLM exceptions that the web service call
			// declares, all mapped to one generic code.
			e.printStackTrace();
			returnValue = new GenericWorkstepControllerReturnTypeClass(
					WebServiceResult.WebService_Generic_Error,
					e
					);
			returnValue.setException( e );
		}
		return returnValue;
	}






	/**
	 * getClientLicenseInformation_v1
	 *
	 * @param webService
	 * @param transactionInfoXmlString
	 * @return return Type Class with license information from ws mClientinformation
	 */
	public static GenericWorkstepControllerReturnTypeClass getClientLicenseInformation_v1(
			WebService webService,
			String transactionInfoXmlString ){

		// Assigned in every branch, so the method always returns a result object and never throws.
		GenericWorkstepControllerReturnTypeClass returnValue;
		try {        	
			SIGNificantLog.d("AsyncMethods: Calling getClientLicenseInformation_v1 for transactionInformation " + transactionInfoXmlString);
			// Needs no workstep id; the request is keyed only by the transaction information
			// string.
			WorkstepControllerResult workstepControllerResult = 
					WorkstepControllerResult.FromXmlString(webService.GetClientLicenseInformation_v1(
							transactionInfoXmlString
							)
							);
			// On success the code becomes ClientLicenseInformation_v1 and the license details stay
			// inside the parsed reply for the caller to read.
			returnValue = new GenericWorkstepControllerReturnTypeClass(workstepControllerResult);
			returnValue.setWebServiceResult(WebServiceResult.ClientLicenseInformation_v1);
		} catch (OutOfMemoryException e){
			returnValue = new GenericWorkstepControllerReturnTypeClass(
					WebServiceResult.OutOfMemoryError,
					e
					);
			returnValue.setException( e );
		} catch (WebServiceWrongResultException e){
			e.printStackTrace();
			returnValue = new GenericWorkstepControllerReturnTypeClass(
					WebServiceResult.WebService_Wrong_Result_Error,
					e
					);
			returnValue.setException( e );
		} catch (IOException e) {
			e.printStackTrace();
			if(WebService.check4AuthError( e.getMessage() ))
				returnValue = new GenericWorkstepControllerReturnTypeClass(
						WebServiceResult.ServerAuthentication_Error,
						e
						);
			else
				returnValue = new GenericWorkstepControllerReturnTypeClass(
						WebServiceResult.Network_Generic_Error,
						e
						);
			returnValue.setException( e );
		} catch (Exception e) {
			// No separate NoInternetException handler exists here, so a missing connection reaches
			// this branch and is reported as WebService_Generic_Error.
			e.printStackTrace();
			returnValue = new GenericWorkstepControllerReturnTypeClass(
					WebServiceResult.WebService_Generic_Error,
					e
					);
			returnValue.setException( e );
		}
		return returnValue;
	}







	/**
	 * getOriginalWorkstepConfiguration_v1 method
	 * 
	 * @param webService
	 * @param workstepId
	 * @param transactionInfoXmlString
	 * @return generic Workstep Controller Return Type Class
	 */
	public static GenericWorkstepControllerReturnTypeClass getOriginalWorkstepConfiguration_v1(
			WebService webService,
			String workstepId,
			String transactionInfoXmlString ){

		// Every branch assigns a new result object; error objects carry a null reply plus the
		// exception.
		GenericWorkstepControllerReturnTypeClass returnValue;
		try { 
			// Requests the workstep's configuration as the server holds it, keyed by workstep id.
			WorkstepControllerResult workstepControllerResult = 
					WorkstepControllerResult.FromXmlString(webService.GetOriginalWorkstepConfiguration_v1(
							workstepId,
							transactionInfoXmlString
							)
							);
			// The two-argument constructor sets reply and code together; no exception is attached
			// on success.
			returnValue = new GenericWorkstepControllerReturnTypeClass(workstepControllerResult, WebServiceResult.OriginalWorkstepConfiguration_v1);
		} catch (OutOfMemoryException e){
			returnValue = new GenericWorkstepControllerReturnTypeClass(null, WebServiceResult.OutOfMemoryError);
			returnValue.setException( e );
		} catch (WebServiceWrongResultException e){
			e.printStackTrace();
			returnValue = new GenericWorkstepControllerReturnTypeClass(null, WebServiceResult.WebService_Wrong_Result_Error);
			returnValue.setException( e );
		} catch (IOException e) {
			e.printStackTrace();
			// Authentication failures are again recognised from the message text only.
			if(WebService.check4AuthError( e.getMessage() ))
				returnValue = new GenericWorkstepControllerReturnTypeClass(null, WebServiceResult.ServerAuthentication_Error);
			else
				returnValue = new GenericWorkstepControllerReturnTypeClass(null, WebServiceResult.Network_Generic_Error);
			returnValue.setException( e );
		} catch (Exception e) {
			// As in getClientLicenseInformation_v1, a missing connection lands here with the
			// generic code.
			e.printStackTrace();
			returnValue = new GenericWorkstepControllerReturnTypeClass(null, WebServiceResult.WebService_Generic_Error);
			returnValue.setException( e );
		}
		return returnValue;
	}






	/**
	 * getWorkstepDocumentImages_v2
	 * 
	 * @param paramsWorkstepId
	 * @param paramsWebservice
	 * @param paramsWorkstepDocumentImagesXmlElement
	 * @param paramsTransactionInfoXMLString
	 * @return generic Workstep Controller Return Type Classs
	 */
	public static GenericWorkstepControllerReturnTypeClass getWorkstepDocumentImages_v2(
			String paramsWorkstepId,
			WebService paramsWebservice,
			Element paramsWorkstepDocumentImagesXmlElement,
			String paramsTransactionInfoXMLString){
		// Starts as the success code and is overwritten only inside a catch block, so a parsed
		// reply always pairs with WorkstepDocumentImages_v1.
		WebServiceResult returnValue = WebServiceResult.WorkstepDocumentImages_v1;
		// Stays null on success; setException is called with it in every case.
		Exception localException = null;
		WorkstepControllerResult workstepControllerResult = null;
		try {            		
			// The caller's XML element, which describes the images wanted, is passed through
			// unchanged.
			workstepControllerResult = 
					WorkstepControllerResult.FromXmlString(
							paramsWebservice.GetWorkstepDocumentImages_v2(
									paramsWorkstepId,
									paramsWorkstepDocumentImagesXmlElement,
									paramsTransactionInfoXMLString
									)
							);
		} catch (OutOfMemoryException e){
			returnValue = WebServiceResult.OutOfMemoryError;
			localException = e;
		} catch (WebServiceWrongResultException e){
			e.printStackTrace();
			returnValue = WebServiceResult.WebService_Wrong_Result_Error;
			localException = e;
		} catch (IOException e) {
			e.printStackTrace();
			if(WebService.check4AuthError( e.getMessage() ))
				returnValue = WebServiceResult.ServerAuthentication_Error;
			else
				returnValue = WebServiceResult.Network_Generic_Error;
			localException = e;
		} catch (NoInternetException nie) {
			nie.printStackTrace();
			// A missing connection keeps its own code and exception here, with the reply left
			// null.
			returnValue = WebServiceResult.NoInternetConnection;
			localException = nie;
		} catch (Exception e) {
			e.printStackTrace();
			returnValue = WebServiceResult.WebService_Generic_Error;
			localException = e;
		}

		// The reply is null on every failure path because the assignment in the try never
		// completed.
		GenericWorkstepControllerReturnTypeClass genericWorkstepControllerReturnTypeClass = new GenericWorkstepControllerReturnTypeClass(workstepControllerResult, returnValue);
		genericWorkstepControllerReturnTypeClass.setException( localException );
		return genericWorkstepControllerReturnTypeClass;
	}








	/**
	 * signWorkstepDocument method
	 * 
	 * @param paramsWorkstepData
	 * @param paramsWorkstepId
	 * @param paramsWebService
	 * @param transactionInfoXmlString
	 * @return workstepControllerResult
	 */
	public static GenericWorkstepControllerReturnTypeClass signWorkstepDocument_v2(
			ArrayList< WorkstepWebserviceRequestData > paramsWorkstepData,
			String paramsWorkstepId,
			WebService paramsWebService,
			String transactionInfoXmlString
			){

		// only deal with 1 workstep request data object
		WorkstepWebserviceRequestData workstepData = paramsWorkstepData.get( 0 );

		// All three start as null; the reply is filled first by the annotation call and then
		// replaced by the sign reply.
		WorkstepControllerResult workstepControllerResult = null;
		WebServiceResult webServiceResultReturned = null;
		Exception exceptionReturned = null;

		// Three requests run in a fixed order: annotations, then the document hash for the
		// binding, then the signing. An exception at any step skips the ones after it.
		try {
			/*
			 * Add the TextAnnotations. Because addTypewriterAnnotations_v2 returns
			 * null if there are no TextAnnotations, we can always call it
			 */
			workstepControllerResult = addTypewriterAnnotations_v2(workstepData.mTextAnnotations, paramsWorkstepId, paramsWebService, transactionInfoXmlString);

			// now we add the document hash for the document we are going to bind to
			workstepData.mSignatureConfig.mSignatureData.setBinding(
					retrieveDocumentHashForDocumentBinding_v2(
							paramsWorkstepId, 
							paramsWebService, 
							transactionInfoXmlString, 
							workstepData.mDocRefNumber
							)
					);

			/*
			 * now we do the actual signing
			 */
			workstepControllerResult = WorkstepControllerResult.FromXmlString(
					paramsWebService.SignWorkstepDocument_v2(
							paramsWorkstepId, 
							workstepData.mSignatureConfig.ToXml(), 
							transactionInfoXmlString
							)
					);

			// Set only after the sign reply has been parsed, so reaching this line means all three
			// requests completed.
			webServiceResultReturned = WebServiceResult.SignedWorkstepDocument_v1;

		} catch (OutOfMemoryException e) { 
			webServiceResultReturned = WebServiceResult.OutOfMemoryError;
			exceptionReturned = e;
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			webServiceResultReturned = WebServiceResult.WebService_Wrong_Result_Error;
			exceptionReturned = e;
		} catch (IOException e) {
			e.printStackTrace();
			// An authentication failure found in the message text wins over the bio verification
			// check below.
			if (WebService.check4AuthError(e.getMessage()))
				webServiceResultReturned = WebServiceResult.ServerAuthentication_Error;
			else {
				if (workstepData.mUseBioVerification) {
					webServiceResultReturned = WebServiceResult.Network_Generic_Error;
				} else {
					webServiceResultReturned = WebServiceResult.SignedWorkstepDocument_v1;
				}
			}
			workstepControllerResult = null;
			exceptionReturned = e;
		} catch (Exception e) {
			e.printStackTrace();
			// Every remaining exception, including parser, SOAP fault, NTLM and missing
			// connection, is reported as WebService_Unknown_Error here, unlike the other methods,
			// which use WebService_Generic_Error.
			webServiceResultReturned = WebServiceResult.WebService_Unknown_Error;
			exceptionReturned = e;
		}

		// The reply is that of the last request that completed; on the IOException path it has
		// been cleared to null.
		GenericWorkstepControllerReturnTypeClass returnValue = new GenericWorkstepControllerReturnTypeClass(
				workstepControllerResult,
				webServiceResultReturned,
				exceptionReturned
				);
		return returnValue;
	}





	/**
	 * upload document chunk for adhoc workstep creation method
	 * 
	 * Uploads a single chunk of a document.
	 * 
	 * @param paramsWebService
	 * @param docId
	 * @param chunkNumber
	 * @param chunkBytes
	 * @param paramsTransactionInfoXMLString
	 * @return generic WebService Async Task Return Type 
	 */
	public static GenericWebServiceAsyncTaskReturnType uploadDocumentChunkForAdhocWorkstepCreation(
			WebService paramsWebService, 
			String docId, 
			long chunkNumber,
			byte[] chunkBytes,
			String paramsTransactionInfoXMLString){

		// Holds the start time in milliseconds and is later turned into the elapsed time in place.
		long timeSpentUploading = System.currentTimeMillis();

		// Created without a code; every return path sets one before handing it back.
		GenericWebServiceAsyncTaskReturnType asyncTaskReturnValue = new GenericWebServiceAsyncTaskReturnType();

		try { 
			// The raw chunk is Base64-encoded before sending, so the request text is about a third
			// larger than the chunk. chunkNumber and docId are passed through unchecked; the order
			// and count of chunks are left to the caller.
			String uploadResultString =
					paramsWebService.UploadDocumentChunk_v3(
							docId,
							chunkNumber,
							Base64.encode(chunkBytes),
							paramsTransactionInfoXMLString
							);



			// A null reply string counts as a wrong result, the same as a reply that parses but is
			// not ok.
			if(uploadResultString != null){
				// Only the base result of the parsed reply is checked; the ok info content is
				// ignored for chunk uploads.
				if(WorkstepControllerResult.FromXmlString(
						uploadResultString
						).mBaseResult == BaseResult.ok){
					// everything is fine, the chunk has been uploaded
				} else {
					asyncTaskReturnValue.setResult(WebServiceResult.WebService_Wrong_Result_Error);
					return asyncTaskReturnValue;
				}
			} else {
				asyncTaskReturnValue.setResult(WebServiceResult.WebService_Wrong_Result_Error);
				return asyncTaskReturnValue;
			}
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			asyncTaskReturnValue.setException( e );
			asyncTaskReturnValue.setResult(WebServiceResult.WebService_Wrong_Result_Error);
			return asyncTaskReturnValue;
		} catch (IOException e) {
			e.printStackTrace();
			asyncTaskReturnValue.setException( e );
			if(WebService.check4AuthError( e.getMessage() ))
				asyncTaskReturnValue.setResult(WebServiceResult.ServerAuthentication_Error);
			else
				asyncTaskReturnValue.setResult(WebServiceResult.Network_Generic_Error);
			return asyncTaskReturnValue;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			asyncTaskReturnValue.setException( e );
			asyncTaskReturnValue.setResult(WebServiceResult.WebService_Generic_Error);
			return asyncTaskReturnValue;
		} catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			asyncTaskReturnValue.setException( e );
			asyncTaskReturnValue.setResult(WebServiceResult.WebService_Generic_Error);
			return asyncTaskReturnValue;
		} catch (OutOfMemoryException e){
			e.printStackTrace();
			asyncTaskReturnValue.setException( e );
			asyncTaskReturnValue.setResult(WebServiceResult.OutOfMemoryError);
			return asyncTaskReturnValue;
		} catch (NtlmAuthenticationException nae){
			nae.printStackTrace();
			asyncTaskReturnValue.setException( nae );
			asyncTaskReturnValue.setResult(WebServiceResult.ServerAuthentication_Error);
			return asyncTaskReturnValue;
		} catch (ClassCastException e){
			// A ClassCastException raised inside the call is also reported as a generic web
			// service error rather than escaping to the caller.
			e.printStackTrace();
			asyncTaskReturnValue.setException( e );
			asyncTaskReturnValue.setResult(WebServiceResult.WebService_Generic_Error);
			return asyncTaskReturnValue;
		} catch (NoInternetException nie){
			nie.printStackTrace();
			asyncTaskReturnValue.setException( nie );
			asyncTaskReturnValue.setResult(WebServiceResult.NoInternetConnection);
			return asyncTaskReturnValue;
		}
		// Reached only on success, because every failure path above returns early, so only
		// successful uploads are timed and logged.
		timeSpentUploading = System.currentTimeMillis() - timeSpentUploading;
		// Logs elapsed time together with the chunk size in bytes; a 262144-byte chunk that takes
		// 2000 ms would log "ChunkedUploadTime: 2000 / CurChunkSize: 262144".
		SIGNificantLog.d( "ChunkedUploadTime: " + timeSpentUploading + " / CurChunkSize: " + chunkBytes.length );
		// The success code is set last, after timing, so DocumentChunkUploaded always means the
		// server answered ok.
		asyncTaskReturnValue.setResult(WebServiceResult.DocumentChunkUploaded);
		return asyncTaskReturnValue;
	}








	/**
	 * upload document for adhoc workstep creation method
	 * 
	 * @param paramsWebService
	 * @param paramsPdfDocument
	 * @param paramsNumberOfChunks
	 * @param paramsTransactionInfoXMLString
	 * @return generic WebService Async Task Return Type
	 */
	public static GenericWebServiceAsyncTaskReturnType uploadDocumentForAdhocWorkstepCreation(
			WebService paramsWebService, 
			PDFDocument paramsPdfDocument,
			int paramsNumberOfChunks,
			String paramsTransactionInfoXMLString){

		// Every return path below sets a code on this object, and no path falls through.
		GenericWebServiceAsyncTaskReturnType asyncTaskReturnValue = new GenericWebServiceAsyncTaskReturnType();

		try { 

			// Sends the whole document, Base64-encoded, together with the file name and the number
			// of chunks the caller intends to use.
			String uploadResultString =
					paramsWebService.UploadDocument_v2(
							Base64.encode(paramsPdfDocument.getBytes()),
							paramsPdfDocument.getFileNameOnly(),
							paramsNumberOfChunks,
							paramsTransactionInfoXMLString
							);

			// A null reply string is treated like a reply without ok info: the bytes are dropped
			// and a wrong-result code is returned.
			if(uploadResultString != null){
				Element okInfo = WorkstepControllerResult.FromXmlString(
						uploadResultString
						).mOkInfo;
				if(okInfo != null){
					// Stores the server's document id on the PDFDocument; createAdhocWorkstep and
					// the other create methods read it back later through getDocId.
					paramsPdfDocument.setDocId(DocumentId.FromXmlElement(okInfo));
					// The in-memory bytes are released once the server holds the document; on the
					// failure branches below they are cleared as well, but a thrown exception
					// leaves them in place.
					paramsPdfDocument.setBytes(null);
					// everything is fine we have uploaded the document and if everything went well the pdfDocument object now has a document id
					// now we query if we have a password on this document to give the user a hint
					okInfo = WorkstepControllerResult.FromXmlString(
							paramsWebService.IsPasswordRequired_v2(
									paramsPdfDocument.getDocId(), 
									paramsTransactionInfoXMLString
									)
							).mOkInfo;
					if(okInfo != null){
						// Uploaded is reported when a password is already stored or the server's
						// answer is not "1". Answer "1" with no stored password gives
						// ReadPasswordRequiredError; answer "0" gives DocumentUploaded; answer "1"
						// with a stored password also gives DocumentUploaded.
						if(paramsPdfDocument.mDocumentPassword != null || !okInfo.getChildTextTrim("IsPasswordRequired").equalsIgnoreCase("1")){
							asyncTaskReturnValue.setResult(WebServiceResult.DocumentUploaded);
							return asyncTaskReturnValue;
						} else {
							asyncTaskReturnValue.setResult(WebServiceResult.ReadPasswordRequiredError);
							return asyncTaskReturnValue;
						}
					} else {
						// The password query returned no ok info; the document id stays set even
						// though the result is an error.
						asyncTaskReturnValue.setResult(WebServiceResult.WebService_Wrong_Result_Error);
						return asyncTaskReturnValue;
					}
				} else {
					paramsPdfDocument.setBytes(null);
					asyncTaskReturnValue.setResult(WebServiceResult.WebService_Wrong_Result_Error);
					return asyncTaskReturnValue;
				}
			} else {
				paramsPdfDocument.setBytes(null);
				asyncTaskReturnValue.setResult(WebServiceResult.WebService_Wrong_Result_Error);
				return asyncTaskReturnValue;
			}
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			asyncTaskReturnValue.setException( e );
			asyncTaskReturnValue.setResult(WebServiceResult.WebService_Wrong_Result_Error);
			return asyncTaskReturnValue;
		} catch (IOException e) {
			e.printStackTrace();
			asyncTaskReturnValue.setException( e );
			if(WebService.check4AuthError( e.getMessage() ))
				asyncTaskReturnValue.setResult(WebServiceResult.ServerAuthentication_Error);
			else
				asyncTaskReturnValue.setResult(WebServiceResult.Network_Generic_Error);
			return asyncTaskReturnValue;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			asyncTaskReturnValue.setException( e );
			asyncTaskReturnValue.setResult(WebServiceResult.WebService_Generic_Error);
			return asyncTaskReturnValue;
		} catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			asyncTaskReturnValue.setException( e );
			asyncTaskReturnValue.setResult(WebServiceResult.WebService_Generic_Error);
			return asyncTaskReturnValue;
		} catch (OutOfMemoryException e){
			e.printStackTrace();
			asyncTaskReturnValue.setException( e );
			asyncTaskReturnValue.setResult(WebServiceResult.OutOfMemoryError);
			return asyncTaskReturnValue;
		} catch (NtlmAuthenticationException nae){
			nae.printStackTrace();
			asyncTaskReturnValue.setException( nae );
			asyncTaskReturnValue.setResult(WebServiceResult.ServerAuthentication_Error);
			return asyncTaskReturnValue;
		} catch (NoInternetException nie){
			nie.printStackTrace();
			asyncTaskReturnValue.setException( nie );
			asyncTaskReturnValue.setResult(WebServiceResult.NoInternetConnection);
			return asyncTaskReturnValue;
		}
	}










	/**
	 * create adhoc workstep
	 * 
	 * @param paramsWebService
	 * @param paramsPdfDocument
	 * @param paramsAdhocWorkstepConfiguration
	 * @param paramsTransactionInfoXMLString
	 * @return create workstep result
	 */

	public static CreateWorkstepResult createAdhocWorkstep(
			WebService paramsWebService, 
			PDFDocument paramsPdfDocument,
			Element paramsAdhocWorkstepConfiguration, 
			String paramsTransactionInfoXMLString){
		// Starts as a generic error; on success the code is replaced, and on failure the whole
		// object is replaced.
		CreateWorkstepResult returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);

		// ok and error record which part of the reply was present, for the consistency check
		// below.
		Element ok = null;
		ErrorInfo error = null;

		try { 
			// Sends the document id obtained by the earlier upload, so
			// uploadDocumentForAdhocWorkstepCreation must have succeeded first.
			WorkstepControllerResult workstepControllerResult = 
					WorkstepControllerResult.FromXmlString(
							paramsWebService.CreateAdhocWorkstep_v2(
									paramsPdfDocument.getDocId(),
									paramsAdhocWorkstepConfiguration, 
									paramsTransactionInfoXMLString
									)
							);
			// An ok reply yields the workstep id from the ok info; otherwise the server's error
			// info is kept instead.
			if(workstepControllerResult.mBaseResult == BaseResult.ok) {
				ok = workstepControllerResult.mOkInfo;
				returnValue.setWorkstepId(WorkstepId.FromXmlElement(ok));
			} else {
				error = workstepControllerResult.mErrorInfo;		  
			}

			// The parsed reply is attached in both cases, so callers can read the server's error
			// info even when the create failed.
			returnValue.setWorkstepControllerResult(workstepControllerResult);

			// if we have not returned a WorkstepId or an ErrorInfo, then we have a problem:
			if(ok == null && error == null) {
				// we will invalidate the returnValue object:
				returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Wrong_Result_Error);
				// A reply with neither ok info nor error info, for example an ok result without ok
				// info, is replaced with a fresh WebService_Wrong_Result_Error object; any
				// workstep id set above is lost, but the reply stays attached.
				returnValue.setWorkstepControllerResult(workstepControllerResult);
			} else
				returnValue.setWebServiceResult(WebServiceResult.AdhocWorkstepCreated);


		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Wrong_Result_Error);
			returnValue.setException( e );
		} catch (IOException e) {
			e.printStackTrace();
			// Authentication errors are recognised only from the message text; other IOExceptions
			// count as network errors.
			if(WebService.check4AuthError( e.getMessage() ))
				returnValue = new CreateWorkstepResult(WebServiceResult.ServerAuthentication_Error);
			else
				returnValue = new CreateWorkstepResult(WebServiceResult.Network_Generic_Error);
			returnValue.setException( e );
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
			returnValue.setException( e );
		} catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
			returnValue.setException( e );
		} catch (OutOfMemoryException e){
			e.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.OutOfMemoryError);
			returnValue.setException( e );
		} catch (NtlmAuthenticationException nae){
			nae.printStackTrace();
			// NTLM failures here are reported as a generic error, while the envelope and Adobe
			// variants report them as authentication errors.
			returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
			returnValue.setException( nae );
		} catch (NoInternetException nie){
			nie.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.NoInternetConnection);
			returnValue.setException( nie );
		}
		return returnValue;
	}














	/**
	 * create envelope adhoc workstep
	 * 
	 * @param paramsWebService
	 * @param paramsPdfDocuments
	 * @param paramsAdhocWorkstepConfiguration
	 * @param paramsTransactionInfoXMLString
	 * @return create workstep result
	 */

	public static CreateWorkstepResult createEnvelopeAdhocWorkstep(
			WebService paramsWebService, 
			ArrayList<PDFDocument> paramsPdfDocuments,
			Element paramsAdhocWorkstepConfiguration, 
			String paramsTransactionInfoXMLString){
		// Same scheme as createAdhocWorkstep, but for several documents in one workstep.
		CreateWorkstepResult returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);

		Element ok = null;
		ErrorInfo error = null;

		try { 
			// Collects the document ids in list order, so the array order matches the order of the
			// documents passed in; an empty list sends an empty array.
			String[] docIdsArray = new String[paramsPdfDocuments.size()];
			for (int i=0; i<paramsPdfDocuments.size(); i++){
				docIdsArray[i] = paramsPdfDocuments.get(i).getDocId();
			}
			// The v3 call takes the whole id array in one request instead of a single id.
			WorkstepControllerResult workstepControllerResult = 
					WorkstepControllerResult.FromXmlString(
							paramsWebService.CreateAdhocWorkstep_v3(
									docIdsArray,
									paramsAdhocWorkstepConfiguration, 
									paramsTransactionInfoXMLString
									)
							);
			// Same ok or error split as the single-document create.
			if(workstepControllerResult.mBaseResult == BaseResult.ok) {
				ok = workstepControllerResult.mOkInfo;
				returnValue.setWorkstepId(WorkstepId.FromXmlElement(ok));
			} else {
				error = workstepControllerResult.mErrorInfo;		  
			}

			returnValue.setWorkstepControllerResult(workstepControllerResult);

			// if we have not returned a WorkstepId or an ErrorInfo, then we have a problem:
			if(ok == null && error == null) {
				// we will invalidate the returnValue object:
				returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Wrong_Result_Error);
				// A reply missing both ok info and error info gives a fresh wrong-result object
				// that still carries the reply.
				returnValue.setWorkstepControllerResult(workstepControllerResult);
			} else
				returnValue.setWebServiceResult(WebServiceResult.AdhocWorkstepCreated);


		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Wrong_Result_Error);
			returnValue.setException( e );
		} catch (IOException e) {
			e.printStackTrace();
			if(WebService.check4AuthError( e.getMessage() ))
				returnValue = new CreateWorkstepResult(WebServiceResult.ServerAuthentication_Error);
			else
				returnValue = new CreateWorkstepResult(WebServiceResult.Network_Generic_Error);
			returnValue.setException( e );
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
			returnValue.setException( e );
		} catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
			returnValue.setException( e );
		} catch (OutOfMemoryException e){
			e.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.OutOfMemoryError);
			returnValue.setException( e );
		} catch (NtlmAuthenticationException nae){
			nae.printStackTrace();
			// In this variant NTLM failures map to ServerAuthentication_Error.
			returnValue = new CreateWorkstepResult(WebServiceResult.ServerAuthentication_Error);
			returnValue.setException( nae );
		} catch (NoInternetException nie){
			nie.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.NoInternetConnection);
			returnValue.setException( nie );
		}



		return returnValue;
	}


















	/**
	 * create adhoc workstep with adobe
	 * 
	 * @param paramsWebService
	 * @param paramsPdfDocument
	 * @param paramsAdhocWorkstepConfiguration
	 * @param paramsTransactionInfoXMLString
	 * @return create workstep result
	 */

	public static CreateWorkstepResult createWorkstepAdobe(
			WebService paramsWebService, 
			PDFDocument paramsPdfDocument,
			Element paramsAdhocWorkstepConfiguration, 
			String paramsTransactionInfoXMLString){
		// Same flow as createAdhocWorkstep, but it calls the Adobe create request and reports
		// WorkstepAdobeCreated on success.
		CreateWorkstepResult returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);

		Element ok = null;
		ErrorInfo error = null;

		try { 
			// Uses the single document id set by the earlier upload.
			WorkstepControllerResult workstepControllerResult = 
					WorkstepControllerResult.FromXmlString(
							paramsWebService.CreateWorkstepAdobe_v1(
									paramsPdfDocument.getDocId(),
									paramsAdhocWorkstepConfiguration, 
									paramsTransactionInfoXMLString
									)
							);
			// Reads the workstep id only from an ok reply; otherwise the error info is kept.
			if(workstepControllerResult.mBaseResult == BaseResult.ok) {
				ok = workstepControllerResult.mOkInfo;
				returnValue.setWorkstepId(WorkstepId.FromXmlElement(ok));
			} else {
				error = workstepControllerResult.mErrorInfo;		  
			}

			returnValue.setWorkstepControllerResult(workstepControllerResult);

			// if we have not returned a WorkstepId or an ErrorInfo, then we have a problem:
			if(ok == null && error == null) {
				// we will invalidate the returnValue object:
				returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Wrong_Result_Error);
				// Without ok info or error info the object is replaced by a wrong-result one that
				// keeps the reply.
				returnValue.setWorkstepControllerResult(workstepControllerResult);
			} else
				returnValue.setWebServiceResult(WebServiceResult.WorkstepAdobeCreated);


		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Wrong_Result_Error);
			returnValue.setException( e );
		} catch (IOException e) {
			e.printStackTrace();
			if(WebService.check4AuthError( e.getMessage() ))
				returnValue = new CreateWorkstepResult(WebServiceResult.ServerAuthentication_Error);
			else
				returnValue = new CreateWorkstepResult(WebServiceResult.Network_Generic_Error);
			returnValue.setException( e );
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
			returnValue.setException( e );
		} catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
			returnValue.setException( e );
		} catch (OutOfMemoryException e){
			e.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.OutOfMemoryError);
			returnValue.setException( e );
		} catch (NtlmAuthenticationException nae){
			nae.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.ServerAuthentication_Error);
			returnValue.setException( nae );
		} catch (NoInternetException nie){
			nie.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.NoInternetConnection);
			returnValue.setException( nie );
		}
		return returnValue;
	}

















	/**
	 * createEnvelopeWorkstepAdobe method
	 * 
	 * @param paramsWebService
	 * @param paramsPdfDocuments
	 * @param paramsAdhocWorkstepConfiguration
	 * @param paramsTransactionInfoXMLString
	 * @return create workstep result
	 */

	public static CreateWorkstepResult createEnvelopeWorkstepAdobe(
			WebService paramsWebService, 
			ArrayList<PDFDocument> paramsPdfDocuments,
			Element paramsAdhocWorkstepConfiguration, 
			String paramsTransactionInfoXMLString){
		// Multi-document form of createWorkstepAdobe, with the same result codes and error
		// mapping.
		CreateWorkstepResult returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);

		Element ok = null;
		ErrorInfo error = null;

		try { 
			// Document ids are passed in list order; every PDFDocument must already carry an id
			// from its upload.
			String[] docIdsArray = new String[paramsPdfDocuments.size()];
			for (int i=0; i<paramsPdfDocuments.size(); i++){
				docIdsArray[i] = paramsPdfDocuments.get(i).getDocId();
			}
			// The v2 Adobe call takes the id array in a single request.
			WorkstepControllerResult workstepControllerResult = 
					WorkstepControllerResult.FromXmlString(
							paramsWebService.CreateWorkstepAdobe_v2(
									docIdsArray,
									paramsAdhocWorkstepConfiguration, 
									paramsTransactionInfoXMLString
									)
							);
			if(workstepControllerResult.mBaseResult == BaseResult.ok) {
				ok = workstepControllerResult.mOkInfo;
				returnValue.setWorkstepId(WorkstepId.FromXmlElement(ok));
			} else {
				error = workstepControllerResult.mErrorInfo;		  
			}

			returnValue.setWorkstepControllerResult(workstepControllerResult);

			// if we have not returned a WorkstepId or an ErrorInfo, then we have a problem:
			if(ok == null && error == null) {
				// we will invalidate the returnValue object:
				returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Wrong_Result_Error);
				// Same replacement as the other create methods when the reply carries neither ok
				// info nor error info.
				returnValue.setWorkstepControllerResult(workstepControllerResult);
			} else
				returnValue.setWebServiceResult(WebServiceResult.WorkstepAdobeCreated);


		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Wrong_Result_Error);
			returnValue.setException( e );
		} catch (IOException e) {
			e.printStackTrace();
			if(WebService.check4AuthError( e.getMessage() ))
				returnValue = new CreateWorkstepResult(WebServiceResult.ServerAuthentication_Error);
			else
				returnValue = new CreateWorkstepResult(WebServiceResult.Network_Generic_Error);
			returnValue.setException( e );
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
			returnValue.setException( e );
		} catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
			returnValue.setException( e );
		} catch (OutOfMemoryException e){
			e.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.OutOfMemoryError);
			returnValue.setException( e );
		} catch (NtlmAuthenticationException nae){
			nae.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.ServerAuthentication_Error);
			returnValue.setException( nae );
		} catch (NoInternetException nie){
			nie.printStackTrace();
			returnValue = new CreateWorkstepResult(WebServiceResult.NoInternetConnection);
			returnValue.setException( nie );
		}
		return returnValue;
	}






















	/**
	 * retrieveDocumentHashForDocumentBinding_v2 method
	 * 
	 * @param paramsWorkstepId
	 * @param paramsWebService
	 * @param paramsTransactionInfoXMLString
	 * @param paramsDocumentReferenceCounterId
	 * @return hashBinding
	 * @throws WebServiceWrongResultException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws WebServiceSoapFaultException
	 * @throws OutOfMemoryException
	 * @throws NtlmAuthenticationException
	 * @throws NoInternetException
	 */
	public static HashBinding retrieveDocumentHashForDocumentBinding_v2(
			String paramsWorkstepId, 
			WebService paramsWebService,
			String paramsTransactionInfoXMLString,
			int paramsDocumentReferenceCounterId)
					throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
					OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
		// No exceptions are caught here; they reach the caller, which in signWorkstepDocument_v2
		// maps them to result codes. The counter id selects which document of the workstep the
		// hash is requested for.
		WorkstepControllerResult workstepControllerResult = 
				WorkstepControllerResult.FromXmlString(
						paramsWebService.RetrieveDocumentHashForDocumentBinding_v2(
								paramsWorkstepId,
								paramsTransactionInfoXMLString,
								paramsDocumentReferenceCounterId
								)
						);
		// A reply without ok info gives null instead of an exception, so the signature binding may
		// be set to null.
		Element ok = workstepControllerResult.mOkInfo;
		if(ok != null)
			return DocumentHashInformation.FromXmlElement(ok).toHashBinding();
		return null;
	}








	/**
	 * add TypewriterAnnotations_v2
	 * 
	 * @param paramsTextAnnotations
	 * @param paramsWorkstepId
	 * @param paramsWebService
	 * @param paramsTransactionInfoXMLString
	 * @return workstep Controller Results
	 * @throws WebServiceWrongResultException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws WebServiceSoapFaultException
	 * @throws OutOfMemoryException
	 * @throws NtlmAuthenticationException
	 * @throws NoInternetException
	 */
	public static WorkstepControllerResult addTypewriterAnnotations_v2(
			ArrayList< TextAnnotation > paramsTextAnnotations,
			String paramsWorkstepId,
			WebService paramsWebService,
			String paramsTransactionInfoXMLString)
					throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
					OutOfMemoryException, NtlmAuthenticationException, NoInternetException {


		// Stays null when nothing is sent, which callers such as signWorkstepDocument_v2 rely on
		// to call this method unconditionally.
		WorkstepControllerResult workstepControllerResult = null;

		// An empty list skips the request entirely, so no round trip is made when there are no
		// annotations.
		if(paramsTextAnnotations.size() > 0){
			// All annotations go in one request, converted together into a single JDOM element,
			// and the parsed reply is returned unchecked.
			workstepControllerResult = WorkstepControllerResult.FromXmlString(
					paramsWebService.AddTypewriterAnnotations_v2(
							paramsWorkstepId, 
							AnnotationConfigElementParser.multipleTextAnnotationsToJdomElement(paramsTextAnnotations), 
							paramsTransactionInfoXMLString
							)
					);
		}

		return workstepControllerResult;
	}




	/**
	 * Never throws: any failure is logged and an empty list comes back, so callers cannot tell "no
	 * modifications" from "request failed".
	 */
	public static ArrayList<WorkstepModification> retrieveServerModifications( WebService paramsWebservice, String paramWorkstepId, String paramsTransactionInfoXMLString){
		// Created before the try so that both the error path and the exception path can return it
		// empty.
		ArrayList<WorkstepModification> currentModifications = new ArrayList< WorkstepModification >();
		try {
			// Fetches the changes the server has recorded for this workstep.
			WorkstepControllerResult workstepControllerResult = WorkstepControllerResult.FromXmlString(
					paramsWebservice.RetrieveWorkstepModifications_v2(
							paramWorkstepId, 
							paramsTransactionInfoXMLString
							)
					);
			// if an error occurred, return the empty list
			if( workstepControllerResult.mErrorInfo != null ){
				// this does not need to raise an exception. on cancel, we just don't detect the mid air collision 
				SIGNificantLog.w("RetrieveServerModifications failed with ErrorId: " + workstepControllerResult.mErrorInfo.mErrorID + "\nMessage: " + workstepControllerResult.mErrorInfo.mErrorMessage, new Throwable());
				// A reply with error info returns the still-empty list; the new Throwable only
				// adds a stack trace to the warning.
				return currentModifications;
			}
			// get modifications
			Element modificationsElement = workstepControllerResult.mOkInfo.getChild( WorkstepStatusTypes.WorkstepModifications.toString() );
			// Replaces the empty list with the parsed modifications; a parse failure lands in the
			// catch and the empty list is kept.
			currentModifications = WorkstepModification.FromXmlParentElement( modificationsElement );
		} catch (Exception e) {
			// this does not need to raise an exception. on cancel, we just don't detect the mid air collision
			SIGNificantLog.w("AsyncMethods.detectMidAirCollision => Retrieving modifications for workstep '" + paramWorkstepId + "' from server for detecting a mid-air collision failed with exception: ", e);
		}
		// Reached both after success and after a caught exception.
		return currentModifications;
	}


}
