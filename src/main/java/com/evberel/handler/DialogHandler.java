/*
 * Builds and refreshes the app's Activity-managed dialogs, keyed by integer ids, and shows
 * fragment dialogs for the generic dialog types. onCreateDialog builds each dialog once per id
 * from the current dialog activity, or from the current activity when no dialog activity is set.
 * It sets the static title, message, views and buttons, and stores the EditTexts it creates in
 * instance fields. onPrepareDialog then fills in per-call content from the args Bundle and often
 * replaces the button click listeners, reading those same EditText fields. refreshAlertDialog
 * removes and re-shows a dialog by id so that both methods run again with new args. Reject text
 * and export filename survive a configuration change through
 * onRetainCustomNonConfigurationInstance and onLastDocumentViewData.
 */
package com.evberel.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.decoder.state.DecoderState;
import com.htc.pen.PenEvent;
import com.evberel.enums.AttachMode;
import com.evberel.enums.AttachType;
import com.evberel.enums.AuthentificationDialogType;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.EditMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.PictureAnnotationType;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.BrowserHelper;
import com.evberel.helper.CheckString;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.FilePathHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.licensing.LicenseDeviceRowItem;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkManager;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategory;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPAuthenticationHandler;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.local.SOPBluetoothCommunication;
import com.evberel.template.Template;
import com.evberel.template.TemplateDefinition;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.adapters.CategoryListAdapter;
import com.evberel.ui.adapters.FolderMoveListAdapter;
import com.evberel.ui.adapters.FormFillingComboBoxListAdapter;
import com.evberel.ui.adapters.IListAdapterListener;
import com.evberel.ui.adapters.LicenseListAdapter;
import com.evberel.ui.dialog.AllowingStateLossDialogFragment;
import com.evberel.ui.dialog.AuthentificationDialog;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.LicenseDialog;
import com.evberel.ui.dialog.LoadBulkloadXMLDialog;
import com.evberel.ui.dialog.PermissionsDialog;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.webservice.GetLicenseDetailsForUserResult;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareCreateWorkstepAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.SyncStateManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import repackage.okhttp3.OkHttpClient;

/**
 * Class DialogHandler handles all actions related to dialogs (creation, removing, refresh, ...).
 *
 */

public class DialogHandler extends AllowingStateLossDialogFragment {

	/**
	 * Upper bound on how many characters of a workstep or folder name go into the move-to-folder
	 * title; getMaxSizedDialogTitleExtra cuts longer names to this length and appends "...".
	 */
	private static final byte MAX_DOCUMENT_LENGTH_IN_TITLE = 16;

	/**
	 * Lazily created by getInstance and set back to null by onHandlerDestroy, so the next
	 * getInstance after a destroy builds a fresh handler with empty EditText fields.
	 */
	private static DialogHandler sDialogHandler;

	/**
	 * Public static color value that starts at Integer.MIN_VALUE; this class neither reads nor
	 * changes it.
	 */
	public static int sSOPPrimaryColor = Integer.MIN_VALUE;

	// Used to show the DialogFragments of showGenericDialog.
	private FragmentManager mFragmentManager;

	/**
	 * Replaced each time the progress case of onCreateDialog runs, so it refers to the most
	 * recently created progress dialog rather than to every one shown.
	 */
	public ProgressDialog mProgressDialog;

    /**
     * Password field of the read-password dialogs, created in onCreateDialog; the OK listeners set
     * in onPrepareDialog read it and then clear it so the password does not linger in the view.
     */
    EditText mDocumentPasswordEditText = null;
    /**
     * Password field of the invalid-password dialog; onPrepareDialog prefills it with the rejected
     * password from args before the user retries.
     */
    EditText mDocumentPasswordInvalidEditText = null;
	/**
	 * Filename field of the export or send dialog; onPrepareDialog prefills it and strips ".pdf",
	 * and onRetainCustomNonConfigurationInstance saves its text on a configuration change.
	 */
	EditText mDocumentExportFilenameEditText = null;
	/**
	 * Filename restored by onLastDocumentViewData after a configuration change; when non-empty it
	 * takes priority over the computed default in onPrepareDialog, and it is cleared once a
	 * filename is accepted.
	 */
	String mDocumentExportFilenameText = null;
	/**
	 * Reason field shared by the reject dialog and the agreement-rejected dialog; whichever of
	 * them was created last owns it.
	 */
	EditText mRejectEditText = null;
	/**
	 * Reject reason restored after a configuration change; onPrepareDialog writes it back into the
	 * field, and both reject buttons clear it so an old reason is not restored later.
	 */
	String mRejectText = null;
	/**
	 * Name field of the create-from-template dialog, filled with the template name by
	 * onPrepareDialog and read by its OK listener.
	 */
	EditText mCreateFromTemplateEditText = null;
	/**
	 * Name field of the save-as-template dialog; onPrepareDialog prefills it from the workstep
	 * label or name.
	 */
	EditText mSaveAsTemplateEditText = null;
	/**
	 * Folder name field from the folder-name layout; onPrepareDialog fills it with the old name
	 * when renaming or clears it when creating.
	 */
	EditText mFolderNameEditText = null;

	/**
	 * Category spinner of the folder-name dialog; stored even when categories are disabled and the
	 * spinner is hidden, because onPrepareDialog always sets its selection.
	 */
	Spinner mFolderCategorySelection = null;

	/**
	 * Last toast created by showToastIfNotAlreadyShown; it is reused while still visible instead
	 * of stacking a new one.
	 */
	private SIGNificantToast mHintToast = null;

	/**
	 * Get Instance of DialogHandler
	 */
	public static DialogHandler getInstance() {
		// No locking here; the first call creates the handler and later calls return the same one
		// until onHandlerDestroy clears it.
		if (sDialogHandler == null)
			sDialogHandler = new DialogHandler();
		return sDialogHandler;
	}

	/**
	 * Show DialogFragment with different dialogTypes. Alternative method to onCreateDialog
	 */
	public void showGenericDialog(GenericSimpleDialog.DialogType dialogType, Bundle args) {
        // SdkManager gets the first chance at every generic dialog type; when it reports the type
        // as handled, no fragment is created at all.
        boolean handled = SdkManager.sharedInstance().onShowDialog(dialogType);
        if (handled)
            return;
		// The args Bundle is handed to the fragment factory, which decides how the dialog text
		// uses it.
		AllowingStateLossDialogFragment dialogFragment = GenericSimpleDialog.newInstance(dialogType, args);
		// When setFragmentManager was never called, the FragmentManager is taken from the document
		// image activity on first use.
		if (mFragmentManager == null) {
			this.setFragmentManager(AppContext.getDocumentImage());
		}
		// Any exception while showing is printed and swallowed, so a failed show leaves no dialog
		// on screen and nothing is reported to the caller.
		try {
			// Every generic dialog is shown under the same tag "GenericErrorDialog", whatever its
			// type.
			dialogFragment.show(mFragmentManager.beginTransaction(), "GenericErrorDialog");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Alternative method to onCreateDialog
	 */
	public void showGenericDialog(GenericSimpleDialog.DialogType dialogType) {
        // Same flow as the Bundle overload, but the fragment is created without arguments.
        boolean handled = SdkManager.sharedInstance().onShowDialog(dialogType);
        if (handled)
            return;
		AllowingStateLossDialogFragment dialogFragment = GenericSimpleDialog.newInstance(dialogType);
		if (mFragmentManager == null) {
			this.setFragmentManager(AppContext.getDocumentImage());
		}
		try {
			dialogFragment.show(mFragmentManager.beginTransaction(), "GenericErrorDialog");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the FragmentManager of the given activity and hands it over to the document view.
	 * @param fragmentActivity the activity whose support FragmentManager is used
	 */
	public void setFragmentManager(FragmentActivity fragmentActivity) {
		// The same manager is also passed to the document view when one exists, so fragments shown
		// from either place use one back stack.
		mFragmentManager = fragmentActivity.getSupportFragmentManager();
		if (AppMembers.sDocumentView != null)
			AppMembers.sDocumentView.setFragmentManager(mFragmentManager);
	}

	/**
	 * Builds the dialog for a showDialog id. The Activity caches the result until removeDialog is
	 * called, so anything that changes between calls belongs in onPrepareDialog. Returns null for
	 * unknown ids and for several cases whose required state, such as the folder list, is missing;
	 * the Activity then shows nothing.
	 */
	public Dialog onCreateDialog(int id, Bundle args) {

		Dialog dialog = null;
		// Dialogs attach to the dialog activity when one is set and to the current activity
		// otherwise; onPrepareDialog and refreshAlertDialog make the same choice, so all three
		// work on the same Activity's dialog cache.
		Activity currentActivity = AppContext.mCurrentDialogActivity == null ? AppContext.mCurrentActivity
				: AppContext.mCurrentDialogActivity;

		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		Resources resources = AppContext.mResources;
		// Left and right padding applied to every EditText created below, so the fields line up
		// with the dialog text.
		int padding_left_right = AppContext.mResources.getDimensionPixelSize(R.dimen.editText_padding_left_right);

		switch (id) {
		// Credentials prompt for a template download that the server rejected; everything here
		// works on the running task in DocumentImage.sCurAsyncTask.
		case StaticIdentifier.DIALOG_SERVER_AUTHENTICATION_REQUIRED_ERROR_TEMPLATE: {
			// Without a running task there is no server URL for the title, so no dialog is built
			// and null is returned.
			if (DocumentImage.sCurAsyncTask == null) {
				break;
			}
            // The title names the server by the URL prefix of the task's web service, so the user
            // sees which server asks for credentials.
            builder.setTitle(String.format(resources.getString(R.string.dialog_server_credentialsTitle), DocumentImage.sCurAsyncTask.getWebService().getURLpre()));
			builder.setMessage(resources.getString(R.string.dialog_server_credentialsMessage));

			// Stored credentials prefill the fields; a missing preference gives null, which leaves
			// the field empty.
			String userName = AppContext.mPreferences.getString(resources.getString(R.string.pref_key_server_username), null);
			String password = AppContext.mPreferences.getString(resources.getString(R.string.pref_key_server_password), null);

			View layout = ((LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.serverauthentication, null);
			builder.setView(layout);
			EditText usernameEdit = (EditText) layout.findViewById(R.id.serverusername_dialog);
			usernameEdit.setText(userName);
			EditText passwordEdit = (EditText) layout.findViewById(R.id.serverpassword_dialog);
			passwordEdit.setText(password);

			// Cancel abandons the whole download: the template is removed by name, the task leaves
			// the thread pool and the web-service task list, and the static task reference is
			// cleared.
			builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    // This cast assumes the running task is a template download task; any other
                    // task type throws ClassCastException here.
                    Template currentTemplate = ((ConfigChangeAwareTemplateDownloadAsyncTask)
                            DocumentImage.sCurAsyncTask).mTemplateDownloadParameters.getTemplate();
					TemplateHandler.removeTemplate(currentTemplate.getName());

					// The task is removed from the thread pool first, then from the web-service
					// task list.
					ThreadPool.sharedInstance().remove(DocumentImage.sCurAsyncTask.mTaskID);
					DocumentImage.sCurAsyncTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.sCurAsyncTask);
					// Whatever removeAsyncWebServiceTask returned is overwritten here, so the
					// field always ends as null after cancel.
					DocumentImage.sCurAsyncTask = null;
					dialog.dismiss();
				}
			});

			// Try again takes the typed credentials, stores them on the template and in the
			// request headers, and puts the same task back into the thread pool.
			builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

                    // The stored server URL, or the default server URL when none is stored,
                    // decides below whether the typed credentials may be saved.
                    String storedServerUrl = AppContext.mPreferences.getString(resources.getString(R.string.pref_key_server_url),
                            resources.getString(R.string.pref_default_server4_url));
					EditText usernameEdit = (EditText) layout.findViewById(R.id.serverusername_dialog);

					// Fields looked up again from the layout; a missing view leaves the value null
					// instead of throwing.
					String username = null;
					if (usernameEdit != null)
						username = usernameEdit.getText().toString();

					EditText passwordEdit = (EditText) layout.findViewById(R.id.serverpassword_dialog);

					String password = null;
					if (passwordEdit != null)
						password = passwordEdit.getText().toString();

					// Whether to save comes from the preference, not from a checkbox in this
					// layout.
					boolean saveCheckbox = AppContext.mPreferences.getBoolean(
							resources.getString(R.string.pref_key_server_save_all_credentials),
                            resources.getBoolean(R.bool.pref_default_server_save_all_credentials));

                    // The password is logged only as "***" or null, never in clear text.
                    SIGNificantLog.d("DocumentImage, onCreateDialog, " +
                            "DIALOG_ServerAuthenticationRequiredError_Template, username vom dialog: " + username +
                            ", passwort: " + (password != null ? "***" : null) + ", save-checkbox: " + saveCheckbox);

                    // Exact class comparison, so only a template download task receives the
                    // credentials on its template; subclasses are skipped.
                    if (DocumentImage.sCurAsyncTask.getClass() == ConfigChangeAwareTemplateDownloadAsyncTask.class) {
                        Template template = ((ConfigChangeAwareTemplateDownloadAsyncTask)DocumentImage.sCurAsyncTask).
                                mTemplateDownloadParameters.getTemplate();
                        if (template != null) {
                            template.setServerUsername(username);
                            template.setServerPassword(password);
                        }
                    }

                    // Credentials are saved to preferences and marked persistent only when the
                    // task talks to the stored server and saving is enabled. Example: stored
                    // server A, task on server A, save on gives the true path; task on server B
                    // always gives the false path, so credentials for other servers are never
                    // saved.
                    if (CheckString.compareServerFromUrls(storedServerUrl, DocumentImage.sCurAsyncTask.getWebService().getURLpre())) {
                        if (saveCheckbox) {
                            AppContext.mPreferences.putString(resources.getString(R.string.pref_key_server_username),
                                    username);
                            AppContext.mPreferences.putString(resources.getString(R.string.pref_key_server_password),
                                    password);

                            WebService.setAuthInRequestHeaderProperties(DocumentImage.sCurAsyncTask.getWebService().getURLpre(),
                                    username, password, null, true);
                        }
                        else {
                            WebService.setAuthInRequestHeaderProperties(DocumentImage.sCurAsyncTask.getWebService().getURLpre(),
                                    username, password, null, false);
                        }
                    }
                    else {
                        WebService.setAuthInRequestHeaderProperties(DocumentImage.sCurAsyncTask.getWebService().getURLpre(),
                                username, password, null, false);
                    }
                    // in jedem Fall sollen request header properties am Webservice für nächsten Verbindungsversuch gesetzt werden
                    DocumentImage.sCurAsyncTask.getWebService().setRequestHeaderPropertiesAndCustomQueryParams(
                            SdkManager.sharedInstance().getRequestHeaderProperties(), AppMembers.sCustomQueryParams);
					// The same task object is queued again after its headers were updated, so the
					// retry carries the new credentials.
					ThreadPool.sharedInstance().enqueue(DocumentImage.sCurAsyncTask);
					dialog.dismiss();
				}
			});

			dialog = builder.create();
			break;
		}
		// Plain credentials prompt for the global web service; both buttons get null listeners
		// here, so they only dismiss unless onPrepareDialog replaces their click listeners.
		case StaticIdentifier.DIALOG_SERVER_AUTHENTICATION_REQUIRED_ERROR: {
			builder.setTitle(String.format(resources.getString(R.string.dialog_server_credentialsTitle), AppMembers.sWebService.getURLpre()));
			builder.setMessage(resources.getString(R.string.dialog_server_credentialsMessage));

			String userName = AppContext.mPreferences.getString(resources.getString(R.string.pref_key_server_username), null);
			String password = AppContext.mPreferences.getString(resources.getString(R.string.pref_key_server_password), null);

			View layout = ((LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.serverauthentication, null);
			builder.setView(layout);
			EditText usernameEdit = (EditText) layout.findViewById(R.id.serverusername_dialog);
			// Stored credentials prefill the fields at creation time; onPrepareDialog refreshes
			// only the title.
			usernameEdit.setText(userName);
			EditText passwordEdit = (EditText) layout.findViewById(R.id.serverpassword_dialog);
			passwordEdit.setText(password);

			builder.setNegativeButton(R.string.cancelText, null);

			builder.setPositiveButton(R.string.try_again, null);

			dialog = builder.create();
			break;
		}
		// Combo box picker for the form field that is currently active in FormFillingHandler.
		case StaticIdentifier.DIALOG_FORMFILLING_COMBOBOX: {
            PdfFormField formField = FormFillingHandler.sharedInstance().getActiveFormField();

			// When the active field is not a combo box the dialog stays null and nothing is shown.
			if (formField != null && formField.getType() == PdfFormFieldType.comboBox) {
                ComboBox comboBox = (ComboBox) FormFillingHandler.sharedInstance().getActiveFormField();

				View layout = ((LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.formfilling_combobox_dialog, null);

				builder.setView(layout);

				ListView listView = (ListView) layout.findViewById(R.id.listView1);

				if (listView != null) {

					// The adapter lists the combo box items; each row is checked when its item is
					// marked selected on screen, so reopening the dialog shows the pending choice.
					FormFillingComboBoxListAdapter dataAdapter = new FormFillingComboBoxListAdapter(comboBox);

					listView.setAdapter(dataAdapter);

					// Determine which values have selected on screen state and mark
					// them
					for (int i = 0; i < dataAdapter.getCount(); i++)
						listView.setItemChecked(i, ((ListBoxItem) dataAdapter.getItem(i)).isSelectedOnScreen());
				}

				// Views of this layout are published as static fields on FormFillingHandler before
				// setupComboboxDialogListeners runs, because those listeners read and update them.
				EditText editText = (EditText) layout.findViewById(R.id.editText1);

				FormFillingHandler.comboBoxDialogEditText = editText;
				FormFillingHandler.comboBoxDialogListView = listView;

				RadioButton radioButton = (RadioButton) layout.findViewById(R.id.radioButton1);
				FormFillingHandler.comboBoxDialogRadioButton = radioButton;
                FormFillingHandler.sharedInstance().setupComboboxDialogListeners();

                // Markierung des Auswahlfelds 'Manuelle Eingabe'
				if (editText != null) {
					// The custom entry row shows the combo box's pending custom value and whether
					// that value is the chosen one.
					editText.setText(comboBox.getCustomValueOnScreen());
				}
				if (radioButton != null) {
					radioButton.setChecked(comboBox.isCustomValueSelectedOnScreen());
				}

				// A non-editable combo box hides the custom entry row, so only the listed items
				// can be picked.
				if (!comboBox.isEditable()) {

					View createNewCustomValueView = layout.findViewById(R.id.customEntry);

					if (createNewCustomValueView != null) {
						createNewCustomValueView.setVisibility(View.GONE);
					}
				}

				// Only editable combo boxes get an OK button; it lets FormFillingHandler close the
				// dialog with the pending value.
				if (comboBox.isEditable()) {
					builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
                            FormFillingHandler.sharedInstance().closeComboBoxDialog();
						}
					});
				}

				dialog = builder.create();
			}

