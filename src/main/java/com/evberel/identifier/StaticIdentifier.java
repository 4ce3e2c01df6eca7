/*
 * Holds the fixed string keys and integer codes that the rest of the program shares, and has no
 * behavior of its own. Strings prefixed LASTCONFIG_, BUNDLE_KEY_, URL_KEY_ and PROGRESS_DIALOG_
 * name stored entries, extras or parameters. DIALOG_ ints identify dialogs, and REQUESTCODE_ ints
 * identify requests whose results come back later. Other strings name files, folders, preference
 * sets and a log tag. Because every member is a constant, two parts of the program agree on a key
 * only by both referring to the same field here, so a value should be changed here rather than
 * retyped elsewhere.
 */
package com.evberel.identifier;

/**
 * Every member is a public static final String or int with a literal initializer, so each is a
 * compile-time constant. Java copies such values into each class that reads them, so a changed
 * value reaches a class only once that class is rebuilt.
 */
public class StaticIdentifier {
	/**
	 * The LASTCONFIG_ values are all distinct from one another, so two of them used in the same
	 * store cannot overwrite each other's entry. Keys are compared case-sensitively, so a new key
	 * must differ in more than letter case to be safe to read back. If any of these names data
	 * that has already been saved, changing its string leaves that data reachable only under the
	 * old text.
	 */
	public static final String LASTCONFIG_OpenedFolderPosition = "last_opened_folder";
	public static final String LASTCONFIG_LASTBackgroundCALL = "mLastCall";

	public static final String LASTCONFIG_AutostepActive = "autostep_active";
	public static final String LASTCONFIG_AutostepPaused = "autostep_paused";
	
	/**
	 * Lock state, start time and end time are three separate keys, so writing one of them leaves
	 * the other two untouched.
	 */
	public static final String LASTCONFIG_Workstep_Lock_State = "workstep_lock_state";
	public static final String LASTCONFIG_Workstep_Lock_Time = "workstep_lock_time";
	public static final String LASTCONFIG_Workstep_Lock_EndTime = "workstep_lock_end_time";
	public static final String LASTCONFIG_ENVELOPE_UPLOAD_DOCUMENTS = "envelope_upload_documents";

	public static final String LASTCONFIG_Create_New_adhoc_signrect = "create_new_adhoc_signrect";
	public static final String LASTCONFIG_Create_New_adhoc_pictrect = "create_new_adhoc_pictrect";
	
	public static final String LASTCONFIG_ThumbnailListView_Visibility = "thumbnaillist_visibility";
	
	public static final String LASTCONFIG_AttachmentType = "attachmentType";
	public static final String LASTCONFIG_AttachmentMode = "attachmentMode";
	
	/**
	 * The second key is the first with a suffix added, so the two are different keys. Code that
	 * matched keys by prefix would still see both.
	 */
	public static final String LASTCONFIG_DOCUMENTS_TO_UPLOAD = "documentToUpload";
	public static final String LASTCONFIG_DOCUMENTS_TO_UPLOAD_ID_RELATIONS = "documentToUploadIdRelations";
	public static final String LASTCONFIG_TEMPFILE = "TempFile";
	public static final String LASTCONFIG_TEMPATTACHMENTID = "TempAttachmentId";	

	public static final String LASTCONFIG_INFOGUIDE = "InfoGuide";

	/**
	 * The header properties, their keys and their values are held under three separate key names.
	 * Each name is its own entry, and nothing here ties one to another.
	 */
	public static final String LASTCONFIG_REQ_HEADERPROP = "ReqHeaderProperty";
	public static final String LASTCONFIG_REQ_HEADERPROPKEYS = "ReqHeaderPropertyKeys";
	public static final String LASTCONFIG_REQ_HEADERPROPVALUES = "ReqHeaderPropertyValues";
	public static final String LASTCONFIG_REQ_HEADERPROP_AuthSetFromMe = "AuthSetFromMe";
	
	/**
	 * The stored key is the literal text in this initializer, not the word in the constant's name.
	 * Searching saved data for this entry must therefore use that literal.
	 */
	public static final String LASTCONFIG_PAGE = "Seite";
	
