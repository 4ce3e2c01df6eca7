package com.evberel.handler;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.forms.PdfFormFieldValue;
import com.evberel.pdf.forms.PdfFormFieldValueBool;
import com.evberel.pdf.forms.PdfFormFieldValueComboBox;
import com.evberel.pdf.forms.PdfFormFieldValueListBox;
import com.evberel.pdf.forms.PdfFormFieldValueRadioButton;
import com.evberel.pdf.forms.PdfFormFieldValueString;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.adapters.FormFillingComboBoxListAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfForms;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.RadioButtonGroup;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.TextBox;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Handles the state of the Form Filling mode. 
 */
public class FormFillingHandler {
	
	/**
	 * Singleton instance
	 */
	static FormFillingHandler sFormFillingHandler = null;
	
	/**
	 * The view that represents the toolbar of the Form Filling mode
	 */
	private View mFormFillingBar = null;             
	
	/**
	 * The edit text that is visible if the active form field is a textbox
	 */
	EditText mEditText = null;
	
	/**
	 * The check box that is visible if the active form field is a check box
	 */
	CheckBox mCheckBox = null;    
	
	/**
	 * The button that opens a dialog if the active form field is a dropdown box or list box 
	 */
	private Button mSpinnerButton = null;
	
	/**
	 * The button that switches to the previous radio button in the active radio button group
	 */
	private Button mRadiogroupPrevious = null;
	
	/**
	 * The button that switches to the next radio button in the active radio button group
	 */
	private Button mRadiogroupNext = null;
	
	/**
	 * The radio button that is visible if the active form field is a radio button
	 */
	RadioButton mRadioButton = null;
	
	/**
	 * Switches to the next form field in the active form fields group.
	 */
	private Button mNextButton = null;
		
	/**
	 * Switches to the previous form field in the active form fields group.
	 */
	private Button mPreviousButton = null;
		
	/**
	 * Skips the active forms group.
	 */
	private ImageButton mSkipButton = null;
		
	/**
	 * The container of the button that opens a dialog if the active form field is a dropdown box or list box
	 */
	private View mSpinnerButtonContainer;
		
	/**
	 * The form group whose form fields are currently being filled.
	 */
	PdfFormsGroup mFormsGroup = null;
	
	/**
	 * The form field that is currently active.
	 */
	PdfFormField mActiveFormField = null;
	
	/**
	 * Specifies whether the Form Filling mode is active
	 */
	private boolean mFormFillingModeActive = false;
	
	/**
	 * Specifies whether the listeners of the Form Filling mode are active.
	 */
	private boolean mListenersActive = false;
	
	/**
	 * The listview that is visible if the active form field is a combo box
	 */
	public static ListView comboBoxDialogListView;
	
	/**
	 * The custom edit text that is visible if the active form field is a custom combo box
	 */
	public static EditText comboBoxDialogEditText;
	
	/**
	 * The custom radio button that is visible if the active form field is a custom combo box
	 */
	public static RadioButton comboBoxDialogRadioButton;		
	
