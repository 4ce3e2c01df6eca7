/*
 * Builds one-button alert dialogs whose title and message are chosen by a DialogType and filled
 * from string resources and caller parameters. Callers use showGenericDialog or newInstance, which
 * store the type's name together with any extra parameters in the fragment's arguments bundle.
 * onCreateDialog later reads that name back and switches on it to configure an
 * AlertDialog.Builder. It then adds an OK button that dismisses while allowing state loss. After
 * the dialog exists, onStart makes link spans in the message view tappable, which the two help
 * types rely on. Because the content is rebuilt from the arguments every time, a recreated
 * fragment shows the same dialog again.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.evberel.handler.AutoSteppingHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.FilePathHelper;
import com.evberel.helper.Network;
import com.evberel.signature_sdk.R;

import java.util.Locale;

/**
 * The class declares no instance fields, so everything the dialog displays must travel through the
 * arguments bundle set up by newInstance.
 */
public class GenericSimpleDialog extends AllowingStateLossDialogFragment
{
    /**
     * Each constant selects one title and message combination in onCreateDialog. The constant
     * travels as its name() string inside the arguments, so valueOf must later find exactly that
     * name. Several constants share the same text, as noted at their cases.
     */
    public enum DialogType
    {
        NOFILE2SEND,
        NOSIGNRECTS,
        NETWORK_ERROR_UPLOAD,
        PDFFILEPATH_ERROR,
        PDFFOLDER_ERROR,
        NETWORK_ERROR_GENERIC_UNKNOWN,
        NOFILE2SAVE,
        PDFALREADYSIGNED,
        GETWORKSTEPINFOV1_ERROR_DOWNLOAD,
        WORKSTEPFINISHED,
        WORKSTEPREJECTED,
        WORKSTEPUNDONE,
        GETWORKSTEPINFOV1_ERROR,
        WORKSTEPSYNCED_ALL,
        DOCUMENTCONTENTV1_ERROR,
        DOCUMENTCONTENTSENT,
        WEBSERVICE_UNKNOWN_ERROR,
        WEBSERVICE_SIGNING_ERROR,
        WEBSERVICE_WRONG_RESULT_ERROR,
        WRONG_FILE_EXTENSION,
        WORKSTEP_WRONG_SigPositioningType,
        NETWORK_ERROR_GENERIC,
        WEBSERVICE_GENERIC_ERROR,
        WEBSERVICE_SAVING_ERROR,
        WORKSTEPHASUNSUPPORTEDSIGTYPES,
        WORKSTEPHASTOMUCHSIGTYPES,
        NO_CAMERA_AVAILABLE,
        UNSUPPORTED_WORKSTEPINFORMATION_ERROR,
        INVALID_WORKSTEPINFORMATION_ERROR,
        PDF_TOO_LARGE,
        GENERIC_SYNC_ERROR,
        TEMPLATE_NULL,
        TEMPLATE_NOT_FOUND,
        TEMPLATE_INVALID,
        BACKGROUNDTHREAD_PREVIEW,
        BACKGROUNDTHREAD_SIGN,
        BACKGROUNDTHREAD_SIGNSEND,
        BACKGROUNDTHREAD_RETRIEVEPNGPAGE,
        DOCUMENTSAVED,
        MAX_SIGNATURES,
        PROFILE_ALREADY_ENROLLED,
        BIOUSER_UNKNOWN,
        SIGNATURE_DECYPTION_FAILD,
        MALFORMED_URL,
        GENERIC_ERROR,
        GENERIC_ERROR_SIMPLIFIED,
        PROFILE_UNKNOWN,
        NO_PROFILE_TO_COMPARE,
        PROFILE_INACTIVE,
        BIOUSER_INACTIVE,
        INVALID_SIGNATURE,
        UNKNOWN_ERROR,
        INVALID_START_PARAMETERS,
        INVALID_BULKLOADFILE_ERROR,
        DOCUMENTCONTENTSAVED,
        DOCUMENTCONTENTSAVEDFLATTENED,
        BOTHDOCUMENTCONTENTSSAVED,
        WEBSERVICE_UPLOADING_ERROR,
        OUT_OF_MEMORY,
        IMAGE_CANNOT_BE_LOADED,
        FILE_CANNOT_BE_LOADED,
        FILE_SIZE_EXCEEDED,
        OUT_OF_MAINMEMORY,
        INVALIDCHARACTERINFILENAME,
        ACTUAL_SERVER_ERROR,
        WORKSTEP_EXPIRED,
        ATTACHMENT_DOWNLOAD_ERROR,
        FOLDER_DELETED_AFTER_FINISH,
        NO_UNDO_WORKSTEP_IS_SYNCING,
        FOLDER_ADDED_FAILED,
        FOLDER_RENAME_FAILED,
        MOVED_OBJECT_TO,
        DELETED_OBJECTS,
        SIGINFO_TEXTSIZE_TOO_SMALL,
        SIGNATURE_RESULT_OTHER_DOCUMENT_ERROR,
        SIGNATURE_RESULT_DOCUMENT_VIEW_ERROR,
        SPECTATOR_MODE_FAILED,
        SPECTATOR_MODE_LOCKED,
        SPECTATOR_MODE_USER_UNLOCKED,
        SPECTATOR_MODE_TIME_UNLOCKED,
        SPECTATOR_MODE_FUNCTION_BLOCKED,
        PATTERN_LOCK_CANCELED,
        LOCK_FAILED_WRONG_PASSWORD,
        UNLOCK_FAILED_WRONG_PASSWORD,
        SPECTATOR_MODE_WORKSTEP_NOT_CHANGED,
        SPECTATOR_MODE_PRESERVED_DOCUMENT_LOCKED,
        IN_APP_BILLING_ERROR,
        STANDALONE_DPI_CORRECTION,
        TRANSACTION_CODE_ERROR,
        LOAD_BULKLOAD_XML_ERROR,
        STANDALONE_ATTACHMENT_DOWNLOAD_ERROR,
        EXPORT_DOCUMENT_ERROR,
        TOTALLY_GENERIC,
        DEVICE_IS_NOT_ALLOWED_TO_SIGN,
        DIALOG_SIGNONPHONE_HELP_WEB,
        DIALOG_SIGNONPHONE_HELP_DESKTOP,
        IMMEDIATE_SIGN_WEBSERVICE_UNAVAILABLE,
        IMMEDIATE_SIGN_SYNC_FAILED,
        ERROR_ACTIVITY_NOT_FOUND,
        ERROR_WAIT_ENVELOPE_UPLOAD,
        KIOSK_ADVERTISEMENT_MODE_SHOW_FAILED,
        FINGER_IS_NOT_ALLOWED_TO_SIGN,
        TRANSACTION_CODE_REMOTE_SIGNATURE_ERROR,
        REMOTE_SIGNATURE_WEBSERVICE_UNAVAILABLE,
        REMOTE_SIGN_SYNC_FAILED,
        WRONG_LICENSE_TYPE,
        DIALOG_SIGNANYWHERE_WRITE_PERMISSION_FAILED,
        ALLOW_MODIFICATIONS_AFTER_SIGNATURE_SEQUENCE_BREAK,
        DIALOG_SIGNANYWHERE_SSL_ERROR,
        DIALOG_VIEW_GETS_OBSCURED,
        FAULTY_LOADED_WORKSTEPS,
        FAULTY_LOADED_TEMPLATES,
        CONFIRM_FINISH_WORKSTEP,
    }