	public static final String LASTCONFIG_Freehand_Annotations_List = "freehand_annotations_list";
	public static final String LASTCONFIG_Freehand_Annotation_Width = "freehand_annotation_pen_width";
	public static final String LASTCONFIG_Freehand_Annotation_Color = "freehand_annotation_picked_color";
	
	public static final String LASTCONFIG_Freehand_Annotation_Highlight_Width = "freehand_annotation_highlightpen_width";
	public static final String LASTCONFIG_Freehand_Annotation_HighlightColor = "freehand_annotation_picked_highlightcolor";

	public static final String LASTCONFIG_SessionId = "sessionId";
	public static final String LASTCONFIG_WebServiceSession = "WebServiceSession";

	public static final String LASTCONFIG_TemplatesList = "templatesList";
	
	public static final String LASTCONFIG_BACKGROUNDTASK = "backgroundTask";

	public static final String LASTCONFIG_CUSTOM_QUERY_PARAMS = "CustomQueryParams";
	
	/**
	 * Differs from the next key only by its suffix, which keeps the two entries apart.
	 */
	public static final String LASTCONFIG_DOC_REF_NUMBER = "docRefNumber";
	public static final String LASTCONFIG_VIEWIN_DOC_REF_NUMBER = "docRefNumber_viewIn";
	public static final String LASTCONFIG_EXPORTFILENAME = "exportFileName";

	public static final String LASTCONFIG_BACKGROUNDTASKS_RUNNING = "asyncTasksRunning";
	public static final String LASTCONFIG_BACKGROUNDTASKS_QUEUED = "asyncTasksQueued";

	public static final String LASTCONFIG_SIGDATAFOLDER = "Publicsigdatafolder";
	public static final String LASTCONFIG_LICENSE_COMBINATION_TYPE = "license_combination_type";
	public static final String LASTCONFIG_SERVER_LICENSED_STATE = "server_licensed_state";

	/**
	 * Differs from BUNDLE_KEY_FREEHAND_MARKERMODE by its trailing suffix. The saved-config entry
	 * and the bundle entry therefore never share a key.
	 */
	public static final String LASTCONFIG_FREEHAND_MARKERMODE = "freehand_markerMode_config";
	public static final String LASTCONFIG_ALREADY_ROOT_DETECTED = "already_root_detected";
	public static final String LASTCONFIG_ALREADY_HOOK_DETECTED = "already_hook_detected";
	
	/**
	 * The value is much shorter than the constant's name, so lookups by the literal must use the
	 * value, not the name.
	 */
	public static final String LASTCONFIG_initialZoomMode = "zoom";
	
	public static final String LASTCONFIG_WorkstepSpecific = "isWorkstepSpecific";
	public static final String LASTCONFIG_TransactionCodeResult = "transactionCodeResult";
	public static final String LASTCONFIG_TransactionDialogStateOrdinal = "transactionDialogStateOrdinal";
	public static final String LASTCONFIG_AverageThumbnailWidth = "average_thumbnail_width";

	public static final String LASTCONFIG_BACKGROUND_IMAGE_TYPE = "backgroundImageType";
	
	/**
	 * Same string as URL_KEY_WORKSTEPID. The two fields are still independent, so editing one does
	 * not change the other.
	 */
	public static final String LASTCONFIG_WORKSTEPID = "WorkstepId";
	public static final String LASTCONFIG_WORKSTEPDOC_LIST = "WorkstepDocList";
	public static final String LASTCONFIG_WORKSTEPDOC_INDEX = "WorkstepDocIndex";
	public static final String LASTCONFIG_WORKSTEP_SYNCSTATE_LIST = "WorkstepSyncStateList";
	public static final String LASTCONFIG_WORKSTEPDOC_DOCUMENT = "LastWorkstepDocument";
	public static final String LASTCONFIG_Action2CallAfterSync = "Action2CallAfterSync";
	public static final String LASTCONFIG_Action2CallAfterSyncParams = "Action2CallAfterSyncParams";
	