	/**
	 * When initialized this handler must have access to all UI elements to be able to change their states (e.g. Visibility)
	 */
	public static void initializeFormFillingHandler()
	{
		// The handler is created only while an activity exists; sharedInstance then returns null.
		if (AppContext.mCurrentActivity != null)
		{
			sFormFillingHandler = new FormFillingHandler();
			sFormFillingHandler.setEdittext((EditText)AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingEdittext));
			sFormFillingHandler.setCheckbox((CheckBox)AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingCheckbox));
			sFormFillingHandler.setSpinnerButtonContainer(AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingSpinnerButtonContainer));
			sFormFillingHandler.setSpinnerButton((Button)AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingSpinnerButton));
			sFormFillingHandler.setFormFillingBar(AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingBar));
			sFormFillingHandler.setRadiogroupNext((Button)AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingRadiogroupNext));
			sFormFillingHandler.setRadiogroupPrevious((Button)AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingRadiogroupPrevious));
			sFormFillingHandler.setRadiobutton((RadioButton)AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingRadiobutton));
			sFormFillingHandler.setNextButton((Button)AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingNext));
			sFormFillingHandler.setPreviousButton((Button)AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingPrevious));
			sFormFillingHandler.setSkipButton((ImageButton)AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingSkip));
		}
	}

	/**
	 * Default Singleton implementation
	 * 
	 * @return Returns the Singleton instance of this class
	 */
	public static FormFillingHandler sharedInstance()
	{
		// Lazily builds the handler on first use and after onDestroy has cleared it.
		if(sFormFillingHandler == null)
		{
			initializeFormFillingHandler();
		}
		
		return sFormFillingHandler;
	}	
	
	/**
	 * Returns the view that represents the toolbar of the Form Filling mode
	 * 
	 * @return Returns the view that represents the toolbar of the Form Filling mode
	 */
	public View getFormFillingBar() {
		return mFormFillingBar;
	}

	/**
	 * Sets the view that represents the toolbar of the Form Filling mode
	 * 
	 * @param pFormFillingBar The view to be set.
	 */
	public void setFormFillingBar(View pFormFillingBar) {
		this.mFormFillingBar = pFormFillingBar;
	}

	/**
	 * Returns the edit text that is visible if the active form field is a text box
	 * 
	 * @return Returns the edit text that is visible if the active form field is a text box
	 */
	public EditText getEdittext() {
		return mEditText;
	}

	/**
	 * Sets the edit text that is visible if the active form field is a text box
	 * 
	 * @param pEdittext The EditText to be set.
	 */
	public void setEdittext(EditText pEdittext) {
		this.mEditText = pEdittext;
	}

	/**
	 * Returns the check box that is visible if the active form field is a check box
	 * 
	 * @return Returns the check box that is visible if the active form field is a check box
	 */
	public CheckBox getCheckbox() {
		return mCheckBox;
	}

	/**
	 * Sets the check box that is visible if the active form field is a check box
	 * 
	 * @param pCheckbox The CheckBox to be set.
	 */
	public void setCheckbox(CheckBox pCheckbox) {
		this.mCheckBox = pCheckbox;
	}		

	/**
	 * Returns the button that opens a dialog if the active form field is a dropdown or list box
	 * 
	 * @return Returns the button that opens a dialog if the active form field is a dropdown or list box
	 */
	public Button getSpinnerButton() {
		return mSpinnerButton;
	}

	/**
	 * Sets the button that opens a dialog if the active form field is a dropdown or list box
	 * 
	 * @param pButton The Button to be set.
	 */
	public void setSpinnerButton(Button pButton) { 
		this.mSpinnerButton = pButton;
	}
	
	/**
	 * Sets the container of the button that opens a dialog if the active form field is a dropdown or list box
	 * 
	 * @param pView The View to be set.
	 */
	public void setSpinnerButtonContainer(View pView) { 
		this.mSpinnerButtonContainer = pView;
	}	
	
	/**
	 * Returns the button that switches to the previous radio button in the active radio button group
	 * 
	 * @return Returns the button that switches to the previous radio button in the active radio button group
	 */
	public Button getRadiogroupPrevious() {
		return mRadiogroupPrevious;
	}

	/**
	 * Sets the button that switches to the previous radio button in the active radio button group
	 * 
	 * @param pButton The Button to be set.
	 */
	public void setRadiogroupPrevious(Button pButton) {
		this.mRadiogroupPrevious = pButton;
	}

	/**
	 * Returns the button that switches to the next radio button in the active radio button group
	 * 
	 * @return Returns the button that switches to the next radio button in the active radio button group
	 */
	public Button getRadiogroupNext() {
		return mRadiogroupNext;
	}

	/**
	 * Sets the button that switches to the next radio button in the active radio button group
	 * 
	 * @param pButton The Button to be set.
	 */
	public void setRadiogroupNext(Button pButton) {
		this.mRadiogroupNext = pButton;
	}	

	/**
	 * Returns the radio button that is visible if the active form field is a radio button
	 * 
	 * @return Returns the radio button that is visible if the active form field is a radio button
	 */
	public RadioButton getRadiobutton() {
		return mRadioButton;
	}

	/**
	 * Sets the radio button that is visible if the active form field is a radio button
	 * 
	 * @param pRadioButton The RadioButton to be set.
	 */
	public void setRadiobutton(RadioButton pRadioButton) {
		this.mRadioButton = pRadioButton;
	}

	/**
	 * Returns the active form fields group
	 * 
	 * @return Returns the active form fields group
	 */
	public PdfFormsGroup getFormsGroup() {
		return mFormsGroup;
	}

	/**
	 * Sets the active form fields group
	 * 
	 * @param pFormsGroup The PdfFormsGroup to be set.
	 */
	public void setFormsGroup(PdfFormsGroup pFormsGroup) {
		this.mFormsGroup = pFormsGroup;
	}
	
	/**
	 * Returns the active form field
	 * 
	 * @return Returns the active form field, or null if Form Filling mode is not active
	 */
	public PdfFormField getActiveFormField()
	{
		if(!mFormFillingModeActive)
		{
			return null;
		}
		else
		{
			return mActiveFormField;
		}
	}
	
	/**
	 * If Form Filling mode is active returns true else false
	 * 
	 * @return Returns true if Form Filling mode is active else false
	 */
	public boolean isFormFillingModeActive()
	{
		return mFormFillingModeActive;
	}

	/**
	 * Returns the next button
	 * 
	 * @return Returns the next button
	 */
	public Button getNextButton() {
		return mNextButton;
	}

	/**
	 * Sets the next button
	 * 
	 * @param pNextButton The Button to be set.
	 */
	public void setNextButton(Button pNextButton) {
		this.mNextButton = pNextButton;
	}
	
	/**
	 * Returns the skip button
	 * 
	 * @return Returns the skip button
	 */
	public ImageButton getSkipButton() {
		return mSkipButton;
	}

	/**
	 * Sets the skip button
	 * 
	 * @param mSkipButton The ImageButton to be set.
	 */
	public void setSkipButton(ImageButton mSkipButton) {
		this.mSkipButton = mSkipButton;
	}
	
	/**
	 * Returns the previous button
	 * 
	 * @return Returns the previous button
	 */
	public Button getPreviousButton() {
		return mPreviousButton;
	}

	/**
	 * Sets the previous button
	 * 
	 * @param pPreviousButton The Button to be set.
	 */
	public void setPreviousButton(Button pPreviousButton) {
		this.mPreviousButton = pPreviousButton;
	}
		
	/**
	 * Method that is called after orientation change was detected.
	 * Resets the form filling state and marks the listeners as not set up
	 */
	public void resetAfterRotation()
	{
		// The views from before rotation are gone, so the listener flag is cleared to attach
		// listeners to the new views.
		mFormFillingModeActive = false;
		mActiveFormField = null;
		mFormsGroup = null;
		mListenersActive = false;
	}
	
	/**
	 * Starts Form Filling mode for the active forms group: notifies the task start,
	 * shows the toolbar and sets up its listeners if necessary
	 * 
	 * @param retrieveFormFieldsValuesFromHandlerState true if the on-screen values of the active forms group should be initialized
	 */
	private void startFormFilling(boolean retrieveFormFieldsValuesFromHandlerState)
	{
		if(WorkstepDocumentHandler.mWorkstepDocument != null
				&& WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null
				&& WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo != null
				&& WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks != null)
		{
			if(mFormsGroup != null && mFormsGroup.getId() != null)
			{
				Task locTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks
				.getTaskById(mFormsGroup.getId());
				
				/*
				 * Notify listener, that the task will start
				 */
				SdkEventListenerWrapper.sharedInstance().onWillStartTask(locTask);
				
				if(retrieveFormFieldsValuesFromHandlerState)
				{
					mFormsGroup.initOnScreenValues();
				}
				
				if(mFormFillingBar != null)
					mFormFillingBar.setVisibility(View.VISIBLE);
				
				if(!mListenersActive)
				{
					setupFormFillingBarListeners();
				}
				
				mFormFillingModeActive = true;
			}
		}
	}

	/**
	 * Ends Form Filling mode
	 */
    public void endFormFilling()
	{
		// A second call is a no-op, so the dialog removal and keyboard hiding below run at most
		// once per session.
		if(!mFormFillingModeActive)
		{
			return;
		}
		else
		{
		    /*
		     * Store screen values for the active form field
		     */
			saveFormFieldValues();
			
			/*
			 * Reset selection state of active form field
			 */
			if(mActiveFormField != null)
			{
				mActiveFormField.setSelected(false);
			}
			
			/*
			 * Reset visibility of edit text
			 */
			if(mEditText != null)
			{
				mEditText.setVisibility(View.GONE);
	            
	            InputMethodManager imm = (InputMethodManager) AppContext.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(AppContext.mCurrentActivity.getWindow().getDecorView().getWindowToken(), 0);
			}
			
			/*
			 * Reset visibility of form filling bar
			 */
			if(mFormFillingBar != null)
				mFormFillingBar.setVisibility(View.GONE);
			
		    /*
		     * Remove combo box (60) and list box (59) dialogs
		     */
			AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_FORMFILLING_COMBOBOX); 
			AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_FORMFILLING_LISTBOX);
  
			/*
			 * Reset any mode related state variables
			 */
			mFormFillingModeActive = false;
			// mFormsGroup is kept on purpose; endFormFillingMode reads it right after this call to
			// decide whether to apply or discard.
			mActiveFormField = null;
			
			/*
			 * Clear any fields
			 */
			mEditText.setText(null);
		}
	}
		    	
    /**
     * Determine the next radio button in the active radio button group starting from the active radio button.
     * If no radio button can be found the first radio button of the group is returned
     * 
     * @return Returns the next radio button in the active radio button group starting from the active radio button.
     */
	public PdfFormField getNextRadioButton()  
    {  
    	// Returns null for anything but a radio button; callers pass that to
    	// activateFormFillingMode, which then returns without doing anything.
    	if(mFormsGroup == null || mFormsGroup.getFormFields() == null ||  
    			mActiveFormField == null || mActiveFormField.getType() != PdfFormFieldType.radioButton)   
    	{  
    		return null;  
    	}      	  

    	/*  
    	 * Return the first radio button that follows the active radio button. 
    	 */  
    	com.evberel.workstepcontroller.RadioButton currentRadioButton = (com.evberel.workstepcontroller.RadioButton) mActiveFormField; 
    	RadioButtonGroup currentRadioButtonGroup = mFormsGroup.getRadioButtonGroup(currentRadioButton.getGroupName());  

    	// Scans forward for the active button, then returns the one after it. With buttons A, B, C
    	// and B active, C is returned; with C active the loop ends and A is returned, so the order
    	// wraps.
    	boolean startReturning = false;  
    	for(com.evberel.workstepcontroller.RadioButton rb : currentRadioButtonGroup.getRadioButtons())  
    	{  
    		if(rb == currentRadioButton)  
    		{  
    			startReturning = true;  
    		}  
    		else if(startReturning)  
    		{  
    			return rb;  
    		}  
    	}  

    	/*  
    	 * If no next radio button in the group can be determined return first one  
    	 */  
    	return currentRadioButtonGroup.getRadioButtons().get(0);  
    }   
	
    /**
     * Determine the previous radio button in the active radio button group starting from the active radio button.
     * If no radio button can be found the last radio button of the group is returned
     * 
     * @return Returns the previous radio button in the active radio button group starting from the active radio button.
     */
    public PdfFormField getPreviousRadioButton()  
    {  
    	if(mFormsGroup == null || mFormsGroup.getFormFields() == null ||  
    			mActiveFormField == null || mActiveFormField.getType() != PdfFormFieldType.radioButton)   
    	{  
    		return null;  
    	}     

    	com.evberel.workstepcontroller.RadioButton currentRadioButton = (com.evberel.workstepcontroller.RadioButton) mActiveFormField;  
    	RadioButtonGroup currentRadioButtonGroup = mFormsGroup.getRadioButtonGroup(currentRadioButton.getGroupName());  

    	/*  
    	 * Return the first radio button that precedes the active radio button. 
    	 */  
    	boolean startReturning = false;  
    	// Same scan in reverse through a list iterator started at the end. With A, B, C and B
    	// active, A is returned; with A active the last button, C, is returned.
    	for(ListIterator<com.evberel.workstepcontroller.RadioButton> itr = currentRadioButtonGroup.getRadioButtons().listIterator(
    			currentRadioButtonGroup.getRadioButtons().size()); itr.hasPrevious(); )  
    	{  
    		com.evberel.workstepcontroller.RadioButton rb = itr.previous();  
    		if(rb == currentRadioButton)  
    		{  
    			startReturning = true;  
    		}  
    		else if(startReturning)  
    		{  
    			return rb;  
    		}  
    	}  

    	// With a single button in the group this returns the active button itself; the same holds
    	// for the forward variant.
    	return currentRadioButtonGroup.getRadioButtons().get(currentRadioButtonGroup.getRadioButtons().size() - 1);  
    }   
    
    /**
     * Determine the next form field in the active form fields group starting from the active form field.
     * If no form field can be found null is returned
     * 
     * @return Returns the next form field in the active form fields group starting from the active form field.
     */
	public PdfFormField getNextFormField() 
	{ 
    	if(mFormsGroup == null || mFormsGroup.getFormFields() == null)
    	{    
    		return null; 
    	} 

   		int formFieldsCount = mFormsGroup.getFormFields().size();  
   		// indexOf yields -1 when the active field is not in the group, so the scan then starts at
   		// index 0.
   		int i = mFormsGroup.getFormFields().indexOf(mActiveFormField);  

   		/*  
   		 * Return the first editable form field that follows the active form field,
   		 * skipping radio buttons of the active radio button group. 
   		 */  
    	while(++i < formFieldsCount)  
    	{  
    		PdfFormField pdfField = mFormsGroup.getFormFields().get(i);  
    		// Read-only fields are skipped, and so are radio buttons of the active button's own
    		// group, which are reached through the radio group buttons instead. With fields [radio
    		// g1, radio g1, text] and the first radio active, the text field is returned.
    		if(!pdfField.isReadonly() &&  
    				((mActiveFormField.getType() == PdfFormFieldType.radioButton && pdfField.getType() == PdfFormFieldType.radioButton) ?
    				!((com.evberel.workstepcontroller.RadioButton)mActiveFormField).getGroupName().equals(((com.evberel.workstepcontroller.RadioButton)pdfField).getGroupName()) : true))  
    		{  
    			return pdfField;  
    		}  
    	}  
    	return null; 
	} 
	

    /**
     * Determine the previous form field in the active form fields group starting from the active form field.
     * If no form field can be found null is returned
     * 
     * @return Returns the previous form field in the active form fields group starting from the active form field.
     */
	public PdfFormField getPreviousFormField() 
	{ 
    	if(mFormsGroup == null || mFormsGroup.getFormFields() == null)
    	{    
    		return null; 
    	} 

		// -1 when the active field is not in the list, and then the loop does not run and null is
		// returned.
		int i = mFormsGroup.getFormFields().indexOf(mActiveFormField);  

		/*  
		 * Return the first editable form field that precedes the active form field,
		 * skipping radio buttons of the active radio button group. 
		 */  
		while(--i >= 0)  
		{  
			PdfFormField pdfField = mFormsGroup.getFormFields().get(i);  
			if(!pdfField.isReadonly() &&  
					((mActiveFormField.getType() == PdfFormFieldType.radioButton && pdfField.getType() == PdfFormFieldType.radioButton) ?
					!((com.evberel.workstepcontroller.RadioButton)mActiveFormField).getGroupName().equals(((com.evberel.workstepcontroller.RadioButton)pdfField).getGroupName()) : true))  
			{  
				return pdfField;  
			}  
		}      
		return null; 
	} 
	
	/**
	 * Activates the specified form field and visualizes it on the toolbar
	 * 
	 * @param pPdfFormField The form field to be activated.
	 * @param pShowSelectionDialog If set to true the selection dialog for the activated form field is shown.
	 * @param pToggleValue If the activated form field is a check box or radio button it is checked or unchecked.
	 * @param pForceValueReset If true the on-screen values of the forms group are initialized when Form Filling mode starts.
	 */
	public void activateFormField(PdfFormField pPdfFormField, boolean pShowSelectionDialog, boolean pToggleValue, boolean pForceValueReset)
	{
		/*
		 * Store screen values for the active form field
		 */
		saveFormFieldValues();
		
		/*
		 * Reset selection state of active form field
		 */
		if(mActiveFormField != null)
		{
			mActiveFormField.setSelected(false);
		}
		
		/*
		 * Set new form field as the active form field
		 */
		pPdfFormField.setSelected(true);
		// The group is taken from the field, so activating a field from another group switches
		// mFormsGroup without restarting the mode; startFormFilling only runs when the mode is
		// off.
		mFormsGroup = pPdfFormField.getFormsGroup();
		mActiveFormField = pPdfFormField;
		
	    /*
	     * If Form Filling mode is not active set it up 
	     */
		if(!mFormFillingModeActive)
		{
			// Runs after mFormsGroup is set, because startFormFilling needs the group id to find
			// the task and does nothing while the group or its id is null.
			startFormFilling(pForceValueReset);
		}
		
		/*
		 * If desired toggle check box
		 */
		if(pToggleValue)
		{
			if(mActiveFormField.getType() == PdfFormFieldType.checkBox)
			{
				com.evberel.workstepcontroller.CheckBox checkBox = (com.evberel.workstepcontroller.CheckBox)mActiveFormField;
				checkBox.setCheckedOnScreen(!checkBox.isCheckedOnScreen());
			}
			/*
			 * ... or check radio button and uncheck the rest of its group
			 */
			else if(mActiveFormField.getType() == PdfFormFieldType.radioButton)
			{
				com.evberel.workstepcontroller.RadioButton radioButton = (com.evberel.workstepcontroller.RadioButton)mActiveFormField;
				RadioButtonGroup radioButtonGroup = mFormsGroup.getRadioButtonGroup(radioButton.getGroupName());
				
				// Unchecks every button of the group first so at most one stays checked after the
				// active one is set.
				radioButtonGroup.uncheckAll();
				radioButton.setCheckedOnScreen(true);
			}
		}
		
		/*
		 * Set state of check box according to active form field
		 */
		if(mActiveFormField.getType() == PdfFormFieldType.checkBox && mCheckBox != null)
		{
			com.evberel.workstepcontroller.CheckBox checkBox = (com.evberel.workstepcontroller.CheckBox)mActiveFormField;
			mCheckBox.setChecked(checkBox.isCheckedOnScreen());
			mFormFillingBar.requestFocus();
		}
		
		/*
		 * Set state of text edit according to active form field
		 */
		if(mActiveFormField.getType() == PdfFormFieldType.textBox && mEditText != null)
		{
			TextBox textBox = (TextBox)mActiveFormField;

			mEditText.setText(textBox.getValueOnScreen());
			mEditText.setSelection(mEditText.getText().length());
		}
		
		/*
		 * Set state of radio button according to active form field
		 */
		if(mActiveFormField.getType() == PdfFormFieldType.radioButton && mRadioButton != null)
		{
			com.evberel.workstepcontroller.RadioButton radioButton = (com.evberel.workstepcontroller.RadioButton)mActiveFormField;
			mRadioButton.setChecked(radioButton.isCheckedOnScreen());
			mFormFillingBar.requestFocus();
		}

		/*
		 * Set button and text of spinner according to active form field
		 */
		updateSpinnerTitle();
		
		/*
		 * Adjust visibility of edit text
		 */
		if(mEditText != null)
			mEditText.setVisibility(mActiveFormField.getType() == PdfFormFieldType.textBox ? View.VISIBLE : View.GONE);
		
		/*
		 * Adjust state of edit text
		 */
		if(mEditText != null && mActiveFormField.getType() == PdfFormFieldType.textBox)
		{
			TextBox textBox = (TextBox)mActiveFormField;
			
			int newInputType = mEditText.getInputType();
			// Password and multi-line are toggled as bit flags on the current input type, so other
			// bits set in the layout survive. For example a flag value already present stays set
			// when OR-ed, and AND with its complement clears only that bit.
			newInputType = textBox.isPassword() ? newInputType | InputType.TYPE_TEXT_VARIATION_PASSWORD :
				  												   newInputType & ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
			newInputType = textBox.isMultiLine() ? newInputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE :
				  												   newInputType & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			mEditText.setInputType(newInputType);
			
			// A max length of 0 or less means no limit; the else branch clears filters so a limit
			// from a previously active text box does not carry over.
			if(textBox.getMaxLength() > 0)
			{			
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(textBox.getMaxLength());
				mEditText.setFilters(FilterArray);
			}
			else
			{
				// remove existing input filters
				mEditText.setFilters(new InputFilter[0]);
			}
			
			mEditText.requestFocus();
			
			mEditText.setSelection(mEditText.getText().length());

			/*
			 * Show the soft keyboard for the text box
			 */
			InputMethodManager manager = (InputMethodManager) AppContext.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Both calls are made so the keyboard opens even when the implicit request alone is
			// ignored; endFormFilling hides it again.
			manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			manager.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
		}

		/*
		 * Adjust visibility of check box
		 */
		if(mCheckBox != null)
			mCheckBox.setVisibility(mActiveFormField.getType() == PdfFormFieldType.checkBox ? View.VISIBLE : View.GONE);
		
		
		/*
		 * Adjust visibility of spinner button
		 */
		if(mSpinnerButton != null && mSpinnerButtonContainer != null)
		{	
			// The spinner is shown only for non-empty list and combo boxes, matching
			// showSelectionDialog, which opens no dialog for an empty one.
			int visibility = ((mActiveFormField.getType() == PdfFormFieldType.listBox && !((ListBox) mActiveFormField).isEmpty())
					|| ((mActiveFormField.getType() == PdfFormFieldType.comboBox) && !((ComboBox) mActiveFormField).isEmpty())) 
					? View.VISIBLE : View.GONE;
			
			mSpinnerButtonContainer.setVisibility(visibility);
			mSpinnerButton.setVisibility(visibility);
		}
		
		/*
		 * Adjust visibility of radio button group next button
		 */
		if(mRadiogroupNext != null)
			mRadiogroupNext.setVisibility(mActiveFormField.getType() == PdfFormFieldType.radioButton ? View.VISIBLE : View.GONE);
		
		/*
		 * Adjust visibility of radio button group previous button
		 */
		if(mRadiogroupPrevious != null)
			mRadiogroupPrevious.setVisibility(mActiveFormField.getType() == PdfFormFieldType.radioButton ? View.VISIBLE : View.GONE);
		
		/*
		 * Adjust visibility of radio button
		 */
		if(mRadioButton != null)
			mRadioButton.setVisibility(mActiveFormField.getType() == PdfFormFieldType.radioButton ? View.VISIBLE : View.GONE);
		
		/*
		 * Adjust state of previous and next form field buttons
		 */
		enableDisableNavigationButtons();		
		
		/*
		 * Set visibility of skip button for the active forms group
		 */
		if(mFormsGroup != null)
		{
			// Guarded on the group but not on mSkipButton, unlike the other views here.
			mSkipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(mFormsGroup.getId()));
		}
		
		/*
		 * If selected show correct picker for the active form field
		 */
		if(pShowSelectionDialog)
			showSelectionDialog();
	}
	
	


	/**
	 * Sets the state of the navigation buttons according to the position of the active form field
	 */
	public void enableDisableNavigationButtons()
	{
		// Buttons are left in their previous state when the group has no fields.
		if(mFormsGroup != null && mFormsGroup.getFormFields() != null && mFormsGroup.getFormFields().size() != 0)
		{
			if(mPreviousButton != null)
			{
				boolean enable = getPreviousFormField() != null;
				mPreviousButton.setEnabled(enable);
			}

			if(mNextButton != null)
			{
				boolean enable = getNextFormField() != null;
				mNextButton.setEnabled(enable);
			}
		}
	}

	/**
	 * Updates the title of the spinner (dropdown and list box) based on the active form field's value
	 */
	public void updateSpinnerTitle()
	{
		if(mActiveFormField.getType() == PdfFormFieldType.listBox)
		{
			if(mSpinnerButton != null)
				mSpinnerButton.setText(((ListBox)mActiveFormField).getSpinnerTitle());
		}
		if(mActiveFormField.getType() == PdfFormFieldType.comboBox)
		{
			if(mSpinnerButton != null)
				mSpinnerButton.setText(((ComboBox)mActiveFormField).getSpinnerTitle());
		}
	}
	
	/**
	 * Sets the listeners of the visible views on the toolbar
	 */
	private void setupFormFillingBarListeners()
	{
		if(mSpinnerButton != null)
		{
			mSpinnerButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showSelectionDialog();
				}
			});
		}
		
		if(mCheckBox != null)
		{
			mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{            
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{         		
					// The listener outlives a single field, so the type check keeps a checkbox
					// event from writing into a field of another type.
					if(mActiveFormField.getType() == PdfFormFieldType.checkBox)
					{
						((com.evberel.workstepcontroller.CheckBox)mActiveFormField).setCheckedOnScreen(isChecked);
						notifyChangeListener(mActiveFormField);
					}
				}
			});
		}
		
		if(mFormFillingBar != null)
		{
			mFormFillingBar.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event)
				{				
					/*
					 * Space toggles the active check box or checks the active radio button
					 */
					if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_SPACE)
					{
						if(mActiveFormField.getType() == PdfFormFieldType.checkBox)
						{
							com.evberel.workstepcontroller.CheckBox checkbox = (com.evberel.workstepcontroller.CheckBox)mActiveFormField;
							checkbox.setCheckedOnScreen(!checkbox.isCheckedOnScreen());
							mCheckBox.setChecked(checkbox.isCheckedOnScreen());
							notifyChangeListener(mActiveFormField);
						}
						else if(mActiveFormField.getType() == PdfFormFieldType.radioButton)
						{
							com.evberel.workstepcontroller.RadioButton radioButton = (com.evberel.workstepcontroller.RadioButton)mActiveFormField;

							radioButton.setCheckedOnScreen(true);
							mRadioButton.setChecked(true);
							notifyChangeListener(mActiveFormField);
						}
					}
					/*
					 * Enter advances to the next form field or closes the toolbar
					 */
					else if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER)
					{
						if(getNextFormField() != null)
						{
							notifyNextFormFieldRequestedListener();
						}
						else
						{
							notifyCloseListener();
						}
					}
					
					return false;
				}
			});
		}
		
		if(mEditText != null)
		{
			mEditText.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event)
				{
					/*
					 * Enter in a single line text advances to the next form field or closes the toolbar
					 */
					if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER && mEditText.getLineCount() <= 1)
					{
						if(getNextFormField() != null)
						{
							notifyNextFormFieldRequestedListener();
						}
						else
						{
							notifyCloseListener();
						}
					}
					return false;
				}
			});
		}
		
		if(mRadioButton != null)
		{
			mRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{            
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					if(mActiveFormField.getType() == PdfFormFieldType.radioButton)
					{
						com.evberel.workstepcontroller.RadioButton radioButton = (com.evberel.workstepcontroller.RadioButton)mActiveFormField;
					
						// Unchecking all group members before writing keeps the group at most one
						// checked; the active button then takes the widget state.
						if(mRadioButton.isChecked())
						{
							RadioButtonGroup radioButtonGroup = mFormsGroup.getRadioButtonGroup(radioButton.getGroupName());
							radioButtonGroup.uncheckAll();
						}
						
						radioButton.setCheckedOnScreen(mRadioButton.isChecked());
						notifyChangeListener(mActiveFormField);
					}
				}
			});
		}
		
		// Set once so startFormFilling does not attach the listeners again; resetAfterRotation
		// clears it because new views need new listeners.
		mListenersActive = true;
	}
	
	/**
	 * Opens a dialog for selecting the value of a form field if the active form field is a dropdown or list box
	 */
	public void showSelectionDialog()
	{
		if(mActiveFormField.getType() == PdfFormFieldType.listBox)
		{
			if(mSpinnerButton != null)
			{
				// list box dialog
				AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_FORMFILLING_LISTBOX);
				
				if(((ListBox)mActiveFormField).isEmpty() == false)
				{
					AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_FORMFILLING_LISTBOX);
				}
			}
		}
		if(mActiveFormField.getType() == PdfFormFieldType.comboBox)
		{
			if(mSpinnerButton != null)
			{
				// combo box dialog
				AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_FORMFILLING_COMBOBOX);
				
				if(((ComboBox)mActiveFormField).isEmpty() == false)
				{
					AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_FORMFILLING_COMBOBOX);
				}
			}
		}
	}
	
	/**
	 * Stores the value of the active form field based on its type and the value on screen
	 */
	private void saveFormFieldValues()
	{	
		if(mActiveFormField == null)
			return;
		
		if(mActiveFormField.getType() == PdfFormFieldType.textBox)
		{	
			if(mEditText != null)
			{
				TextBox textBox = (TextBox)mActiveFormField;
				
				// The text is passed through check4XMLCharacters and written back to the EditText,
				// so what the user sees matches what is stored in the text box.
				String checkedString = CheckString.check4XMLCharacters(mEditText.getText().toString());
				mEditText.setText(checkedString);
				
				textBox.setValueOnScreen(mEditText.getText().toString());	
			}
		}								
	}
	
	
	/**
	 * Called after value of a Form Field has changed
	 * 
	 * @param pPdfFormField The Form Field whose value changed.
	 */
	public void notifyChangeListener(PdfFormField pPdfFormField)
	{
		if(pPdfFormField != null)
		{
			onFormFieldDataChanged(pPdfFormField);
		}
	}
	
	/**
	 * Triggers a call to onCloseTriggered()
	 */
	public void notifyCloseListener()
	{
		onCloseTriggered();
	}
	
	/**
	 * Triggers a call to onNextFormFieldRequested()
	 */
	public void notifyNextFormFieldRequestedListener()
	{
		onNextFormFieldRequested();
	}
	
	/*
	 * Called after the Dialog for a ComboBox was closed. 
	 */
	public void closeComboBoxDialog()
	{
		notifyChangeListener(mActiveFormField);
	
		updateSpinnerTitle();
		
		// combo box dialog
		AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_FORMFILLING_COMBOBOX); 
	}
	
	/*
	 * Sets the listeners of the Edit Text, Radio Button and List View for a ComboBox
	 */
	public void setupComboboxDialogListeners()
	{
		if(comboBoxDialogListView != null)
		{
			comboBoxDialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id)
				{	
					// Selecting a list item marks only that item selected on screen and clears the
					// custom value choice, then closes the dialog.
					FormFillingHandler.resetComboboxDialogSelection(position);
					
					if(comboBoxDialogRadioButton != null)
					{
						comboBoxDialogRadioButton.setChecked(false);
					}
					
					if(comboBoxDialogEditText != null)
					{
						comboBoxDialogEditText.clearFocus();
					}
					
					FormFillingHandler.this.closeComboBoxDialog();
				}
			});
		}

		if(comboBoxDialogEditText != null)
		{
			comboBoxDialogEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if(!hasFocus)
					{
						return;
					}
					else
					{
						if(comboBoxDialogEditText != null)
							comboBoxDialogEditText.setSelection(comboBoxDialogEditText.getText().length());
						
						if(comboBoxDialogRadioButton != null)
							comboBoxDialogRadioButton.setChecked(true);
						
						// A negative position selects the custom value, so every list item is
						// deselected.
						FormFillingHandler.resetComboboxDialogSelection(-1);
					}
				}
			});
			
			comboBoxDialogEditText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s)
				{}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					FormFillingComboBoxListAdapter formFillingComboBoxAdapter = 
						(FormFillingComboBoxListAdapter)comboBoxDialogListView.getAdapter();
					
					// Every keystroke in the custom field is stored as the combo box's custom
					// value on screen.
					formFillingComboBoxAdapter.getComboBox().setCustomValueOnScreen(comboBoxDialogEditText.getText().toString());		
				}
			});
			
			comboBoxDialogEditText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(comboBoxDialogRadioButton != null)
						comboBoxDialogRadioButton.setChecked(true);
					
					FormFillingHandler.resetComboboxDialogSelection(-1);
				}
			});
		}
		
		if(comboBoxDialogRadioButton != null)
		{
			comboBoxDialogRadioButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					FormFillingHandler.resetComboboxDialogSelection(-1);
					
					ComboBox comboBox = (ComboBox)FormFillingHandler.this.mActiveFormField;
					
					// Closes only when a non-empty custom value exists; an empty one keeps the
					// dialog open.
					if(comboBox.getCustomValueOnScreen() != null && comboBox.getCustomValueOnScreen().length() > 0)
					{
						FormFillingHandler.this.closeComboBoxDialog();
					}
				}
			});
		}
	}

	/*
	 * Resets the selection state of all items in the List View of a ComboBox
	 * 
	 * @param pPosition The position of the selected item, negative if the custom value is selected
	 */
	public static void resetComboboxDialogSelection(int pPosition)
	{	
		ListView listView = comboBoxDialogListView;
		
		if(listView == null)
		{
			return;
		}
		
		FormFillingComboBoxListAdapter formFillingComboBoxAdapter = (FormFillingComboBoxListAdapter)listView.getAdapter();
		
		// A negative position marks the custom value as selected; any position of 0 or more marks
		// the item at that position and deselects the rest.
		formFillingComboBoxAdapter.getComboBox().setCustomValueSelectedOnScreen((pPosition < 0 ? true : false));
		
		for(int i = 0; i < formFillingComboBoxAdapter.getCount(); i++)
		{
			ListBoxItem listBoxItem = (ListBoxItem)formFillingComboBoxAdapter.getItem(i);
			
			if(listBoxItem != null)
				listBoxItem.setSelectedOnScreen(i == pPosition);
		}
		
		if(pPosition < 0)
		{
			// Clears the list view's own check state, which setSelectedOnScreen alone does not
			// change.
			comboBoxDialogListView.clearChoices();
			comboBoxDialogListView.requestLayout();
		}
	}
	
	/**
	 * Ends Form Filling mode and either applies or discards the changes of the active forms group
	 * 
	 * @param pParam true to apply the changes of the forms group, false to discard them
	 * 
	 * @return Returns true if form filling mode was active else false
	 */
	public static boolean endFormFillingMode(boolean pParam)
	{		
		// Returns false both when the handler was never created and when the mode is off, so
		// callers can tell whether anything was ended.
		if(sFormFillingHandler == null || !sFormFillingHandler.isFormFillingModeActive())
		{
			return false;
		}
		
		if(AppMembers.sDocumentView != null)
		{
			/*
			 * Explicitly reset state of document view
			 */
			AppMembers.sDocumentView.unsetAktPdfFormField();
			AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.Nothing);
			AppMembers.sDocumentView.unsetAktRect();
			AppMembers.sDocumentView.unsetPictureRect();
		}
		
		/*
		 * Reset Form Filling mode
		 */
		sFormFillingHandler.endFormFilling();
		
		// Read after endFormFilling on purpose: endFormFilling has already written the text box's
		// on-screen value through saveFormFieldValues, so hasChangedOnScreen below sees the final
		// edit.
		PdfFormsGroup currentFormsGroup = sFormFillingHandler.getFormsGroup();
		
		if(AppContext.mCurrentDocumentImage != null)
		{
			// Runs after endFormFilling, so the group read just above is still the one being
			// edited: endFormFilling clears the active field but leaves mFormsGroup set, which is
			// what lets the apply/discard branch below find it.
			AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);
		}
		
		if(currentFormsGroup != null)
		{
			// Three outcomes: apply with changes sends the group to fillFormsGroup_v1, apply
			// without changes only continues auto-stepping, and discard resets the on-screen
			// values back from the stored ones.
			if(pParam && currentFormsGroup.hasChangedOnScreen())
			{
				fillFormsGroup_v1(currentFormsGroup, WorkstepDocumentHandler.mWorkstepDocument);
			}
			else if (pParam && !currentFormsGroup.hasChangedOnScreen()) {
				
				/*
				 * Continue auto-stepping when there is no action to perform
				 */
				
				AutoSteppingHandler.autoStepNext();
			}
			else if (!pParam)
			{
				sFormFillingHandler.getFormsGroup().initOnScreenValues();
			}
		}
		
		/*
		 * Update thumbnail view if mThumbnailListView is not NULL
		 */
		if(ThumbnailHandler.sharedInstance().mThumbnailListView != null)
			ThumbnailHandler.sharedInstance().mThumbnailListView.update();
		
		if(pParam)
		{		
			/*
			 * Notify listener, that the task was finished
			 */
			
			Task locTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks
			.getTaskById(currentFormsGroup.getId());
			
			SdkEventListenerWrapper.sharedInstance().didFinishTask(locTask);
		}
		
		return true;
	}
		
	public static void offlineFillFormsGroup(WorkstepWebserviceRequestData pWorkstepWebserviceRequestData)
	{
		/*
		 * Save modifications on mWorkstepDocument first
		 */
		SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = 
			WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
		
			// The current page's view state is saved before the offline fill so the stored
			// document includes it.
			WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, 
				docRefAndPageNumberForDocumentIndex.getValue(), docRefAndPageNumberForDocumentIndex.getKey());
		
		pWorkstepWebserviceRequestData.mWebServiceCall = WebServiceCall.FillFormsGroup_v2;

		if(!AppContext.isStandaloneApp())
		{
			pWorkstepWebserviceRequestData.generateTransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);
		}
		
		WorkstepDocumentHandler.mWorkstepDocument.setWorkstepWebserviceRequestData(pWorkstepWebserviceRequestData);
		
		// The fill is applied locally; the result is stored in sOfflineResult as if the server had
		// answered.
		WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.offlineFillFormsGroup(pWorkstepWebserviceRequestData.mFormsGroup);
		
		ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();
		
		WorkstepDocumentHandler.saveWorkstepDocument2FileWithNewName(WorkstepDocumentHandler.mWorkstepDocument);
		
		AppMembers.sOfflineResult = WebServiceResult.FilledFormsGroup_v1;
		
		if(!AppContext.isStandaloneApp())
		{
			DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
		}
	}
	
	public static void standaloneFillFormsGroup(final WorkstepWebserviceRequestData pWorkstepWebserviceRequestData)
	{
		final File workstepDirectory = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
		
		offlineFillFormsGroup(pWorkstepWebserviceRequestData);
		
		TextAnnotateHandler.offlineTextAnnotate(pWorkstepWebserviceRequestData, WorkstepDocumentHandler.mWorkstepDocument);
		
		// Copied before the worker thread starts, so later changes to the request data do not
		// alter what is written.
		final ArrayList textAnnotations = new ArrayList<>(pWorkstepWebserviceRequestData.mTextAnnotations);
		
		if(!textAnnotations.isEmpty())
		{
			// When annotations exist, the newest offline file name is dropped so the fill output
			// does not take a name from the annotation step.
			WorkstepDocumentHandler.mWorkstepDocument.mOfflineFilenames.pop();
		}
		
		final ArrayList<PdfFormField> pdfFormFields = pWorkstepWebserviceRequestData.mFormsGroup.getFormFields();
		
		DialogHelper.showProgressDialog(AppContext.mResources.getString(R.string.progressDialogFillFormsTitle), 
				AppContext.mResources.getString(R.string.progressDialogFillFormsMessage));
		
		(new Thread()
		{
			public void run()
			{
				try
				{					
					PdfDocument resultingPDF = StandaloneWorkstepHandler.getTextAnnotatedDocument(
							new File(workstepDirectory, WorkstepDocumentHandler.mWorkstepDocument.getPreviousOfflineFileName() + ".pdf"),
							WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, textAnnotations);
					
					ArrayList<PdfFormFieldValue> PdfFormFieldValueList = new ArrayList<PdfFormFieldValue>();
					
					PdfFormFieldValue PdfFormFieldValueInstance = null;
					
					for(PdfFormField currPdfFormField : pdfFormFields)
					{
						// Only changed, editable fields are written. A field of a type with no
						// branch below reuses the previous field's value object, and for the first
						// field it is null.
						if(!currPdfFormField.hasChanged() || currPdfFormField.isReadonly())
						{
							continue;
						}
						
						if(currPdfFormField instanceof TextBox)
						{
							PdfFormFieldValueInstance = new PdfFormFieldValueString();
							
							PdfFormFieldValueString.class.cast(PdfFormFieldValueInstance).mValue = ((TextBox) currPdfFormField).getValue();
						}
						else if (currPdfFormField instanceof com.evberel.workstepcontroller.RadioButton)
						{
							PdfFormFieldValueInstance = new PdfFormFieldValueRadioButton();
							
							PdfFormFieldValueRadioButton.class.cast(PdfFormFieldValueInstance).mSelectedRadioButtonId = currPdfFormField.getId();
						}
						else if (currPdfFormField instanceof ListBox)
						{
							PdfFormFieldValueInstance = new PdfFormFieldValueListBox();
							
							ArrayList<ListBoxItem> listBoxItems = ((ListBox) currPdfFormField).getItems();
							
							ArrayList<String> selectedValues = new ArrayList<String>();
							
							for(ListBoxItem currListBoxItem: listBoxItems)
							{
								if(currListBoxItem.isSelected())
								{
									selectedValues.add(currListBoxItem.getValue());
								}
							}
							
							PdfFormFieldValueListBox.class.cast(PdfFormFieldValueInstance).mSelectedItems = selectedValues;
						}
						else if (currPdfFormField instanceof ComboBox)
						{
							PdfFormFieldValueInstance = new PdfFormFieldValueComboBox();
							
							String selectedValue = "";
							
							if(((ComboBox) currPdfFormField).isCustomValueSelected())
							{
								selectedValue = ((ComboBox) currPdfFormField).getCustomValue();
							}
							else
							{
								// If several items are selected, the last one wins.
								for(ListBoxItem specialListBoxItem: ((ComboBox) currPdfFormField).getItems())
								{
									if(specialListBoxItem.isSelected())
									{
										selectedValue = specialListBoxItem.getValue();
									}
								}
							}
							
							PdfFormFieldValueComboBox.class.cast(PdfFormFieldValueInstance).mValue = selectedValue;
						}
						else if (currPdfFormField instanceof com.evberel.workstepcontroller.CheckBox)
						{
							PdfFormFieldValueInstance = new PdfFormFieldValueBool();
							
							PdfFormFieldValueBool.class.cast(PdfFormFieldValueInstance).mValue = ((com.evberel.workstepcontroller.CheckBox) currPdfFormField).isChecked();
						}
						
						PdfFormFieldValueInstance.mKey = currPdfFormField.getId();
						
						PdfFormFieldValueList.add(PdfFormFieldValueInstance);
					}
					
					File outputfile = new File(workstepDirectory, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");
					
					StandaloneWorkstepHandler.setFormFields(resultingPDF, WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, 
							true, PdfFormFieldValueList, true, outputfile);
					
					PdfDocument document = new PdfDocument(outputfile.getAbsolutePath(), WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword);
					
					int pageIndex = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex,
							WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
					BitmapReference bitmapRef = WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.get(pageIndex);
					String pathToFile = bitmapRef.getPath2File();
					
					// RenderPage takes a one-based page number, so the zero-based index is
					// increased by one.
					document.RenderPage(pageIndex + 1, bitmapRef.getDPI(), true, pathToFile);
					
					document.Close();
					
					// UI work is posted back to the main thread because this runs on a worker
					// thread.
					AppContext.mCurrentActivity.runOnUiThread(new Runnable()
					{	
						public void run()
						{
							DialogHelper.removeProgressDialog();
							
							DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
							
							/*
							 * Update thumbnail view if mThumbnailListView is not NULL
							 */
							if(ThumbnailHandler.sharedInstance().mThumbnailListView != null)
								ThumbnailHandler.sharedInstance().mThumbnailListView.update();
						}
					});
				}
				catch(Exception e)
				{
					e.printStackTrace();
					
					DialogHelper.removeProgressDialog();
								
					Bundle args = new Bundle();
					args.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
					args.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_fillforms_standalone_workstep));

					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, args);
					
					if(AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
					{
						AutoSteppingHandler.autoStepCanceled();
					}
					
					AppContext.mCurrentActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							WorkstepDocumentHandler.undoWorkstep_v1();
						}
					});
				}
			};
			
		}).start();
	}
	
	private static void fillFormsGroup_v1(PdfFormsGroup pActiveFormsGroup, WorkstepDocument pWorkstepDocument)
	{
		if(pWorkstepDocument == null)
			return;
		
		WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
		workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.FillFormsGroup_v2;
		workstepWebserviceRequestData.mFormsGroup = pActiveFormsGroup;
		workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;
		
    	// The request goes to the server only when online and the document is syncable; otherwise
    	// it is handled locally, through the standalone path when the app is standalone.
    	if(AppMembers.sIsOffline || !pWorkstepDocument.isNotSyncable())
    	{
    		if(AppContext.isStandaloneApp())
    		{
				standaloneFillFormsGroup(workstepWebserviceRequestData);
    		}
    		else
    		{
    			TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, pWorkstepDocument);
    			offlineFillFormsGroup(workstepWebserviceRequestData);
    		}
    	}
    	else
    	{
        	/*
        	 * Cancel old task first if necessary
        	 */
        	DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
            
            SIGNificantLog.d("FillFormsGroup_v1, start des backgroundtasks!");
            AppMembers.sOfflineResult = null;
            DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
            
            /*
			 * Use the id on the server here
			 */
            DocumentImage.mAsyncWebServiceTask.mWorkstepId = pWorkstepDocument.getWorkstepIdOnServer();
            
            /*
			 * Set credentials from pWorkstepDocument
			 */
            WebService.setAuthInRequestHeaderProperties(pWorkstepDocument.mURLpre, pWorkstepDocument.mServerUsername, pWorkstepDocument.mServerPassword, pWorkstepDocument, false);
        	/*
        	 * Set request header properties and custom query params
        	 */
            AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
            /*
    		 * Update webservice url with the URLpre of the workstep
    		 */
            AppMembers.sWebService.setURLpre(pWorkstepDocument.mURLpre);
            DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
            
            DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(((new TransactionInformation(pWorkstepDocument)).toXMLString()));
            
            DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogFillFormsMessage);;
			DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogFillFormsTitle);
			
            ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
    		workstepWebserviceRequestDataArrayList.add(workstepWebserviceRequestData);
    		
    		DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;
    		DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.FillFormsGroup_v2);
    	}
	}
	
	/**
	 * Ends Form Filling mode without applying the changes and steps to the next task
	 * 
	 * @return Returns true if form filling mode was active else false
	 */
	public static boolean skipFormsGroup()
	{
		boolean formFillingWasActive = endFormFillingMode(false);
		
		AutoSteppingHandler.autoStepNext();
		
		return formFillingWasActive;
	}
	
	/*
	 * Checks if the form fields contained in a FormsGroup are editable
	 * 
	 * @param pTask The task, which is associated with the FormsGroup
	 * 
	 * @return Returns true if there is at least one form field that is not read-only in the FormsGroup, which is associated to pTask
	 */
	
	public static boolean hasTaskEditableForm(Task pTask) {
		PdfFormsGroup group = getFormsGroupByTask(pTask);

		if (group == null)
			return false;

		for (PdfFormField f : group.getFormFields()) {
			if (f.isReadonly() == false)
				return true;
		}

		return false;
	}

	/*
	 * Receives a task as parameter and returns the associated PdfFormsGroup, if it exists.
	 * 
	 * @param pTask The task, which is associated with the FormsGroup
	 * 
	 * @return Returns the FormsGroup which is associated with pTask 
	 */
	public static PdfFormsGroup getFormsGroupByTask(Task pTask) {
		if (WorkstepDocumentHandler.mWorkstepDocument != null
				&& WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null
				&& WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPdfForms != null) {
			PdfForms forms = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPdfForms;

			if (forms.getPdfFormsGroups() != null) {
				for (PdfFormsGroup elem : forms.getPdfFormsGroups()) {
					if (elem.getId().equals(pTask.mID))
						return elem;
				}
			}
		}

		return null;
	}

	/**
	 * Called if the specified task is clicked in the tasks list view
	 * 
	 * @param pTask The task whose connected form fields group should be activated
	 * @param pShowSelectionDialog Not evaluated; the selection dialog of the activated form field is always shown.
	 * @param pSkipIfNone If true skips the group if no form field is editable.
	 * 
	 * @return Returns a pair that contains the docRefNumber and the pageNumber of the activated form fields group
	 */
	public static SIGNificantDataPair<Integer, Integer> taskClicked(final Task pTask, boolean pShowSelectionDialog, boolean pSkipIfNone)
	{
		SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = 
			new SIGNificantDataPair<Integer, Integer>(1, -1);
		
		/*
		 * Assume first field is on first page (of the first doc)
		 */
		int pageNumber = 0;
		int docRefNumber = 1;
		
		// Disabled tasks and locked documents only move to the task's page; no field is activated,
		// and the returned pair keeps page 0 and doc 1.
		if(pTask.mIsEnabled == false || SdkManager.sharedInstance().isDocumentLocked())
		{
			if(AppMembers.sDocumentView != null)
			{
				docRefAndPageNumberForDocumentIndex = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
			}
		
			pageNumber = pTask.getCorrespondingPage();
			
			// The pair's value holds a zero-based page and the task page is one-based, so page 3
			// matches value 2.
			if (docRefAndPageNumberForDocumentIndex.getValue() != pageNumber - 1)
			{
				AppContext.getDocumentImage().setPageBitmap(pageNumber-1,pTask.getDocRefNumber(),ZoomMode.FullPage);
			}
		}
		else
		{
			PdfFormsGroup group = getFormsGroupByTask(pTask);
			if (group != null) {
				/*
				 * Jump to first enabled field
				 */
				PdfFormField field = null;
				for (PdfFormField f : group.getFormFields()) {
					if (f.isReadonly() == false) {
						field = f;
						break;
					}
				}

				if (field == null) {
					// A group with no editable field is either skipped or only shown by navigating
					// to its first field, without entering form filling.
					if (pSkipIfNone) {
						skipFormsGroup();
					}
					else
					{
						field = group.getFirstFormField();
						
						int documentIndex = 
							WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference
							(field.getPositionPageIndex(), field.getDocRefNumber());
						
						if(AppMembers.sDocumentView.getCurrentItem() != documentIndex)
						{
							AppContext.getDocumentImage().setPageBitmap(field.getPositionPageIndex(), field.getDocRefNumber(), ZoomMode.FullKeep);
						}
						AppMembers.sDocumentView.navigateToRect(field.getScreenRect());
					}
				}
				else {
					// The second argument is always true, so the selection dialog is shown
					// whatever was passed as pShowSelectionDialog.
					activateFormFillingMode(field, true, false, true);

					pageNumber = group.getFirstFormField().getPositionPage();
					docRefNumber = group.getFirstFormField().getDocRefNumber();
				}
			}
		}
				
		return new SIGNificantDataPair<Integer, Integer> (docRefNumber, pageNumber);
	}
	
	/**
	 * Navigates to the specified form field and activates it in Form Filling mode
	 * 
	 * @param pFirstPdfFormField The form field that should be activated.
	 * @param pShowSelectionDialog If true the selection dialog of the activated form field is shown.
	 * @param pToggleValue If the form field is a check box or radio button it is checked or unchecked.
	 * @param pForceValueReset If true the on-screen values of the forms group are initialized when Form Filling mode starts.
	 */
	public static void activateFormFillingMode(PdfFormField pFirstPdfFormField, boolean pShowSelectionDialog, boolean pToggleValue, boolean pForceValueReset)
	{
		if(ThumbnailHandler.sharedInstance().mThumbnailListView != null)
		{
			ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
		}
		
		// Null arrives from the next, previous and radio group lookups when no target exists, so
		// the thumbnail list is still hidden but nothing is activated.
		if(pFirstPdfFormField == null)
		{
			return;
		}
		
		if(SdkManager.sharedInstance().isDocumentLocked())
		{
			return;
		}
		
		if(AppContext.mCurrentDocumentImage != null)
		{
			AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(false);
		}
		
		int documentIndex = 
			WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference
				(pFirstPdfFormField.getPositionPageIndex(), pFirstPdfFormField.getDocRefNumber());
		
		if(AppMembers.sDocumentView.getCurrentItem() != documentIndex)
		{
			AppContext.getDocumentImage().setPageBitmap(pFirstPdfFormField.getPositionPageIndex(), pFirstPdfFormField.getDocRefNumber(), ZoomMode.FullKeep);
		}
		
		AppMembers.sDocumentView.navigateToRect(pFirstPdfFormField.getScreenRect());
		
		if(AppMembers.sDocumentView.getCurView() != null)
		{
			AppMembers.sDocumentView.getCurView().mAktZoomMode = ZoomMode.FullKeep;
		}
		
		if(AppMembers.sDocumentView.getAktPdfFormField() != pFirstPdfFormField)
		{
			AppMembers.sDocumentView.setAktPdfFormField(pFirstPdfFormField);
		}

		// Calls the instance directly without sharedInstance, so it depends on
		// initializeFormFillingHandler having run.
		sFormFillingHandler.activateFormField(pFirstPdfFormField, pShowSelectionDialog, pToggleValue, pForceValueReset);
	}
	
    public static void init(DocumentImage documentImage)
    {
	    ImageButton FormFillingCancel = (ImageButton) documentImage.findViewById(R.id.FormFillingCancel);
	    if (FormFillingCancel != null)
	    {
	    	FormFillingCancel.setOnClickListener(new View.OnClickListener()
	        	 {
	    			@Override
	    			public void onClick(View v)
	    			{
	    				AutoSteppingHandler.autoStepCanceled();
	    				SdkManager.sharedInstance().endFormFillingMode(false);
	    			}
	        	 });
	     }
	     
	     ImageButton FormFillingOk = (ImageButton) documentImage.findViewById(R.id.FormFillingOk);
	     if (FormFillingOk != null)
	     {
	    	 FormFillingOk.setOnClickListener(new View.OnClickListener()
	    	 {
	    		 @Override
	    		 public void onClick(View v)
	    		 {
	    			 SdkManager.sharedInstance().endFormFillingMode(true);
	    		 }
	    	 });
	     }     
	     
	     ImageButton formFillingSkipButton = (ImageButton) documentImage.findViewById(R.id.FormFillingSkip);
	     if (formFillingSkipButton != null)
	     {
	    	 formFillingSkipButton.setOnClickListener(new View.OnClickListener()
	    	 {
	    		 @Override
	    		 public void onClick(View v)
	    		 {
	    			 SdkManager.sharedInstance().skipFormsGroup();
	    		 }
    		});
	     }
	     
	     Button FormFillingNext = (Button) documentImage.findViewById(R.id.FormFillingNext);
	     if (FormFillingNext != null)
	     {
	    	 FormFillingNext.setOnClickListener(new View.OnClickListener()
    		 {
	    		 @Override
	    		 public void onClick(View v)
	    		 {
	    			 onNextFormFieldRequested();
	    		 }
    		 });
	     } 
	     
	     Button FormFillingPrevious = (Button) documentImage.findViewById(R.id.FormFillingPrevious);
	     if (FormFillingPrevious != null)
	     {
	    	 FormFillingPrevious.setOnClickListener(new View.OnClickListener()
	    	 {
	    		 @Override
	    		 public void onClick(View v)
	    		 {
	    			 PdfFormField pdfFormField = FormFillingHandler.sFormFillingHandler.getPreviousFormField();
	    			 
	    			 if(pdfFormField != null)
	    			 {
	    				 AppMembers.sDocumentView.setAktPdfFormField(pdfFormField);
	    			 }
	    			 
	    			 // Activation still runs with a null field, and activateFormFillingMode then
	    			 // returns at once.
	    			 activateFormFillingMode(pdfFormField, true, false, true);
	    		 }
	    	 });
	     }  
	     
	     Button FormFillingRadiogroupNext = (Button) documentImage.findViewById(R.id.FormFillingRadiogroupNext);
	     if (FormFillingRadiogroupNext != null)
	     {
	    	 FormFillingRadiogroupNext.setOnClickListener(new View.OnClickListener()
    		 {
	    		 @Override
	    		 public void onClick(View v)
	    		 {
	    			 activateFormFillingMode(FormFillingHandler.sFormFillingHandler.getNextRadioButton(), true, false, true);
	    		 }
    		 });
	     } 
	     
	     Button FormFillingRadiogroupPrevious = (Button) documentImage.findViewById(R.id.FormFillingRadiogroupPrevious);
	     if (FormFillingRadiogroupPrevious != null)
	     {
	    	 FormFillingRadiogroupPrevious.setOnClickListener(new View.OnClickListener()
    		 {
	    		 @Override
	    		 public void onClick(View v)
	    		 {
	    			 activateFormFillingMode(FormFillingHandler.sFormFillingHandler.getPreviousRadioButton(), true, false, true);
	    		 }
    		 });
	     } 
    }
	
	/**
	 * Called when the activity is being destroyed
	 */
	public static void onDestroy()
	{
		// Dropping the instance makes the next sharedInstance call rebuild it with the new
		// activity's views.
		sFormFillingHandler = null;
	}
	
	
	/**
	 * Called after the data of a form field has changed. 
	 * Triggers a redraw of the document view
	 * 
	 * @param pPdfFormField The form field which has changed.
	 */
	public static void onFormFieldDataChanged(PdfFormField pPdfFormField)
	{		
		AppMembers.sDocumentView.invalidate();
	}
	
	/**
	 * Called if the user wants to close the tool bar
	 */
	public static void onCloseTriggered()
	{
		SdkManager.sharedInstance().endFormFillingMode(true);
	}
	
	/**
	* Called if the user wants to advance to the next form field
	*/
	public static void onNextFormFieldRequested()
	{
		PdfFormField pdfFormField = FormFillingHandler.sharedInstance().getNextFormField();
		
		if(pdfFormField != null)
		{
			AppMembers.sDocumentView.setAktPdfFormField(pdfFormField);
		}
		
		activateFormFillingMode(pdfFormField, true, false, true);
	}
}