    /**
     * The argument keys from here on name optional values that callers put into the bundle passed
     * to newInstance, and onCreateDialog reads each one only for the types that use it.
     * DOCUMENTSAVED_PATH is read by all four document-saved types and passed through
     * FilePathHelper before display.
     */
    public static final String DOCUMENTSAVED_PATH = "DOCUMENTSAVED_PATH";
    /**
     * Supplies the name inserted into the BIOUSER_UNKNOWN message. The profile and inactive keys
     * below follow the same one-name pattern for PROFILE_UNKNOWN, PROFILE_INACTIVE and
     * BIOUSER_INACTIVE.
     */
    public static final String BIOUSER_UNKNOWN_BIOUSER = "BIOUSER_UNKNOWN_BIOUSER";

    public static final String PROFILE_UNKNOWN_PROFILE = "PROFILE_UNKNOWN_PROFILE";
    /**
     * Unlike most keys, these two carry the whole title and the whole message for UNKNOWN_ERROR,
     * so the text shown is exactly what the caller passed, with no resource lookup.
     */
    public static final String UNKNOWN_ERROR_TITLE = "UNKNOWN_ERROR_TITLE";
    public static final String UNKNOWN_ERROR_MESSAGE = "UNKNOWN_ERROR_MESSAGE";
    public static final String PROFILE_INACTIVE_PROFILE = "PROFILE_INACTIVE_PROFILE";
    public static final String BIOUSER_INACTIVE_BIOUSER = "BIOUSER_INACTIVE_BIOUSER";

    /**
     * Boolean flag for INVALID_BULKLOADFILE_ERROR. It is read with a default of false, so leaving
     * it out selects the normal invalid-file message.
     */
    public static final String BULKLOAD_ERROR_EMPTY = "BULKLOAD_ERROR_EMPTY";
    public static final String TEMPLATE_INVALID_TEMPLATE_NAME = "TEMPLATE_INVALID_TEMPLATE_NAME";
    public static final String TEMPLATE_NOT_FOUND_TEMPLATE_NAME = "TEMPLATE_NOT_FOUND_TEMPLATE_NAME";
    /**
     * The string value differs from the constant's name, so callers must use this constant rather
     * than spelling out the key themselves.
     */
    public static final String DialogParameter_GENERIC_SYNC_ERROR_DOCUMENT_NAME = "GENERIC_SYNC_ERROR_DOCUMENT_NAME";
    public static final String DialogParameter_NewPDFFilenameWithoutInvalidCharacters = "DialogParameter_NewPDFFilenameWithoutInvalidCharacters";
    /**
     * Free-text keys. LocalizedErrorMessage fills the ACTUAL_SERVER_ERROR message and
     * WorkstepInfoErrorMessage fills the GETWORKSTEPINFOV1_ERROR message; both are shown unchanged
     * below a fixed title.
     */
    public static final String DialogParameter_LocalizedErrorMessage = "DialogParameter_LocalizedErrorMessage";
    public static final String DialogParameter_WorkstepInfoErrorMessage = "DialogParameter_WorkstepInfoErrorMessage";
    /**
     * Read with getInt, so the value must be stored as an int. A missing or differently typed
     * entry reads as 0 in the FILE_SIZE_EXCEEDED message.
     */
    public static final String DialogParameter_MaxFileSize = "DialogParameter_MaxFileSize";
    /**
     * WORKSTEP_EXPIRED formats DOCUMENT_NAME first and DOCUMENT_EXPIRE_DATE second. The date is
     * inserted as the caller's string, so any date formatting has to happen before it goes into
     * the bundle. DOCUMENT_NAME is also read by SPECTATOR_MODE_WORKSTEP_NOT_CHANGED.
     */
    public static final String DOCUMENT_EXPIRE_DATE = "DOCUMENT_EXPIRE_DATE";
    public static final String DOCUMENT_NAME = "DOCUMENT_NAME";
    /**
     * Shared by the folder, move and delete types. NAME is the handled object's name and
     * EXTRA_STRING is a second text argument. COUNT is an int that picks the plural form in
     * MOVED_OBJECT_TO and DELETED_OBJECTS.
     */
    public static final String HANDLED_OBJECT_NAME = "HANDLED_OBJECT_NAME";
    public static final String HANDLED_OBJECT_EXTRA_STRING = "HANDLED_OBJECT_EXTRA_STRING";
    public static final String HANDLED_OBJECT_COUNT = "HANDLED_OBJECT_COUNT";
    /**
     * Inserted as given into the SPECTATOR_MODE_LOCKED and
     * SPECTATOR_MODE_PRESERVED_DOCUMENT_LOCKED messages; no time formatting happens in this class.
     */
    public static final String SPECTATOR_MODE_END_TIME = "SPECTATOR_MODE_END_TIME";
    /**
     * Used only by TOTALLY_GENERIC. MESSAGETEXT must be present for anything to be set, while a
     * missing TITLETEXT becomes an empty title.
     */
    public static final String TITLETEXT = "TITLETEXT";
    public static final String MESSAGETEXT = "MESSAGETEXT";
    /**
     * Int counts for the two FAULTY_LOADED types. Each value both chooses the plural string and is
     * the number printed in it.
     */
    public static final String DialogParameter_FaultyLoadedWorksteps = "DialogParameter_FaultyLoadedWorksteps";
    public static final String DialogParameter_FaultyLoadedTemplates = "DialogParameter_FaultyLoadedTemplates";