	public static final String LASTCONFIG_REJECTTEXT = "mRejectText";
	public static final String LASTCONFIG_ACTIVE_PDFFORM_FIELD = "activeFormField";
	
	public static final String LASTCONFIG_EditPictureAnnotationGuiVisibility = "mIsEditPictureAnnotationGuiVisible";
	public static final String LASTCONFIG_EditTextAnnotationGuiVisibility = "mIsEditTextAnnotationGuiVisible";
	public static final String LASTCONFIG_EditFreehandAnnotationGuiVisibility = "mIsEditFreehandAnnotationGuiVisible";
	
	public static final String LASTCONFIG_Finish_After_Intent_Processed = "finish_after_intent_processed";
	public static final String LASTCONFIG_Offline = "offline";
	public static final String LASTCONFIG_OfflineResult = "offline_result";
	
	public static final String LASTCONFIG_WEBSERVICE = "WebService";
	
	public static final String LASTCONFIG_FOLDER_CATEGORY_LIST = "FolderCategoryList";
	public static final String LASTCONFIG_FOLDER_LIST = "FolderList";
	
	/**
	 * URL_KEY_PORTNUMBER and URL_KEY_PORT have distinct values, so a port stored under one is not
	 * found under the other.
	 */
	public static final String URL_KEY_PROTOCOL = "protocol";
	public static final String URL_KEY_URL_PRE = "urlPre";
	public static final String URL_KEY_PORTNUMBER = "portnumber";
	public static final String URL_KEY_PORT = "port";
	public static final String URL_KEY_SERVER = "server";
	public static final String URL_KEY_PATH = "path";
	/**
	 * Equal in text to LASTCONFIG_WORKSTEPID. Any code that compares these two keys sees them as
	 * equal.
	 */
	public static final String URL_KEY_WORKSTEPID = "WorkstepId";
	
	/**
	 * Both document names are bare file names with no directory part, so any code that opens them
	 * must supply the location.
	 */
	public static final String DEMO_DOCUMENT = "demo_contract_form.pdf";
	public static final String HELP_DOCUMENT = "quickstart_guide_form.pdf";

	/**
	 * The value is spelled exactly as the standard HTTP Authorization header name, including its
	 * capital letter.
	 */
	public static final String AUTHORIZATION = "Authorization";
	
	/**
	 * Two separate preference-set names. Values saved under one are not visible under the other.
	 */
	public static final String ACTIVATION_PREFS_NAME = "ActivationPreference";
	public static final String CACHED_PREFS_NAME = "CachedPreferences";
	public static final String CLIENTACTION_CLIENTNAME = "SIGNificant AndroidApp";
	public static final String LOG_FILE = "Log.txt";
	public static final String DEBUG_TAG = "Significant";
	/**
	 * Plain folder names with no path separators, so each is relative to whatever base directory a
	 * caller joins it to.
	 */
	public static final String SHARED_FILES_FOLDER = "sharedFiles";
	public static final String RECEIVED_FILES_FOLDER = "receivedFiles";
	
