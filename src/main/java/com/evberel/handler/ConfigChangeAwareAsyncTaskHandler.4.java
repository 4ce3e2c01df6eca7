package com.evberel.handler;
import android.os.Bundle;
import android.text.TextUtils;
import com.evberel.enums.BaseResult;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.PDFDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_ReturnType;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.EnvelopeDocumentInformation;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

/**
 * Handles the callbacks of the config change aware async tasks.
 */
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener 
{

    
    
    /**
     * handles the result of one step of a template download and starts the next step.
     */
    @Override
    public void handleTemplateDownloadAsyncTaskResult(
            TemplateDownloadReturnType pReturnType)
    {
        try
        {
        // A null result has no task id, so nothing can be removed from the pool. The error goes
        // only to the SDK listener, and the dialog is shown only if the listener does not handle
        // it.
        if (pReturnType == null)
        { 
            SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, result war null!");
            
            if (!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.GetTemplate, null, null))
            {
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
            }
            DocumentImage.finishAfterIntentProcessed(false);
            return;
        }
        
        // Locks the result object, so another thread holding the same result cannot run a second
        // pass over it at the same time.
        synchronized (pReturnType)
        {
        	WebServiceResult lWebServiceResult = pReturnType.getResult();
        	
        	ConfigChangeAwareAsyncTask lAsyncTask = ThreadPool.sharedInstance().get(pReturnType.getTaskID());
    		String lWorkstepID = null;
        	if (lAsyncTask.mWorkstepDocument != null)
    		{
    			lWorkstepID = lAsyncTask.mWorkstepDocument.getWorkstepId();
    		}
    		
        	/************************************************************************/
    		/* check, if asyncTask has right type                                   */
    		/************************************************************************/
    		if (lAsyncTask.getClass() != ConfigChangeAwareTemplateDownloadAsyncTask.class) 
    		{
    			SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult: error - task not of type ConfigChangeAwareTemplateDownloadAsyncTask!", null);
    			
    			if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetTemplate, null, lWorkstepID))
                {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                }
                DocumentImage.finishAfterIntentProcessed(false);
                return;
    		}
    		
    		ConfigChangeAwareTemplateDownloadAsyncTask lDownloadTask = (ConfigChangeAwareTemplateDownloadAsyncTask) lAsyncTask;
    		Template lTemplate =  lDownloadTask.mTemplateDownloadParameters.getTemplate();
    		WebService lWebService = lDownloadTask.mTemplateDownloadParameters.getWebService();
    		ArrayList<Element> lUnsignedAdhocSignFields = lDownloadTask.mTemplateDownloadParameters.getUnsignedAdhocSignFields();
    		ArrayList<Element> lUncompletedAdhocPictureFields = lDownloadTask.mTemplateDownloadParameters.getUncompletedAdhocPictureFields();
    		
    		/************************************************************************/
    		/* no result --> abort the download                                     */
    		/************************************************************************/
    		if (lWebServiceResult == null)
    		{
    			// With no web service result, the task is removed from the pool and task list and
    			// the partial template is deleted before the error is reported.
    			ThreadPool.sharedInstance().remove(lAsyncTask.mTaskID);
    			GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
    			TemplateHandler.removeTemplate(lTemplate.getName());
    			SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, webserviceresult war null!");
    			
    			if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetTemplate, pReturnType.getException(), lWorkstepID))
    			{
    				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
    			}
    			DocumentImage.finishAfterIntentProcessed(false);
    			return;
    		}
    		
    		// The branches key on the enum ordinal, not the constant. Inserting, removing or
    		// reordering WebServiceResult constants silently changes which branch handles a
    		// result.
    		switch (lWebServiceResult.ordinal())
    		{
    			// The clone is taken before the original is removed from the pool and the task
    			// list. The enqueued copy is therefore a separate object that survives that
    			// removal.
    			case 61:
    				/********************************************************************/
    				/* queue a copy of the task again and show dialog                   */
    				/********************************************************************/
    				DocumentImage.sCurAsyncTask = lAsyncTask.clone();
    				SdkManager.sharedInstance().onWebServiceResultError(lWebServiceResult, WebServiceCall.GetTemplate, pReturnType.getException(), lWorkstepID);
    				ThreadPool.sharedInstance().remove(lAsyncTask.mTaskID);
    				GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
    				ThreadPool.sharedInstance().enqueue(DocumentImage.sCurAsyncTask);
    				AppContext.mCurrentActivity.showDialog(69);
    				DialogHelper.removeProgressDialog();
    				DialogHandler.getInstance().mProgressDialog = null;
    				break;
    			case 1:
    				/********************************************************************/
    				/* workstep information received                                    */
    				/* --> run GetOriginalWorkstepConfiguration_v1                      */
    				/********************************************************************/
    				ThreadPool.sharedInstance().remove(((ConfigChangeAwareAsyncTask) lAsyncTask).mTaskID);
    				GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
    				
    				// Each step removes its finished task first, so failure paths leave no stale
    				// entry in the pool.
    				if (pReturnType.getWorkstepControllerResult().mBaseResult == BaseResult.failed)
    				{
    					/********************************************************************/
    					/* couldn't start download --> remove template                      */
    					/********************************************************************/
    					if (pReturnType.getWorkstepControllerResult().mErrorInfo != null)
    					{
    						SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, WorkstepInformation_v1: " + pReturnType.getWorkstepControllerResult().mErrorInfo.mErrorMessage, null);
    					}
    					TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.WorkstepInformation_v1_Error, pReturnType.getErrorMessage());  
    					DocumentImage.finishAfterIntentProcessed(false);
    					return;
    				}
    
    				try {
    					WorkStepInformation lWSI = WorkStepInformation.FromXmlElement(pReturnType.getWorkstepControllerResult().mOkInfo.getChild("WorkStepInformation"));
    					// A rejected or finished workstep stops the download and deletes the
    					// template. The dialog is told the template name through the bundle.
    					if (lWSI.isWorkstepRejectedOrFinished())
    					{
    						/********************************************************************/
    						/* Workstep already finished --> remove template from system        */
    						/********************************************************************/
    						DialogHelper.removeProgressDialog();
    						Bundle bundle = new Bundle();
    						bundle.putString("template_", lTemplate.getName());
   							AppContext.mCurrentActivity.showDialog(126, bundle);
    						TemplateHandler.removeTemplate(lTemplate.getName());
    						return;
    					}
                        
                        WorkstepControllerResult lClientLicenseInforamtion_v1_wscr = pReturnType.getClientLicenseInformation_v1WorkstepControllerResult();
                        // When no license result is usable, the template falls back to licensed
                        // and non-demo. Parse errors in the license result are only logged.
                        ClientLicenseInformation lClientLicenseInformation = new ClientLicenseInformation();
                        lClientLicenseInformation.setDemoLicense(false);
                        lClientLicenseInformation.setLicensed(true);
                        
                        if (lClientLicenseInforamtion_v1_wscr != null)
                        {
                            try
                            {
                                if (lClientLicenseInforamtion_v1_wscr.mBaseResult != null &&
                                        lClientLicenseInforamtion_v1_wscr.mBaseResult == BaseResult.ok)
                                {
                                    lClientLicenseInformation = ClientLicenseInformation.FromXmlElement(lClientLicenseInforamtion_v1_wscr.mOkInfo.getChild("LicenseInformation"));
                                }                                
                            }
                            catch (Exception ex)
                            {
                                SIGNificantLog.d("handleTemplateDownloadAsyncTaskResult, GetClientLicenseInformation_v1Wscr was wrong or null: " + ex.getLocalizedMessage());
                            }  
                        }
                        
                        // An existing license information on the template is kept; only a missing
                        // one is filled in.
                        if (lTemplate.getClientLicenseInformation() == null)
                        {
                            lTemplate.setClientLicenseInformation(lClientLicenseInformation);
                        }
                        
    					// An empty or null workstep label falls back to the document name.
    					lTemplate.setOriginalWorkstepName(!TextUtils.isEmpty(lWSI.mWorkstepLabel) ? lWSI.mWorkstepLabel : lWSI.mDocumentName);
    					AbstractCollection<BitmapReference> lBitmapRefVector = lTemplate.getBitmapRefVector();
                        AbstractCollection lPageNumberVector = lTemplate.getPageNumbers();
    					
    					// Both vectors are rebuilt from the fresh workstep information, so entries
    					// from an earlier download must not remain.
    					lBitmapRefVector.clear();
                        lPageNumberVector.clear();
    					
    					// A DPI of zero or less means none is set, and the preference value is
    					// used instead. Float.valueOf throws NumberFormatException if the stored
    					// preference is not a number.
    					if (lTemplate.getDPI() <= 0) {
    						// take the resolution from the preferences
    						lTemplate.setDPI(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), AppContext.mResources.getString(R.string.pref_default_gfx_resolution))));
    					}
    					
    					// Page sizes are looked up with 1-based keys while references are named by
    					// the 0-based index. A page with no size gets no reference, so the vector
    					// can end up shorter than the page count.
    					for(int i = 0; i < lWSI.mNumberOfPages; i++)
    					{
    						DimensionF size = lWSI.mPageSizes.get(i+1);
    						if(size != null)
    						{
    							// The DPI is capped by Calculate.getMaxPossibleDPI for this page
    							// size, starting from the template DPI set just above.
    							BitmapReference bmpRef = new BitmapReference(Integer.toString(i),
    									Calculate.getMaxPossibleDPI(size.getWidth(), size.getHeight(), 842, 1191, lTemplate.getDPI()));
    							lBitmapRefVector.add(bmpRef );
    						}
    					}
                        
                        ArrayList<String> lEnvelopeDocumentNamesArrayList = new ArrayList<String>();
                        if (lWSI.mEnvelopeInformation != null)
                        {
                            // Each page pair is (document reference number, page index within that
                            // document). For example, envelopes of 2 and 3 pages give
                            // (1,0),(1,1),(2,0),(2,1),(2,2).
                            int i = 1; // number starting from 1 because ids start from 1
                            Iterator<EnvelopeDocumentInformation> it = lWSI.mEnvelopeInformation.iterator();
                            while (it.hasNext()) {
                                EnvelopeDocumentInformation lEnvelopeDocumentInformation = it.next();
                                lEnvelopeDocumentNamesArrayList.add(lEnvelopeDocumentInformation.getDocumentName());
                                for (int j = 0; j < lEnvelopeDocumentInformation.getNumberOfPages(); j++)
                                {
                                    // first part is doc ref number, which in this case is just continuously i
                                    // second part is page number
                                    SIGNificantDataPair<Integer, Integer> lDataPair = new SIGNificantDataPair<Integer, Integer>(i, j);
                                    lPageNumberVector.add(lDataPair);
                                    
                                }
                                i++;
                            }
                        }
                        else
                        {
                            // Without envelope information the single document is named after the
                            // workstep.
                            lEnvelopeDocumentNamesArrayList.add(lTemplate.getOriginalWorkstepName());
                            for (int i = 0; i < lWSI.mNumberOfPages; i++)
                            {
                                // if there's no envelope information, then document ref can be 1
                                SIGNificantDataPair<Integer, Integer> lDataPair = new SIGNificantDataPair<Integer, Integer>(1, i);
                                lPageNumberVector.add(lDataPair);
                            }
                        }
                        
                        lTemplate.setEnvelopeNames(lEnvelopeDocumentNamesArrayList);
    				}
    				catch (UnsupportedWorkstepinformationException e) {
    					e.printStackTrace();
    					TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.UnsupportedWorkstepInformation_Error, null);
    					DocumentImage.finishAfterIntentProcessed(false);
    					return;
    				} catch (InvalidWorkstepinformationException e) {
    					e.printStackTrace();
    					TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.InvalidWorkstepInformation_Error, null);
    					DocumentImage.finishAfterIntentProcessed(false);
    					return;
    				}
    
    
    				/**************************************************************************/
    				/* request the original workstep configuration                            */
    				/**************************************************************************/
    				ConfigChangeAwareTemplateDownloadAsyncTask lNewAsyncTask = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
    				// Task ids are the template name plus a per-step suffix, so steps of different
    				// templates do not collide in the pool.
    				lNewAsyncTask.mTaskID = lTemplate.getName() + "_GetOriginalWorkstepConfiguration_v1";
    				lNewAsyncTask.mTransactionInformationXMLString = new TransactionInformation(lTemplate).toXMLString();
    				
    				TemplateDownloadParameters lTemplateDownloadParamaters = new TemplateDownloadParameters();
    				lTemplateDownloadParamaters.setTemplate(lTemplate);
    				lTemplateDownloadParamaters.setWebService(lWebService);
    				// The adhoc field lists are passed on so that later steps still have them.
    				lTemplateDownloadParamaters.setUnsignedAdhocSignFields(lUnsignedAdhocSignFields);
    				lTemplateDownloadParamaters.setUncompletedAdhocPictureFields(lUncompletedAdhocPictureFields);
    				lNewAsyncTask.mTemplateDownloadParameters = lTemplateDownloadParamaters;
    				
    				// The auth header properties are set before enqueueing, so the request uses
    				// this template's server credentials.
    				WebService.setAuthInRequestHeaderProperties(lTemplate.getUrlPre(), lTemplate.getServerUsername(), lTemplate.getServerPassword(), null, false);
    				lNewAsyncTask.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.GetOriginalWorkstepConfiguration_v1);
    
    				ThreadPool.sharedInstance().enqueue(lNewAsyncTask); 
    				break;
    			case 2:
    
    				/********************************************************************/
    				/* original workstep configuration received                         */
    				/* --> download the original document                               */
    				/********************************************************************/
    				ThreadPool.sharedInstance().remove(((ConfigChangeAwareAsyncTask) lAsyncTask).mTaskID);
    				GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
    				
    				if (pReturnType.getWorkstepControllerResult().mBaseResult == BaseResult.failed)
    				{
    					/********************************************************************/
    					/* couldn't start download --> remove template                      */
    					/********************************************************************/
    					if (pReturnType.getWorkstepControllerResult().mErrorInfo != null)
    					{
    						SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, OriginalWorkstepConfiguration_v1: " + pReturnType.getErrorMessage(), null);            
    					}
    
    					TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.OriginalWorkstepConfiguration_v1_Error, pReturnType.getErrorMessage());                   
    					DocumentImage.finishAfterIntentProcessed(false);
    					return;
    				}
    
    				GetPDFFileWithIdChunk_v3_Parameters lGetPDFFileWithIdChunk_v3_Parameters = new GetPDFFileWithIdChunk_v3_Parameters();
    				lGetPDFFileWithIdChunk_v3_Parameters.setWorkstepId(lTemplate.getOriginalWorkstepId());
    				lGetPDFFileWithIdChunk_v3_Parameters.setWebService(lWebService);
    				lGetPDFFileWithIdChunk_v3_Parameters.setNeedDocumentContentInformation(true);
    				lGetPDFFileWithIdChunk_v3_Parameters.setSendOrExportFileMode(SendOrExportFileMode.original);
    
    				lNewAsyncTask = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
    				lNewAsyncTask.mTransactionInformationXMLString = new TransactionInformation(lTemplate).toXMLString();
    
    				lTemplateDownloadParamaters = new TemplateDownloadParameters();
    				lTemplateDownloadParamaters.setTemplate(lTemplate);
    				lTemplateDownloadParamaters.setWebService(lWebService);
    				lTemplateDownloadParamaters.setGetFileWithIdChunkParameters(lGetPDFFileWithIdChunk_v3_Parameters);
    				lNewAsyncTask.mTemplateDownloadParameters = lTemplateDownloadParamaters;
    
    				WebService.setAuthInRequestHeaderProperties(lTemplate.getUrlPre(), lTemplate.getServerUsername(), lTemplate.getServerPassword(), null, false);
    
    				// Envelope templates fetch all documents in one call, handled in the envelope
    				// branch. Single documents are fetched in chunks, handled in the chunk branch.
    				if (lTemplate.isEnvelopeTemplate()) {
    					lNewAsyncTask.mTaskID = lTemplate.getName() + "_GetFilesWithId_v3";
    					lNewAsyncTask.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.GetDocumentContent_v3);
    				} else {
    					lNewAsyncTask.mTaskID = lTemplate.getName() + "_GetFileWithIdChunk_v2";
    					lNewAsyncTask.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.GetFileWithIdChunk_v3);
    				}  
    				ThreadPool.sharedInstance().enqueue(lNewAsyncTask);
    				break;
    
            case 5:
                
                /**************************************************************/
                /* chunk of the original document received                    */
                /**************************************************************/

                GetFileWithIdChunk_v3_ReturnType lFileChunk = pReturnType.getGetFileWithIdChunkResult();
                // The chunk parameters are read before the task is removed, because the follow-up
                // chunk requests reuse their send, export and save modes.
                GetPDFFileWithIdChunk_v3_Parameters lTmpParameters = lDownloadTask.mTemplateDownloadParameters.getGetFileWithIdChunkParameters();
                
                ThreadPool.sharedInstance().remove(((ConfigChangeAwareAsyncTask) lAsyncTask).mTaskID);
                GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
                
                if (pReturnType.getWorkstepControllerResult().mBaseResult == BaseResult.failed)
                {
                    /********************************************************************/
                    /* couldn't start download --> remove template                      */
                    /********************************************************************/
                    if (pReturnType.getWorkstepControllerResult().mErrorInfo != null)
                    {
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1: " + pReturnType.getErrorMessage(), null);            
                    }
    
                    TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.FileWithIdChunk_v3_Error, pReturnType.getErrorMessage());                   
                    DocumentImage.finishAfterIntentProcessed(false);
                    return;
                }
                
                if (lFileChunk.getDocumentId() != null)
                {
                    // The file size is narrowed to int. A negative value selects the branch that
                    // receives chunk bytes; a zero or positive value allocates the whole buffer
                    // first and then starts the chunk requests.
                    int lContentLength = (int) lFileChunk.getFileSize();
                    
                    if (lContentLength < 0)
                    {
                        if (lFileChunk.getSourceFileContent() != null)
                        {
                            // Copy a chunk only if it fits inside the buffer. For example, with a
                            // 1000-byte buffer, a chunk starting at 800 with length 200 fits,
                            // since 1000 >= 1000, while a chunk starting at 900 with length 200
                            // goes to the error path.
                            if (lTemplate.getPDFDocument().getBytes().length >= (int) lFileChunk.getChunkStartIndex() + lFileChunk.getChunkLength())
                            {
                                System.arraycopy(lFileChunk.getSourceFileContent(), 0, lTemplate.getPDFDocument().getBytes(), (int) lFileChunk.getChunkStartIndex(), lFileChunk.getChunkLength());
                                lTemplate.getPDFDocument().setBytesProcessed(lTemplate.getPDFDocument().getBytesProcessed() + lFileChunk.getChunkLength());
                            }
                            else
                            {
                                TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.FileWithIdChunk_v3_Error, pReturnType.getErrorMessage());                   
                                DocumentImage.finishAfterIntentProcessed(false);
                            }
                        }
                        SIGNificantLog.d("Documentimage, handleTemplateDownloadAsyncTaskResult, gerade empfangen: " + lFileChunk.getChunkLength() + ", progress/processed: " +lTemplate.getPDFDocument().getBytesProcessed() + ", von insgesamt: "+ lTemplate.getPDFDocument().getBytes().length);
                        // More chunks are requested until the processed count reaches the buffer
                        // length. Only then is the file written, so a chunk that arrives without
                        // content does not advance the count.
                        if (lTemplate.getPDFDocument().getBytesProcessed() < lTemplate.getPDFDocument().getBytes().length)
                        {
                            WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(null, lTemplate,lTmpParameters.getSendOrSave(), lTmpParameters.getSendOrExportFileMode(), lTmpParameters.getSave4Mode());
                        }
                        else
                        {
                            // now write bytes into file
                            String lFilenameOnly = lTemplate.getPDFDocument().getFileNameOnly();
                            File lFile = new File(lTemplate.getTemplateDirectory(), lFilenameOnly);
                            
                            FileOutputStream lFos = null;
                            try
                            {
                                SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file: " + lFile.getAbsolutePath());
                                // Reject server-supplied file names that would resolve outside the
                                // template directory before any bytes are written. The resulting
                                // IOException takes the same error path as a failed write.
                                if (!isInsideDirectory(lFile, new File(lTemplate.getTemplateDirectory(), "")))
                                {
                                    throw new IOException("file name leads outside of the template directory: " + lFilenameOnly);
                                }
                                lFos = new FileOutputStream(lFile);
                                lFos.write(lTemplate.getPDFDocument().getBytes());
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                                SdkEventListenerWrapper.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, lWorkstepID);
                                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!", e);
                                TemplateHandler.onTemplateDownloadError(lTemplate, null, null);
                                DocumentImage.finishAfterIntentProcessed(false);
                                // This break leaves the switch, which skips releasing the buffer
                                // and fetching the page images. The navigation drawer refresh
                                // after the switch still runs.
                                break;
                            } catch (NullPointerException e2)
                            {
                                e2.printStackTrace();
                                SdkEventListenerWrapper.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e2, lWorkstepID);
                                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!", e2);
                                TemplateHandler.onTemplateDownloadError(lTemplate, null, null);
                                DocumentImage.finishAfterIntentProcessed(false);     
                                break;
                            } finally
                            {
                                GeneralUtils.closeQuietly(lFos);
                            }
                            // dispose ByteArray
                            lTemplate.getPDFDocument().setBytes(null);
                            
                            // now download document images and fill BMPReferenceVector
                            WorkstepDocumentHandler.getWorkstepDocumentImages_v1(lTemplate);
                        }
                    }
                    else
                    {
                        byte[] lFileBytes;
                        try {
                            // The full file size is allocated up front, and large documents can
                            // exceed the heap. That error is caught here and ends the download
                            // with a removed template instead of crashing.
                            lFileBytes = new byte[lContentLength];
                        } catch (OutOfMemoryError e)
                        {
                            e.printStackTrace();
                            SdkEventListenerWrapper.sharedInstance().onSDKError(ApplicationEventListener.SDKError.OutOfMemoryError, null, lWorkstepID);
                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, beim result von GetDocumentContentInformation_v1, OutOfMemoryError, konnte bytearray nicht anlegen!", null);
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
                            TemplateHandler.removeTemplate(lTemplate.getName());
                            DocumentImage.finishAfterIntentProcessed(false);
                            return;
                        }
                        
                        // create the pdf document if needed
                        if (lTemplate.getPDFDocument() == null)
                            lTemplate.setPDFDocument(new PDFDocument(FileHandler.sPublicsigdatapath));
                        
                        lTemplate.getPDFDocument().setFileNameOnly(lFileChunk.getSourceFileName());
                        lTemplate.getPDFDocument().setDefaultFilename(lFileChunk.getSourceFileName());
                        lTemplate.getPDFDocument().setFilePathOnly(lTemplate.getTemplateDirectory());
                        lTemplate.getPDFDocument().setBytes(lFileBytes);
                        // Position and progress restart at zero so the chunk loop above counts
                        // only the bytes of this document.
                        lTemplate.getPDFDocument().setBytePosition(0);
                        lTemplate.getPDFDocument().setBytesProcessed(0);
                        lTemplate.getPDFDocument().setDocId(lFileChunk.getDocumentId());
                        WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(null, lTemplate,lTmpParameters.getSendOrSave(), lTmpParameters.getSendOrExportFileMode(), lTmpParameters.getSave4Mode());
                    }        
                }
                else
                {
                    TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.FileWithIdChunk_v3_Error, pReturnType.getErrorMessage());                   
                    DocumentImage.finishAfterIntentProcessed(false);
                }
                break;
    
    			case 18:		
    				/**********************************************************************************/
    				/* if workstep is an envelope workstep, then all documents will be downloaded here */
    				/**********************************************************************************/            	
    				ThreadPool.sharedInstance().remove(((ConfigChangeAwareAsyncTask) lAsyncTask).mTaskID);
    				GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
    				int lDocumentCounter = 0;
    
    				ArrayList<PDFDocument> lList = new ArrayList<PDFDocument>();
    
    				for (WorkstepControllerResult lXVal : lDownloadTask.mWorkstepControllerResultList)
    				{
    					if (lXVal != null && lXVal.mBaseResult == BaseResult.ok)
    					{
    						WorkstepControllerResult lReturnObject = lXVal;
    
    						FileOutputStream fos = null;
    
    						try {
    							FileContainer lFileContainerObject = FileContainer.FromXmlElement(lReturnObject.mOkInfo.getChild("FileContainer"));
    							// The counter is pre-incremented, so the first document is named
    							// "1_" plus envelope name index 0. The numeric prefix keeps files
    							// distinct when two envelope documents share a name. It also
    							// matches the 1-based document reference numbers built earlier.
    							String lFileName = ++lDocumentCounter + "_" + lTemplate.getEnvelopeNames().get(lDocumentCounter-1);
    							File lFile = new File(lTemplate.getTemplateDirectory(), lFileName);
    
    							SIGNificantLog.d("DocumentImage, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file: " + lTemplate.getTemplateDirectory() + File.separator + lFileName);
    							// The envelope name comes from the server's workstep information.
    							// It is checked the same way before writing, and the
    							// IllegalArgumentException is handled in the shared catch below.
    							if (!isInsideDirectory(lFile, new File(lTemplate.getTemplateDirectory(), "")))
    							{
    								throw new IllegalArgumentException("file name leads outside of the template directory: " + lFileName);
    							}
    							fos = new FileOutputStream(lFile);
    							fos.write(lFileContainerObject.getSourceFileContent());	
    
    							PDFDocument lDocument = new PDFDocument(lTemplate.getTemplateDirectory(), lFileName);
    							lDocument.setFileNameOnly(lFileName);
    							lDocument.setFilePathOnly(lTemplate.getTemplateDirectory());
    							lList.add(lDocument);
    						}
    						catch (IOException | IllegalArgumentException e)
    						{
    							e.printStackTrace();
    							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!", e);
    							TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.DocumentContent_v3_Error, null);
    							DocumentImage.finishAfterIntentProcessed(false);     
    							break;
    						} catch (NullPointerException e2)
    						{
    							e2.printStackTrace();
    							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, NullPointerException, konnte PDF file nicht erzeugen!", e2);
    							TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.DocumentContent_v3_Error, null);
    							DocumentImage.finishAfterIntentProcessed(false);
    							break;
    						} catch (Exception e3)
    						{
    							e3.printStackTrace();
    							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!", e3);
    							TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.DocumentContent_v3_Error, null);
    							DocumentImage.finishAfterIntentProcessed(false);
    							break;
    						} finally
    						{
    							GeneralUtils.closeQuietly(fos);
    						}
    					}
    					else
    					{
    						TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.DocumentContent_v3_Error, null);
    						DocumentImage.finishAfterIntentProcessed(false);
    						// Any missing or non-ok document result aborts the whole envelope
    						// download. Returning also skips the navigation drawer refresh at the
    						// end.
    						return;
    					}
    				}		
    				lTemplate.setPDFDocuments(lList);
    				WorkstepDocumentHandler.getWorkstepDocumentImages_v1(lTemplate);
    				break;
                    
                    case 3:
    				/****************************************************************************/
    				/* result of WorkstepDocumentImages_v1: doc ids of the page images          */
    				/****************************************************************************/
    				if (lDownloadTask.mTemplateDownloadResult == null || lDownloadTask.mTemplateDownloadResult.getWorkstepControllerResult() == null)
    				{
    					SIGNificantLog.e("Significant", "DocumentImage, handleAsyncTaskResult, WorkstepDocumentImages_v1 failed!", null);
    					ThreadPool.sharedInstance().remove(((ConfigChangeAwareAsyncTask) lAsyncTask).mTaskID);
    					GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
    					TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.WorkstepDocumentImages_v1_Error, pReturnType.getErrorMessage());                       
    					DocumentImage.finishAfterIntentProcessed(false);
    				}
    				else
    				{
    					WorkstepControllerResult lWscr = lDownloadTask.mTemplateDownloadResult.getWorkstepControllerResult();
    					ThreadPool.sharedInstance().remove(((ConfigChangeAwareAsyncTask) lAsyncTask).mTaskID);
    					GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
    					
    					// check result
    					if (lWscr.mBaseResult == BaseResult.ok)
    					{
    						try 
    						{
    							List<Element> lPages = lWscr.mOkInfo.getChild("documentPages").getChildren("page");
    							AbstractList<BitmapReference> lBitmapRefVector = lTemplate.getBitmapRefVector();
    							
    							for (Element page : lPages)
    							{
    								// The server numbers pages from 1. Subtracting 1 gives the
    								// index used in the page pairs.
    								int lPageNumber = Integer.parseInt(page.getAttributeValue("number")) - 1; // server starts from page number 1
                                    int lDocRefNumber = Integer.parseInt(page.getAttributeValue("DocRefNumber"));
    								
                                    // Map the (page, document) pair to the flat index in the
                                    // bitmap reference vector built during the workstep
                                    // information step.
                                    int lDocRefIndex = lTemplate.getDocumentIndexForPageIndexInDocReference(lPageNumber, lDocRefNumber);
                                    
                                    BitmapReference lTmpBMPRef = lBitmapRefVector.get(lDocRefIndex);
                                    
    								String lNewDocId = page.getTextTrim();
    								
    								// An unchanged doc id only clears the reload flag. A changed
    								// id replaces the reference but keeps its DPI, and the file
    								// path becomes "<docRef>_<page>.<quality>" in the template
    								// directory, for example "2_0." plus the configured quality.
    								if (!lTmpBMPRef.getDocId().equals(lNewDocId))
    								{
    									/**********************************************************************/
    									/* doc id changed --> replace the bitmap reference                    */
    									/**********************************************************************/

    									// keep the dpi of the old reference
    									float lTempDpi = lTmpBMPRef.getDPI();
    									DocumentImage.deleteBitmapReference(lTmpBMPRef);	
    									
    									// create new bitmapReference
    									BitmapReference lNewBitmapRef = new BitmapReference(lNewDocId, lTempDpi);
    									lNewBitmapRef.setPath2File(lTemplate.getTemplateDirectory() + File.separator + String.valueOf(lDocRefNumber) + "_" 
    										+ String.valueOf(lPageNumber) + "." + AppContext.mResources.getString(R.string.pref_default_gfx_quality));
    									// override reference in vector
    									lBitmapRefVector.set(lDocRefIndex, lNewBitmapRef);
    								}
    								else
    								{
    									lTmpBMPRef.setForceReload(false);
    								}
    							}
    							
    						
    							// Page images are fetched only when every reference has a doc id
    							// and none is still marked for reload. Otherwise the image id
    							// request is repeated, and this branch runs again with its result.
    							if (lTemplate.hasAllDocIdsLoaded() && !lTemplate.isAnyImageDocIdForceReload())
                                {
                                    // Retrieve Page PNGs for all WorkstepDocumentImages
                                    TemplateHandler.retrievePagePNG(lTemplate);
                                }
                                else
                                {
                                    // get page numbers for new page docIds!
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(lTemplate);
                                }
                                // Returning here skips the navigation drawer refresh; the next
                                // step's result will trigger it.
                                return;
    						} 
    						catch (IllegalArgumentException e)
    						{
    							e.printStackTrace();
    							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkstepDocumentImages_v1, error: " + e.getLocalizedMessage(), e);				
    							TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.WorkstepDocumentImages_v1_Error, null);
                                DocumentImage.finishAfterIntentProcessed(false);
    						}
    					}
    					else
    					{
    						if (lWscr.mErrorInfo != null)
    						{
    							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, WorkstepDocumentImages_v1: " + lWscr.mErrorInfo.mErrorMessage, null);            
    						}
    
    						TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.WorkstepDocumentImages_v1_Error, pReturnType.getErrorMessage());                       
    						DocumentImage.finishAfterIntentProcessed(false);
    					}
    				}
    				break;
    			case 0: // template download is completed here if all images are cached
                    ThreadPool.sharedInstance().remove(((ConfigChangeAwareAsyncTask) lAsyncTask).mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
                    boolean lAllImagesCachedToDisk = true;
                    
                    // The download counts as complete only when every bitmap reference is cached
                    // to disk. Otherwise the page images are requested again and this branch is
                    // reached again later.
                    for(BitmapReference bmpRef : lTemplate.getBitmapRefVector()) {
                        if(bmpRef.isCached2Disk() == false) {
                            lAllImagesCachedToDisk = false;
                            break;
                        }
                    }
                    
                    if(lAllImagesCachedToDisk == true) {
                        SdkEventListenerWrapper.sharedInstance().onTemplateCompletelyDownloaded(lTemplate.getOriginalWorkstepId(), lTemplate.getName());
                        lTemplate.setIsCompletelyLoaded(true);
                        lTemplate.saveToFile();
                        DialogHelper.removeProgressDialog();
                        
                        // drop the progress dialog and load the next template
                        DialogHandler.getInstance().mProgressDialog = null;
                        
                        // The loaded toast is shown only when there is no further template to
                        // load. The 0 passed as duration is the short toast length.
                        if(!TemplateHandler.loadNextTemplate()) {
                            SIGNificantToast.makeText(AppContext.mContext, String.format(AppContext.mResources.getString(R.string.toast_template_loaded), lTemplate.getName()), 
                                    0).show();
                        }
                    } else {
                        TemplateHandler.retrievePagePNG(lTemplate);                        
                    }
    
                    break;
                case 72:
                case 48:
                case 47:
                case 49:
                case 59:
                case 54:
                case 57:
                case 58:
                	// These results all end the download with the result passed through as the
                	// error. Any other ordinal falls to default and only refreshes the drawer.
                	ThreadPool.sharedInstance().remove(((ConfigChangeAwareAsyncTask) lAsyncTask).mTaskID);
                	GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
                	SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, irgend ein generic error!", null);
                	TemplateHandler.onTemplateDownloadError(lTemplate, lWebServiceResult, pReturnType.getErrorMessage());                       
                	DocumentImage.finishAfterIntentProcessed(false);
                	break;
                default:
                	break;
    		}
    
    		// refresh the template list
    		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TemplateList);
        } 
        }
        catch (Throwable lThrowable)
        {
            // Every throwable, including errors and checked exceptions, is passed on through
            // rethrow$ instead of being swallowed.
            throw rethrow$(lThrowable);
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links, so the check compares where the file
     * will really be written. The separator is appended so that a sibling directory sharing a
     * prefix does not pass. For example, with a directory of "/data/tmpl", the file
     * "/data/tmpl2/x.pdf" is rejected because it does not start with "/data/tmpl/". A file whose
     * path equals the directory itself also returns false. getCanonicalPath can throw IOException,
     * and callers handle that as a failed write.
     */
    private static boolean isInsideDirectory(File pFile, File pDirectory) throws IOException
    {
        String lDirPath = pDirectory.getCanonicalPath();
        if (!lDirPath.endsWith(File.separator))
        {
            lDirPath = lDirPath + File.separator;
        }
        return pFile.getCanonicalPath().startsWith(lDirPath);
    }

    

}