    /**
     * Private key holding the DialogType name. It is written before the caller's bundle is merged,
     * so an entry with this same key in that bundle would replace the type during putAll.
     */
    private final static String EXTRA_ID = "extra_id";

    /**
     * Convenience overload for types that need no parameters. It delegates with a null bundle,
     * which newInstance skips.
     */
    public static GenericSimpleDialog newInstance(final DialogType id)
    {
        return newInstance(id, null);
    }

    /**
     * Builds the fragment without showing it. The type and parameters go into setArguments rather
     * than into fields because the framework recreates fragments through the no-argument
     * constructor and restores only the arguments bundle. onCreateDialog depends on that bundle
     * being present.
     */
    public static GenericSimpleDialog newInstance(final DialogType id, Bundle otherBundle)
    {
        final GenericSimpleDialog dialogFrag = new GenericSimpleDialog();
        // The 2 is only an initial capacity hint; the bundle grows as putAll adds any number of
        // extra parameters.
        Bundle args = new Bundle(2);
        args.putString(EXTRA_ID, id.name());
        // add the extra parameters to the bundle
        if (otherBundle != null)
        {
            // Caller keys end up in the same bundle as the type, so every later read in
            // onCreateDialog goes through getArguments alone.
            args.putAll(otherBundle);
        }
        dialogFrag.setArguments(args);

        return dialogFrag;
    }