	/**
	 * The BUNDLE_KEY_ values are all distinct from one another. They mix camelCase, snake_case and
	 * upper-case styles, so the literal must be copied exactly as written; for example,
	 * "folderName" and "FolderName" are different keys.
	 */
	public static final String BUNDLE_KEY_ADDITIONAL_PARAMS = "additionalParams";
	public static final String BUNDLE_KEY_FOLDER_ALSO_DELETE = "delete_also_folder";
	public static final String BUNDLE_KEY_ATTACHMENT_NAME = "attachment_name";
	public static final String BUNDLE_KEY_FOLDER = "folder";
	public static final String BUNDLE_KEY_FOLDER_NAME = "folderName";
	public static final String BUNDLE_KEY_WORKSTEP_DOCUMENT = "processingWorkstepDocument";
	public static final String BUNDLE_KEY_PDF_DOCUMENT = "pdfDocument";
	public static final String BUNDLE_KEY_FILENAME2SAVESEND = "filename2SaveSend";
	public static final String BUNDLE_KEY_STORE_PACKAGENAME = "storePackageName";
	public static final String BUNDLE_KEY_TEMPLATE_TO_REMOVE = "templateToRemove";
	public static final String BUNDLE_KEY_TEMPLATE_TO_CREATE = "templateToCreate";
	public static final String BUNDLE_KEY_INTEGRATE_FOLDER = "integrateFolder";
	public static final String BUNDLE_KEY_INVALID_PASSWORD = "invalidPassword";
	public static final String BUNDLE_KEY_CLIENT_PASSWORD_INVALID = "client_password_invalid";
	public static final String BUNDLE_KEY_Save4Mode = "save4Mode";
	public static final String BUNDLE_KEY_OVERRIDE_EXISTING_FILE = "overrideExistingFile";
	public static final String BUNDLE_KEY_ENABLE_FINISH_AND_REJECT = "enableFinishAndReject";
	public static final String BUNDLE_KEY_ADVERTISEMENT_SCREEEN = "advertisement_screen";
	public static final String BUNDLE_KEY_ST_ALLOW_MODIFICATIONS_AFTER_SIGNATURE = "st_allowModificationsAfterSignature";
	public static final String BUNDLE_KEY_IS_FROM_TEMPLATE = "isFromTemplate"; 
	public static final String BUNDLE_KEY_IS_ENVELOPE = "isEnvelope";
	public static final String BUNDLE_KEY_WORKSTEPID_ARRAY = "workstepIdArray";
	public static final String BUNDLE_KEY_ATTACHMENT_ALLOWED = "attachmentAllowed";
	public static final String BUNDLE_KEY_ASYNC_TASK_ID = "asyncTaskId";
	public static final String BUNDLE_KEY_PREDEFINED_SIGN_RECTS = "predefinedSignRects";
	/**
	 * The value is entirely upper case, unlike most bundle keys. A lookup with any other casing
	 * will not match it.
	 */
	public static final String BUNDLE_KEY_LAST_OPENED_DOCUMENT_ID_BEFORE_APP_CLOSED ="LAST_OPENED_DOCUMENT_ID_BEFORE_APP_CLOSED";
	public static final String BUNDLE_KEY_FREEHAND_MARKERMODE = "freehand_markerMode";
	public static final String BUNDLE_KEY_PICKED_COLOR = "pickedColor";

	public static final String BUNDLE_KEY_FORGOT_PATTERN = "forgotPattern";
	public static final String BUNDLE_KEY_CLICKED_TASK_ID = "clickedTaskId";	
	
