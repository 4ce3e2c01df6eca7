/*
 * Lets the user pick which document in the current workstep's envelope an operation applies to,
 * then passes on the chosen 1-based document reference number. Callers create it through one of
 * two factories. One carries web-service request data for adding an attachment or appending a
 * document; the other carries a send mode and file name for sending document content.
 * onCreateDialog builds a list from the envelope information held statically by
 * WorkstepDocumentHandler. The item click listener then calls AttachAndAppendHandler or
 * WorkstepDocumentHandler, depending on which of the two states is set. Cancelling by button, back
 * key or outside touch ends auto-stepping whether it is running or paused.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.WebServiceCall;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.EnvelopeAdapter;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

@SuppressLint("ValidFragment")
public class DocRefChooserDialog extends DialogFragment
{
	/**
	 * Set by the request-data factory. When non-null it picks the dialog title and takes priority
	 * over the send mode in the click listener.
	 */
	WorkstepWebserviceRequestData mWorkstepWebserviceRequestData;
	/**
	 * Set by the send factory; null means no send is pending.
	 */
	DocumentContentNeeded4 mSendMode = null;
	String mSendFileName;
	
	/**
	 * sendMode must not be null, because ordinal() is called on it. The mode is stored by ordinal,
	 * so the enum's declaration order must be unchanged when it is read back with
	 * values()[ordinal].
	 */
	public static DocRefChooserDialog newInstance(DocumentContentNeeded4 sendMode, String sendFileName)
	{
		DocRefChooserDialog f = new DocRefChooserDialog();
		
		// Supply the send data as arguments.
		Bundle args = new Bundle();
		
		args.putString("SendFilename", sendFileName);
        args.putInt(DocumentContentNeeded4.class.getName(), sendMode.ordinal());
        
		f.setArguments(args);
		
		// save them for later
        f.mSendMode = sendMode;
        f.mSendFileName = sendFileName;
        
		return f;
	}

	public static DocRefChooserDialog newInstance(
			WorkstepWebserviceRequestData workstepWebserviceRequestData)
	{
		DocRefChooserDialog f = new DocRefChooserDialog();
		
		// Supply the request data as an argument.
		Bundle args = new Bundle();
		// The parcelable is keyed by the class name, the same key that onCreateDialog and
		// onSaveInstanceState use.
		args.putParcelable(WorkstepWebserviceRequestData.class.getName(), workstepWebserviceRequestData);
		
		f.setArguments(args);
		
		// save it for later
		f.mWorkstepWebserviceRequestData = workstepWebserviceRequestData;
		return f;
	}

    private Dialog mDocRefChooserDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Without a loaded workstep document that has envelope information there is nothing to
        // list, so the method returns null instead of a dialog.
        if(WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mEnvelopeInformation != null)
        {
			// After recreation the fields are refilled from the state written by
			// onSaveInstanceState. Send data is read only when its ordinal key exists, and that
			// key is written only for a non-null send mode.
			if (savedInstanceState != null)
			{
				if(savedInstanceState.containsKey(WorkstepWebserviceRequestData.class.getName()))
				{
					mWorkstepWebserviceRequestData = savedInstanceState.getParcelable(WorkstepWebserviceRequestData.class.getName());
				}
				
				// check if we are sending some data
				if(savedInstanceState.containsKey(DocumentContentNeeded4.class.getName()))
				{
					mSendMode = DocumentContentNeeded4.values()[savedInstanceState.getInt(DocumentContentNeeded4.class.getName())];
					mSendFileName = savedInstanceState.getString("SendFilename");
				}
			}
			
            // The builder uses the app-wide current activity, not getActivity().
            AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.mCurrentActivity);
            
            // dialog title
            if(mWorkstepWebserviceRequestData != null)
            {
                // Both attachment call versions share one title and the append call has its own.
                // Any other call, and the send case, fall back to the default title.
                if(mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4 || mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v3)
                {
                    builder.setTitle(AppContext.mResources.getString(R.string.choose_doc_ref_number_attachment_dialog_title));
                }
                else if(mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AppendDocumentToWorkstepDocument_v3)
                {
                    builder.setTitle(AppContext.mResources.getString(R.string.choose_doc_ref_number_append_dialog_title));
                }
                else
                {
                    builder.setTitle(AppContext.mResources.getString(R.string.choose_doc_ref_number_default_dialog_title));
                }
            }
            else
            {
                builder.setTitle(AppContext.mResources.getString(R.string.choose_doc_ref_number_default_dialog_title));
            }
            
            ListView envelopeListView = new ListView(AppContext.mCurrentActivity);
            envelopeListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Each adapter row stands for one envelope entry, and the row position plus one
            // becomes the document reference number.
            EnvelopeAdapter adapter = new EnvelopeAdapter(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mEnvelopeInformation);
            envelopeListView.setAdapter(adapter);
            envelopeListView.setOnItemClickListener(ENVELOPE_ITEM_CLICK_LISTENER);
            
            builder.setView(envelopeListView);
            
            builder.setNeutralButton(AppContext.mResources.getString(R.string.cancelText), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    
                    // Cancelling the choice also ends auto-stepping, whether it is running or
                    // paused.
                    if(AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
                    {
                        AutoSteppingHandler.autoStepCanceled();
                    }
                }
            });
            
            // Kept in a field so that the getDialog override returns this same instance.
            return mDocRefChooserDialog = builder.create();
        }
        
        return null;
    }

    @Override
	public Dialog getDialog()
    {
        // Returns the dialog built in onCreateDialog. This is null before that runs, or when
        // onCreateDialog returned null.
        return mDocRefChooserDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        // Leaving the dialog by back key or outside touch ends auto-stepping like the cancel button.
        if(AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
        {
            AutoSteppingHandler.autoStepCanceled();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if(outState == null)
        {
            outState = new Bundle();
        }

        // Written even when null. On restore containsKey is then true, and the field is set to
        // null.
        outState.putParcelable(WorkstepWebserviceRequestData.class.getName(), mWorkstepWebserviceRequestData);

        // Send data is saved only in the send case, so the presence of the ordinal key tells
        // onCreateDialog which case to restore.
        if(mSendMode != null)
        {
            outState.putInt(DocumentContentNeeded4.class.getName(), mSendMode.ordinal());
            outState.putString("SendFilename", mSendFileName);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        // Flushing pending transactions lets findFragmentByTag see a fragment whose show was
        // committed but not yet executed. Two quick calls with the same tag therefore add only one
        // fragment.
        manager.executePendingTransactions();

        Fragment prev = manager.findFragmentByTag(tag);
        if (prev == null)
        {
            super.show(manager, tag);
        }
    }

    /**
     * Dismisses first, then acts on the chosen row. Position 0 gives reference number 1, and
     * position 2 gives 3.
     */
    private final AdapterView.OnItemClickListener ENVELOPE_ITEM_CLICK_LISTENER = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id)
        {
            dismiss();
            
            if(mWorkstepWebserviceRequestData != null)
            {
                // The number is stored on the request data object that is then handed to the
                // handler.
                mWorkstepWebserviceRequestData.mDocRefNumber = position + 1;
                
                try
                {
                    if(mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4 || mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v3)
                    {
                        AttachAndAppendHandler.handleAddAttachment(mWorkstepWebserviceRequestData, WorkstepDocumentHandler.mWorkstepDocument);
                    }
                    else if(mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AppendDocumentToWorkstepDocument_v3)
                    {
                        AttachAndAppendHandler.handleAppendDocument(mWorkstepWebserviceRequestData, WorkstepDocumentHandler.mWorkstepDocument);
                    }
                }
                catch(Exception e)
                {
                    // A handler failure is only printed, and auto-stepping is ended so it does not
                    // go on after a failed attach or append.
                    e.printStackTrace();
                    
                    if(AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
                    {
                        AutoSteppingHandler.autoStepCanceled();
                    }
                }
            }
            else if(mSendMode != null)
            {
                // In the send case the number goes into the handler's static state before the send
                // call, rather than being passed as an argument.
                WorkstepDocumentHandler.mDocRefNumberToViewIn = position + 1;
                
                WorkstepDocumentHandler.getDocumentContent_v1_4Send(mSendMode, mSendFileName);
            }
        }
    };
}