    /**
     * Runs after super.onStart has shown the dialog and inflated its views. That is why the
     * message TextView can be looked up here, whereas in onCreateDialog the builder has not yet
     * produced any view.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Neccessary to make hyperlinks clickable!!!
        if (getDialog() != null)
        {
            // android.R.id.message is the framework id of an AlertDialog's message view. Both null
            // checks turn this into a no-op when there is no dialog or no message view.
            TextView textView = (TextView) getDialog().findViewById(android.R.id.message);
            if (textView != null)
            {
                // The spans this acts on come from Linkify in the two sign-on-phone help cases.
                // The other cases set text without link spans, so the movement method has no
                // visible effect on them.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Fills one AlertDialog.Builder in a single switch. Each case sets a title and a message,
     * taken either from plain resources, from resource templates formatted with bundle values, or,
     * in the help cases, from a link-enabled span. The method runs again whenever the fragment is
     * recreated, so any side effect inside a case repeats at that point.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // valueOf reverses the name() stored by newInstance. A missing arguments bundle, a missing
        // name or a name that is not a constant makes this line throw, so instances must come from
        // newInstance.
        final DialogType id = DialogType.valueOf(getArguments().getString(EXTRA_ID));
        final Bundle extraParams = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        switch (id)
        {
            // Picks one of three messages. With a network available, the app kind chooses between
            // the server-not-reachable text and the server-down text; with no network, the plain
            // network error is shown. For example, a device that is offline gets error_network
            // whatever the app kind.
            case NETWORK_ERROR_GENERIC:
            {
                builder.setTitle(getString(R.string.error_generic));
                if (Network.isNetworkAvailable())
                {
                    if (AppContext.isSignOnPhoneApp() || AppContext.isESAWApp())
                    {
                        builder.setMessage(getString(R.string.signonphone_dialog_text_serverNotReachable));
                    }
                    else
                    {
                        builder.setMessage(getString(R.string.error_server_down));
                    }
                }
                else
                {
                    builder.setMessage(getString(R.string.error_network));
                }

                // if the app is in auto-stepping then autoStepCanceled() is called
                if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
                {
                    AutoSteppingHandler.autoStepCanceled();
                }
            }
            break;
            // Shows the same message as WEBSERVICE_UNKNOWN_ERROR below; only the type differs.
            case NETWORK_ERROR_GENERIC_UNKNOWN:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_network_unknown));
                break;
            case WEBSERVICE_GENERIC_ERROR:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_webservice_generic));
                break;
            case WEBSERVICE_UNKNOWN_ERROR:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_network_unknown));
                break;
            case WEBSERVICE_WRONG_RESULT_ERROR:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_network_wrong_server_result));
                break;
            case WEBSERVICE_SIGNING_ERROR:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_signing));
                break;
            case WEBSERVICE_SAVING_ERROR:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_saving));
                break;
            case WRONG_FILE_EXTENSION:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_wrong_file_extension));
                break;
            case NETWORK_ERROR_UPLOAD:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_network_upload));
                break;
            case WEBSERVICE_UPLOADING_ERROR:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_uploading));
                break;
            case PDFFOLDER_ERROR:
                builder.setTitle(getString(R.string.error_generic));
                // The app name is passed as a format argument to getString, so the resource
                // template carries a placeholder that AppContext.getAppName() fills.
                builder.setMessage(getString(R.string.error_pdffolder, AppContext.getAppName()));
                break;
            case PDFFILEPATH_ERROR:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_pdffile));
                break;
            case INVALID_WORKSTEPINFORMATION_ERROR:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_workstepinformation_invalid));
                break;
            case UNSUPPORTED_WORKSTEPINFORMATION_ERROR:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_workstepinformation_unsupported));
                break;
            // All four BACKGROUNDTHREAD types use the network error string as their title instead
            // of the generic error title. SIGN and SIGNSEND show identical text.
            case BACKGROUNDTHREAD_PREVIEW:
                builder.setTitle(getString(R.string.error_network));
                builder.setMessage(getString(R.string.error_network_preview));
                break;
            case BACKGROUNDTHREAD_RETRIEVEPNGPAGE:
                builder.setTitle(getString(R.string.error_network));
                builder.setMessage(getString(R.string.error_network_retrievepng));
                break;
            case BACKGROUNDTHREAD_SIGN:
                builder.setTitle(getString(R.string.error_network));
                builder.setMessage(getString(R.string.error_network_finish));
                break;
            case BACKGROUNDTHREAD_SIGNSEND:
                builder.setTitle(getString(R.string.error_network));
                builder.setMessage(getString(R.string.error_network_finish));
                break;
            case NOFILE2SEND:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_no_file_2_send));
                break;
            case NOFILE2SAVE:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_no_file_2_save));
                break;
            case NOSIGNRECTS:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_no_signrects));
                break;
            // The document name comes from DialogParameter_GENERIC_SYNC_ERROR_DOCUMENT_NAME; a
            // missing entry reaches String.format as null.
            case GENERIC_SYNC_ERROR:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(
                        String.format(getString(R.string.error_workstep_synced),
                                extraParams.getString(DialogParameter_GENERIC_SYNC_ERROR_DOCUMENT_NAME)));
                break;
            case TEMPLATE_NULL:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_template_null));
                break;
            // TEMPLATE_INVALID and TEMPLATE_NOT_FOUND each read their own name key, so a caller
            // that switches between the two types must also switch the key.
            case TEMPLATE_INVALID:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(
                        String.format(getString(R.string.error_template_corrupt),
                                extraParams.getString(TEMPLATE_INVALID_TEMPLATE_NAME)));
                break;
            case TEMPLATE_NOT_FOUND:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(
                        String.format(getString(R.string.error_template_not_found),
                                extraParams.getString(TEMPLATE_NOT_FOUND_TEMPLATE_NAME)));
                break;
            // Uses the warning title, unlike the neighbouring error cases.
            case PDFALREADYSIGNED:
                builder.setTitle(getString(R.string.warning_generic));
                builder.setMessage(getString(R.string.error_pdf_alreadysigned));
                break;
            // This case and the WORKSTEP status cases that follow use the hint title rather than
            // the error title.
            case NO_CAMERA_AVAILABLE:
                builder.setTitle(getString(R.string.hint_generic));
                builder.setMessage(getString(R.string.hint_no_camera_available));
                break;
            case GETWORKSTEPINFOV1_ERROR_DOWNLOAD:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_getworkstepinfo_v1_download));
                break;
            case WORKSTEPUNDONE:
                builder.setTitle(getString(R.string.hint_generic));
                builder.setMessage(getString(R.string.hint_workstep_undone));
                break;
            case WORKSTEPFINISHED:
                builder.setTitle(getString(R.string.hint_generic));
                builder.setMessage(getString(R.string.hint_workstep_finished));
                break;
            case WORKSTEPREJECTED:
                builder.setTitle(getString(R.string.hint_generic));
                builder.setMessage(getString(R.string.hint_workstep_rejected));
                break;
            case DOCUMENTCONTENTSENT:
            {
                builder.setTitle(getString(R.string.hint_generic));
                builder.setMessage(getString(R.string.hint_workstep_documentsent));
            }
            break;

            // Four types fall through to one block, so all of them show the same template filled
            // with the shortened DOCUMENTSAVED_PATH.
            case DOCUMENTSAVED:
            case DOCUMENTCONTENTSAVED:
            case DOCUMENTCONTENTSAVEDFLATTENED:
            case BOTHDOCUMENTCONTENTSSAVED:
            {
                builder.setTitle(getString(R.string.hint_generic));

                // strip the emulated storage part from the path, the user does not know about that folder
                String removedEmulatedPath =
                        FilePathHelper.removeEmulatedFromPath(extraParams.getString(DOCUMENTSAVED_PATH));

                builder.setMessage(String.format(getString(R.string.hint_workstep_documentsaved),
                        removedEmulatedPath));
            }
            break;
            case WORKSTEPHASUNSUPPORTEDSIGTYPES:
            {
                builder.setTitle(getString(R.string.hint_generic));
                builder.setMessage(getString(R.string.hint_workstep_readonly));
            }
            break;

            case WORKSTEPHASTOMUCHSIGTYPES:
            {
                builder.setTitle(getString(R.string.hint_generic));
                builder.setMessage(getString(R.string.hint_workstep_to_much_signature_types));
            }
            break;

            case WORKSTEP_WRONG_SigPositioningType:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_workstep_wrong_sigpositioningtype));
            }
            break;

            case PDF_TOO_LARGE:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_pdffiletoolarge));
            }
            break;

            // The action-bar title is first lower-cased and then has its first character
            // upper-cased, so it reads as a normal word inside the help text: "WEB PAGES" becomes
            // "web pages" and then "Web pages". Both case changes use the display locale on API 24
            // and later, where Locale.Category exists, and the default locale before that. The
            // resource must not be empty, because substring(0, 1) needs one character.
            case DIALOG_SIGNONPHONE_HELP_WEB:
            {
                builder.setTitle(getString(R.string.signonphone_DialogTitleHelp));

                String pages = getString(R.string.signonphone_ActionBarTitleWeb).toLowerCase(
                        (Build.VERSION.SDK_INT >= 24) ? Locale.getDefault(Locale.Category.DISPLAY)
                                : Locale.getDefault());
                pages = pages.substring(0, 1).toUpperCase((Build.VERSION.SDK_INT >= 24) ?
                        Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()) + pages.substring(1);

                String helpText = getString(R.string.signonphone_DialogTextHelp, pages);
                // The web address is appended after a blank line, and Linkify then wraps it in a
                // URLSpan that responds to taps only because onStart installs LinkMovementMethod.
                // A SpannableString is needed because addLinks attaches spans, which a plain
                // String cannot carry.
                helpText = helpText + "\n\nhttps://www.vendor.example/support/helppages?t=sop_web_step_1";

                SpannableString spannableString = new SpannableString(helpText);
                Linkify.addLinks(spannableString, Linkify.WEB_URLS);
                builder.setMessage(spannableString);
            }
            break;

            // Repeats the web help steps with the desktop action-bar title and a different
            // appended address, so a change to one help case usually needs the same change in the
            // other.
            case DIALOG_SIGNONPHONE_HELP_DESKTOP:
            {
                builder.setTitle(getString(R.string.signonphone_DialogTitleHelp));

                String logins = getString(R.string.signonphone_ActionBarTitleDesktop).toLowerCase(
                        (Build.VERSION.SDK_INT >= 24) ? Locale.getDefault(Locale.Category.DISPLAY)
                                : Locale.getDefault());
                logins = logins.substring(0, 1).toUpperCase((Build.VERSION.SDK_INT >= 24) ?
                        Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()) + logins.substring(1);

                String helpText = getString(R.string.signonphone_DialogTextHelp,
                        logins);
                helpText = helpText + "\n\nhttps://www.vendor.example/support/helppages?t=sop_desktop_selector";

                SpannableString spannableString = new SpannableString(helpText);
                Linkify.addLinks(spannableString, Linkify.WEB_URLS);
                builder.setMessage(spannableString);
            }
            break;
            // MAX_SIGNATURES uses its own title string, as SIGNATURE_DECYPTION_FAILD does below,
            // instead of the generic error title.
            case MAX_SIGNATURES:
            {
                builder.setTitle(getString(R.string.dialog_enroll_error_max_title));
                builder.setMessage(
                        getString(R.string.dialog_enroll_error_max_message));
            }
            break;
            case PROFILE_ALREADY_ENROLLED:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_enroll_allready_enrolled));

                break;
            // BIOUSER_UNKNOWN, PROFILE_UNKNOWN, PROFILE_INACTIVE and BIOUSER_INACTIVE each format
            // one name, read from their matching key, into a resource template. Here the break
            // sits inside the braces, which behaves the same as placing it after them.
            case BIOUSER_UNKNOWN:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(
                        String.format(
                                getString(R.string.error_enroll_biouser_unknown),
                                extraParams.getString(BIOUSER_UNKNOWN_BIOUSER)));

                break;
            }
            case SIGNATURE_DECYPTION_FAILD:
                builder.setTitle(getString(R.string.error_enroll_encryption_title));
                builder.setMessage(getString(R.string.error_enroll_encryption_message));
                break;
            case MALFORMED_URL:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_malformed_url));
                break;
            case PROFILE_UNKNOWN:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(
                        String.format(
                                getString(R.string.error_enroll_profile_unknown),
                                extraParams.getString(PROFILE_UNKNOWN_PROFILE)));

                break;
            }
            case NO_PROFILE_TO_COMPARE:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_enroll_all_inactive));

                break;
            case PROFILE_INACTIVE:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(
                        String.format(
                                getString(R.string.error_enroll_profile_inactive),
                                extraParams.getString(PROFILE_INACTIVE_PROFILE)));

                break;
            }
            case BIOUSER_INACTIVE:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(
                        String.format(
                                getString(R.string.error_enroll_biouser_inactive),
                                extraParams.getString(BIOUSER_INACTIVE_BIOUSER)));

                break;
            }
            case INVALID_SIGNATURE:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_enroll_invalid_signature));

                break;
            // Both title and message come from the caller, so a missing key hands null straight to
            // the builder.
            case UNKNOWN_ERROR:
            {
                builder.setTitle(extraParams.getString(UNKNOWN_ERROR_TITLE));
                builder.setMessage(extraParams.getString(UNKNOWN_ERROR_MESSAGE));
                break;
            }
            case GENERIC_ERROR:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_generic_text));
                break;
            }
            case GENERIC_ERROR_SIMPLIFIED:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_generic_text_simplified));
                break;
            }
            case INVALID_START_PARAMETERS:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_invalid_start_parameters));

                break;
            // The alternate text is switched on by a boolean resource read through
            // AppContext.mResources. BULKLOAD_ERROR_EMPTY defaults to false when absent, which
            // keeps the normal message.
            case INVALID_BULKLOADFILE_ERROR:
            {
                builder.setTitle(getString(R.string.error_generic));

                // user wants to see the alternate message in the case bulkload file is empty
                // AND the bulkload file IS empty
                if (AppContext.mResources.getBoolean(R.bool.pref_default_use_alternate_bulkload_empty_error)
                        && extraParams.getBoolean(BULKLOAD_ERROR_EMPTY, false))
                {
                    builder.setMessage(getString(R.string.error_invalied_bulkloadfile_empty));
                }
                else
                {
                    builder.setMessage(getString(R.string.error_invalied_bulkloadfile));
                }
                break;
            }
            case OUT_OF_MEMORY:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_outofmemory));
                break;
            }
            case IMAGE_CANNOT_BE_LOADED:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_image_cannot_be_loaded));
                break;
            }
            case FILE_CANNOT_BE_LOADED:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_file_cannot_be_loaded));
                break;
            }
            // The maximum size is read as an int; if the caller stored it under another type or
            // not at all, 0 is printed.
            case FILE_SIZE_EXCEEDED:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(String.format(getString(R.string.error_file_size_exceeded), extraParams.getInt(DialogParameter_MaxFileSize)));
                break;
            }
            case OUT_OF_MAINMEMORY:
            {
                builder.setTitle(getString(R.string.error_generic));
                // As in PDFFOLDER_ERROR, the app name fills a placeholder through getString's
                // format arguments.
                builder.setMessage(getString(R.string.error_outofmainmemory, AppContext.getAppName()));
                break;
            }
            case WORKSTEPSYNCED_ALL:
            {
                builder.setTitle(getString(R.string.hint_generic));
                builder.setMessage(getString(R.string.hint_workstep_synced_all));
                break;
            }
            case DOCUMENTCONTENTV1_ERROR:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_workstep_document_not_saved));
                break;
            }
            // The filename is inserted exactly as the caller supplied it; this dialog does no
            // character filtering of its own.
            case INVALIDCHARACTERINFILENAME:
                builder.setTitle(getString(R.string.dialog_invalid_character_innameTitle));
                builder.setMessage(
                        String.format(getString(R.string.dialog_invalid_character_innameMessage),
                                extraParams.getString(DialogParameter_NewPDFFilenameWithoutInvalidCharacters)));
                break;
            // This case and ACTUAL_SERVER_ERROR show a caller-supplied message verbatim and differ
            // only in their title, error versus hint.
            case GETWORKSTEPINFOV1_ERROR:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(
                        extraParams.getString(DialogParameter_WorkstepInfoErrorMessage));
                break;
            case ACTUAL_SERVER_ERROR:
                builder.setTitle(getString(R.string.hint_generic));
                builder.setMessage(
                        extraParams.getString(DialogParameter_LocalizedErrorMessage));
                break;
            case WORKSTEP_EXPIRED:
                builder.setTitle(getString(R.string.title_dialog_expired));
                builder.setMessage(
                        String.format(getString(R.string.message_dialog_expired),
                                extraParams.getString(DOCUMENT_NAME), extraParams.getString(DOCUMENT_EXPIRE_DATE)));
                break;
            case ATTACHMENT_DOWNLOAD_ERROR:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_attachment_download));
                break;
            case STANDALONE_ATTACHMENT_DOWNLOAD_ERROR:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_attachment_standalone_download));
                break;
            // The folder cases read HANDLED_OBJECT_NAME; the rename case also passes
            // HANDLED_OBJECT_EXTRA_STRING as its second format argument.
            case FOLDER_DELETED_AFTER_FINISH:
                builder.setTitle(getString(R.string.title_folder_deleted_after_finish));
                builder.setMessage(String.format(getString(R.string.msg_folder_deleted_after_finish), extraParams.getString(HANDLED_OBJECT_NAME)));
                break;
            case NO_UNDO_WORKSTEP_IS_SYNCING:
            {
                builder.setTitle(getString(R.string.warning_generic));
                builder.setMessage(getString(R.string.warning_no_undo_workstep_is_syncing));
                break;
            }
            case FOLDER_ADDED_FAILED:
                builder.setTitle(getString(R.string.title_folder_added_failed));
                builder.setMessage(String.format(getString(R.string.dialog_folder_added_failed), extraParams.getString(HANDLED_OBJECT_NAME)));
                break;
            case FOLDER_RENAME_FAILED:
                builder.setTitle(getString(R.string.title_folder_rename_failed));
                builder.setMessage(String.format(getString(R.string.dialog_folder_rename_failed), extraParams.getString(HANDLED_OBJECT_NAME), extraParams.getString(HANDLED_OBJECT_EXTRA_STRING)));
                break;
            // The count chooses the plural form and is also the first format argument, followed by
            // the name and the extra string. A missing count becomes 0. For example, under English
            // plural rules a count of 1 selects the one form, while 0 or 5 select the other form.
            // The lookup uses the fragment's resources and therefore its locale.
            case MOVED_OBJECT_TO:
            {
                builder.setTitle(getString(R.string.title_moved_object_to));

                final int count = extraParams.containsKey(HANDLED_OBJECT_COUNT) ? extraParams.getInt(HANDLED_OBJECT_COUNT) : 0;

                builder.setMessage(
                        String.format(getResources().getQuantityString(R.plurals.dialog_moved_object_to, count), count,
                                extraParams.getString(HANDLED_OBJECT_NAME), extraParams.getString(HANDLED_OBJECT_EXTRA_STRING)));
            }
            break;
            // Works like MOVED_OBJECT_TO, but a missing extra string becomes "" rather than null;
            // a missing name still reaches String.format as null.
            case DELETED_OBJECTS:
            {
                builder.setTitle(getString(R.string.title_deleted_objects));

                final int count = extraParams.containsKey(HANDLED_OBJECT_COUNT) ? extraParams.getInt(HANDLED_OBJECT_COUNT) : 0;

                final String documentsFolder = extraParams.containsKey(HANDLED_OBJECT_EXTRA_STRING) ? extraParams.getString(HANDLED_OBJECT_EXTRA_STRING) : "";

                builder.setMessage(String.format(getResources().getQuantityString(R.plurals.dialog_deleted_objects, count), count,
                    extraParams.getString(HANDLED_OBJECT_NAME), documentsFolder));
            }
            break;
            case SIGINFO_TEXTSIZE_TOO_SMALL:
                builder.setTitle(getString(R.string.title_siginfo_textsize_small));
                builder.setMessage(getString(R.string.message_siginfo_textsize_small));
                break;
            case SIGNATURE_RESULT_OTHER_DOCUMENT_ERROR:
                builder.setTitle(getString(R.string.title_signature_result_other_document_error));
                builder.setMessage(getString(R.string.message_signature_result_other_document_error));
                break;
            case SIGNATURE_RESULT_DOCUMENT_VIEW_ERROR:
                builder.setTitle(getString(R.string.title_signature_result_other_document_error));
                builder.setMessage(getString(R.string.message_signature_result_document_view_error));
                break;
            // Every type from here through SPECTATOR_MODE_PRESERVED_DOCUMENT_LOCKED uses the
            // spectator-mode preference title as the dialog title.
            case SPECTATOR_MODE_FAILED:
                builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
                builder.setMessage(getString(R.string.dialog_message_spectator_mode_failed));
                break;
            case SPECTATOR_MODE_LOCKED:
            {
                final String spectatorModeEndTime = extraParams.getString(SPECTATOR_MODE_END_TIME);
                builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
                builder.setMessage(String.format(
                    getString(R.string.dialog_message_spectator_mode_locked),
                    spectatorModeEndTime));
            }
            break;

            case SPECTATOR_MODE_USER_UNLOCKED:
                builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
                builder.setMessage(getString(R.string.dialog_message_spectator_mode_unlocked));
                break;

            case SPECTATOR_MODE_TIME_UNLOCKED:
                builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
                builder.setMessage(getString(R.string.dialog_message_spectator_mode_time_unlocked));
                break;
            case SPECTATOR_MODE_FUNCTION_BLOCKED:
                builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
                builder.setMessage(getString(R.string.dialog_message_spectator_mode_function_blocked));
                break;
            case PATTERN_LOCK_CANCELED:
                builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
                builder.setMessage(getString(R.string.dialog_message_spectator_mode_lock_canceled));
                break;
            case LOCK_FAILED_WRONG_PASSWORD:
                builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
                builder.setMessage(getString(R.string.dialog_message_spectator_mode_lock_failed_wrong_password));
                break;
            case UNLOCK_FAILED_WRONG_PASSWORD:
                builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
                builder.setMessage(getString(R.string.dialog_message_spectator_mode_unlock_failed_wrong_password));
                break;
            case SPECTATOR_MODE_WORKSTEP_NOT_CHANGED:
            {
                builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));

                // A present name is wrapped as "(name) " so that the following text keeps a
                // separating space; for example, "Offer" becomes "(Offer) ". An absent name stays
                // null and is passed on unchanged.
                String documentName = extraParams.containsKey(DOCUMENT_NAME) ? extraParams.getString(DOCUMENT_NAME) : null;
                if (documentName != null)
                {
                    documentName = "(" + documentName + ") ";
                }

                builder.setMessage(String.format(
                    getString(R.string.dialog_message_spectator_mode_workstep_not_changed),
                    documentName));
            }
            break;

            case SPECTATOR_MODE_PRESERVED_DOCUMENT_LOCKED:
            {
                final String spectatorModeEndTime = extraParams.getString(SPECTATOR_MODE_END_TIME);
                builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
                builder.setMessage(String.format(
                    getString(R.string.dialog_message_spectator_mode_preserved_document_locked),
                    spectatorModeEndTime));
            }
            break;

            case IN_APP_BILLING_ERROR:
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_in_app_billing));
                break;

            case STANDALONE_DPI_CORRECTION:
            {
                builder.setTitle(getString(R.string.warning_generic));
                builder.setMessage(getString(R.string.dialog_message_standalone_dpi_correction));
            }
            break;

            // TRANSACTION_CODE_ERROR and TRANSACTION_CODE_REMOTE_SIGNATURE_ERROR show the same
            // string, so their texts cannot diverge without adding a new resource.
            case TRANSACTION_CODE_ERROR:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.ERROR_63571));
            }
            break;

            case TRANSACTION_CODE_REMOTE_SIGNATURE_ERROR:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.ERROR_63571));
            }
            break;

            case LOAD_BULKLOAD_XML_ERROR:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.dialog_bulkloading_load_xml_failed));
            }
            break;

            case EXPORT_DOCUMENT_ERROR:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_export_document));
            }
            break;

            // A fully caller-driven type. Without MESSAGETEXT the builder gets neither a title nor
            // a message, which leaves only the OK button.
            case TOTALLY_GENERIC:
            {
                if (extraParams.containsKey(MESSAGETEXT))
                {
                    final String titleText = extraParams.containsKey(TITLETEXT) ? extraParams.getString(TITLETEXT) : "";

                    final String messageText = extraParams.getString(MESSAGETEXT);

                    builder.setTitle(titleText);
                    builder.setMessage(messageText);
                }
            }
            break;

            case DEVICE_IS_NOT_ALLOWED_TO_SIGN:
            {
                builder.setTitle(getString(R.string.warning_generic));
                builder.setMessage(getString(R.string.dialog_message_device_is_not_allowed_to_sign));
            }
            break;

            case FINGER_IS_NOT_ALLOWED_TO_SIGN:
            {
                builder.setTitle(getString(R.string.warning_generic));
                builder.setMessage(getString(R.string.dialog_message_finger_is_not_allowed_to_sign));
            }
            break;

            // The immediate-sign and remote-sign cases come in pairs: each has a
            // server-unreachable variant and a sync-failed variant, with separate strings.
            case IMMEDIATE_SIGN_WEBSERVICE_UNAVAILABLE:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_immediate_signature_server_unreachable));
            }
            break;

            case REMOTE_SIGNATURE_WEBSERVICE_UNAVAILABLE:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.RemoteSignatureViewServerUnreachable));
            }
            break;

            case IMMEDIATE_SIGN_SYNC_FAILED:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_immediate_signature_sync_failed));
            }
            break;

            case REMOTE_SIGN_SYNC_FAILED:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.RemoteSignatureViewSyncFailed));
            }
            break;

            // The attachment name is read under the literal key "attachment_name", which has no
            // constant in this class; a missing entry becomes an empty string.
            case ERROR_ACTIVITY_NOT_FOUND:
            {
                String fileName = extraParams.containsKey("attachment_name") ? extraParams.getString("attachment_name") : "";
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(String.format(getString(R.string.error_activity_not_found), fileName));
            }
            break;

            case ERROR_WAIT_ENVELOPE_UPLOAD:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_wait_for_envelope_upload));
            }
            break;

            case KIOSK_ADVERTISEMENT_MODE_SHOW_FAILED:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.kiosk_advertisement_mode_show_failed));
            }
            break;

            case WRONG_LICENSE_TYPE:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.wrong_license_error_message));
            }
            break;

            case DIALOG_SIGNANYWHERE_WRITE_PERMISSION_FAILED:
            {
                builder.setTitle(getString(R.string.esaw_dialog_permission_write_external_denied_title));
                builder.setMessage(getString(R.string.esaw_dialog_permission_write_external_denied_message));
            }
            break;

            case DIALOG_SIGNANYWHERE_SSL_ERROR:
            {
                builder.setTitle(getString(R.string.esaw_dialog_permission_ssl_error_title));
                builder.setMessage(getString(R.string.esaw_dialog_permission_ssl_error_message));
            }
            break;

            case ALLOW_MODIFICATIONS_AFTER_SIGNATURE_SEQUENCE_BREAK:
            {
                builder.setTitle(getString(R.string.warning_generic));
                builder.setMessage(getString(R.string.allow_modifications_after_signature_sequence_break_warningMessage));
            }
            break;

            case DIALOG_VIEW_GETS_OBSCURED:
            {
                builder.setTitle(getString(R.string.hint_generic));
                builder.setMessage(getString(R.string.warning_view_gets_obscured));
            }
            break;

            // Each count is read twice with getInt, once to pick the plural form and once as the
            // printed number, and an absent key gives 0. Both FAULTY_LOADED cases look up plurals
            // through AppContext.mResources instead of the fragment's getResources.
            case FAULTY_LOADED_WORKSTEPS:
            {
                builder.setTitle(getString(R.string.warning_generic));
                builder.setMessage(String.format(
                    AppContext.mResources.getQuantityString(R.plurals.warning_faulty_loaded_worksteps,
                        extraParams.getInt(DialogParameter_FaultyLoadedWorksteps)),
                    extraParams.getInt(DialogParameter_FaultyLoadedWorksteps)));
            }
            break;

            case FAULTY_LOADED_TEMPLATES:
            {
                builder.setTitle(getString(R.string.warning_generic));
                builder.setMessage(String.format(
                    AppContext.mResources.getQuantityString(R.plurals.warning_faulty_loaded_templates,
                        extraParams.getInt(DialogParameter_FaultyLoadedTemplates)),
                    extraParams.getInt(DialogParameter_FaultyLoadedTemplates)));
            }
            break;
            // Missing items here lead to an empty dialog without title and text!
        }

        // Added after the switch, so the button appears for every type, including those left
        // without text. The listener parameter is named id1 because a lambda parameter may not
        // reuse the name of the local variable id. dismissAllowingStateLoss avoids the exception a
        // plain dismiss can throw once the host's state has been saved.
        builder.setNeutralButton(getActivity().getString(R.string.okText), (dialog, id1) -> dismissAllowingStateLoss());

        // create only builds the dialog; DialogFragment shows the returned dialog itself.
        return builder.create();
    }

    /**
     * A null fragmentManager falls back to the activity's support manager, so context may be null
     * only when a manager is passed. The dialog is added under the tag "GenericErrorDialog" in a
     * new transaction that show commits. No check is made for an existing dialog with that tag, so
     * repeated calls stack dialogs.
     */
    public static GenericSimpleDialog showGenericDialog(final FragmentActivity context,
                                                        final FragmentManager fragmentManager,
                                                        final DialogType dialogType,
                                                        Bundle otherBundle)
    {
        FragmentManager fm = (fragmentManager == null) ? context.getSupportFragmentManager() : fragmentManager;

        GenericSimpleDialog newDialog = newInstance(dialogType, otherBundle);
        newDialog.show(fm.beginTransaction(), "GenericErrorDialog");
        return newDialog;
    }

    /**
     * Same as the overload above but without parameters. Both overloads repeat the manager
     * fallback and the tag, so changing the tag means changing both.
     */
    public static GenericSimpleDialog showGenericDialog(final FragmentActivity context,
                                                        final FragmentManager fragmentManager,
                                                        final DialogType dialogType)
    {
        FragmentManager fm = (fragmentManager == null) ? context.getSupportFragmentManager() : fragmentManager;

        GenericSimpleDialog newDialog = newInstance(dialogType);
        newDialog.show(fm.beginTransaction(), "GenericErrorDialog");
        return newDialog;
    }

}