	/**
	 * The DIALOG_ ids are listed out of numeric order, but all 64 values are distinct. A new
	 * dialog needs an unused number: the highest in use is 127, and gaps such as 111 and 112 are
	 * free. Two dialogs with the same number could not be told apart by any code that picks a
	 * dialog by number.
	 */
	public static final int DIALOG_INFOGUIDE = 12;
	public static final int DIALOG_REMOVEWORKSTEP = 54;
	public static final int DIALOG_PROGRESS_DIALOG = 55;
	public static final int DIALOG_MIDAIR_COLLISION = 52;
	public static final int DIALOG_MULTISELECTION = 80;
	public static final int DIALOG_SET_CATEGORY = 81;
	public static final int DIALOG_RENAME_CATEGORY = 82;
	public static final int DIALOG_ATTACHMENT_MODE_APPEND_TASK = 85;
	public static final int DIALOG_ATTACHMENT_MODE = 84;
	public static final int DIALOG_ATTACHMENT_TYPE = 83;
	public static final int DIALOG_FOLDER_SUCCESSFULLY_ADDED = 87;
	public static final int DIALOG_TEMPLATEDOWNLOAD_ERROR = 73;
	public static final int DIALOG_LICENSE_ACTIVATION = 75;
	public static final int DIALOG_ENTER_TEMPLATE_NAME = 72;
	public static final int DIALOG_NAME_FOLDER = 79;
	public static final int DIALOG_MOVE_TO_FOLDER = 78;
	public static final int DIALOG_REMOVETEMPLATE = 71;
	public static final int DIALOG_ENTER_WORKSTEP_NAME = 74;
	public static final int DIALOG_CONFIRM_DELETE_RECENTLIST = 76;
	public static final int DIALOG_UNDOCONFIRM = 63;
	public static final int DIALOG_FINISHCONFIRM = 65;
	/**
	 * Shares the value 8 with REQUESTCODE_CREATE_PATTERN. That is harmless only while dialog ids
	 * and request codes are never compared against the same variable.
	 */
	public static final int DIALOG_UPLOAD_DOCUMENT = 8;
	public static final int DIALOG_WORKSTEPSERVERDATAMISSING = 28;
	public static final int DIALOG_CREATE_PATTERN = 88;
	public static final int DIALOG_LICENSING = 91;
	public static final int DIALOG_SERVER_AUTHENTICATION_REQUIRED_ERROR = 68;
	public static final int DIALOG_SERVER_AUTHENTICATION_REQUIRED_ERROR_TEMPLATE = 69;
	public static final int DIALOG_WORKSTEPREJECTMESSAGEINPUT = 23;
	public static final int DIALOG_FORMFILLING_LISTBOX = 59;
	public static final int DIALOG_FORMFILLING_COMBOBOX = 60;
	public static final int DIALOG_ENTER_FILENAME_FOR_EXPORT_OR_SEND = 64;
	public static final int DIALOG_APP_SESSION_AUTHENTIFICATION_DIALOG = 97;
	public static final int DIALOG_WEB_SESSION_AUTHENTIFICATION_DIALOG = 96;
	public static final int DIALOG_READ_PASSWORD_REQUIRED_ERROR = 90;
	public static final int DIALOG_STANDALONE_INVALID_PASSWORD = 93;
	public static final int DIALOG_STANDALONE_READ_PASSWORD_REQUIRED = 92;
	public static final int DIALOG_SIGNONPHONE_AUTHENTIFICATION_DIALOG = 106;
	public static final int DIALOG_REMOVE_FOLDER = 107;
	public static final int DIALOG_CONFIRM_TEMPLATE_NAME = 109;
	public static final int DIALOG_FOLDER_SUCCESSFULLY_RENAMED = 110;
	public static final int DIALOG_PICTURE_ANNOTATION_TYPE = 113;
	public static final int DIALOG_OUT_OF_PICTURE_MEMORY = 114;
	public static final int DIALOG_PERMISSIONS = 116;
	public static final int DIALOG_ROTATE = 115;
	public static final int DIALOG_CAMERA_PERMISSION = 117;
	public static final int DIALOG_EXTERNAL_STORAGE_PERMISSION = 118;
	public static final int DIALOG_STORAGE_DOWNLOAD_PERMISSION = 122;
	public static final int DIALOG_WORKSTEP_AGREEMENT = 119;
	public static final int DIALOG_WORKSTEP_AGREEMENT_REJECTED = 120;
	public static final int DIALOG_ROOT_DETECTED_WARNING = 123;
	public static final int DIALOG_ROOT_DETECTED_PREVENT_USE = 124;
	public static final int DIALOG_HOOKING_DETECTED = 125;
	public static final int DIALOG_TEMPLATE_FINISHED_OR_REJECTED = 126;
	public static final int DIALOG_IN_APP_BILLING = 127;
	public static final int DIALOG_LOAD_BULKLOAD_XML = 95;
	public static final int DIALOG_SIGNONPHONE_CANNOT_PAIR = 101;
	public static final int DIALOG_SIGNONPHONE_CANNOT_UNPAIR = 102;
	public static final int DIALOG_SIGNONPHONE_DEVICE_DO_YOU_WANT_UNPAIR = 103;
	public static final int DIALOG_SIGNONPHONE_DEVICE_NOT_PAIRED = 104;
	public static final int DIALOG_SIGNONPHONE_DEVICE_CANNOT_CONNECT = 105;
	public static final int DIALOG_SIGNONPHONE_NO_INTERNET = 121;
	public static final int DIALOG_TRANSACTION_CODE = 94;
	public static final int DIALOG_REMOVEWORKSTEP_BYSYNCSTATE = 108;
	public static final int DIALOG_SHOW_APP_IN_STORE = 98;
	
