/*
 * Performs one of four web-service steps for uploaded PDFs, chosen by mWebServiceToCall: asking
 * whether a document needs a password, sending that password, or creating a workstep from one
 * document or from several as an envelope. doInBackground writes the result code and any exception
 * into the shared mResult and keeps the server's parsed reply in mWorkstepControllerResult. On
 * successful creation it either stores the new server id in the inherited workstep document or
 * builds a new workstep document. onPostExecute, onCancelled and onPostFinished stamp this task's
 * random id onto the result and hand it to the listener. clone builds a new task with the same
 * state and the same result object.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.jdom2.Element;

/**
 * Klasse zum Ausführen des zugehörigen WebServices zum Erzeugen eines adhoc Worksteps aus einem Upload heraus.
 */
public class ConfigChangeAwareCreateWorkstepAsyncTask extends ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType>
{
  /**
   * The public fields are set by the caller before start. mWebServiceToCall must not be null,
   * because switching on a null enum throws NullPointerException.
   */
  public WebService mWebService;
  /**
   * Used by the two password branches and by single-document creation; its bytes are cleared
   * before creation.
   */
  public PDFDocument mPDFDocument;
  /**
   * Documents for the envelope branch; after a successful ad hoc envelope creation the first entry
   * becomes the new workstep document's PDF, so the list then needs at least one element.
   */
  public ArrayList<PDFDocument> mPDFDocuments;
  /**
   * Passed unchanged to every creation call.
   */
  public Element mWorkstepConfig;
  public WebServiceCall mWebServiceToCall;
  /**
   * Wird bei den WebService-Aufrufen mitgeschickt.
   * Kann null sein. 
   */
  private String mTransactionInformationXMLString = null;
  public boolean mDisplayWorkstep = true;
  
  /**
   * Parsed server reply of the last step. Each named branch resets it to null first; it stays null
   * when the password check skips the server call and in the password-setting branch.
   */
  public WorkstepControllerResult mWorkstepControllerResult;
  
  /**
   * One object for the task's lifetime: doInBackground fills it and returns it, and clones share
   * it by reference.
   */
  public GenericWebServiceAsyncTaskReturnType mResult;
  
  public ConfigChangeAwareCreateWorkstepAsyncTask(ConfigChangeAwareAsyncTaskListener listener)
  {
    super(listener);
    this.mPDFDocument = null;
    this.mPDFDocuments = null;
    // Each task gets a random id, which the callbacks stamp onto the result before handing it to
    // the listener.
    this.mTaskID = GeneralUtils.generateRandomUUIDString();
    this.mResult = new GenericWebServiceAsyncTaskReturnType();
    // Replaces the null set above, so the list starts empty and cloneInto can copy it.
    this.mPDFDocuments = new ArrayList<>();
  }

  @Override
  public ConfigChangeAwareCreateWorkstepAsyncTask clone()
  {
    ConfigChangeAwareCreateWorkstepAsyncTask copy = new ConfigChangeAwareCreateWorkstepAsyncTask(mListener);
    // Base members are copied first, then this class's own fields through cloneInto.
    super.cloneBaseMembers(copy); 
    this.cloneInto(copy);
    
    return copy;
  }
  
  /**
   * Copies fields into an existing task and returns it. References are shared except
   * mPDFDocuments, which becomes a new list holding the same PDFDocument objects. Adding or
   * removing documents on one task leaves the other unchanged, but changes to a document show in
   * both.
   */
  public ConfigChangeAwareCreateWorkstepAsyncTask cloneInto(ConfigChangeAwareCreateWorkstepAsyncTask toCopyInto)
  {
    toCopyInto.setTransactionInformationXMLString(this.getTransactionInformationXMLString());
    toCopyInto.mWebService = this.mWebService;
    toCopyInto.mResult = this.mResult;
    toCopyInto.mTransactionInformationXMLString = this.mTransactionInformationXMLString;
    toCopyInto.mWorkstepId = this.mWorkstepId;
    toCopyInto.mDisplayWorkstep = this.mDisplayWorkstep;
    toCopyInto.mWorkstepControllerResult = this.mWorkstepControllerResult; 
    toCopyInto.mPDFDocument = this.mPDFDocument;
    toCopyInto.mPDFDocuments = new ArrayList<PDFDocument>(this.mPDFDocuments);
    toCopyInto.mWorkstepConfig = this.mWorkstepConfig;
    toCopyInto.mSyncStateId = this.mSyncStateId;
    toCopyInto.mWebServiceToCall = this.mWebServiceToCall;
     
    return toCopyInto;
  }
  