			break;
		}
		// List box picker: single-select boxes apply a choice at once, while multi-select boxes
		// collect choices and apply them on OK.
		case StaticIdentifier.DIALOG_FORMFILLING_LISTBOX: {
            PdfFormField formField = FormFillingHandler.sharedInstance().getActiveFormField();

			if (formField != null && formField.getType() == PdfFormFieldType.listBox) {
                ListBox listBox = (ListBox) FormFillingHandler.sharedInstance().getActiveFormField();

				if (!listBox.isMultiSelect()) {
					// Single choice starts checked at the first selected item; a click selects it
					// on the field, refreshes the spinner title, notifies form-fill listeners and
					// removes the dialog so it is rebuilt with the new selection next time.
					builder.setSingleChoiceItems(listBox.getItemTitles(), listBox.getFirstSelectedItemIndex(),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The field is fetched again at click time instead of reusing
									// the outer variable, so the click acts on whatever field is
									// active then.
									ListBox listBox = (ListBox) FormFillingHandler.sharedInstance()
											.getActiveFormField();

									listBox.setSelectedItem(which);
                                    FormFillingHandler.sharedInstance().updateSpinnerTitle();

									// Trigger update form fill listener
                                    FormFillingHandler.sharedInstance().notifyChangeListener(
                                            listBox);

									currentActivity.removeDialog(StaticIdentifier.DIALOG_FORMFILLING_LISTBOX);
								}
							});
				} else {
					// Multi choice only marks each item as selected on screen while boxes are
					// toggled; nothing is committed until OK.
					builder.setMultiChoiceItems(listBox.getItemTitles(), listBox.getSelectedItemsIndices(),
							new DialogInterface.OnMultiChoiceClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which, boolean isChecked) {
									ListBox listBox = (ListBox) FormFillingHandler.sharedInstance()
											.getActiveFormField();

									((ListBoxItem) listBox.getItems().get(which)).setSelectedOnScreen(isChecked);
								}
							});

					// OK refreshes the spinner title and notifies the listeners with the active
					// field, then removes the dialog so the next open starts from the field's
					// state.
					builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
                            FormFillingHandler.sharedInstance().updateSpinnerTitle();

							// Trigger update form fill listener
                            FormFillingHandler.sharedInstance().notifyChangeListener(
                                    FormFillingHandler.sharedInstance().getActiveFormField());

							currentActivity.removeDialog(StaticIdentifier.DIALOG_FORMFILLING_LISTBOX);
						}
					});

				}
			}

			// Unlike the combo box case, a dialog is created here even when the active field is
			// not a list box; it then has no items.
			dialog = builder.create();

			break;
		}
		// Progress dialog configured entirely from args: style, title, message, cancelability,
		// maximum and the id of the task it belongs to.
		case StaticIdentifier.DIALOG_PROGRESS_DIALOG: {
            // Passed to setProgressStyle below; ProgressDialog defines 0 as STYLE_SPINNER and 1 as
            // STYLE_HORIZONTAL, which the tinting code checks.
            int dialogNumber = args.getInt("progress_dialog_style");
			mProgressDialog = new ProgressDialog(currentActivity) {
                // ProgressDialog.onCreate passes its inflated layout to setView, so after
                // super.onCreate this field holds that layout and its progress bar can be looked
                // up.
                View mView;
				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
                    try {
                        ProgressBar progressBar = (ProgressBar) mView.findViewById(android.R.id.progress);
                        // The horizontal bar's drawable is tinted with SRC_IN; the spinner uses
                        // LightingColorFilter with a black multiplier, so every pixel becomes 0
                        // times its color plus the configured color, which is the configured color
                        // itself. Any failure is printed and the default colors stay.
                        if (dialogNumber == 1) {
                            progressBar.getProgressDrawable().setColorFilter(
                                    ContextCompat.getColor(AppContext.mContext, R.color.progressbar_color_horizontal)
                                    , PorterDuff.Mode.SRC_IN);
                        }
                        if (dialogNumber == 0) {
                            progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK,
                                    ContextCompat.getColor(AppContext.mContext, R.color.progressbar_color_indeterminate)));
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
				}

                @Override
                public void setView(View view) {
                    super.setView(view);
                    mView = view;
                }
            };
			mProgressDialog.setMessage(args.getString("progress_dialog_message"));
			mProgressDialog.setTitle(args.getString("progress_dialog_title"));
			mProgressDialog.setProgressStyle(dialogNumber);
			// The cancelable flag also decides below whether a cancel button exists.
			mProgressDialog.setCancelable(args.getBoolean("progress_dialog_cancelable"));

			// Only the task id is kept; the task is looked up from the thread pool at click time,
			// so a task that already finished is simply not found.
			final String taskId = args.getString("asyncTaskId");

			if (args.getBoolean("progress_dialog_cancelable")) {
				mProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getText(R.string.cancelText),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								AsyncTask task = ThreadPool.sharedInstance().get(taskId);
								if (task != null) {
									// cancel(false) does not interrupt a running background step;
									// AsyncTask then calls onCancelled instead of onPostExecute.
									boolean b = task.cancel(false);
									SIGNificantLog
											.d("ConfigChangeAwareAsyncTask, cancelbutton OnClickListener, canceled successfull: "
													+ String.valueOf(b));
								}
								// The progress dialog is removed through DialogHelper as well, in
								// addition to the dismiss above.
								DialogHelper.removeProgressDialog();
							}
						});
			}
			// A null format hides the "current/max" counter text under the bar.
			mProgressDialog.setProgressNumberFormat(null);
			// Maximum and start value apply only to the horizontal style; the spinner has no
			// range.
			if (args.getInt("progress_dialog_style") == ProgressDialog.STYLE_HORIZONTAL) {
				mProgressDialog.setMax(args.getInt("progress_dialog_max"));
				mProgressDialog.setProgress(0);
			}

			dialog = mProgressDialog;
			break;
		}
		// Delete warning for a workstep; all three buttons get null listeners here, and
		// onPrepareDialog installs remove and sync actions for the workstep passed in args.
		case StaticIdentifier.DIALOG_REMOVEWORKSTEP: {
			builder.setTitle(resources.getString(R.string.warning_generic));
			builder.setMessage(resources.getString(R.string.warning_workstep_unsynced));
			builder.setPositiveButton(R.string.okText, null);
			builder.setNegativeButton(R.string.cancelText, null);
			builder.setNeutralButton(R.string.opt_sync_title, null);

			dialog = builder.create();
			break;
		}
		// Confirms finishing the workstep; all open editors are closed before finishWorkstep_v1
		// runs, so no editor is still open when the workstep is finished.
		case StaticIdentifier.DIALOG_FINISHCONFIRM: {
			builder.setTitle(resources.getString(R.string.warning_generic));
			builder.setMessage(resources.getString(R.string.warning_workstep_finish));
			builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
					WorkstepDocumentHandler.finishWorkstep_v1(null);

				}
			});

			builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();
			break;
		}
		// Confirms undo; editors are closed first, in the same order as the finish confirmation.
		case StaticIdentifier.DIALOG_UNDOCONFIRM: {
			builder.setTitle(resources.getString(R.string.warning_generic));
			builder.setMessage(resources.getString(R.string.warning_workstep_undo));
			builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
					WorkstepDocumentHandler.undoWorkstep_v1();
				}
			});

			builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();
			break;
		}
		// Filename prompt for export or send; it needs a current workstep whose document has a
		// file path, otherwise null is returned and nothing is shown.
		case StaticIdentifier.DIALOG_ENTER_FILENAME_FOR_EXPORT_OR_SEND: {
			if (WorkstepDocumentHandler.mWorkstepDocument != null
					&& WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null
					&& WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() != null) {
				builder.setTitle(resources.getString(R.string.progressDialogSaveTitle));
				// The message shows the target folder with the emulated-storage part removed from
				// the path.
				builder.setMessage(String.format(resources.getString(R.string.progressDialogSaveMessage),
						FilePathHelper.removeEmulatedFromPath(WorkstepDocumentHandler.mWorkstepDocument.getDocument()
								.getFilePathOnly())));

				mDocumentExportFilenameEditText = new EditText(new ContextThemeWrapper(currentActivity,
						R.style.SignificantEditText));
				WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
				// Start text is the processed filename; onPrepareDialog replaces it on every show
				// and strips ".pdf".
				String processedFilename = workstepDocument.prepareProcessedPdfFilename(workstepDocument.getDocument()
						.getProcessedFilename());
				mDocumentExportFilenameEditText.setText(processedFilename);
				mDocumentExportFilenameEditText.setPadding(padding_left_right,
						mDocumentExportFilenameEditText.getPaddingTop(), padding_left_right,
						mDocumentExportFilenameEditText.getPaddingBottom());

				builder.setView(mDocumentExportFilenameEditText);

				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				// Empty listener: onPrepareDialog sets the OK button's own click listener, which
				// validates the filename before anything happens.
				builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				dialog = builder.create();
			}
			break;
		}
		case StaticIdentifier.DIALOG_WORKSTEPSERVERDATAMISSING: {
			builder.setTitle(resources.getString(R.string.error_generic));
			builder.setMessage(resources.getString(R.string.error_workstepserverdatamissing));
			builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();
			break;
		}
		// Reject reason prompt; Reject hands the typed reason to rejectWorkstep_v1 after closing
		// all editors.
		case StaticIdentifier.DIALOG_WORKSTEPREJECTMESSAGEINPUT: {
			builder.setTitle(resources.getString(R.string.dialog_workstep_rejectmessageinputTitle));
			builder.setMessage(resources.getString(R.string.dialog_workstep_rejectmessageinputMessage));

			mRejectEditText = new EditText(new ContextThemeWrapper(currentActivity, R.style.SignificantEditText));

			mRejectEditText.setPadding(padding_left_right,
				mRejectEditText.getPaddingTop(), padding_left_right, mRejectEditText.getPaddingBottom());

			builder.setView(mRejectEditText);

			builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.setPositiveButton(R.string.opt_reject_title, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The reason is read before the field and the retained text are cleared, so
					// the next reject dialog starts empty.
					String reason = mRejectEditText.getText().toString();
					mRejectText = null;
					mRejectEditText.setText(null);
                    WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
					WorkstepDocumentHandler.rejectWorkstep_v1(null, reason);
					dialog.dismiss();
				}
			});

			dialog = builder.create();
			break;
		}
		// Reports that the named template was already finished or rejected; OK moves on to the
		// next queued template.
		case StaticIdentifier.DIALOG_TEMPLATE_FINISHED_OR_REJECTED: {
			builder.setTitle(resources.getString(R.string.error_generic));
			// The template name comes from the args key "template_"; onPrepareDialog rewrites the
			// message with the current name on each show.
			builder.setMessage(String.format(resources.getString(R.string.error_template_rejected_or_finished),
                    args.getString("template_")));

			builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					TemplateHandler.loadNextTemplate();
				}
			});

			dialog = builder.create();

			break;
		}
		case StaticIdentifier.DIALOG_SIGNONPHONE_NO_INTERNET: {
			builder.setTitle(resources.getString(R.string.error_generic));
			builder.setMessage(resources.getString(R.string.error_network));
			builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();
			break;
		}
		// Agreement that must be answered before the workstep is used: accept, reject with a
		// reason, or close the document.
		case StaticIdentifier.DIALOG_WORKSTEP_AGREEMENT: {
			builder.setTitle(resources.getString(R.string.progressDialogAgreementTitle));
			// Text is picked for the device's default language code, for example "de" or "en".
			builder.setMessage(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepAgreement
					.getAgreement(Locale.getDefault().getLanguage()));

			// Set the OK button
			builder.setPositiveButton(android.R.string.yes, (dialogInterface, which) -> {
					// Accept removes the dialog instead of dismissing it, so a later show builds
					// it anew, and then passes an accepted agreement with an empty reason.
					AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_WORKSTEP_AGREEMENT);

					WorkstepDocumentHandler.processWorkstepAgreement(true, "");
			});

			// Set the Cancel button
			builder.setNegativeButton(R.string.dialog_workstep_rejectmessageinputTitle, (dialogInterface, which) -> {
					// Reject opens the reason dialog only when the agreement was not already
					// processed; in both cases this dialog is removed.
					if(!WorkstepDocumentHandler.workstepAgreementAlreadyProcessed()){
						currentActivity.showDialog(StaticIdentifier.DIALOG_WORKSTEP_AGREEMENT_REJECTED);
					}
					AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_WORKSTEP_AGREEMENT);
			});

			// The neutral button closes the document and also removes any progress dialog still
			// shown for loading it.
			builder.setNeutralButton(R.string.cancelText, (dialogInterface, which) -> {
					WorkstepDocumentHandler.closeCurrentDocument();

					AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_WORKSTEP_AGREEMENT);
					DialogHelper.removeProgressDialog();
			});

			dialog = builder.create();

			// Neither back nor an outside touch closes it, and the 0.95 dim almost hides the
			// document behind it until the user answers.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);

			Window window = dialog.getWindow();
			if(window != null)
				window.setDimAmount(0.95f);

			break;
		}
		// Reason prompt reached from the agreement's reject button; its cancel returns to the
		// agreement dialog.
		case StaticIdentifier.DIALOG_WORKSTEP_AGREEMENT_REJECTED: {
			builder.setTitle(resources.getString(R.string.dialog_workstep_rejectmessageinputTitle));
			builder.setMessage(resources.getString(R.string.dialog_workstep_rejectmessageinputMessage));

			mRejectEditText = new EditText(new ContextThemeWrapper(currentActivity, R.style.SignificantEditText));

			mRejectEditText.setPadding(padding_left_right,
					mRejectEditText.getPaddingTop(), padding_left_right, mRejectEditText.getPaddingBottom());

			builder.setView(mRejectEditText);

			builder.setNegativeButton(R.string.cancelText, (dialogInterface, which) -> {
				currentActivity.showDialog(StaticIdentifier.DIALOG_WORKSTEP_AGREEMENT);
				AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_WORKSTEP_AGREEMENT_REJECTED);
			});

			// Reject reads the reason, clears the field and retained text, closes editors, removes
			// itself and reports the agreement as rejected with that reason.
			builder.setPositiveButton(R.string.opt_reject_title, (dialogInterface, which) -> {
				String reason = mRejectEditText.getText().toString();
				mRejectText = null;
				mRejectEditText.setText(null);
				WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);

				AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_WORKSTEP_AGREEMENT_REJECTED);

				WorkstepDocumentHandler.processWorkstepAgreement(false, reason);
			});

			dialog = builder.create();

			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);

			Window window = dialog.getWindow();
			if(window != null)
				window.setDimAmount(0.95f);

			break;
		}
		// Built by LoadBulkloadXMLHandler; onPrepareDialog refreshes its view from shared
		// preferences.
		case StaticIdentifier.DIALOG_LOAD_BULKLOAD_XML: {
			dialog = LoadBulkloadXMLHandler.getLoadBulkloadDialog();

			break;
		}
		// Shown when a workstep changed elsewhere; refresh gets a null listener here, and
		// onPrepareDialog installs the reload action for the workstep in args.
		case StaticIdentifier.DIALOG_MIDAIR_COLLISION: {
			builder.setTitle(resources.getString(R.string.error_generic));
			builder.setMessage(resources.getString(R.string.error_midair_collision));

			builder.setPositiveButton(R.string.refreshText, null);

			builder.setNegativeButton(R.string.leaveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
			});

			dialog = builder.create();

			break;
		}
		// Offers to set a new unlock pattern; onPrepareDialog switches title and message between
		// the forgot and not-set variants.
		case StaticIdentifier.DIALOG_CREATE_PATTERN: {
			builder.setTitle(resources.getString(R.string.dialog_title_spectator_mode_forgot_password));
			builder.setMessage(resources.getString(R.string.pref_hint_spectator_change_password));
			builder.setNegativeButton(R.string.cancelText,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
			builder.setPositiveButton(R.string.pref_title_spectator_set_password, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LockPatternHandler.createPattern();
                    dialog.dismiss();
                }
            });
			dialog = builder.create();
			break;
		}
		// Info guide whose buttons store whether it should appear again: the negative button
		// stores false, the positive button true.
		case StaticIdentifier.DIALOG_INFOGUIDE: {
			builder.setTitle(resources.getString(R.string.dialog_infoguide_title));
			builder.setMessage(AppMembers.sInfoGuide);
			builder.setNegativeButton(R.string.dialog_infoguide_negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppContext.mPreferences.putBoolean(resources.getString(R.string.pref_key_showinfoguide), false);
                }
			});
			builder.setPositiveButton(R.string.dialog_infoguide_positiveButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
 					AppContext.mPreferences.putBoolean(resources.getString(R.string.pref_key_showinfoguide), true);
				}
			});

			dialog = builder.create();
			break;
		}
		// Store prompt: the negative button turns the prompt off in preferences, and the positive
		// button only dismisses unless onPrepareDialog replaces its listener.
		case StaticIdentifier.DIALOG_SHOW_APP_IN_STORE: {
			builder.setTitle(resources.getString(R.string.dialog_show_app_in_store_title));
			builder.setMessage(resources.getString(R.string.dialog_show_app_in_store_message,
					AppContext.mResources.getString(R.string.significant_app_name_standalone)));
			builder.setNegativeButton(R.string.dialog_infoguide_negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppContext.mPreferences.putBoolean(resources.getString(R.string.pref_key_show_app_in_store_add), false);
                }
			});
			builder.setPositiveButton(R.string.dialog_show_app_in_store_positiveButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();
			break;
		}
		// License activation form; the activate button does nothing here and only closes the
		// dialog.
		case StaticIdentifier.DIALOG_LICENSE_ACTIVATION: {
			builder.setTitle(resources.getString(R.string.opt_license_activation_title));
			builder.setView(AppContext.getLayoutInflater(true).inflate(R.layout.licenseactivation, null));
			builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
			builder.setPositiveButton(resources.getString(R.string.activateText),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog = builder.create();
			break;
		}
		// Confirms clearing the recent documents list; editors are closed before the link map file
		// is removed.
		case StaticIdentifier.DIALOG_CONFIRM_DELETE_RECENTLIST: {
			builder.setTitle(R.string.opt_remove_recentlist_title);
			builder.setMessage(R.string.remove_documentlist_confirmation);
			builder.setPositiveButton(R.string.remove_documentlist, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
					WorkstepDocumentHandler.removeRecentWorkstepDocumentLinkMapFile(true);
				}
			});
			builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissed through the document image activity rather than through the dialog
                    // interface.
                    AppContext.getDocumentImage().dismissDialog(StaticIdentifier.DIALOG_CONFIRM_DELETE_RECENTLIST);
                }
			});
			dialog = builder.create();
			break;
		}
		case StaticIdentifier.DIALOG_LICENSING: {
			dialog = LicenseHandler.getLicenseDialog();
			break;
		}
		// Root warning that can be acknowledged; the app keeps running.
		case StaticIdentifier.DIALOG_ROOT_DETECTED_WARNING: {
			builder.setTitle(resources.getString(R.string.warning_generic));
			builder.setMessage(resources.getString(R.string.root_detected_warning));
			builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();

			break;
		}
		// Root block: OK removes the dialog and finishes the activity, and the window behind turns
		// black.
		case StaticIdentifier.DIALOG_ROOT_DETECTED_PREVENT_USE: {
			builder.setTitle(resources.getString(R.string.warning_generic));
			builder.setMessage(resources.getString(R.string.root_detected_prevent_use));
			builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_ROOT_DETECTED_PREVENT_USE);
					AppContext.mCurrentActivity.finish();
				}
			});
			dialog = builder.create();

			AppContext.mCurrentActivity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

			// Not cancelable by back or outside touch, so OK is the only way out and it ends the
			// activity.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			break;
		}
		case StaticIdentifier.DIALOG_HOOKING_DETECTED: {
			builder.setTitle(resources.getString(R.string.warning_generic));
			builder.setMessage(resources.getString(R.string.hooking_detected));
			builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();

			break;
		}
        case StaticIdentifier.DIALOG_TRANSACTION_CODE: {
            dialog = TransactionCodeHandler.getTransactionCodeDialog();

            break;
        }
        // Attachment source chooser; cancel or back stops autostepping, and skip removes the
        // dialog and advances autostepping.
        case StaticIdentifier.DIALOG_ATTACHMENT_TYPE: {
            builder.setTitle(resources.getString(R.string.dialog_attachment_type_title));
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
                        AutoSteppingHandler.autoStepCanceled();
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton(R.string.skipText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_ATTACHMENT_TYPE);
                    if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
                        AutoSteppingHandler.autoStepNext();
                }
            });
            builder.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                    // Returning false lets back keep its default handling, so the dialog still
                    // closes after autostepping is canceled.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused))
                        AutoSteppingHandler.autoStepCanceled();

                    return false;
                }
            });
            String[] attachmentTypesArray = resources.getStringArray(R.array.attachment_typeArray);

            // Empty item listener: onPrepareDialog replaces the list adapter and item click
            // listener to match the task in args.
            builder.setItems(attachmentTypesArray, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog = builder.create();
            break;

        }
        // Attachment mode chooser; picking a mode stores it and processes the image from the
        // intent on a worker thread.
        case StaticIdentifier.DIALOG_ATTACHMENT_MODE: {
            builder.setTitle(resources.getString(R.string.dialog_attachment_mode_title))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
                                AutoSteppingHandler.autoStepCanceled();
                            dialog.dismiss();
                        }
                    }).setOnKeyListener(
                    new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK
                                    && (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused))
                                AutoSteppingHandler.autoStepCanceled();

                            return false;
                        }
                    }).setSingleChoiceItems(R.array.attachment_modeArray, -1,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The display array and the values array share indices, so the clicked
                            // position picks the value string; AttachMode.valueOf throws when that
                            // string is not an AttachMode constant.
                            AttachAndAppendHandler.mChosenAttachmentMode = AttachMode.valueOf(resources
                                    .getStringArray(R.array.attachment_modeValuesArray)[which]);
                            dialog.dismiss();

                            // Processing runs off the UI thread; finally removes the progress
                            // dialog on success and failure, and a failure also shows the
                            // cannot-be-loaded dialog.
                            new Thread(() -> {
                                try {
                                    DialogHelper.showProgressDialog(
                                            AppContext.mResources.getString(R.string.progressDialogAttachTitle),
                                            AppContext.mResources.getString(R.string.progressDialogAttachMessage));
                                    AttachAndAppendHandler.processImageFromIntent(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showGenericDialog(GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
                                } finally {
                                    DialogHelper.removeProgressDialog();
                                }
                            }).start();
                        }
                    });

            dialog = builder.create();
            break;
        }
        // Same chooser as the attachment type dialog for appending to a task; it offers only the
        // first two types.
        case StaticIdentifier.DIALOG_ATTACHMENT_MODE_APPEND_TASK: {
            builder.setTitle(resources.getString(R.string.dialog_attachment_type_title));

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
                        AutoSteppingHandler.autoStepCanceled();
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton(R.string.skipText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_ATTACHMENT_MODE_APPEND_TASK);
                    if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
                        AutoSteppingHandler.autoStepNext();
                }
            });
            builder.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused))
                        AutoSteppingHandler.autoStepCanceled();

                    return false;
                }
            });
            // copyOfRange(…, 0, 2) keeps entries 0 and 1 of the type array, so any later types are
            // not offered.
            String[] attachmentTypesArray = Arrays.copyOfRange(resources.getStringArray(R.array.attachment_typeArray), 0, 2);

            builder.setItems(attachmentTypesArray, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog = builder.create();
            break;

        }
		case StaticIdentifier.DIALOG_IN_APP_BILLING: {
			builder.setTitle(resources.getString(R.string.warning_generic));
			builder.setMessage(resources.getString(R.string.in_app_billing));
			builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();

			break;
		}
        // Picture annotation type chooser; onPrepareDialog supplies the adapter and the click
        // action.
        case StaticIdentifier.DIALOG_PICTURE_ANNOTATION_TYPE: {
            builder.setTitle(AppContext.mResources.getString(R.string.dialog_picture_annotation_type_title));
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
                        AutoSteppingHandler.autoStepCanceled();
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton(R.string.skipText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_PICTURE_ANNOTATION_TYPE);
                    if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
                        AutoSteppingHandler.autoStepNext();
                }
            });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused))
                        AutoSteppingHandler.autoStepCanceled();

                    return false;
                }
            });
            String[] pictureAnnotationTypesArray = resources.getStringArray(R.array.picture_annotation_typeArray);
            builder.setItems(pictureAnnotationTypesArray, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog = builder.create();
            break;

        }
        case StaticIdentifier.DIALOG_OUT_OF_PICTURE_MEMORY: {
            builder.setTitle(resources.getString(R.string.error_generic));

            builder.setMessage(resources.getString(R.string.error_outofpicturememory));
            builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog = builder.create();
            break;

        }
        // Rotation chooser: the three buttons rotate by 270, 180 and 90 degrees, and the list
        // choice decides the second argument.
        case StaticIdentifier.DIALOG_ROTATE: {
            builder.setTitle(R.string.dialog_rotate_type_title);
            View layout = ((LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.dialog_rotate_pages, null);
            builder.setView(layout);
            // Option 0 is checked by default; rotate gets false when option 0 is checked and true
            // for any other option.
            builder.setSingleChoiceItems(R.array.types_of_rotation, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);

            // Kept in a final local so the button listeners can read the checked option and
            // dismiss the dialog.
            final Dialog rotateDialog = dialog;
            ((ImageButton) layout.findViewById(R.id.rotateLeft)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((AlertDialog) rotateDialog).getListView().getCheckedItemPosition() == 0) {
                        RotateDocumentHandler.sharedInstance().rotate(270, false);
                    } else {
                        RotateDocumentHandler.sharedInstance().rotate(270, true);
                    }
                    rotateDialog.dismiss();
                }
            });
            ((ImageButton) layout.findViewById(R.id.rotateHalf)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((AlertDialog) rotateDialog).getListView().getCheckedItemPosition() == 0) {
                        RotateDocumentHandler.sharedInstance().rotate(180, false);
                    } else {
                        RotateDocumentHandler.sharedInstance().rotate(180, true);
                    }
                    rotateDialog.dismiss();
                }
            });
            ((ImageButton) layout.findViewById(R.id.rotateRight)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((AlertDialog) rotateDialog).getListView().getCheckedItemPosition() == 0) {
                        RotateDocumentHandler.sharedInstance().rotate(90, false);
                    } else {
                        RotateDocumentHandler.sharedInstance().rotate(90, true);
                    }
                    rotateDialog.dismiss();
                }
            });
            break;
        }
        // Confirms creating a template with a name that already exists; the message is formatted
        // with an empty name here, and onPrepareDialog fills in the real name and the button
        // actions.
        case StaticIdentifier.DIALOG_CONFIRM_TEMPLATE_NAME: {
            builder.setTitle(resources.getString(R.string.dialog_template_confirm_create_title));
            builder.setMessage(String.format(resources.getString(R.string.dialog_template_confirm_create_message), ""));
            builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton(R.string.previousFormField, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(resources.getString(R.string.okText), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog = builder.create();

            break;
        }
        // Template download error; the extra error text is optional and a missing value becomes an
        // empty string, so the format never prints "null".
        case StaticIdentifier.DIALOG_TEMPLATEDOWNLOAD_ERROR: {

            builder.setTitle(resources.getString(R.string.error_generic));
            String errorInfo = args.getString("template_addition_error_information");

            if (errorInfo == null)
                errorInfo = "";
            builder.setMessage(String.format(resources.getString(R.string.error_template_download),
                    args.getString("template_"), errorInfo));

            builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Acknowledging moves on to the next template, as in the finished-or-rejected
                    // dialog.
                    TemplateHandler.loadNextTemplate();
                }
            });

            dialog = builder.create();

            break;

        }
        // Asks for the name of a workstep created from a template; no dialog is built when the
        // template name is missing or empty.
        case StaticIdentifier.DIALOG_ENTER_WORKSTEP_NAME: {
            String templatename = args.getString("template_");

            if (templatename != null && !templatename.equals("")) {
                builder.setTitle(resources.getString(R.string.dialog_workstep_create_from_template_title));
                builder.setMessage(resources.getString(R.string.dialog_workstep_create_from_template_message));

                mCreateFromTemplateEditText = new EditText(new ContextThemeWrapper(currentActivity,
                        R.style.SignificantEditText));

                mCreateFromTemplateEditText.setPadding(padding_left_right, mCreateFromTemplateEditText.
                        getPaddingTop(), padding_left_right, mCreateFromTemplateEditText.getPaddingBottom());

                builder.setView(mCreateFromTemplateEditText);

                builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Creates the document with the typed name even when it is empty; onPrepareDialog
                // may replace this with a listener that requires a non-blank name.
                builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TemplateDefinition td = TemplateDefinition.useTemplate(
                                templatename, mCreateFromTemplateEditText.getText().toString());
                        TemplateHandler.createDocumentFromTemplateDefinition(td);

                    }
                });

                dialog = builder.create();
            }

            break;
        }
        // Save-as-template name prompt; it needs a current workstep with a file path, otherwise
        // null is returned.
        case StaticIdentifier.DIALOG_ENTER_TEMPLATE_NAME: {
            if (WorkstepDocumentHandler.mWorkstepDocument != null
                    && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null
                    && WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() != null) {
                builder.setTitle(resources.getString(R.string.dialog_template_create_title));
                builder.setMessage(resources.getString(R.string.dialog_template_create_message));

                mSaveAsTemplateEditText = new EditText(new ContextThemeWrapper(currentActivity, R.style.SignificantEditText));

                mSaveAsTemplateEditText.setPadding(padding_left_right, mSaveAsTemplateEditText.getPaddingTop(),
                        padding_left_right, mSaveAsTemplateEditText.getPaddingBottom());

                builder.setView(mSaveAsTemplateEditText);

                builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Empty listener: onPrepareDialog sets the OK button's own listener, which checks
                // the name and existing templates.
                builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                dialog = builder.create();
            }

            break;

        }
        // Template delete warning built for one template; onPrepareDialog recomputes the plural
        // from args.
        case StaticIdentifier.DIALOG_REMOVETEMPLATE: {
            builder.setTitle(resources.getString(R.string.warning_generic));

            String templatesDeleteMessage = resources.getQuantityString(R.plurals.warning_template_delete, 1);
            builder.setMessage(templatesDeleteMessage);

            builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            String okButtonText = resources.getString(R.string.okText);
            builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog = builder.create();

            break;

        }
        // Folder picker; returns null when the folder list is not loaded.
        case StaticIdentifier.DIALOG_MOVE_TO_FOLDER: {
            if (FolderHandler.sFolderList == null) {
                return null;
            }
            ArrayList<String> folderNames = new ArrayList<>(FolderHandler.sFolderList.getFolderNames());
            // "New folder" is always the last entry; the onPrepareDialog handler relies on that
            // position to open the folder-name dialog.
            folderNames.add(resources.getString(R.string.new_folder));
            // Placeholder title so the title view exists; onPrepareDialog sets the real title with
            // the document count.
            builder.setTitle("...");
            builder.setNeutralButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setItems(folderNames.toArray(new String[folderNames.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog = builder.create();
            break;
        }
        // Folder name and category dialog, used both to create and to rename folders.
        case StaticIdentifier.DIALOG_NAME_FOLDER: {
            builder.setTitle(resources.getString(R.string.dialog_enter_folder_name));
            View layout = AppContext.getLayoutInflater(true).inflate(R.layout.dialog_folder_name, null);
            builder.setView(layout);
            mFolderNameEditText = (EditText) layout.findViewById(R.id.dialog_folder_name);

            boolean categoriesEnabled = AppContext.mPreferences.getBoolean(
                    resources.getString(R.string.pref_key_enable_folder_category),
                    resources.getBoolean(R.bool.pref_default_enable_folder_category));
            Spinner categorySpinner = (Spinner) layout.findViewById(R.id.dialog_folder_label);
            mFolderCategorySelection = categorySpinner;
            // The category spinner is visible only when folder categories are enabled in
            // preferences; otherwise it is hidden but still stored.
            if (categoriesEnabled) {
                categorySpinner.setVisibility(View.VISIBLE);
                ArrayAdapter<String> adapter = new CategoryListAdapter(FolderHandler.sFolderCategories);
                adapter.setDropDownViewResource(R.layout.dialog_folder_name);
                mFolderCategorySelection.setAdapter(adapter);
            } else {
                categorySpinner.setVisibility(View.GONE);
            }

            builder.setNeutralButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog = builder.create();
            break;
        }
        // Multi-select over the worksteps of one folder with delete, move and cancel; returns null
        // when the lists, the folder or the folder's worksteps are missing.
        case StaticIdentifier.DIALOG_MULTISELECTION: {
            if (WorkstepDocumentHandler.mWorkstepDocumentList == null || FolderHandler.sFolderList == null) {
                return null;
            }
            builder.setTitle(resources.getString(R.string.dialog_multiselection));

            Folder folder = null;
            if (args.containsKey("folder")) {
                folder = (Folder) args.getParcelable("folder");
            }
            if (folder == null) {
                return null;
            }

            final ArrayList<Integer> selectedWorkstepIndices = new ArrayList<>();
            // The folder's worksteps are taken once here; the indices collected below refer to
            // this snapshot, so the deletions do not shift them.
            final ArrayList<WorkstepDocument> docsInFolder = FolderHandler.getWorkstepsInFolder(folder);
            String[] workstepNames = new String[docsInFolder.size()];
            for (int i = 0; i < docsInFolder.size(); i++) {
                workstepNames[i] = docsInFolder.get(i).mWorkstepName;
            }
            if (docsInFolder.isEmpty()) {
                return null;
            }

            // Checked positions are kept in click order. Example: check 2, check 0, uncheck 2
            // leaves [0].
            builder.setMultiChoiceItems(workstepNames, null, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        selectedWorkstepIndices.add(which);
                        return;
                    }
                    if (selectedWorkstepIndices.contains(which)) {
                        // remove the entry with this value, not the entry at this position
                        selectedWorkstepIndices.remove(Integer.valueOf(which));
                    }
                }
            });

            // Delete removes every checked workstep, refreshes the workstep list and then reports
            // the count, plus the name when exactly one was deleted.
            builder.setNegativeButton(R.string.context_opt_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle deletedInfo = new Bundle();
                    int deletedCount = 0;
                    if (!selectedWorkstepIndices.isEmpty()) {
                        deletedCount = selectedWorkstepIndices.size();
                        deletedInfo.putInt("HANDLED_OBJECT_COUNT", deletedCount);
                        if (deletedCount == 1) {
                            deletedInfo.putString("HANDLED_OBJECT_NAME",
                                    docsInFolder.get(selectedWorkstepIndices.get(0)).mWorkstepName);
                        }
                        for (Integer index : selectedWorkstepIndices) {
                            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(docsInFolder.get(index));
                        }
                        NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
                    }
                    // The dialog is removed, not only dismissed, so the next show starts with no
                    // checked items.
                    dialog.dismiss();
                    currentActivity.removeDialog(StaticIdentifier.DIALOG_MULTISELECTION);
                    if (deletedCount > 0) {
                        showGenericDialog(GenericSimpleDialog.DialogType.DELETED_OBJECTS, deletedInfo);
                    }
                }
            });

            builder.setNeutralButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    currentActivity.removeDialog(StaticIdentifier.DIALOG_MULTISELECTION);
                }
            });

            // Move collects the ids of the checked worksteps and opens the folder picker with them
            // under "workstepIdArray"; with nothing checked it just closes.
            builder.setPositiveButton(R.string.context_opt_move, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!selectedWorkstepIndices.isEmpty()) {
                        int count = selectedWorkstepIndices.size();
                        String[] workstepIds = new String[count];
                        for (int i = 0; i < count; i++) {
                            workstepIds[i] = docsInFolder.get(selectedWorkstepIndices.get(i)).getWorkstepId();
                        }
                        Bundle moveArgs = new Bundle();
                        moveArgs.putStringArray("workstepIdArray", workstepIds);
                        currentActivity.showDialog(StaticIdentifier.DIALOG_MOVE_TO_FOLDER, moveArgs);
                    }
                    dialog.dismiss();
                    currentActivity.removeDialog(StaticIdentifier.DIALOG_MULTISELECTION);
                }
            });

            dialog = builder.create();
            break;
        }
        // Category picker for a folder; returns null when categories or folders are not loaded,
        // and the title is a placeholder.
        case StaticIdentifier.DIALOG_SET_CATEGORY: {
            if (FolderHandler.sFolderCategories == null || FolderHandler.sFolderList == null) {
                return null;
            }
            ArrayList<String> categoryLabels = new ArrayList<>(FolderHandler.sFolderCategories.getCategoryLabels());
            builder.setTitle("...");
            builder.setNeutralButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setItems(categoryLabels.toArray(new String[categoryLabels.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog = builder.create();
            break;
        }
        // Rename-category dialog reusing the folder-name layout; onPrepareDialog replaces the
        // spinner adapter and wires the rename.
        case StaticIdentifier.DIALOG_RENAME_CATEGORY: {
            if (FolderHandler.sFolderCategories == null) {
                return null;
            }
            builder.setTitle(resources.getString(R.string.dialog_rename_foldercategory));
            View layout = AppContext.getLayoutInflater(true).inflate(R.layout.dialog_folder_name, null);
            builder.setView(layout);
            Spinner categorySpinner = (Spinner) layout.findViewById(R.id.dialog_folder_label);
            ArrayAdapter<String> adapter = new CategoryListAdapter(FolderHandler.sFolderCategories);
            adapter.setDropDownViewResource(R.layout.dialog_folder_name);
            categorySpinner.setAdapter(adapter);

            builder.setNeutralButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog = builder.create();
            break;
        }
        // Shared for added and renamed folders; only the title differs by id.
        case StaticIdentifier.DIALOG_FOLDER_SUCCESSFULLY_ADDED:
        case StaticIdentifier.DIALOG_FOLDER_SUCCESSFULLY_RENAMED: {
            builder.setTitle(resources.getString(id == StaticIdentifier.DIALOG_FOLDER_SUCCESSFULLY_ADDED ? R.string.title_folder_added : R.string.title_folder_renamed));
            // An empty message is set so AlertDialog creates its message view; without it a later
            // setMessage in onPrepareDialog would have no visible view.
            builder.setMessage("");
            builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.show_folder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog = builder.create();
            break;
        }
        // Password prompt for a protected PDF, shared by two ids; the buttons get their actions in
        // onPrepareDialog.
        case StaticIdentifier.DIALOG_READ_PASSWORD_REQUIRED_ERROR:
        case StaticIdentifier.DIALOG_STANDALONE_READ_PASSWORD_REQUIRED: {
            builder.setTitle(resources.getString(R.string.dialog_title_password_required));
            builder.setMessage(resources.getString(R.string.dialog_message_password_required));

            mDocumentPasswordEditText = new EditText(new ContextThemeWrapper(currentActivity, R.style.SignificantEditText));
            // 129 is InputType.TYPE_CLASS_TEXT (1) combined with TYPE_TEXT_VARIATION_PASSWORD
            // (128), so typed characters are masked.
            mDocumentPasswordEditText.setInputType(129);
            mDocumentPasswordEditText.setPadding(padding_left_right, mDocumentPasswordEditText.getPaddingTop(),
                    padding_left_right, mDocumentPasswordEditText.getPaddingBottom());

            builder.setView(mDocumentPasswordEditText);
            // Not cancelable, so the user has to choose OK or cancel and the listeners set in
            // onPrepareDialog always run.
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancelText, null);
            builder.setPositiveButton(R.string.okText, null);

            dialog = builder.create();
            break;
        }
        // Retry prompt after a wrong PDF password; onPrepareDialog prefills the rejected password.
        case StaticIdentifier.DIALOG_STANDALONE_INVALID_PASSWORD: {
            builder.setTitle(resources.getString(R.string.dialog_title_password_required));
            builder.setMessage(resources.getString(R.string.dialog_message_invalid_password));

            mDocumentPasswordInvalidEditText = new EditText(new ContextThemeWrapper(currentActivity,
                    R.style.SignificantEditText));
            mDocumentPasswordInvalidEditText.setInputType(129);
            mDocumentPasswordInvalidEditText.setPadding(padding_left_right,
                    mDocumentPasswordInvalidEditText.getPaddingTop(), padding_left_right,
                    mDocumentPasswordInvalidEditText.getPaddingBottom());

            builder.setView(mDocumentPasswordInvalidEditText);
            builder.setNegativeButton(R.string.cancelText, null);
            builder.setPositiveButton(R.string.try_again, null);

            dialog = builder.create();
            break;
        }
        // The phone is not paired; the positive button opens the system Bluetooth settings.
        case StaticIdentifier.DIALOG_SIGNONPHONE_DEVICE_NOT_PAIRED:{
            String title = resources.getString(R.string.signonphone_dialog_title_information);
            builder.setTitle(title);

            String message = resources.getString(R.string.signonphone_dialog_text_not_paired);
            builder.setMessage(message);

            final Activity curActivity = currentActivity;
            String toSettings = resources.getString(R.string.signonphone_dialog_button_to_settings);
            builder.setPositiveButton(toSettings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent myintent = new Intent();
                    myintent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    curActivity.startActivity(myintent);
                }
            });

            String cancel = resources.getString(R.string.cancelText);
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);

            dialog = builder.create();

            break;
        }
        // Pairing failed; like the not-paired dialog it offers the Bluetooth settings.
        case StaticIdentifier.DIALOG_SIGNONPHONE_CANNOT_PAIR:{
            String title = resources.getString(R.string.signonphone_dialog_title_information);
            builder.setTitle(title);

            String message = resources.getString(R.string.signonphone_dialog_text_cannot_pair);
            builder.setMessage(message);

            final Activity curActivity = currentActivity;
            String toSettings = resources.getString(R.string.signonphone_dialog_button_to_settings);
            builder.setPositiveButton(toSettings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent myintent = new Intent();
                    myintent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    curActivity.startActivity(myintent);
                }
            });

            String cancel = resources.getString(R.string.cancelText);
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);

            dialog = builder.create();

            break;
        }

        // Unpairing failed; again points to the Bluetooth settings.
        case StaticIdentifier.DIALOG_SIGNONPHONE_CANNOT_UNPAIR:{
            String title = resources.getString(R.string.signonphone_dialog_title_information);
            builder.setTitle(title);

            String message = resources.getString(R.string.signonphone_dialog_text_cannot_unpair);
            builder.setMessage(message);

            final Activity curActivity = currentActivity;
            String toSettings = resources.getString(R.string.signonphone_dialog_button_to_settings);
            builder.setPositiveButton(toSettings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent myintent = new Intent();
                    myintent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    curActivity.startActivity(myintent);
                }
            });

            String cancel = resources.getString(R.string.cancelText);
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setCancelable(true);

            dialog = builder.create();

            break;
        }
        // Connection error with a single acknowledge button.
        case StaticIdentifier.DIALOG_SIGNONPHONE_DEVICE_CANNOT_CONNECT:{
            String title = resources.getString(R.string.error_generic);
            builder.setTitle(title);

            String message = resources.getString(R.string.signonphone_dialog_text_cannot_connect);
            builder.setMessage(message);

            String okButtonText = resources.getString(R.string.okText);
            builder.setNeutralButton(okButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog = builder.create();

            break;
        }
        // Asks before unpairing the device passed under "unpair_device"; its display name goes
        // into the message, so args must hold it.
        case StaticIdentifier.DIALOG_SIGNONPHONE_DEVICE_DO_YOU_WANT_UNPAIR: {
            final SOPServerIdentifier serverIdentifier = args.getParcelable("unpair_device");
            String title = resources.getString(R.string.signonphone_dialog_title_unpair);
            builder.setTitle(title);
            String message = resources.getString(R.string.signonphone_dialog_text_unpair, serverIdentifier.getDisplayName());
            builder.setMessage(message);

            String okButtonText = resources.getString(R.string.okText);
            builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK sends the unpair request for that device.
                    SOPBluetoothCommunication.sharedInstance().sendUnPairRequest(serverIdentifier);
                }
            });

            String cancel = resources.getString(R.string.cancelText);
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog = builder.create();

            break;
        }
        // Dialog owned by SOPAuthenticationHandler; onPrepareDialog sets its state for this id.
        case StaticIdentifier.DIALOG_SIGNONPHONE_AUTHENTIFICATION_DIALOG: {
            dialog = SOPAuthenticationHandler.sharedInstance().getAuthentificationDialog();
            break;
        }
        // Folder delete warning; OK gets a null listener, and onPrepareDialog installs the removal
        // for the folder in args.
        case StaticIdentifier.DIALOG_REMOVE_FOLDER: {
            builder.setTitle(resources.getString(R.string.warning_generic));
            builder.setMessage(resources.getString(R.string.warning_folder_delete));
            builder.setPositiveButton(R.string.okText, null);
            builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog = builder.create();
            break;
        }
        // Delete warning for a sync-state entry; onPrepareDialog installs the removal.
        case StaticIdentifier.DIALOG_REMOVEWORKSTEP_BYSYNCSTATE: {
            builder.setTitle(resources.getString(R.string.warning_generic));
            builder.setMessage(resources.getString(R.string.warning_workstep_delete));
            builder.setPositiveButton(R.string.okText, null);
            builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog = builder.create();
            break;
        }
        // Session timeout dialog owned by SessionTimeOutHandler.
        case StaticIdentifier.DIALOG_WEB_SESSION_AUTHENTIFICATION_DIALOG: {

            dialog = SessionTimeOutHandler.getAuthentificationDialog();

            break;
        }
        case StaticIdentifier.DIALOG_APP_SESSION_AUTHENTIFICATION_DIALOG: {
            dialog = AppLockHandler.getAuthentificationDialog();
            break;
        }
        // Explains a denied camera permission and opens the app's system settings page.
        case StaticIdentifier.DIALOG_CAMERA_PERMISSION: {
            builder.setTitle(resources.getString(R.string.warning_generic));
            builder.setMessage(resources.getString(R.string.dialog_permissions_camera_denied));
            builder.setPositiveButton(R.string.dialog_permissions_to_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    GeneralUtils.openSystemApplicationSettings();
                }
            });

            dialog = builder.create();

            break;
        }
        case StaticIdentifier.DIALOG_EXTERNAL_STORAGE_PERMISSION: {
            builder.setTitle(resources.getString(R.string.permission_notGranted));
            builder.setMessage(resources.getString(R.string.storage_permission_missingHint));
            builder.setPositiveButton(R.string.dialog_permissions_to_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    GeneralUtils.openSystemApplicationSettings();
                }
            });

            dialog = builder.create();

            break;
        }
        case StaticIdentifier.DIALOG_STORAGE_DOWNLOAD_PERMISSION: {
            builder.setTitle(resources.getString(R.string.permission_notGranted));
            builder.setMessage(resources.getString(R.string.storage_download_permission_missingHint));
            builder.setPositiveButton(R.string.dialog_permissions_to_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    GeneralUtils.openSystemApplicationSettings();
                }
            });

            dialog = builder.create();

            break;
        }

        // Returned directly; PermissionsHandler owns this dialog.
        case StaticIdentifier.DIALOG_PERMISSIONS:
            return  PermissionsHandler.sharedInstance().getPermissionsDialog();
        default:
            break;
    }

		// Null for unknown ids and for cases whose preconditions failed, in which case the
		// Activity shows nothing.
		return dialog;
	}

	/**
	 * Prepare a created dialog before it is shown
	 * 
	 * @param id
	 *            The id of the dialog.
	 * @param dialog
	 *            The dialog.
	 * @param args
	 *            The dialog arguments, provided to showDialog(int, Bundle),
	 *            or null if none were provided. Do not modify this Bundle in
	 *            any way.
	 * 
	 */
	public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Casting to AlertDialog means every dialog prepared here must be one; the button lookups
		// below return null for buttons the dialog does not have.
		final AlertDialog alertDialog = (AlertDialog) dialog;
		Resources resources = AppContext.mResources;
        Activity currentActivity = AppContext.mCurrentDialogActivity == null ? AppContext.mCurrentActivity
                : AppContext.mCurrentDialogActivity;
		// Setting a Button's own click listener replaces AlertDialog's internal handler, so the
		// dialog no longer closes on click and the DialogInterface listener from onCreateDialog
		// stops running; each replaced listener dismisses by itself.
		Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		Button skipButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

		switch (id) {
		// Restores a reject reason kept across a configuration change into the new field.
		case 23: {
			if (mRejectText != null) {
				mRejectEditText.setText(mRejectText);
			}
			break;
		}
		// Removes the padding of the view around the combo box layout so the list fills the
		// dialog.
		case 60: {
			View layout = dialog.findViewById(R.id.comboboxDialogView);
			if (layout != null) {
				View parent = (ViewGroup) layout.getParent();
				if (parent != null)
					parent.setPadding(0, 0, 0, 0);
			}
			break;
		}
		// Remove-workstep prompt for the workstep in "processingWorkstepDocument": OK deletes it,
		// the neutral button syncs it instead.
		case 54: {
            final WorkstepDocument workstepToRemove = (WorkstepDocument) args.getParcelable("processingWorkstepDocument");
            if (workstepToRemove != null) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepToRemove);
                    }
                });

                skipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        WorkstepDocumentHandler.syncWorkstepDocument(workstepToRemove, true, true);
                    }
                });

                // A syncable workstep gets the unsynced warning and the sync button; otherwise the
                // plain delete warning is shown and the sync button hidden.
                if (workstepToRemove.isSyncable()) {
                    alertDialog.setMessage(resources.getString(R.string.warning_workstep_unsynced));
                    if (skipButton != null)
                        skipButton.setVisibility(View.VISIBLE);
                }
                else {
                    alertDialog.setMessage(resources.getString(R.string.warning_workstep_delete));
                    if (skipButton != null)
                        skipButton.setVisibility(View.GONE);
                }

            }
            break;
		}
		case 64: {
			// The mode decides the title and message below and is handed to
			// genericGetDocumentContent_v1 on OK.
			final DocumentContentNeeded4 save4Mode = (DocumentContentNeeded4) args.getSerializable("save4Mode");
			// The default applies only when the value has another type and the cast throws; a
			// missing key gives null, not True.
			EvberelBoolean overrideExistingFile = EvberelBoolean.True;
			try {
				overrideExistingFile = (EvberelBoolean) args.getSerializable("overrideExistingFile");
			} catch (Exception e) {
				// keep the default for a value of another type
			}

			if (save4Mode == DocumentContentNeeded4.SaveOnly) {
				alertDialog.setTitle(resources.getString(R.string.progressDialogSaveTitle));
				String path = FilePathHelper.removeEmulatedFromPath(WorkstepDocumentHandler.mWorkstepDocument.getDocument()
						.getFilePathOnly());
				alertDialog.setMessage(String.format(resources.getString(R.string.progressDialogSaveMessage), path));
			} else if (save4Mode == DocumentContentNeeded4.Save4Send) {
				alertDialog.setTitle(resources.getString(R.string.progressDialogSendTitle));
				if (args.getBoolean("isEnvelope")) {
					alertDialog.setMessage(resources.getString(R.string.progressDialogSendMessageEnvelope));
				} else {
					alertDialog.setMessage(resources.getString(R.string.progressDialogSendMessage));
				}
			} else if (save4Mode == DocumentContentNeeded4.Save4OpenWith) {
				alertDialog.setTitle(resources.getString(R.string.progressDialogOpenWithTitle));
				alertDialog.setMessage(resources.getString(R.string.progressDialogOpenWithMessage));
			} else if (save4Mode == DocumentContentNeeded4.Save4ViewIn) {
				alertDialog.setTitle(resources.getString(R.string.progressDialogViewInTitle));
				alertDialog.setMessage(resources.getString(R.string.progressDialogViewInMessage));
			}

			final EvberelBoolean overrideExisting = overrideExistingFile;
			// OK trims the name; blank input leaves the dialog open. A valid name clears the field
			// and retained text, becomes the processed filename and starts the content retrieval
			// for the mode. With no current workstep the dialog just closes.
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (WorkstepDocumentHandler.mWorkstepDocument != null) {
						String filename = mDocumentExportFilenameEditText.getText().toString().trim();
						if (!TextUtils.isEmpty(filename)) {
							mDocumentExportFilenameEditText.setText(null);
							mDocumentExportFilenameText = null;
							String processedFilename = WorkstepDocumentHandler.mWorkstepDocument
									.prepareProcessedPdfFilename(filename);
							WorkstepDocumentHandler.mWorkstepDocument.getDocument().setProcessedFilename(processedFilename);
							WorkstepDocumentHandler.genericGetDocumentContent_v1(save4Mode, overrideExisting);
							alertDialog.dismiss();
						}
						return;
					}
					alertDialog.dismiss();
				}
			});

			// Prefill order: text kept across a configuration change, then the workstep name for
			// an envelope from a template when saving or sending, otherwise the document's
			// processed filename.
			if (mDocumentExportFilenameText != null && mDocumentExportFilenameText.length() > 0) {
				mDocumentExportFilenameEditText.setText(mDocumentExportFilenameText);
			} else if (args.getBoolean("isEnvelope") && args.getBoolean("isFromTemplate")
					&& save4Mode != DocumentContentNeeded4.Save4OpenWith
					&& save4Mode != DocumentContentNeeded4.Save4ViewIn) {
				mDocumentExportFilenameEditText.setText(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName);
			} else {
				mDocumentExportFilenameEditText.setText(WorkstepDocumentHandler.mWorkstepDocument.getDocument()
						.getProcessedFilename());
			}

			// strip the ".pdf" extension from the shown filename
			if (mDocumentExportFilenameEditText.getText() != null
					|| mDocumentExportFilenameEditText.getText().toString().equals("")) {
				// Cuts at the last ".pdf" when it is not at the start. Example: "contract.pdf"
				// becomes "contract", "a.pdf.bak" becomes "a", and ".pdf" stays unchanged because
				// its index is 0.
				String filename = mDocumentExportFilenameEditText.getText().toString();
				int lastIndexOf = filename.lastIndexOf(".pdf");
				String baseName = lastIndexOf > 0 ? filename.substring(0, lastIndexOf) : filename;
				mDocumentExportFilenameEditText.setText(baseName);
			}
			break;
		}
		case 69: {
			if (DocumentImage.sCurAsyncTask == null) {
				break;
			}
			// The title is refreshed with the server of the current task, which can change between
			// shows.
			alertDialog.setTitle(String.format(resources.getString(R.string.dialog_server_credentialsTitle), 
                    DocumentImage.sCurAsyncTask.getWebService().getURLpre()));
			String userName = AppContext.mPreferences.getString(resources.getString(R.string.pref_key_server_username), null);
			String password = AppContext.mPreferences.getString(resources.getString(R.string.pref_key_server_password), null);

			View layout = ((LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.serverauthentication, null);

			EditText usernameEdit = (EditText) layout.findViewById(R.id.serverusername_dialog);
			usernameEdit.setText(userName);
			EditText passwordEdit = (EditText) layout.findViewById(R.id.serverpassword_dialog);
			passwordEdit.setText(password);

			break;
		}
		case 68: {

			// Credentials prompt for the global web service; the title names its server.
			alertDialog.setTitle(String.format(resources.getString(R.string.dialog_server_credentialsTitle), AppMembers.sWebService.getURLpre()));
			String userName = AppContext.mPreferences.getString(resources.getString(R.string.pref_key_server_username), null);
			String password = AppContext.mPreferences.getString(resources.getString(R.string.pref_key_server_password), null);

			View layout = ((LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.serverauthentication, null);

			EditText usernameEdit = (EditText) layout.findViewById(R.id.serverusername_dialog);
			usernameEdit.setText(userName);
			EditText passwordEdit = (EditText) layout.findViewById(R.id.serverpassword_dialog);
			passwordEdit.setText(password);

			// The waiting task is found again by this id at click time; the document is kept so
			// cancel can reset its upload state.
			final String taskIdServerAuthError = args.getString("asyncTaskId");
			final PDFDocument documentToUpload = args.getParcelable("pdfDocument");

			// OK applies the typed credentials to the waiting workstep, to preferences when saving
			// is checked, to the request headers, and then resumes every task that waits for
			// credentials.
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

                    AppContext.mPreferences.getString(resources.getString(R.string.pref_key_server_url),
                            resources.getString(R.string.pref_default_server4_url));
					EditText usernameEdit = (EditText) alertDialog.findViewById(R.id.serverusername_dialog);

					String username = null;
					if (usernameEdit != null)
						username = usernameEdit.getText().toString();

					EditText passwordEdit = (EditText) alertDialog.findViewById(R.id.serverpassword_dialog);

					String password = null;
					if (passwordEdit != null)
						password = passwordEdit.getText().toString();

					// Looked up in the queue, where the task waits; a null result still lets the
					// global header update below run.
					ConfigChangeAwareAsyncTask asyncTask = ThreadPool.sharedInstance().getFromQueue(taskIdServerAuthError);
					WorkstepDocument workstepDocument = null;

					if (asyncTask != null && asyncTask.mWorkstepDocument != null){
                        workstepDocument = asyncTask.mWorkstepDocument;
                    }

					// Unlike the template variant, saving is decided by the checkbox in the dialog
					// layout.
					CheckBox cb = (CheckBox) alertDialog.findViewById(R.id.checkBoxSave);
					boolean saveCheckbox = cb.isChecked();

                    SIGNificantLog.d("DocumentImage, onCreateDialog, " +
                            "DIALOG_ServerAuthenticationRequiredError, username vom dialog: " + username
                            + ", passwort: " + (password != null ? "***" : null) + ", save-checkbox: " + saveCheckbox);

					if (workstepDocument != null) {
						workstepDocument.mServerUsername = username;
						workstepDocument.mServerPassword = password;
						// Saved credentials are not tied to a session; unsaved ones are limited to
						// the current session id.
						if (saveCheckbox)
							workstepDocument.mUseCredentialsOnlyInSessionId = null;
						else
							workstepDocument.mUseCredentialsOnlyInSessionId = AppMembers.sSessionId;

						// The workstep on screen is saved together with the view state of the
						// current page; any other workstep is only written to file.
						if (workstepDocument == WorkstepDocumentHandler.mWorkstepDocument) {
							SIGNificantDataPair<Integer, Integer> pair = WorkstepDocumentHandler.mWorkstepDocument
									.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
							WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument,
								pair.getValue(), pair.getKey());
						}
						else {
							WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument);
						}
					}

					if (saveCheckbox) {
						AppContext.mPreferences.putString(resources.getString(R.string.pref_key_server_username),
								username);
						AppContext.mPreferences.putString(resources.getString(R.string.pref_key_server_password),
								password);

						WebService.setAuthInRequestHeaderProperties(AppMembers.sWebService.getURLpre(),
								username, password, workstepDocument, true);
					}
					else {
						WebService.setAuthInRequestHeaderProperties(AppMembers.sWebService.getURLpre(),
								username, password, workstepDocument, false);
					}

					// The task's own web service, the global web service and every queued task
					// waiting for credentials get the new headers before the pool starts again.
					if (asyncTask != null) {
						if (asyncTask.getWebService() != null) {
							asyncTask.getWebService().setRequestHeaderPropertiesAndCustomQueryParams(
                                    SdkManager.sharedInstance().getRequestHeaderProperties(), AppMembers.sCustomQueryParams);
                        }
					}

                    AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(
                            SdkManager.sharedInstance().getRequestHeaderProperties(), AppMembers.sCustomQueryParams);
                    if (asyncTask != null)
                        asyncTask.setWaitingForCredentials(false);
					// Only tasks that have a web service are released; others stay marked as
					// waiting.
					for (ConfigChangeAwareAsyncTask task : ThreadPool.sharedInstance().getTasksQueued()) {
						if (task.isWaitingForCredentials()) {
                            if (task.getWebService() != null) {
                                task.getWebService().setRequestHeaderPropertiesAndCustomQueryParams(
                                        SdkManager.sharedInstance().getRequestHeaderProperties(), AppMembers.sCustomQueryParams);
                                task.setWaitingForCredentials(false);
                            }
                        }
					}
					ThreadPool.sharedInstance().startTasks();
					alertDialog.dismiss();
				}
			});

			// Cancel fails the upload: it clears the task from the document maps, resets the
			// document, marks sync states as error, drops the workstep, shows the sync list and
			// removes all tasks waiting for credentials.
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					ConfigChangeAwareAsyncTask asyncTask = ThreadPool.sharedInstance().getFromQueue(taskIdServerAuthError);
					if (asyncTask != null)
						WorkstepDocumentHandler.removeDocumentFromHashMaps(asyncTask.mTaskID, asyncTask.mSyncStateId);
					if (documentToUpload != null) {
						documentToUpload.resetAfterUploadFailed();
					}
					if (asyncTask != null)
						SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(asyncTask.mSyncStateId, SyncState.error);

					if (asyncTask != null && asyncTask.mWorkstepDocument != null) {
						SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
							asyncTask.mWorkstepDocument.getWorkstepId(), SyncState.error);
						// The second argument false is passed on to
						// removeWorkstepDocumentFromListAndFile; the other call sites use the
						// one-argument form.
						WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(asyncTask.mWorkstepDocument, false);
					}

					DocumentImage.updateGlobalSyncState();
					NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
					ThreadPool.sharedInstance().removeWaitingForCredentialsTasksFromQueue();
					GeneralUtils.removeAsyncWebServiceTask(asyncTask);
					alertDialog.dismiss();
				}
			});

			break;
		}
		// The cast assumes onCreateDialog returned a TransactionCodeDialog for this id; its view
		// is refreshed on every show.
		case 94: {
			((TransactionCodeDialog) alertDialog).updateDialogView();
			break;
		}
		case 95: {
			((LoadBulkloadXMLDialog) alertDialog).updateDialogViewFromSharedPrefs();
			break;
		}
		// The same authentication dialog class serves three ids; each id sets its own state before
		// showing.
		case 96: {
			((AuthentificationDialog) alertDialog).setDialogState(AuthentificationDialogType.SessionAuthentification);
			break;
		}
		case 97: {
			((AuthentificationDialog) alertDialog).setDialogState(AuthentificationDialogType.AppSessionAuthentification);
			break;
		}
		case 106: {
			((AuthentificationDialog) alertDialog).setDialogState(AuthentificationDialogType.SignOnPhoneAuthentifcation);
			break;
		}
		// Refreshes the agreement text, since the workstep on screen can differ from when the
		// dialog was built.
		case 119: {
			alertDialog.setTitle(resources.getString(R.string.progressDialogAgreementTitle));
			alertDialog.setMessage(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepAgreement
					.getAgreement(Locale.getDefault().getLanguage()));
			break;
		}
		// Mid-air collision: OK drops the local copy and reloads the workstep from its server.
		case 52: {
			final WorkstepDocument docMidairCollision = (WorkstepDocument)args.getParcelable("processingWorkstepDocument");

			okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();

                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(docMidairCollision);

                    // Remove info and docids //
                    docMidairCollision.mWorkstepInfo = null;
                    // Cached info, image ids, offline files and annotation rectangles are cleared
                    // so nothing from the stale copy is reused by the reload.
                    docMidairCollision.mGetAllImageDocIds = true;
                    docMidairCollision.mBitmapRefVector = null;
                    docMidairCollision.removeOldOfflineFiles();
                    docMidairCollision.mOfflineFilenames.clear();
                    docMidairCollision.mImagesDownloadCompleted = false;
                    docMidairCollision.mHasAnyImageDocIdLoaded = false;
                    docMidairCollision.mRects = new ArrayList<>();
                    docMidairCollision.mPictureRects = new ArrayList<>();
                    docMidairCollision.mReadingRects = new ArrayList<>();
                    docMidairCollision.setTextAnnotations(new ArrayList<>());
                    docMidairCollision.reset(true, true);

                    // Reload //
                    Bundle serverBundle = CheckString.splitUrlPre(docMidairCollision.mURLpre,
                            AppContext.mResources.getString(R.string.pref_default_server4_url));

                    String protocol = serverBundle.getString("protocol");
                    String server = serverBundle.getString("server");
                    String port_string = serverBundle.getString("port");
                    // A port that is missing, empty or not a number becomes 0. Example: "8443"
                    // gives 8443, "abc" gives 0.
                    int port = 0;
                    if (port_string != null && !port_string.isEmpty()) {
                        try {
                            port = Integer.parseInt(port_string);
                        }
                        catch (Exception e) {
                            port = 0;
                        }
                    }
                    String path = serverBundle.getString("path");

                    ArrayList<String> idList = new ArrayList<String>();
                    idList.add(docMidairCollision.getWorkstepIdOnServer());

                    ArrayList<Folder> folderList = new ArrayList<>();
                    folderList.add(docMidairCollision.mFolder);

                    // Reloaded by its server-side id into its previous folder.
                    WorkstepDocumentHandler.loadWorkstepsFromNewWorkstepList(idList, folderList,
                            server, port, protocol, path, false);

                    // When the collided workstep is the one on screen, the screen is reloaded too.
                    if (docMidairCollision.getWorkstepId().equals(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId())) {
                        WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
                    }
                }
            });

            break; 
		}
		case 72: {

			// OK saves the current workstep as a template under the trimmed name; an existing name
			// goes to the confirmation dialog 109 first.
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String templateName = mSaveAsTemplateEditText.getText().toString().trim();

					if (!TextUtils.isEmpty(templateName) && WorkstepDocumentHandler.mWorkstepDocument != null) {
						Bundle backendSettings = CheckString.splitUrlPre(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, 
                                resources.getString(R.string.pref_default_server4_url));

						// A workstep URL that cannot be split closes the dialog and shows the
						// filename error toast.
						if (backendSettings == null) {
							alertDialog.dismiss();
							showToastIfNotAlreadyShown(resources.getString(R.string.dialog_export_send_filename_error),
								Toast.LENGTH_SHORT);
							return;
						}

						// Port stays 0 when the split gives no port.
						int port = 0;
						if (backendSettings.getString("port") != null && backendSettings.getString("port").length() > 0) {
							port = Integer.parseInt(backendSettings.getString("port"));
						}

						TemplateDefinition td = new TemplateDefinition(backendSettings.getString("protocol"), 
                                backendSettings.getString("server"), port, backendSettings.getString("path"),
                                WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer(), templateName);

						InputMethodManager inputManager = (InputMethodManager) AppContext.mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE);

						// The keyboard is hidden before the dialog closes or the confirmation
						// opens.
						inputManager.hideSoftInputFromWindow(mSaveAsTemplateEditText.getWindowToken(), 0);

						boolean nameInUse = false;
						// A name is taken when sTemplatesList holds an entry under it; an empty or
						// missing list means no conflict.
						if (TemplateHandler.sTemplatesList != null && !TemplateHandler.sTemplatesList.isEmpty()) {
							Template existing = TemplateHandler.sTemplatesList.getParcelable(templateName);
							if (existing != null) {
								nameInUse = true;
							}
						}
						if (nameInUse) {
							alertDialog.dismiss();
							Bundle confirmationArgs = new Bundle();
							confirmationArgs.putParcelable("templateToCreate", td);
							currentActivity.showDialog(109, confirmationArgs);
							return;
						} else {
							ArrayList<TemplateDefinition> newTemplates = new ArrayList<>();
							newTemplates.add(td);

							TemplateHandler.processTemplatesFromIntent(newTemplates);
							alertDialog.dismiss();
						}

					}

                    // Runs also when the name was blank and the dialog stayed open, so the drawer
                    // switches to the template list either way.
                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TemplateList);
                }
            });

			if (WorkstepDocumentHandler.mWorkstepDocument != null &&
                    WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null) {
				// Prefill uses the workstep label, or the workstep name when the label is null,
				// empty or only whitespace.
				if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepLabel)) {
					mSaveAsTemplateEditText.setText(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName);
				} else {
					mSaveAsTemplateEditText.setText(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepLabel);
				}
			} else{
				mSaveAsTemplateEditText.setText("");
			}
			// Force to show virtual keyboard:
			alertDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			break;
		}
		case 126: {
			// The message is rewritten with the template name from args on each show.
			final String templateName = args.getString("template_");
			alertDialog.setMessage(String.format(resources.getString(R.string.error_template_rejected_or_finished), templateName));

			break;
		}
		// Create-from-template prompt prepared for the template named in args.
		case 74: {
			String templatename = args.getString("template_");

			// Without loaded templates the OK button keeps its create-time behavior.
			if (TemplateHandler.sTemplatesList == null || TemplateHandler.sTemplatesList.isEmpty()) {
				break;
			}

			Template template = TemplateHandler.sTemplatesList.getParcelable(templatename);

			if (templatename != null && !templatename.equals("") && template != null) {
				String baseName = template.getName();
				if (baseName == null) {
					baseName = "";
				}
				// The field starts with the template's name (empty when it has none) and the
				// cursor at its end.
				mCreateFromTemplateEditText.setText(baseName);

				// set cursor position at end of line
				mCreateFromTemplateEditText.setSelection(baseName.length());

				// Replaces the create-time action so a blank name keeps the dialog open.
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String name = mCreateFromTemplateEditText.getText().toString().trim();
						if (!TextUtils.isEmpty(name)) {

							TemplateDefinition td = TemplateDefinition.useTemplate(templatename, name);
							TemplateHandler.createDocumentFromTemplateDefinition(td);
							alertDialog.dismiss();
						}
					}
				});
			}
			break;
		}
		case 73: {

			final String templateName = args.getString("template_");
			String errorInfo = args.getString("template_addition_error_information");

			if (errorInfo == null)
				errorInfo = "";

			// Same message as at creation, rebuilt with the current template name and error text.
			alertDialog.setMessage(String.format(resources.getString(R.string.error_template_download), templateName,
					errorInfo));
			break;
		}
		case 71: {
			// Counts the keys in args, not templates: args holding only "templateToRemove" gives 1
			// and the singular text, null args gives 0.
			int numberOfTemplates = args != null ? args.size() : 0;
			alertDialog.setMessage(resources.getQuantityString(R.plurals.warning_template_delete, numberOfTemplates));
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					// With args, only the named template is removed; without args, all templates
					// are removed.
					if (args != null) {
						TemplateHandler.removeTemplate(args.getString("templateToRemove"));
						return;
					}
					TemplateHandler.removeAllTemplates();
				}
			});
			break;
		}

		// Clears every checked row so no mode appears preselected.
		case 84: {
			alertDialog.setTitle(resources.getString(R.string.dialog_attachment_mode_title));
			for (int i = 0; i < alertDialog.getListView().getCount(); ++i) {
				alertDialog.getListView().setItemChecked(i, false);
			}

			break;
		}

		case 113: {

			for (int i = 0; i < alertDialog.getListView().getCount(); ++i) {
				alertDialog.getListView().setItemChecked(i, false);
			}

			// The skip button shows or hides depending on the task id, as decided by
			// AutoSteppingHandler.
			skipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(
					args != null ? args.getString("clickedTaskId") : null));

			// Replaces the create-time list with single-choice rows of the annotation types.
			ArrayAdapter<String> adapter = new ArrayAdapter<>(currentActivity,
					android.R.layout.select_dialog_singlechoice, android.R.id.text1,
					resources.getStringArray(R.array.picture_annotation_typeArray));

			alertDialog.getListView().setAdapter(adapter);
			alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Rows map to PictureAnnotationType by position, so the string array must list
					// the types in enum order.
					PictureAnnotationHandler.mChosenPictureAnnotationType = PictureAnnotationType.values()[position];
					alertDialog.dismiss();

					// The image intent starts only when a workstep is open and the document view
					// has a valid page.
					if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView.getCurrentItem() >= 0)
					{
						// startImageIntent
                        PictureAnnotationHandler.startWorkstepImageIntent(null, null,
                                PictureAnnotationHandler.mChosenPictureAnnotationType);
					}
				}
			});

			break;	
		}
		// Confirms replacing an existing template; the definition arrives under
		// "templateToCreate".
		case 109: {

            final TemplateDefinition td = (TemplateDefinition) args.getParcelable("templateToCreate");

            // A missing definition gives an empty name in the message, and OK then does nothing.
            String templateName = td != null ? td.getTemplateName() : "";
			alertDialog.setMessage(String.format(resources.getString(R.string.dialog_template_confirm_create_message), templateName));
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (td != null) {
                        alertDialog.dismiss();

                        ArrayList<TemplateDefinition> newTemplates = new ArrayList<>();
                        newTemplates.add(td);

                        TemplateHandler.processTemplatesFromIntent(newTemplates);
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            // The neutral button returns to the name prompt 72 so another name can be entered.
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    currentActivity.showDialog(72);
                }
            });

			break;
		}
        // License device dialog: lists the devices activated for the account, lets one be
        // deactivated, and activates this device on OK.
        case 75: {
            final String currentDateString = DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext);

            final String activationEmail = args.getString("ActivationEmail");
            final String activationCode = args.getString("");
            final GetLicenseDetailsForUserResult details = args.getParcelable("licenseResult");
            final String[] clientIds = details.getClientIdentifiers();

            TextView text = (TextView) alertDialog.findViewById(R.id.lbl_devices_info);
            // With a positive device limit the text shows used and maximum devices, for example 2
            // of 5; a limit of 0 or less is shown as unlimited.
            if (details.getMaxDevices() > 0)
                text.setText(String.format(resources.getString(R.string.license_device_info),
                        clientIds.length, details.getMaxDevices()));
            else
                text.setText(String.format(resources.getString(R.string.license_device_info_unlimited),
                        clientIds.length));

            text = (TextView) alertDialog.findViewById(R.id.lbl_account_info);
            text.setText(resources.getString(R.string.license_account));

            text = (TextView) alertDialog.findViewById(R.id.lbl_account_info_email);
            text.setText(activationEmail);

            text = (TextView) alertDialog.findViewById(R.id.lbl_device_id);
            text.setText(currentDateString);

            text = (TextView) alertDialog.findViewById(R.id.lbl_new);
            text.setText(resources.getString(R.string.device_new));

            List<LicenseDeviceRowItem> licenseDevicesRowItems = new ArrayList<>();
            // One row per client identifier, in the order returned by the license result.
            for (int i = 0; i < clientIds.length; ++i) {
                LicenseDeviceRowItem item = new LicenseDeviceRowItem(clientIds[i]);
                licenseDevicesRowItems.add(item);
            }
            ListView deviceList = (ListView) alertDialog.findViewById(R.id.lst_devices);
            LicenseListAdapter licenseAdapter = new LicenseListAdapter(R.layout.dialog_license_row_item,
                    licenseDevicesRowItems);
            deviceList.setAdapter(licenseAdapter);
            licenseAdapter.setListAdapterListener(new IListAdapterListener() {

                @Override
                public void onRemoveSelected(ListAdapter adapter, int position) {
                }

                @Override
                public void onDeactivateSelected(Adapter adapter, int position) {
                    // The result's arrays are indexed in parallel, so the same position gives the
                    // identifier, product, version and maximum release date of one device.
                    String licenseActivationStateResultIdentifier = details.getClientIdentifiers()[position];
                    String productKeyString = details.getProductString()[position];
                    String productVersionString = details.getProductVersionString()[position];
                    String productMaxReleaseString = details.getProductMaxReleaseDate()[position];

                    LicenseHandler.updateLicenseActiveState_v1(activationCode, activationEmail,
							licenseActivationStateResultIdentifier,
							productKeyString, productVersionString, productMaxReleaseString, false);

                    currentActivity.dismissDialog(75);
                }
            });

            // OK activates this device with the product name, app version and build date.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String productName = TransactionInformation.mNameProductName;
                    String appVersion = SdkManager.getAppVersion();
                    String appBuildDate = SdkManager.getAppBuildDate();

                    LicenseHandler.updateLicenseActiveState_v1(activationCode, activationEmail,
							currentDateString,
							productName, appVersion, appBuildDate, true);

                    currentActivity.dismissDialog(75);
                }
            });
            text = (TextView) alertDialog.findViewById(R.id.lbl_activation_info);
            // At the limit the OK button is made unclickable. Example: limit 3 with 3 devices
            // blocks it; limit 0 never does.
            if (clientIds.length >= details.getMaxDevices() && details.getMaxDevices() > 0) {
                text.setText(String.format(resources.getString(R.string.license_activation_info),
                        clientIds.length));
                okButton.setClickable(false);
            }
            else
                text.setText(resources.getString(R.string.license_activation_new_device));
            
            break;
            
        }
        case 91: {
            ((LicenseDialog) alertDialog).updateStatus();
            break;
        }
        // Move dialog for either a set of worksteps ("workstepIdArray") or a whole folder
        // ("integrateFolder"); returns without changes when the needed data is missing.
        case 78: {
            if (FolderHandler.sFolderList == null) {
                return;
            }
            final ArrayList<String> folders = new ArrayList<>(FolderHandler.sFolderList.getFolderNames());
            folders.add(resources.getString(R.string.new_folder));
            final ArrayList<WorkstepDocument> movedDocuments = new ArrayList<>();
            String titleExtra;
            int documentCount;
            Folder integrateFolder;
            if (args.containsKey("workstepIdArray")) {
                String[] workstepIds = args.getStringArray("workstepIdArray");
                if (workstepIds != null) {
                    for (int i = 0; i < workstepIds.length; i++) {
                        // Ids that no longer match a workstep are skipped, so the count may be
                        // lower than the ids passed.
                        WorkstepDocument document = WorkstepDocumentHandler.findWorkstepDocumentById(workstepIds[i]);
                        if (document != null) {
                            movedDocuments.add(document);
                        }
                    }
                }
                if (movedDocuments.size() == 1) {
                    // One moved workstep puts its shortened name in the title. Example: "Quarterly
                    // report final" becomes "Quarterly report...".
                    titleExtra = getMaxSizedDialogTitleExtra(movedDocuments.get(0).mWorkstepName,
                            MAX_DOCUMENT_LENGTH_IN_TITLE);
                    documentCount = 1;
                } else {
                    documentCount = movedDocuments.size();
                    titleExtra = "";
                }
                integrateFolder = null;
            } else {
                if (!args.containsKey("integrateFolder")) {
                    return;
                }
                integrateFolder = (Folder) args.getParcelable("integrateFolder");
                if (integrateFolder == null) {
                    return;
                }
                FolderHandler.getWorkstepsInFolder(integrateFolder);
                documentCount = FolderHandler.getNumberOfDocumentsInFolder(integrateFolder);
                // A folder with at most one document shows the first workstep's name, or the
                // folder name when it is empty; larger folders show the folder name.
                if (documentCount <= 1) {
                    ArrayList<WorkstepDocument> workstepsInFolder = FolderHandler.getWorkstepsInFolder(integrateFolder);
                    titleExtra = !workstepsInFolder.isEmpty() && workstepsInFolder.get(0) != null
                            ? getMaxSizedDialogTitleExtra(workstepsInFolder.get(0).mWorkstepName,
                                    MAX_DOCUMENT_LENGTH_IN_TITLE)
                            : getMaxSizedDialogTitleExtra(integrateFolder.getName(), MAX_DOCUMENT_LENGTH_IN_TITLE);
                    documentCount = 1;
                } else {
                    titleExtra = getMaxSizedDialogTitleExtra(integrateFolder.getName(), MAX_DOCUMENT_LENGTH_IN_TITLE);
                }
            }

            // The folders that the documents come from, and the folder being integrated, are
            // passed to the adapter as excluded targets.
            ArrayList<String> excludedFolders = new ArrayList<>();
            for (WorkstepDocument document : movedDocuments) {
                Folder folder = document != null ? document.mFolder : null;
                if (folder != null && !excludedFolders.contains(folder.getName())) {
                    excludedFolders.add(folder.getName());
                }
            }
            if (integrateFolder != null) {
                excludedFolders.add(integrateFolder.getName());
            }

            // The plural form follows the document count, and the count and name extra fill the
            // title format.
            alertDialog.setTitle(resources.getQuantityString(R.plurals.dialog_move_to_folder, documentCount,
                    documentCount, titleExtra));
            ListView listView = alertDialog.getListView();
            FolderMoveListAdapter adapter = new FolderMoveListAdapter(android.R.layout.simple_list_item_1, folders);
            adapter.setExcludedFolderList(excludedFolders);
            listView.setAdapter(adapter);

            final Folder movedFolder = integrateFolder;
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    alertDialog.dismiss();
                    // the last entry is "new folder"
                    if (position == folders.size() - 1) {
                        currentActivity.showDialog(79, args);
                        return;
                    }
                    // Moved worksteps take priority; otherwise the source folder is merged into
                    // the picked folder.
                    if (!movedDocuments.isEmpty()) {
                        FolderHandler.moveWorkstepsToFolder(movedDocuments,
                                FolderHandler.sFolderList.getFolder(folders.get(position)), true);
                        return;
                    }
                    FolderHandler.integrateFolderInFolder(movedFolder,
                            FolderHandler.sFolderList.getFolder(folders.get(position)), true);
                }
            });
            break;
        }
        // Folder-name dialog in create or rename mode; it can also move worksteps or integrate a
        // folder into the new one.
        case 79: {
            final ArrayList<WorkstepDocument> docsToMove = new ArrayList<>();
            if (args.containsKey("workstepIdArray")) {
                String[] workstepIds = args.getStringArray("workstepIdArray");
                if (workstepIds != null) {
                    for (int i = 0; i < workstepIds.length; i++) {
                        WorkstepDocument document = WorkstepDocumentHandler.findWorkstepDocumentById(workstepIds[i]);
                        if (document != null) {
                            docsToMove.add(document);
                        }
                    }
                }
            }

            Folder folder;
            boolean createFolder;
            if (args.containsKey("folder")) {
                folder = (Folder) args.getParcelable("folder");
                // With "folder" present, the dialog renames; a folder at index 0 or not found ends
                // the method, so it cannot be renamed here.
                if (FolderHandler.sFolderList.getFolderIndex(folder) <= 0) {
                    return;
                }
                createFolder = false;
            } else {
                folder = null;
                createFolder = true;
            }
            // "integrateFolder" replaces the folder used for prefilling while keeping create mode,
            // so the new folder starts with the old folder's name and category.
            if (args.containsKey("integrateFolder")) {
                folder = (Folder) args.getParcelable("integrateFolder");
                FolderHandler.sFolderList.getFolderIndex(folder);
            }

            final Folder oldFolder = folder;
            // The default category is the last one in the list; an existing folder's category is
            // used when it is found.
            int categoryIndex = FolderHandler.sFolderCategories.getSize() - 1;
            if (oldFolder != null) {
                mFolderNameEditText.setText(oldFolder.getName());
                int index = FolderHandler.sFolderCategories.getIndex(oldFolder.getCategory());
                if (index >= 0) {
                    categoryIndex = index;
                }
            } else {
                mFolderNameEditText.setText(null);
            }
            mFolderCategorySelection.setSelection(categoryIndex);

            final boolean createFolderFinal = createFolder;
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty name leaves the dialog open.
                    String folderName = mFolderNameEditText.getText().toString();
                    if (TextUtils.isEmpty(folderName)) {
                        return;
                    }
                    alertDialog.dismiss();
                    FolderCategory category = FolderHandler.sFolderCategories.get(
                            mFolderCategorySelection.getSelectedItemPosition());
                    if (createFolderFinal) {
                        if (FolderHandler.sFolderList != null) {
                            Folder newFolder = new Folder(folderName, category);
                            // In create mode, the new folder either receives the integrated
                            // folder, receives the moved worksteps, or is just added and the
                            // drawer refreshed.
                            if (oldFolder != null) {
                                FolderHandler.addFolder(newFolder, false);
                                FolderHandler.integrateFolderInFolder(oldFolder, newFolder, true);
                                return;
                            }
                            if (!docsToMove.isEmpty()) {
                                FolderHandler.addFolder(newFolder, false);
                                FolderHandler.moveWorkstepsToFolder(docsToMove, newFolder, true);
                                return;
                            }
                            FolderHandler.addFolder(newFolder, true);
                            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
                        }
                    } else {
                        // Rename mode renames the folder and applies the chosen category.
                        FolderHandler.renameFolder(oldFolder, folderName);
                        FolderHandler.setFolderCategory(oldFolder, category);
                    }
                }
            });
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            break;
        }
        // Category picker for the folder in args; clicking a row sets that category and closes the
        // dialog.
        case 81: {
            if (FolderHandler.sFolderCategories != null && FolderHandler.sFolderList != null) {
                Folder folder = null;
                if (args.containsKey("folder")) {
                    folder = (Folder) args.getParcelable("folder");
                }
                if (folder == null) {
                    return;
                }
                alertDialog.setTitle(String.format(resources.getString(R.string.title_set_category), folder.getName()));
                ListView listView = alertDialog.getListView();
                listView.setAdapter(new CategoryListAdapter(FolderHandler.sFolderCategories));
                final Folder categorizedFolder = folder;
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        FolderHandler.setFolderCategory(categorizedFolder, FolderHandler.sFolderCategories.get(position));
                        alertDialog.dismiss();
                    }
                });
            }
            break;
        }
        case 82: {
            if (FolderHandler.sFolderCategories == null) {
                return;
            }
            final EditText renameCategoryInput = (EditText) dialog.findViewById(R.id.dialog_folder_name);
            final Spinner renameCategorySpinner = (Spinner) dialog.findViewById(R.id.dialog_folder_label);
            // The last category is not offered for renaming; the earlier indices stay the same, so
            // spinner positions still index into sFolderCategories. Example: [A, B, C] shows [A,
            // B], and position 1 picks B.
            ArrayList categories = new ArrayList<>(FolderHandler.sFolderCategories.getCategories());
            // the last category is not offered for renaming
            categories.remove(categories.size() - 1);
            ArrayAdapter<String> adapter = new CategoryListAdapter(new FolderCategoryList(categories));
            adapter.setDropDownViewResource(R.layout.dialog_folder_name);
            renameCategorySpinner.setAdapter(adapter);
            renameCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (FolderHandler.sFolderCategories != null) {
                        // Selecting a category copies its label into the field for editing.
                        FolderCategory category = FolderHandler.sFolderCategories.get(position);
                        renameCategoryInput.setText(category.getLabel());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A blank label keeps the dialog open, and any exception while renaming also
                    // leaves it open.
                    try {
                        FolderCategory category = FolderHandler.sFolderCategories.get(
                                renameCategorySpinner.getSelectedItemPosition());
                        String label = renameCategoryInput.getText().toString().trim();
                        if (!TextUtils.isEmpty(label)) {
                            FolderHandler.renameFolderCategory(category, label);
                            alertDialog.dismiss();
                        }
                    } catch (Exception e) {
                        // leave the dialog open
                    }
                }
            });
            break;
        }
        // Attachment type dialog prepared for the task in args; types beyond the first two are
        // offered only when attachments are allowed.
        case 83: {
            for (int i = 0; i < alertDialog.getListView().getCount(); ++i) {
                alertDialog.getListView().setItemChecked(i, false);
            }

            String clickedTaskId;
            boolean attachmentAllowed;
            // Without args there is no task and all types are allowed.
            if (args != null) {
                clickedTaskId = args.getString("clickedTaskId");
                attachmentAllowed = args.getBoolean("attachmentAllowed");
            } else {
                clickedTaskId = null;
                attachmentAllowed = true;
            }

            String[] allComments = resources.getStringArray(R.array.attachment_typeArray);
            String[] shownTypes = !attachmentAllowed ? Arrays.copyOfRange(allComments, 0, 2) : allComments;

            skipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(clickedTaskId));

            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    currentActivity, android.R.layout.select_dialog_singlechoice, android.R.id.text1, shownTypes);

            alertDialog.getListView().setAdapter(adapter);
            final String clickedId = clickedTaskId;
            alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Rows map to the values array by position; with two rows, only its first two
                    // values can be chosen.
                    AttachAndAppendHandler.mChosenAttachmentType = AttachType
                            .valueOf(resources.getStringArray(R.array.attachment_typeValuesArray)[position]);
                    alertDialog.dismiss();

                    // Actions run only when a workstep is open and the view has a valid page.
                    if (WorkstepDocumentHandler.mWorkstepDocument != null
                            && AppMembers.sDocumentView.getCurrentItem() >= 0) {
                        if (AttachAndAppendHandler.mChosenAttachmentType == AttachType.CAMERA) {

                            // With a task id the workstep's own intent starts; without one the SDK
                            // opens the camera, gallery or file picker directly.
                            if (clickedId != null) {

                                // startImageIntent
                                AttachAndAppendHandler.startWorkstepImageIntent(clickedId, null,
                                        AttachType.CAMERA, -1);
                            } else {
                                SdkManager.sharedInstance().openCamera();
                            }

                        } else if (AttachAndAppendHandler.mChosenAttachmentType == AttachType.GALLERY) {

                            if (clickedId != null) {
                                // startImageIntent
                                AttachAndAppendHandler.startWorkstepImageIntent(clickedId, null,
                                        AttachType.GALLERY, -1);
                            } else {
                                SdkManager.sharedInstance().openGallery(null);
                            }

                        } else if (AttachAndAppendHandler.mChosenAttachmentType == AttachType.FILE) {
                            if (clickedId != null) {
                                // File attachment for a task runs on a worker thread while a
                                // progress dialog is shown.
                                new Thread(() -> {
                                    DialogHelper.showProgressDialog(
                                            AppContext.mResources.getString(R.string.progressDialogAttachTitle),
                                            AppContext.mResources.getString(R.string.progressDialogAttachMessage));
                                    AttachAndAppendHandler.startWorkstepFileIntent(clickedId,
                                            null, -1, false);
                                    DialogHelper.removeProgressDialog();
                                }).start();
                            } else {
                                SdkManager.sharedInstance().openFile(null);
                            }
                        }
                    }
                }
            });
            break;
        }
        // Append mode offers only the first two types and acts only when a task id was passed.
        case 85: {
            alertDialog.setTitle(resources.getString(R.string.dialog_attachment_mode_title));
            for (int i = 0; i < alertDialog.getListView().getCount(); ++i) {
                alertDialog.getListView().setItemChecked(i, false);
            }
            String[] allComments = Arrays.copyOfRange(resources.getStringArray(R.array.attachment_typeArray), 0, 2);

            skipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(
                    args != null ? args.getString("clickedTaskId") : null));

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    currentActivity, android.R.layout.select_dialog_singlechoice, android.R.id.text1, allComments);

            alertDialog.getListView().setAdapter(adapter);
            alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The values array is cut to the same two entries as the rows, so positions
                    // line up.
                    AttachAndAppendHandler.mChosenAttachmentType = AttachType.valueOf(Arrays.copyOfRange(resources
                            .getStringArray(R.array.attachment_typeValuesArray), 0, 2)[position]);
                    alertDialog.dismiss();

                    String clickedTaskId = null;
                    if (args != null) {
                        clickedTaskId = args.getString("clickedTaskId");
                    }

                    if (WorkstepDocumentHandler.mWorkstepDocument != null
                            && AppMembers.sDocumentView.getCurrentItem() >= 0) {
                        if (AttachAndAppendHandler.mChosenAttachmentType == AttachType.CAMERA) {

                            if (clickedTaskId != null) {
                                // startImageIntent
                                AttachAndAppendHandler.startWorkstepImageIntent(clickedTaskId, null,
                                        AttachType.CAMERA, -1);
                            }

                        } else if (AttachAndAppendHandler.mChosenAttachmentType == AttachType.GALLERY) {

                            if (clickedTaskId != null) {
                                // startImageIntent
                                AttachAndAppendHandler.startWorkstepImageIntent(clickedTaskId, null,
                                        AttachType.GALLERY, -1);
                            }
                        }
                    }
                }
            });
            break;
        }
        // Reports the folder just added; OK scrolls the folder list to it.
        case 87: {
            Folder addedFolder = null;
            if (args.containsKey("folder")) {
                addedFolder = (Folder) args.getParcelable("folder");
            }
            if (addedFolder == null) {
                return;
            }
            alertDialog.setMessage(String.format(resources.getString(R.string.dialog_folder_added), addedFolder.getName()));
            final Folder finalBundleAddedFolder = addedFolder;
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    FolderHandler.scrollToFolder(finalBundleAddedFolder);
                }
            });
            break;
        }
        // Reports a rename from the old name in "folderName" to the folder's new name; OK scrolls
        // to it.
        case 110: {
            Folder renamedFolder = null;
            if (args.containsKey("folder")) {
                renamedFolder = (Folder) args.getParcelable("folder");
            }
            if (renamedFolder == null) {
                return;
            }
            alertDialog.setMessage(String.format(resources.getString(R.string.dialog_folder_rename),
                    args.getString("folderName"), renamedFolder.getName()));
            final Folder finalBundleRenamedFolder = renamedFolder;
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    FolderHandler.scrollToFolder(finalBundleRenamedFolder);
                }
            });
            break;
        }
        case 88: {
            // A missing "forgotPattern" counts as true, giving the forgot-password text.
            boolean forgotPattern = args.containsKey("forgotPattern") ? args.getBoolean("forgotPattern") : true;
            if (forgotPattern) {
                alertDialog.setTitle(resources.getString(R.string.dialog_title_spectator_mode_forgot_password));
                alertDialog.setMessage(resources.getString(R.string.pref_hint_spectator_change_password));
                break;
            }
            alertDialog.setTitle(resources.getString(R.string.pref_title_spectator_set_password));
            alertDialog.setMessage(resources.getString(R.string.dialog_message_spectator_mode_password_not_set));
            break;
        }
        // The first rotation option is checked again on every show.
        case 115: {
            alertDialog.getListView().setItemChecked(0, true);
            break;
        }
        case 116: {
            ((PermissionsDialog) alertDialog).onPrepareDialog();
            break;
        }
        // PDF password for a queued workstep creation; "client_password_invalid" switches the text
        // to a retry.
        case 90: {
            final String taskId = args.getString("asyncTaskId");
            boolean passwordInvalid = args.containsKey("client_password_invalid")
                    && args.getBoolean("client_password_invalid");
            alertDialog.setMessage(AppContext.mResources.getString(passwordInvalid
                    ? R.string.dialog_message_invalid_password : R.string.dialog_message_password_required));
            okButton.setText(AppContext.mResources.getString(passwordInvalid ? R.string.try_again : R.string.okText));
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task is looked up by id at click time; it must be a
                    // ConfigChangeAwareCreateWorkstepAsyncTask for the cast to succeed.
                    ConfigChangeAwareCreateWorkstepAsyncTask task = (ConfigChangeAwareCreateWorkstepAsyncTask) ThreadPool
                            .sharedInstance().get(taskId);
                    if (task != null) {
                        // The password goes to the task's PDF, the call switches to the
                        // with-password variant, and the task is released and the pool started.
                        task.mPDFDocument.mDocumentPassword = mDocumentPasswordEditText.getText().toString();
                        task.mWebServiceToCall = WebServiceCall.CreateAdhocWorkstepAfterUploadWithPassword;
                        task.setWaitingForCredentials(false);
                        ThreadPool.sharedInstance().startTasks();
                    }
                    // The field is cleared even when the task is gone, so the password is not kept
                    // in the view.
                    mDocumentPasswordEditText.setText(null);
                    alertDialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfigChangeAwareAsyncTask task = (ConfigChangeAwareCreateWorkstepAsyncTask) ThreadPool
                            .sharedInstance().get(taskId);
                    // Cancel marks the task's sync state as error, updates the global state, shows
                    // the sync list and removes the task.
                    if (task != null) {
                        SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(task.mSyncStateId, SyncState.error);
                        DocumentImage.updateGlobalSyncState();
                        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                        ThreadPool.sharedInstance().remove(task.mTaskID);
                        GeneralUtils.removeAsyncWebServiceTask(task);
                    }
                    alertDialog.dismiss();
                }
            });
            break;
        }
        case 92: {
            // Password prompt before creating an ad-hoc workstep from the PDF in args; the extra
            // params are passed through unchanged.
            final PDFDocument pdfDocument = (PDFDocument) args.getParcelable("pdfDocument");
            final Bundle additionalParams = args.getBundle("additionalParams");
            // Focus and a visible keyboard let the user type at once.
            if (mDocumentPasswordEditText != null) {
                mDocumentPasswordEditText.requestFocus();
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entered password is passed on and then cleared from the field.
                    WorkstepDocumentHandler.prepareAdhocWorkstepCreation(pdfDocument,
                            mDocumentPasswordEditText.getText().toString(), true, true, additionalParams);
                    mDocumentPasswordEditText.setText(null);
                    alertDialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDocumentPasswordEditText.setText(null);
                    alertDialog.dismiss();
                }
            });
            break;
        }
        // Retry after a wrong password; the previous attempt from "invalidPassword" is prefilled.
        case 93: {
            final PDFDocument pdfDocument = (PDFDocument) args.getParcelable("pdfDocument");
            final Bundle additionalParams = args.getBundle("additionalParams");
            if (mDocumentPasswordInvalidEditText != null) {
                mDocumentPasswordInvalidEditText.requestFocus();
                mDocumentPasswordInvalidEditText.setText(args.getString("invalidPassword"));
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WorkstepDocumentHandler.prepareAdhocWorkstepCreation(pdfDocument,
                            mDocumentPasswordInvalidEditText.getText().toString(), true, true, additionalParams);
                    mDocumentPasswordInvalidEditText.setText(null);
                    alertDialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDocumentPasswordInvalidEditText.setText(null);
                    alertDialog.dismiss();
                }
            });
            break;
        }
        case 107: {
            // "delete_also_folder" decides whether the folder is removed or only emptied, and
            // which warning text is shown.
            final Folder folder2Remove = (Folder) args.getParcelable("folder");
            final boolean alsoDeleteFolder = args.getBoolean("delete_also_folder");
            if (folder2Remove != null) {
                if (!alsoDeleteFolder) {
                    alertDialog.setMessage(String.format(resources.getString(R.string.warning_folder_clear),
                            folder2Remove.getName()));
                } else {
                    alertDialog.setMessage(String.format(resources.getString(R.string.warning_folder_delete),
                            folder2Remove.getName()));
                }
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        FolderHandler.removeFolder(folder2Remove, alsoDeleteFolder, false);
                    }
                });
            }
            break;
        }
        // Removes the sync-state entry passed in args when confirmed.
        case 108: {
            final WorkstepSyncState workstepToRemove = args.getParcelable("processingWorkstepDocument");
            if (workstepToRemove != null) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        WorkstepListenerHandler.removeWorkstepSelected(workstepToRemove);
                    }
                });
            }
            break;
        }

		case 98: {

			// OK takes the package name from "storePackageName", or the product name when it is
			// missing or empty, and starts the store activity with a market details link for it.
			okButton.setOnClickListener(new View.OnClickListener() {
				private static int sDecodeStep;
				private static int sDecodeSeed = 1;
				private static int sClickStep;
				private static int sClickSeed = 1;
				private static long sDecodeKey = 8325103938589575535L;

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();

                    String packageName;

                    if ((args.containsKey("storePackageName") ? 3 : 87) != 87) {
                        int step = sClickSeed + 29;
                        sClickStep = step % 128;
                        if (step % 2 != 0) {
                            args.getString("storePackageName");
                            ((Object) null).hashCode();
                            throw null;
                        }
                        packageName = args.getString("storePackageName");
                    } else {
                        packageName = null;
                    }

                    if(TextUtils.isEmpty(packageName))
                        packageName = AppContext.getProductName();

					String storeLink = "market://details?id=".concat(String.valueOf(packageName));

					StringBuilder linkBuilder = new StringBuilder();
					int decodeLength = (android.os.Process.getThreadPriority(0) + 20 >> 6) + 1;
					Object[] decoded = new Object[1];
					decodeString("", decodeLength, decoded);
					String storeLinkFinal = linkBuilder.append(((String) decoded[0]).intern()).append(packageName).toString();

					openStore: {
						launched: {
							ActivityNotFoundException notFound;
							failed: {
								Intent intent;
								ComponentName cn;
								try {
									// Show app in store
									intent = AppContext.mContext.getPackageManager().getLaunchIntentForPackage("com.android.vending");
									cn = new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
									if ((intent != null ? 0 : 1) == 1) {
										break launched;
									}
								} catch (ActivityNotFoundException ex) {
									notFound = ex;
									break failed;
								}
								int step = sClickStep + 83;
								sClickSeed = step % 128;
								int parity = step % 2;
								try {
									if ((parity == 0 ? 1 : 0) != 1) {
										intent.setComponent(cn);
										intent.setData(Uri.parse(storeLink));
										currentActivity.startActivity(intent);
										break launched;
									}
									intent.setComponent(cn);
									intent.setData(Uri.parse(storeLink));
									currentActivity.startActivity(intent);
								} catch (ActivityNotFoundException ex) {
									notFound = ex;
									break failed;
								}
								try {
									try {
										int zero = 20 / 0;
										break launched;
									} catch (ActivityNotFoundException ex) {
										notFound = ex;
									}
								} catch (Throwable t) {
									throw t;
								}
							}
							// Reached when no store activity is found; the exception is logged and
							// the browser is used instead.
							SIGNificantLog.w("Failed to show app in store, now try to open it in browser", notFound);
							BrowserHelper.openUrlInBrowser(currentActivity, storeLinkFinal);
							break openStore;
						}
						int step = sClickSeed + 79;
						sClickStep = step % 128;
						int parity = step % 2;
					}

                    AppContext.mPreferences.putBoolean(resources.getString(R.string.pref_key_show_app_in_store_add),
                            false);
					int step = sClickStep + 69;
					sClickSeed = step % 128;
					if ((step % 2 == 0 ? 87 : 68) == 87) {
						throw null;
					}
				}

				private static void decodeString(String encoded, int length, Object[] result) {
					Object source = encoded;
					int step = sDecodeSeed + 93;
					sDecodeStep = step % 128;
					int parity = step % 2;
					if ((encoded != null ? 1 : 0) != 0) {
						source = encoded.toCharArray();
						int nextStep = sDecodeSeed + 125;
						sDecodeStep = nextStep % 128;
						int nextParity = nextStep % 2;
					}
					char[] input = (char[]) source;
					DecoderState state = new DecoderState();
					char[] chars = DecoderState.prepareChars(sDecodeKey ^ 0xd2ac55c0f29ff960L, input, length);
					state.index = 4;
					while (state.index < chars.length) {
						state.offset = state.index - 4;
						chars[state.index] = PenEvent.a(chars[state.index] ^ chars[state.index % 4], state.offset, sDecodeKey);
						OkHttpClient.Builder.b(state, state);
					}
					String decodedString = new String(chars, 4, chars.length - 4);
					int endStep = sDecodeStep + 123;
					sDecodeSeed = endStep % 128;
					int endParity = endStep % 2;
					result[0] = decodedString;
				}
			});

			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Callback that refreshes the AlertDialog of the given id and passes the given Bundle to the onPrepareDialog
	 * method 
	 * @param id
	 * 				The dialogId that have to refresh
	 * @param disableDialogRefresh
	 * 				If true the dialog will not refresh
	 * @param args
	 * 				The bundle that should hand over to onPrepareDialog()
	 * @return true if the dialog was refreshed
	 */
	public static boolean refreshAlertDialog(final int id, boolean disableDialogRefresh, final Bundle args) {

        // removeDialog discards the cached dialog, so showDialog runs onCreateDialog and
        // onPrepareDialog again with the new args; with refresh disabled nothing happens and false
        // is returned.
        Activity currentActivity = AppContext.mCurrentDialogActivity == null ? AppContext.mCurrentActivity
                : AppContext.mCurrentDialogActivity;
		boolean dialogRefreshed = false;
		if (!disableDialogRefresh) {
			currentActivity.removeDialog(id);
			if (args != null) {
				currentActivity.showDialog(id, args);
			} else {
				currentActivity.showDialog(id);
			}
			dialogRefreshed = true;
		}

		return dialogRefreshed;
	}

	/**
	 * Saves the contents of all EditTexts (if they are in use) to the given customStateMap 
	 * @param customRetainData
	 */
	public void onRetainCustomNonConfigurationInstance(HashMap<String, Object> customRetainData) {
		// These keys must match the ones read in onLastDocumentViewData.
		final String DIALOG_REJECT_TEXT_KEY = "mRejectText";
        final String DIALOG_EXPORT_FILENAME_KEY = "exportFileName";
		// Save dialog input state
		if (mRejectEditText != null && mRejectEditText.getText().toString() != null) {
			customRetainData.put(DIALOG_REJECT_TEXT_KEY, mRejectEditText.getText().toString());
		}
		if (mDocumentExportFilenameEditText != null && mDocumentExportFilenameEditText.getText().toString() != null) {
			customRetainData.put(DIALOG_EXPORT_FILENAME_KEY, mDocumentExportFilenameEditText.getText().toString());
		}
	}

	public void onLastDocumentViewData(HashMap<String, Object> customRetainState) {
		final String DIALOG_REJECT_TEXT_KEY = "mRejectText";
        final String DIALOG_EXPORT_FILENAME_KEY = "exportFileName";
		// Missing keys give null, and onPrepareDialog then falls back to its defaults.
		mRejectText = (String) customRetainState.get(DIALOG_REJECT_TEXT_KEY);
		mDocumentExportFilenameText = (String) customRetainState.get(DIALOG_EXPORT_FILENAME_KEY);
	}

	public static void onHandlerDestroy() {
		// The next getInstance creates a new handler, dropping the old EditText references.
		sDialogHandler = null;
	}

	/**
	 * Shows the given message, but not longer than one Toast is may created
	 * @param message
	 * 				The message that should be shown as Toast
	 * @param duration
	 * 			How long to display the message. Either Toast.LENGTH_SHORT or Toast.LENGTH_LONG
	 */
	void showToastIfNotAlreadyShown(String message, int duration) {
		// While the previous toast is still showing it is shown again unchanged, so a new message
		// is dropped until that toast has gone.
		if (mHintToast == null || !mHintToast.isShown()) {
			mHintToast = SIGNificantToast.makeText(AppContext.mContext, message, duration);
		}

		mHintToast.show();
	}

	/**
	 * Retrieves a part of the given string, only if the length of the string > the given maxLength and returns it.
	 * @param maxLength
	 * 				The maximum amount of characters to use in the dialog title, if additional character are used instead of the
	 * 				maxLenght it cut the String 
	 * @return the shortened string followed by "...", or the unchanged string
	 */
	private static String getMaxSizedDialogTitleExtra(final String s, byte maxLength) {
		// Values of 1 or less become 1. The string must not be null. Example with 16: "Quarterly
		// report final" gives "Quarterly report...", and a 10-character name is returned
		// unchanged.
		if (maxLength <= 1)
			maxLength = 1;

		String workstepName = s;

		if (workstepName.length() > maxLength) {
			return workstepName.substring(0, maxLength) + "...";
		}

		return workstepName;
	}

	/**
	 * Resets the rejection reason text and its displaying EditText view.
	 */
	public void resetRejectReason() {
        // Clears both the retained text and the field, so neither reject dialog restores an old
        // reason.
        mRejectText = null;
		if (mRejectEditText != null) {
			mRejectEditText.setText(null);
		}
	}
}