	/**
	 * Unlike the int DIALOG_ ids above, this is a string tag, so it is matched by text rather than
	 * by number.
	 */
	public static final String DIALOG_TAG_ERROR_GENERIC = "GenericErrorDialog";
	
	/**
	 * URL_KEY_FOLDER differs from BUNDLE_KEY_FOLDER_NAME only in the case of its first letter.
	 * Since keys are case-sensitive, they are two different keys.
	 */
	public static final String URL_KEY_LICENSE_RESULT = "licenseResult";
	public static final String URL_KEY_FOLDER = "FolderName";
	public static final String URL_KEY_TEMPLATE_NAME = "templateName";
	public static final String URL_KEY_ACTIVATION_EMAIL = "ActivationEmail";
	public static final String URL_KEY_LICENSE_ACTIVATION = "licenseactivation";
	public static final String URL_KEY_DELETE_FOLDER = "RemoveFolderAfterFinish";	

	/**
	 * Five keys for progress-dialog settings: title, message, style, maximum and whether it can be
	 * cancelled. Each is a separate entry, so a setting that is left unset is simply absent.
	 */
	public static final String PROGRESS_DIALOG_TITLE = "progress_dialog_title";
	public static final String PROGRESS_DIALOG_MESSAGE = "progress_dialog_message";	
	public static final String PROGRESS_DIALOG_STYLE = "progress_dialog_style";
	public static final String PROGRESS_DIALOG_MAX = "progress_dialog_max";
	public static final String PROGRESS_DIALOG_CANCELABLE = "progress_dialog_cancelable";
	
	/**
	 * The fifteen REQUESTCODE_ values, including REQUESTCODE_TAKE_PICTURE_WORKSTEP further down,
	 * are 1 to 3, 5, 6 and 8 to 17, all distinct. The numbers 4 and 7 are free for a new request.
	 */
	public static final int REQUESTCODE_CHOOSE_ACCOUNT = 14;
	/**
	 * Not a request code but a result value. It equals REQUESTCODE_TAKE_PICTURE, so the number
	 * alone cannot say which of the two is meant; only the slot it is compared in can.
	 */
	public static final int RESULT_SKIPPED = 2;
	public static final int REQUESTCODE_ENABLE_BT = 10;
	public static final int REQUESTCODE_REMOTE_SIGNED = 11;
	public static final int REQUESTCODE_IMAGE_FROM_GALLERY = 5;
	public static final int REQUESTCODE_GET_ANY_FILE = 6;
	public static final int REQUESTCODECAPTURE = 1;
	public static final int REQUESTCODENEWFILEEXLORER = 16;
	public static final int REQUESTCODE_CAPTURE_QR_CODE = 15;
	public static final int REQUESTCODE_TAKE_PICTURE = 2;

	public static final int REQUESTCODE_CREATE_PATTERN = 8;
	public static final int REQUESTCODE_MANAGE_ALL_FILES_ACCESS = 17;
	public static final int REQUESTCODE_ENTER_PATTERN = 9;
	public static final int REQUESTCODE_PICTUREANNOTATION_FROM_CAMERA = 12;
	public static final int REQUESTCODE_PICTUREANNOTATION_FROM_GALLERY = 13;

	
	/**
	 * Being a prefix, this value is meant to be joined to something else; for example, this prefix
	 * followed by 7 gives "adhoc_7". A check for ids of this kind must test the start of the
	 * string rather than test for equality.
	 */
	public static final String ADHOC_ID_PREFIX = "adhoc_";
	
	/**
	 * Only a host name, with no scheme, port or path.
	 */
	public static final String INTENT_FILTER_HOST = "launch.signapp.example";

	/**
	 * Declared apart from the other request codes, but its value 3 is not used by any other
	 * REQUESTCODE_ field.
	 */
	public static final int REQUESTCODE_TAKE_PICTURE_WORKSTEP = 3;

	// Intent extra key marking an intent that should return once it has been processed.
	public static final String INTENT_EXTRA_KEY_RETURN_AFTER_INTENT_PROCESSED = "RETURN_AFTER_INTENT_PROCESSED";
}