  public String getTransactionInformationXMLString()
  {
      return mTransactionInformationXMLString;
  }

  public void setTransactionInformationXMLString(String transactionInformation_XMLString)
  {
      this.mTransactionInformationXMLString = transactionInformation_XMLString;
  }
  
  @Override
  public void start(Executor pExecutor)
  {
      executeOnExecutor(pExecutor);      
  }

  @Override
  protected void onPreExecute()
  {
    //wir tun nichts.
  }
  
  @Override
  protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... arg0)
  {
    SIGNificantLog.d(ConfigChangeAwareCreateWorkstepAsyncTask.class.getSimpleName() + ", doInBackground");
    
    switch(this.mWebServiceToCall)
    {
      // The server is asked only while the document's flag is false. After a successful
      // SetPassword the flag is true, so this branch skips the call and still reports
      // IsPasswordRequired_v2_Result with a null controller result.
      case IsPasswordRequired_v2:
        this.mWorkstepControllerResult = null;
        
        try
        {
          if(mPDFDocument != null && !mPDFDocument.mAlreadyAskedForPasswordRequired)
          {
            String result = mWebService.IsPasswordRequired_v2(mPDFDocument.getDocId(), mTransactionInformationXMLString);
            
            this.mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(result);
          }
          
          // Set on every path without an exception, including when no document was given or the
          // call was skipped.
          mResult.setResult(WebServiceResult.IsPasswordRequired_v2_Result);
        }
        catch(Exception e)
        {
          e.printStackTrace();
          mResult.setResult(WebServiceResult.IsPasswordRequired_v2_Error);
          mResult.setException(e);
        }
        
      break;

      case CreateAdhocWorkstepAfterUploadWithPassword:
        this.mWorkstepControllerResult = null;
        
        // the result is read as a WorkstepControllerResult
        try
        {          
            // A reply whose base result is failed maps to ReadPasswordRequiredError; any other
            // reply counts as accepted. The reply is not stored in mWorkstepControllerResult.
            if(WorkstepControllerResult.FromXmlString(mWebService.SetPassword_v2(mPDFDocument.getDocId(), mPDFDocument.mDocumentPassword, mTransactionInformationXMLString)).mBaseResult == BaseResult.failed)
            {
                mResult.setResult(WebServiceResult.ReadPasswordRequiredError); 
            }
            else
            {
                mResult.setResult(WebServiceResult.IsPasswordRequired_v2_Result);
                // Marks the document so a later password-check task for it skips the server call.
                mPDFDocument.mAlreadyAskedForPasswordRequired = true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Failures here report the generic error code, unlike the check branch, which reports
            // its own error code.
            mResult.setResult(WebServiceResult.WebService_Generic_Error);
            mResult.setException(e);
        }
        
      break;
      
      case CreateAdhocWorkstepAfterUpload:
        this.mWorkstepControllerResult = null;
        
        SIGNificantLog.d(ConfigChangeAwareCreateWorkstepAsyncTask.class.getSimpleName() + ", doInbackground, CreateAdhocWorkstepAfterUpload");
        //evtl. vorhandenes Bytearray zuerst freigeben
        if(this.mPDFDocument != null)
        {
          // The bytes are dropped before the creation call; the helper receives the document
          // object itself.
          this.mPDFDocument.setBytes(null);
        }
        
        // wenn es sich um einen template_Workstep handelt, 
        // muss die createWorkstepAdobe methode aufgerufen werden.
        if(this.mWorkstepDocument != null && this.mWorkstepDocument.getWorkstepId().startsWith("template_"))
        {
            // A workstep id such as "template_abc" on the inherited workstep document selects this
            // Adobe path, which keeps that document and only stores the returned server id. An id
            // like "abc", or no document at all, leads to ad hoc creation below.
            CreateWorkstepResult result = AsyncMethods.createWorkstepAdobe(mWebService, mPDFDocument, mWorkstepConfig,
                mTransactionInformationXMLString);
           
            // Ergebnis der zurückgegebenen KeyValueElement-Struktur übernehmen
            this.mWorkstepControllerResult = result.getWorkstepControllerResult();

            mResult.setResult(result.getWebServiceResult());
            mResult.setException(result.getException());

            // Success needs all three: the expected result code, a parsed reply, and base result
            // ok. Otherwise an error message, if present, is only logged at warning level, and
            // mResult keeps the failure code and exception.
            if(mResult.getResult() == WebServiceResult.WorkstepAdobeCreated 
                && result.getWorkstepControllerResult() != null
                && result.getWorkstepControllerResult().mBaseResult == BaseResult.ok)
            {
                // man muss jetzt noch das createWorkstepAdobe Ergebnis abspeichern.
                this.mWorkstepDocument.setWorkstepIdOnServer(result.getWorkstepId());
            }
            else 
            {
                SIGNificantLog.w("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createWorkstepAdobe.");
               if(this.mWorkstepControllerResult != null && this.mWorkstepControllerResult.mErrorInfo != null)
                {
                    SIGNificantLog.w("Significant", ConfigChangeAwareCreateWorkstepAsyncTask.class.getSimpleName() + ", doInbackground, fehler bei createWorkstepAdobe: " 
                        + mWorkstepControllerResult.mErrorInfo.mErrorMessage);
                }
            }
        }
        else
        {
            // Non-template path: the helper creates a new workstep on the server from the single
            // document.
            CreateWorkstepResult result = AsyncMethods.createAdhocWorkstep(mWebService, mPDFDocument, mWorkstepConfig,
                mTransactionInformationXMLString);
    
          // Ergebnis der zurückgegebenen KeyValueElement-Struktur übernehmen
          this.mWorkstepControllerResult = result.getWorkstepControllerResult();
        
          mResult.setResult(result.getWebServiceResult());
          mResult.setException(result.getException());
        
          // On success a fresh WorkstepDocument replaces the inherited one. It starts at page
          // index 0 with document reference 1, the service's URL prefix and the uploaded PDF.
          if(mResult.getResult() == WebServiceResult.AdhocWorkstepCreated 
              && result.getWorkstepControllerResult() != null
              && result.getWorkstepControllerResult().mBaseResult == BaseResult.ok)
          {
              //muss erzeugt werden und kann dann an Ressourcen in den Ergebnissen angehängt werden
            this.mWorkstepDocument = new WorkstepDocument(result.getWorkstepId());
            this.mWorkstepDocument.mPageIndex = 0; 
            this.mWorkstepDocument.mDocRefNumber = 1;
            this.mWorkstepDocument.mURLpre = mWebService.getURLpre();
            this.mWorkstepDocument.mPDFDocument = mPDFDocument;
          }
          else 
          {
              // This failure is logged at error level; mResult already holds the failure code and
              // exception from the helper.
              SIGNificantLog.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createAdhocWorkstep.", null);
            if(this.mWorkstepControllerResult != null && this.mWorkstepControllerResult.mErrorInfo != null)
            {
                SIGNificantLog.e("Significant", ConfigChangeAwareCreateWorkstepAsyncTask.class.getSimpleName() + ", doInbackground, fehler bei createAdhocWorkstep: " 
                      + mWorkstepControllerResult.mErrorInfo.mErrorMessage, null);
            }
          }
        }
      break;
      

      case CreateAdhocEnvelopeWorkstepAfterUpload:

        this.mWorkstepControllerResult = null;
        
        SIGNificantLog.d(ConfigChangeAwareCreateWorkstepAsyncTask.class.getSimpleName() + ", doInbackground, CreateAdhocEnvelopeWorkstepAfterUpload");
        //evtl. vorhandene Bytearrays zuerst freigeben
        if(mPDFDocuments != null)
        {
          // Clears the bytes of every envelope document before anything is sent.
          for (PDFDocument pdfDocument : mPDFDocuments) {
              pdfDocument.setBytes(null);
          }
        }
        
        // wenn es sich um einen template_Workstep handelt, 
        // muss die createEnvelopeWorkstepAdobe methode aufgerufen werden.
        if(this.mWorkstepDocument != null && this.mWorkstepDocument.getWorkstepId().startsWith("template_"))
        {
            // Same template test as the single-document case, but the whole list goes to the
            // envelope helper.
            CreateWorkstepResult result = AsyncMethods.createEnvelopeWorkstepAdobe(mWebService, mPDFDocuments, mWorkstepConfig,
                mTransactionInformationXMLString);
           
            // Ergebnis der zurückgegebenen KeyValueElement-Struktur übernehmen
            this.mWorkstepControllerResult = result.getWorkstepControllerResult();

            mResult.setResult(result.getWebServiceResult());
            mResult.setException(result.getException());

            // The same three success conditions as the single-document Adobe path; on success only
            // the server id is stored in the kept document.
            if(mResult.getResult() == WebServiceResult.WorkstepAdobeCreated 
                && result.getWorkstepControllerResult() != null
                && result.getWorkstepControllerResult().mBaseResult == BaseResult.ok)
            {
                // man muss jetzt noch das createEnvelopeWorkstepAdobe Ergebnis abspeichern.
                this.mWorkstepDocument.setWorkstepIdOnServer(result.getWorkstepId());
            }
            else 
            {
                SIGNificantLog.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createEnvelopeWorkstepAdobe.", null);
               if(this.mWorkstepControllerResult != null && this.mWorkstepControllerResult.mErrorInfo != null)
                {
                    SIGNificantLog.e("Significant", ConfigChangeAwareCreateWorkstepAsyncTask.class.getSimpleName() + ", doInbackground, fehler bei createEnvelopeWorkstepAdobe: " 
                        + mWorkstepControllerResult.mErrorInfo.mErrorMessage, null);
                }
            }
        }
        else
        {

          // Ad hoc envelope creation from all documents in the list.
          CreateWorkstepResult result = AsyncMethods.createEnvelopeAdhocWorkstep(mWebService, mPDFDocuments, mWorkstepConfig,
                mTransactionInformationXMLString);
    
          // Ergebnis der zurückgegebenen KeyValueElement-Struktur übernehmen
          this.mWorkstepControllerResult = result.getWorkstepControllerResult();
        
          mResult.setResult(result.getWebServiceResult());
          mResult.setException(result.getException());
        
          if(mResult.getResult() == WebServiceResult.AdhocWorkstepCreated 
              && result.getWorkstepControllerResult() != null
              && result.getWorkstepControllerResult().mBaseResult == BaseResult.ok)
          {
              //muss erzeugt werden und kann dann an Ressourcen in den Ergebnissen angehängt werden
            this.mWorkstepDocument = new WorkstepDocument(result.getWorkstepId());
            this.mWorkstepDocument.mPageIndex = 0; 
            this.mWorkstepDocument.mDocRefNumber = 1;
            this.mWorkstepDocument.mURLpre = mWebService.getURLpre();
            // Only the first PDF of the envelope is attached to the new workstep document.
            this.mWorkstepDocument.mPDFDocument = mPDFDocuments.get(0);
          }
          else 
          {
              SIGNificantLog.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createEnvelopeAdhocWorkstep.", null);
            if(this.mWorkstepControllerResult != null && this.mWorkstepControllerResult.mErrorInfo != null)
            {
                SIGNificantLog.e("Significant", ConfigChangeAwareCreateWorkstepAsyncTask.class.getSimpleName() + ", doInbackground, fehler bei createEnvelopeAdhocWorkstep: " 
                      + mWorkstepControllerResult.mErrorInfo.mErrorMessage, null);
            }
          }
        }
        
      break;

      // Any other call type makes no request and returns mResult unchanged.
      default:
      break;
    }

    return this.mResult;
  }
  
  @Override
  public WebService getWebService()
  {
    return mWebService;
  }
  
  @Override
  protected void onCancelled(GenericWebServiceAsyncTaskReturnType result)
  {
    if (mListener == null)
    {
      SIGNificantLog.d(ConfigChangeAwareCreateWorkstepAsyncTask.class.getSimpleName() + ", onCancelled() skipped -- no mListener");
    return;
    }
    // A cancelled task may deliver a null result; it is then passed to the listener without a task
    // id.
    if(result != null)
    {
      result.setTaskID(mTaskID);
    }
    mListener.handleCreateWorkstepAsyncTaskResult(result);
  }

  @Override
  protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result)
  {
    if (mListener == null)
    {
      SIGNificantLog.d(ConfigChangeAwareCreateWorkstepAsyncTask.class.getSimpleName() + ", onPostExecute() skipped -- no mListener");
      return;
    }

      // doInBackground returns mResult, which the constructor creates, so no null check is made
      // here.
      result.setTaskID(mTaskID);
    mListener.handleCreateWorkstepAsyncTaskResult(result);
  }
  
  @Override
  public void onPostFinished()
  {
    if (mListener == null)
    {
      SIGNificantLog.d(ConfigChangeAwareCreateWorkstepAsyncTask.class.getSimpleName() + ", onPostFinished() -- no mActivity");
      return;
    }
    
    // Reports the stored mResult rather than a passed value, stamped with the same task id.
    mResult.setTaskID(mTaskID);
    mListener.handleCreateWorkstepAsyncTaskResult(mResult);
  }
}
