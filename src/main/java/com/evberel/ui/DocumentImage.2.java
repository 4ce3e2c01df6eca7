package com.evberel.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.PDFNet;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.Action2CallAfterSyncHandler;
import com.evberel.handler.AppLockHandler;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.handler.ConfirmReadingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.FolderHandler;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.HookDetectionHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.RootDetectionHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.handler.SyncTimeHandler;
import com.evberel.handler.TemplateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.TransactionCodeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.AppSessionService;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.helper.listeners.TouchImageViewPagerGestureListener;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.licensing.ProductLicense;
import com.evberel.pdf.PdfConstants;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.SyncStateManager;

import exceptions.ProductLicenseException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

public class DocumentImage extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener, View.OnTouchListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	private static int sBranchCounter;
	public static ConfigChangeAwareAsyncTaskHandler sConfigChangeAwareAsyncTaskHandler;
	public static ConfigChangeAwareAsyncTaskGeneral mAsyncWebServiceTask;
	private static int sBranchSeed;
	GestureDetectorCompat mImageGestureListener;

	private DocumentImageBroadcastReceiver mMessageReceiver = new DocumentImageBroadcastReceiver(this);

	private RelativeLayout mMultiWindowDropIndicator;
	private ImageView mMultiWindowDropImage;
	private TextView mMultiWindowDropText;

	private boolean mAlreadyRootDetected = false;
	private boolean mAlreadyHookDetected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SIGNificantLog.d("Significant", "DocumentImage, onCreate!");
		
		final Intent appSessionServiceIntent = new Intent(this, AppSessionService.class);
		startService(appSessionServiceIntent);
		
		AppContext.init(this);
		AppMembers.init();
		
		SIGNificantLog.sEnableDebugLog        = AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_enable_debug_log), getResources().getBoolean(R.bool.pref_default_enable_debug_log));
		SIGNificantLog.sSaveLogs2File         = AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_log_to_file), getResources().getBoolean(R.bool.pref_default_log_to_file));
		SIGNificantLog.sMaxLogFileSizeInKb    = AppContext.mResources.getInteger(R.integer.pref_default_log_file_size_in_Kb);
		SIGNificantLog.sMaxFiles2Log          = AppContext.mResources.getInteger(R.integer.pref_default_max_log_files);
		SIGNificantLog.sLogErrorImmediatelyToFile = AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_log_error_immediately_to_file), getResources().getBoolean(R.bool.pref_default_log_error_immediately_to_file));
		
		DisplayMetrics metrics = AppContext.mContext.getResources().getDisplayMetrics();
		SIGNificantLog.d("Display Metrics ... " + metrics.toString());
		
		DialogHandler.getInstance().setFragmentManager(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("bio-verification"));

		System.setProperty("java.io.tmpdir", this.getDir("files", MODE_PRIVATE).getPath());
		
		doAppSetup();

		if (AppContext.isStandaloneApp())
		{
            try
            {
            	PDFNet.initialize(this, R.raw.pdfnet, PdfConstants.pdfnet);
            }
            catch (PDFNetException e)
            {
                e.printStackTrace();
            }     
		}

		PackageManager packageManager = getPackageManager();
		Signature signature = null;
		try
		{
			signature = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		GeneralUtils.logAppInformation(this, "Significant");
		
		if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this))
		{
			DeviceUuidFactory idfactory = new DeviceUuidFactory(this);
		}

		boolean alreadyCheckedForRoot = false;
		if (savedInstanceState != null)
		{
			alreadyCheckedForRoot = savedInstanceState.getBoolean("already_root_detected", false);
		}
		if (!alreadyCheckedForRoot)
		{
			if (RootDetectionHandler.isDeviceRootedAndShouldUsagePrevent())
			{
				return;
			}
		}
		mAlreadyRootDetected = true;
		
		boolean alreadyCheckedForHook = false;
		if (savedInstanceState != null)
		{
			alreadyCheckedForHook = savedInstanceState.getBoolean("already_hook_detected", false);
		}
		if (!alreadyCheckedForHook)
		{
			HookDetectionHandler.isApplicationHooked();
		}
		mAlreadyHookDetected = true;
		
		// We want to check license validity only if we're standalone app
		if (AppContext.isStandaloneApp())
		{
			// load product-license
			String licenseDirectory = AppContext.mContext.getFilesDir().getAbsolutePath() + File.separator;
			int deadChar = KeyEvent.getDeadChar(0, 0);
			Object[] decodedFileName = new Object[1];
			decodeString("", deadChar, decodedFileName);
			final ProductLicense productLicense = ProductLicense.loadFromFile(licenseDirectory + ((String) decodedFileName[0]).intern());
	
			if(productLicense != null)
			{
				SIGNificantLog.d("ProductLicense: "+productLicense.getIssuedTo());
				try
				{
					boolean productLicenseValid = productLicense.checkValid();
					if (productLicenseValid)
					{
						LicenseHandler.setProductLicense(productLicense);
						SIGNificantLog.d("ProductLicense IS VALID!");
					}
					else
					{
						SIGNificantLog.w("Significant", "ProductLicense is not valid!");
					}
				}
				catch(ProductLicenseException e)
				{
					e.printStackTrace();
					SIGNificantLog.w("Significant", "ProductLicense is not valid!");
				}
			}
			else
			{
				SIGNificantLog.w("Significant", "found no ProductLicense file!");
			}
		}

		if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar))
		{
			supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}

		setContentView(R.layout.documentview);
		final ColorDrawable windowBackgroundColor = new ColorDrawable(0xFF888888);
		getWindow().setBackgroundDrawable(windowBackgroundColor);
		
		NavigationDrawerHandler.sharedInstance().loadLayout(this);
		this.brandGlowEffect();

		setupNavigationBar();
		setupActionBar();

		// zunaechst BitmapFactory initialisieren, muss immer laufen, da
		// bitmapFactory.Options
		// globale Daten sind
		Bitmaps.initBitmapFactoryOptions();

		AppMembers.sDocumentView = (TouchImageViewPager) findViewById(R.id.DocumentViewPager);
		AppMembers.sDocumentView.setOnConfirmReadingFocusListener(ConfirmReadingHandler.sharedInstance());
		TouchImageViewPagerAdapter documentViewAdapter = new TouchImageViewPagerAdapter();
		AppMembers.sDocumentView.setAdapter(documentViewAdapter);

		mMultiWindowDropIndicator = (RelativeLayout) findViewById(R.id.multiwindow_dragindicator_container);
		mMultiWindowDropImage = (ImageView) mMultiWindowDropIndicator.findViewById(R.id.mulitwindow_dropindicator_image);
		mMultiWindowDropText = (TextView) mMultiWindowDropIndicator.findViewById(R.id.mulitwindow_dropindicator_text);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			AppMembers.sDocumentView.setOnDragListener(this);
		}

		Resources resources = this.getResources();
		float pixelsPerImage = resources.getDimension(R.dimen.touchimageview_pager_page_margin);
		AppMembers.sDocumentView.setPageMargin((int)pixelsPerImage);
		
		NavigationDrawerHandler.sharedInstance().setViewPagerAdapter(this);
		
		ThumbnailHandler.sharedInstance().setThumbnailListView();

		registerForContextMenu(AppMembers.sDocumentView);
		SIGNificantLog.i("Significant", "DocumentImage onCreate, android.os.Build.VERSION.SDK_INT: " + android.os.Build.VERSION.SDK_INT);
		ZoomMode aktZoomMode = ZoomMode.FullKeep;
		HashMap<String, Object> lastData = (HashMap<String, Object>) getLastCustomNonConfigurationInstance();
		String startUrl = initializePreferences();
		AppMembers.sSessionId = GeneralUtils.generateRandomUUIDString();

		LockPatternHandler.init(this);
		SyncTimeHandler.init();
		WorkstepCounter.loadWorkstepCounterFromFile();
		LicenseCombinationHandler.sharedInstance().updateCombinationType();
		
		int editTextAnnotationGuiVisibility = 8;
		int editFreehandAnnotationGuiVisibility = 8;
		int editPictureAnnotationGuiVisibility = 8;
		PdfFormField activeFormField = null;
		boolean processIntent = true;
		if (lastData == null)
		{
			// Normale Progammausführung
			// neue liste und ersten document-request starten
			SIGNificantLog.i("Significant", "DocumentImage onCreate, keine daten aus getLastCustomNonConfigurationInstance. Erzeuge alle Objekte neu & frisch.");

			TemplateHandler.sTemplatesList = new Bundle();
			
			FileHandler.sPublicsigdatapath = Environment.getExternalStorageDirectory().toString() + File.separator + FileHandler.sPublicsigdatafolder;
			
			if (PermissionsHandler.sharedInstance().hasStoragePermission())
			{
				FileHandler.copyAllSampleDocsFromRawToDisk();
			}

			SIGNificantLog.i("Significant", "oncreate, erzeuge webservice mit docid NULL neu");
			AppMembers.sWebService = new WebService(startUrl, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
			
			showInfoGuide();
			
			// Pruefen, ob die App mit dem Debug-Zertifikat signiert ist
			boolean isDebug = true;
			if (signature != null)
			{
				CertificateFactory certFactory;
				try
				{
					long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
					int timeoutSign = (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) - 1;
					Object[] decodedCertType = new Object[1];
					decodeString("", timeoutSign, decodedCertType);
					certFactory = CertificateFactory.getInstance(((String) decodedCertType[0]).intern());
					InputStream in = new ByteArrayInputStream(signature.toByteArray());
					X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
					X500Principal androidDebugCert = new X500Principal("CN=Android Debug,O=Android,C=US");
					
					if (cert.getSubjectX500Principal().equals(androidDebugCert))
						isDebug = true;
					else
						isDebug = false;
				}
				catch (CertificateException e)
				{
					e.printStackTrace();
				}				
			}
			SIGNificantLog.i("Significant DocumentImage onCreate\n" + "App Type: " + AppContext.getAppType().toString() + ", package: " + AppContext.mContext.getPackageName() + "\n" + "Version: " + AppContext.getAppVersionWithGitHash() + "\n" + "Build date: " + new Date(1690462306932L) + "\n" + "is debug: " + isDebug + "\n\n" + "Device Information:\n" + "manufacturer: " + Build.MANUFACTURER + ", brand: " + Build.BRAND + ", model: " + Build.MODEL + ", device: " + Build.DEVICE + ", hardware: " + Build.HARDWARE + "\n");

			WorkstepDocumentHandler.setupWorkstepMode();

			ArrayList<WorkstepDocument> workstepDocList = WorkstepDocumentHandler.createWorkstepDocumentListFromLinkMap();

			if (savedInstanceState == null)
			{
				SIGNificantLog.i("Significant", "DocumentImage onCreate, savedInstanceState ist NULL! Verarbeite Intent!");				
				
				WorkstepDocumentHandler.mWorkstepDocumentList = workstepDocList;
				
				FolderHandler.createFolderList();
				FolderHandler.createFolderCategoryList();
				
				processIntent = true;
				aktZoomMode = ZoomMode.FullPage;
				
				if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
				{
					boolean isWorkstepSpecific = !AppContext.isStandaloneApp() && WorkstepDocumentHandler.mWorkstepDocument != null;
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setTabWorkstepSpecific(isWorkstepSpecific);
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.handleViewPagerVisibility();
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.prepareViewSettings();
				}
				SessionTimeOutHandler.init();
			}
			else
			{
				SIGNificantLog.i("Significant", "DocumentImage onCreate, savedInstanceState is NOT null!");

				WorkstepDocumentHandler.setWorkstepDocumentList(workstepDocList, savedInstanceState.getInt("WorkstepDocIndex", -1));
				if (WorkstepDocumentHandler.mWorkstepDocument != null)
				{
					if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
					{
						NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
					}
					
					if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
					{
						ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
					}
				}

				FolderHandler.onSavedInstanceState(savedInstanceState);

				// Aufbau des savedInstanceState Bundle in onSaveInstanceState beachten!
				String[] rhpKeys = savedInstanceState.getStringArray("ReqHeaderPropertyKeys");
				String[] rhpValues = savedInstanceState.getStringArray("ReqHeaderPropertyValues");

				if (rhpKeys != null && rhpKeys.length > 0)
				{
					for (int i = 0; i < rhpKeys.length; i++)
					{
						AppMembers.sRequestHeaderProperties.put(rhpKeys[i], rhpValues[i]);
						SIGNificantLog.d("onCreate, RequestHeaderProperties von savedInstanceState: key == > value: " + rhpKeys[i] + " ==> " + rhpValues[i]);
					}
				}
				AppMembers.sAuthSetFromMe = savedInstanceState.getBoolean("AuthSetFromMe");
				AppMembers.sCustomQueryParams = savedInstanceState.getString("CustomQueryParams");
				AppMembers.sIsOffline = savedInstanceState.getBoolean("offline");
				
				Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters = savedInstanceState.getBundle("Action2CallAfterSyncParams");
				
				editTextAnnotationGuiVisibility = savedInstanceState.getInt("mIsEditTextAnnotationGuiVisible");
				SIGNificantLog.d("DocumentImage onCreate, habe editTextAnnotationGuiVisibility: " + editTextAnnotationGuiVisibility + " vom savedInstanceState geholt!");

				editFreehandAnnotationGuiVisibility = savedInstanceState.getInt("mIsEditFreehandAnnotationGuiVisible");
				SIGNificantLog.d("DocumentImage onCreate, habe editFreehandAnnotationGuiVisibility: " + editFreehandAnnotationGuiVisibility + " vom savedInstanceState geholt!");

				editPictureAnnotationGuiVisibility = savedInstanceState.getInt("mIsEditPictureAnnotationGuiVisible");
				SIGNificantLog.d("DocumentImage onCreate, habe editPictureAnnotationGuiVisibility: " + editPictureAnnotationGuiVisibility + " vom savedInstanceState geholt!");

				WorkstepDocumentHandler.onCreateSavedInstanceState(savedInstanceState);
				if (WorkstepDocumentHandler.mWorkstepDocument != null)
				{
					WorkstepDocumentHandler.mWorkstepDocument.updatePdfElementListsFromAppMembers();
				}
				
				if (AppMembers.sDocumentView.mBitmapRefVector != null && AppMembers.sDocumentView.mBitmapRefVector.size() > 0)
				{
					int branchStep = sBranchSeed + 35;
					sBranchCounter = branchStep % 128;
					if (savedInstanceState.containsKey("Seite"))
					{
						SIGNificantDataPair<Integer, Integer> docRefPair = null;
						if(WorkstepDocumentHandler.mWorkstepDocument != null)
						{
							int pageNumber = savedInstanceState.getInt("Seite");
							docRefPair = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(pageNumber);							
						}
						else	// sollte eigentlich nie der fall sein
						{
							docRefPair = new SIGNificantDataPair<Integer, Integer>(1, 0);
						}

						AppMembers.sDocumentView.setAktBitmapIndex(docRefPair.getValue(), docRefPair.getKey());
					}
				}

				// Create New SignRect on orientation change?
				AppMembers.sDocumentView.mCreateNewAktRect = savedInstanceState.getBoolean("create_new_adhoc_signrect");
				AppMembers.sDocumentView.mCreateNewPictureRect = savedInstanceState.getBoolean("create_new_adhoc_pictrect");
				AppMembers.sSessionId = savedInstanceState.getString("sessionId");
				try
				{
					AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.valueOf(savedInstanceState.getString("backgroundImageType"));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				activeFormField = (PdfFormField) savedInstanceState.getParcelable("activeFormField");

				if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null)
				{
					String responseUrl = null;
					if (WorkstepDocumentHandler.mWorkstepDocument.mURLpre != null)
					{
						responseUrl = WorkstepDocumentHandler.mWorkstepDocument.mURLpre;
					}
					if (WorkstepDocumentHandler.mWorkstepDocument.mPageIndex >= 0 && WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber > 0)
					{
						AppMembers.sDocumentView.setAktBitmapIndex(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
					}
					if (responseUrl != null)
					{
						AppMembers.sWebService.setURLpre(responseUrl);
					}
					boolean importDocumentOnly = false;
					boolean startMainThread = false;
					boolean lockUi = true;
					WorkstepDocumentHandler.loadWorkstepDocumentToScreen(importDocumentOnly, startMainThread, lockUi);
				}
				if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
				{
					boolean isWorkstepSpecific = savedInstanceState.getBoolean("isWorkstepSpecific");
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setTabWorkstepSpecific(isWorkstepSpecific);
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.handleViewPagerVisibility();
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.prepareViewSettings();
				}
				ThumbnailHandler.sharedInstance().onSavedInstanceState(savedInstanceState);
				LicenseCombinationHandler.sharedInstance().onSavedInstanceState(savedInstanceState);
				
				AutoSteppingHandler.sAutostepping = savedInstanceState.getBoolean("autostep_active");
				AutoSteppingHandler.sAutosteppingPaused = savedInstanceState.getBoolean("autostep_paused");
				
				NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex = savedInstanceState.getInt("last_opened_folder");
								
				AttachAndAppendHandler.onSavedInstanceState(savedInstanceState);
				
				String offlineResultText = savedInstanceState.getString("offline_result");
				if(offlineResultText != null)
				{
					int branchStep = sBranchSeed + 99;
					sBranchCounter = branchStep % 128;
					if (branchStep % 2 != 0)
					{
						AppMembers.sOfflineResult = WebServiceResult.valueOf(offlineResultText);
						int trap = 54 / 0;
					}
					else
					{
						AppMembers.sOfflineResult = WebServiceResult.valueOf(offlineResultText);
					}
				}
				
				TransactionCodeHandler.onSavedInstanceState(savedInstanceState);
				SessionTimeOutHandler.onSavedInstanceState(savedInstanceState);
				
				if (savedInstanceState.containsKey("docRefNumber_viewIn"))
				{
					WorkstepDocumentHandler.mDocRefNumberToViewIn = savedInstanceState.getInt("docRefNumber_viewIn");
				}

				processIntent = false;
			}
			PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);
			AppLockHandler.init(true);
		}
		else
		{
			SIGNificantLog.i("Significant", "Significant/DocumentImage onCreate, daten aus getLastCustomNonConfigurationInstance");
			
			//get Background running Thread
			SIGNificantLog.d("Significant onCreate, hole backgroundTask");
			ConfigChangeAwareAsyncTaskGeneral parent = (ConfigChangeAwareAsyncTaskGeneral) lastData.get("backgroundTask");
			mAsyncWebServiceTask = parent;
			boolean taskNull = (mAsyncWebServiceTask == null);
			if (!taskNull)
			{
				mAsyncWebServiceTask.setListener(sConfigChangeAwareAsyncTaskHandler);
				
				// WebService des laufenden BackgroundTasks weiterverwenden
				if (mAsyncWebServiceTask.mWebService != null)
				{
					int branchStep = sBranchSeed + 19;
					sBranchCounter = branchStep % 128;
					AppMembers.sWebService = mAsyncWebServiceTask.mWebService;
					if (branchStep % 2 != 0)
					{
						throw null;
					}
				}
			}
			
			// get all the tasks that are running:
			LinkedHashMap<String, ConfigChangeAwareAsyncTask> currentlyRunningTasks = (LinkedHashMap<String, ConfigChangeAwareAsyncTask>) (lastData.get("asyncTasksRunning"));
			if (currentlyRunningTasks != null)
			{
				for (Map.Entry<String, ConfigChangeAwareAsyncTask> entry : currentlyRunningTasks.entrySet())
				{
					ConfigChangeAwareAsyncTask asyncTask = entry.getValue();
					// the old tasks listener was this activity
					// and if we leave this here, then it stays the same,
					// if we want to change the gui, though, the activity has to be different
					// so we change it here:
					asyncTask.setListener(sConfigChangeAwareAsyncTaskHandler);
				}
			}
			ThreadPool.sharedInstance().setTasksRunning(currentlyRunningTasks);
			
			ArrayList<ConfigChangeAwareAsyncTask> tasksQueued = (ArrayList<ConfigChangeAwareAsyncTask>)lastData.get("asyncTasksQueued");
			if(tasksQueued != null)
			{
				for(ConfigChangeAwareAsyncTask asyncTask : tasksQueued)
				{
					asyncTask.setListener(sConfigChangeAwareAsyncTaskHandler);
				}
			}
			ThreadPool.sharedInstance().setTasksQueued(tasksQueued);

			if (WorkstepDocumentHandler.mWorkstepDocument == null)
			{
				WorkstepDocumentHandler.mWorkstepDocument = (WorkstepDocument) lastData.get("LastWorkstepDocument");
			}

			// Holen die gespeicherte WorkstepDocument ArrayList
			WorkstepDocument workstepListContainer[] = (WorkstepDocument[]) lastData.get("WorkstepDocList");
			if (workstepListContainer != null && workstepListContainer.length > 0)
			{
				List<WorkstepDocument> l = Arrays.asList(workstepListContainer);
				Integer workstepIndex = (Integer) lastData.get("WorkstepDocIndex");
				if (workstepIndex == null)
				{
					workstepIndex = -1;
				}
				WorkstepDocumentHandler.setWorkstepDocumentList((ArrayList<WorkstepDocument>) new ArrayList<WorkstepDocument>(l), workstepIndex);
				if(WorkstepDocumentHandler.mWorkstepDocument != null)
				{
					//WorkstepPdfElements aus den AppMembers Listen extrahieren und in das aktuelle WorkstepDocument kopieren
					WorkstepDocumentHandler.mWorkstepDocument.updatePdfElementListsFromAppMembers();
					if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
					{
						NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
					}
					
					if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
					{
						int branchStep = sBranchSeed + 27;
						sBranchCounter = branchStep % 128;
						ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
					}
				}
				SIGNificantLog.i("Significant", "DocumentImage onCreate, habe WorkstepDocument arraylist mit " + WorkstepDocumentHandler.mWorkstepDocumentList.size() + " einträgen geholt!");
			}
			else
			{
				if (mAsyncWebServiceTask != null && mAsyncWebServiceTask.mWorkstepDocument != null)
				{
					SIGNificantLog.d("DocumentImage onCreate, getLastCustomNonConfigurationInstance hatte keine workstepliste, aber der AsyncWebServiceTask hatte eine, erzeuge neue leere WorkstepDocumentHandler.mWorkstepDocumentList!");
					WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
				}
				else if (WorkstepDocumentHandler.mWorkstepDocument == null)
				{
					SIGNificantLog.d("DocumentImage onCreate, weder in den daten noch im asyncthread war keine liste, daher lösche ich WorkstepDocumentHandler.mWorkstepDocumentList!");
					WorkstepDocumentHandler.removeWorkstepDocumentsFromMemory();
				}
			}
			
			// get last folderIndex that has opened
			FolderHandler.onLastDocumentViewData(lastData);
			// Holen die gespeicherte WorkstepSyncState ArrayList
			WorkstepSyncState workstepSyncStateContainer[] = (WorkstepSyncState[]) lastData.get("WorkstepSyncStateList");
			if (workstepSyncStateContainer != null && workstepSyncStateContainer.length > 0)
			{
				List<WorkstepSyncState> l = Arrays.asList(workstepSyncStateContainer);
				SyncStateManager.sharedInstance().setWorkstepSyncStateListe((ArrayList<WorkstepSyncState>) new ArrayList<WorkstepSyncState>(l));
			}
			else
			{
				SyncStateManager.sharedInstance().setWorkstepSyncStateListe(new ArrayList<WorkstepSyncState>());
			}

			updateGlobalSyncState();

			AppMembers.sIsOffline = (Boolean) lastData.get("offline");
			Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters = (Bundle)lastData.get("Action2CallAfterSyncParams");
			WorkstepDocumentHandler.setupWorkstepMode();

			FileHandler.sPublicsigdatafolder = (String) lastData.get("Publicsigdatafolder");
			FileHandler.sPublicsigdatapath = Environment.getExternalStorageDirectory().toString() + File.separator + FileHandler.sPublicsigdatafolder;
			
			AttachAndAppendHandler.onLastDocumentViewData(lastData);
			
			String infoGuideLastData = (String) lastData.get("InfoGuide");
			if (infoGuideLastData != null)
			{
				AppMembers.sInfoGuide = new SpannableString(infoGuideLastData);
				Linkify.addLinks(AppMembers.sInfoGuide, Linkify.WEB_URLS);
			}
			else
			{
				AppMembers.sInfoGuide = new SpannableString("");
			}
			
			DialogHandler.getInstance().onLastDocumentViewData(lastData);

			editTextAnnotationGuiVisibility = (Integer) lastData.get("mIsEditTextAnnotationGuiVisible");
			editFreehandAnnotationGuiVisibility = (Integer) lastData.get("mIsEditFreehandAnnotationGuiVisible");
			editPictureAnnotationGuiVisibility = (Integer) lastData.get("mIsEditPictureAnnotationGuiVisible");

			if (WorkstepDocumentHandler.mWorkstepDocument != null)
			{
				WorkstepDocumentHandler.mWorkstepDocument.updatePdfElementListsFromAppMembers();
			}

			if (AppMembers.sDocumentView.mBitmapRefVector != null && AppMembers.sDocumentView.mBitmapRefVector.size() > 0)
			{
				if (lastData.get("Seite") != null)
				{
					int pageNumber = (Integer) lastData.get("Seite");					
					
					SIGNificantDataPair<Integer, Integer> docRefPair = null;
					if(WorkstepDocumentHandler.mWorkstepDocument != null)
					{
						docRefPair = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(pageNumber);
					}
					else		// sollte eigentlich nie der fall sein
					{
						docRefPair = new SIGNificantDataPair<Integer, Integer>(1, 0);
					}

					AppMembers.sDocumentView.setAktBitmapIndex(docRefPair.getValue(), docRefPair.getKey());
				}
			}
			// Create New SignRect on orientation change?
			boolean createNewAktRectBool = (lastData.get("create_new_adhoc_signrect") != null) ? (Boolean) lastData.get("create_new_adhoc_signrect") : false;
			boolean createNewPictRectBool = (lastData.get("create_new_adhoc_pictrect") != null) ? (Boolean) lastData.get("create_new_adhoc_pictrect") : false;
			AppMembers.sDocumentView.mCreateNewAktRect = createNewAktRectBool;
			AppMembers.sDocumentView.mCreateNewPictureRect = createNewPictRectBool;

			// gibt nur einen WebService
			AppMembers.sWebService = (WebService) lastData.get("WebService");

			HashMap<String, String> rhpList2Set = (HashMap<String, String>) lastData.get("ReqHeaderProperty");
			if (rhpList2Set != null && rhpList2Set.size() > 0)
			{
				int branchStep = sBranchCounter + 37;
				sBranchSeed = branchStep % 128;
				SIGNificantLog.i("Significant", "onCreate, habe RequestHeaderProperties von getLastCustomNonConfigurationInstance geholt:");
				AppMembers.sRequestHeaderProperties = rhpList2Set;
				if (branchStep % 2 == 0)
				{
					int trap = 69 / 0;
				}

				for (Map.Entry<String, String> entry : rhpList2Set.entrySet())
				{
					String key = entry.getKey();
					String value = entry.getValue();
					SIGNificantLog.d("onCreate, RequestHeaderProperties von getLastCustomNonConfigurationInstance: key == > value: " + key + " ==> " + value);
				}
			}
			AppMembers.sAuthSetFromMe = (Boolean) lastData.get("AuthSetFromMe");
			AppMembers.sCustomQueryParams = (String) lastData.get("CustomQueryParams");
			
			AppMembers.sLastCall = (WebServiceCall)lastData.get("mLastCall");

			if (AppMembers.sWebService == null)
			{
				SIGNificantLog.d("oncreate, erzeuge webservice mit docid NULL neu");
				AppMembers.sWebService = new WebService();
			}

			WorkstepDocumentHandler.onCreateLastDocumentViewData(lastData);
			
			// aktuellen Zoom aus lastData holen
			aktZoomMode = (ZoomMode) lastData.get("zoom");
			try
			{
				AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.valueOf((String) lastData.get("backgroundImageType"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			activeFormField = (PdfFormField) lastData.get("activeFormField");
			AppMembers.sSessionId = (String) lastData.get("sessionId");

			TemplateHandler.sTemplatesList = (Bundle)lastData.get("templatesList");
			if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
			{
				Boolean isWorkstepSpecific = (Boolean) lastData.get("isWorkstepSpecific");
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setTabWorkstepSpecific(isWorkstepSpecific);
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.handleViewPagerVisibility();
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.prepareViewSettings();
			}
			ThumbnailHandler.sharedInstance().onLastDocumentViewData(lastData);
			LicenseCombinationHandler.sharedInstance().onLastDocumentViewData(lastData);
			AutoSteppingHandler.sAutostepping = (Boolean) lastData.get("autostep_active");
			AutoSteppingHandler.sAutosteppingPaused = (Boolean) lastData.get("autostep_paused");
			NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex = (Integer) lastData.get("last_opened_folder");
			LockPatternHandler.onLastDocumentViewData(lastData);
			
			if(lastData.containsKey("finish_after_intent_processed"))
			{
				AppMembers.sFinishAfterIntentProcessed = (Boolean)lastData.get("finish_after_intent_processed"); 
			}
			
			if (lastData.containsKey("offline_result"))
			{
				String offlineResultText = (String) lastData.get("offline_result");
				if(offlineResultText != null)
				{
					int branchStep = sBranchCounter + 99;
					sBranchSeed = branchStep % 128;
					if (branchStep % 2 == 0)
					{
						WebServiceResult.valueOf(offlineResultText);
						throw null;
					}
					AppMembers.sOfflineResult = WebServiceResult.valueOf(offlineResultText);						
				}
				else
				{
					AppMembers.sOfflineResult = null;
				}
			}
			SessionTimeOutHandler.onLastDocumentViewData(lastData);
			
			if (lastData.containsKey("docRefNumber_viewIn"))
			{
				WorkstepDocumentHandler.mDocRefNumberToViewIn = (Integer)lastData.get("docRefNumber_viewIn");
			}
			
			TransactionCodeHandler.onLastDocumentViewData(lastData);
			
			processIntent = false;

			PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);
			AppLockHandler.init(false);
		}

		if (TemplateHandler.sTemplatesList == null || TemplateHandler.sTemplatesList.isEmpty())
		{
			TemplateHandler.createTemplatesListFromFileSystem();
		}

		AppMembers.sDocumentView.initializeEditTextAnnotationGuiElements(editTextAnnotationGuiVisibility);
		AppMembers.sDocumentView.initializeEditFreehandAnnotationGuiElements(editFreehandAnnotationGuiVisibility);
		AppMembers.sDocumentView.initializeEditPictureAnnotationGuiElements(editPictureAnnotationGuiVisibility);
		
		setupGuiButtons();
		FreehandAnnotationHandler.sharedInstance().onCreateSavedInstanceState(savedInstanceState);
		KioskAdvertisementHandler.sharedInstance().onCreateSavedInstanceState(savedInstanceState);
		
		FormFillingHandler.initializeFormFillingHandler();
		AppMembers.sDocumentView.setFormFillingEditText(FormFillingHandler.sharedInstance().getEdittext());

		if (AppMembers.sDocumentView.getBitmapRefVector() != null)
		{
			int branchStep = sBranchCounter + 123;
			sBranchSeed = branchStep % 128;
		}
		if (AppMembers.sDocumentView.getBitmapRefVector() == null || AppMembers.sDocumentView.getBitmapRefVector().size() == 0)
		{
			Vector<BitmapReference> pBitmapRefVector = new Vector<BitmapReference>();
			AppMembers.sDocumentView.setBitmapRefVector(pBitmapRefVector);
		}

		SIGNificantLog.d("DocumentImage, mBitmapbytesVector size: " + AppMembers.sDocumentView.getBitmapRefVector().size());
		
		mImageGestureListener = new GestureDetectorCompat(this, new TouchImageViewPagerGestureListener());
		AppMembers.sDocumentView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{			
				if(((MotionEvent)event).getPointerCount()>1)
				{
					SIGNificantLog.d("DocumentImage, OnTouchListener, event.getPointerCount()>1, setClickable(true)!");
					if(AppMembers.sDocumentView != null)
					{
						AppMembers.sDocumentView.setClickable(true);
					}
					return false;
				}
				
				if(mImageGestureListener != null)
				{
					return mImageGestureListener.onTouchEvent((MotionEvent)event);
				}
				
				if(AppMembers.sDocumentView != null)
				{
					AppMembers.sDocumentView.setClickable(true);
				}
				return false;
			}
		});

		// get the intent that started us, so that it can be rotated
		// without starting another (when already called from Intent)		
				
		if (processIntent)
		{
			int branchStep = sBranchCounter + 99;
			sBranchSeed = branchStep % 128;
			processIntent();					
		}

		if (AppMembers.sDocumentView.getBitmapRefVector() != null && AppMembers.sDocumentView.getCurrentItem() >= 0 && AppMembers.sDocumentView.getBitmapRefVector().size()>0)
		{
			SIGNificantLog.d("Documentimage, onCreate, rufe setPageBitmap mit seite " + AppMembers.sDocumentView.getCurrentItem() + "" + aktZoomMode);
			SIGNificantDataPair<Integer, Integer> docRefPair = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
			setPageBitmap(docRefPair.getValue(), docRefPair.getKey(), aktZoomMode);
		}
		else if (WorkstepDocumentHandler.mWorkstepDocument == null)
		{
			boolean setUpPlaceholder = true;
			int imageResourceId = -1;

			// we're in help-mode:
			if (AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Help)
			{
				int branchStep = sBranchCounter + 85;
				sBranchSeed = branchStep % 128;
				setUpPlaceholder = false;
				imageResourceId = R.raw.import_help;
			}
			WorkstepDocumentHandler.detachDocumentFromView(setUpPlaceholder, imageResourceId);			
		}

		if (WorkstepDocumentHandler.mWorkstepDocument != null)
		{
			if(aktZoomMode != ZoomMode.FullKeep)
			{
				int branchStep = sBranchCounter + 109;
				sBranchSeed = branchStep % 128;
				WorkstepDocumentHandler.mWorkstepDocument.mMatrix.reset();
			}

		}

		if (AppMembers.sDocumentView.getBitmapRefVector() != null && AppMembers.sDocumentView.getBitmapRefVector().size() > 0)
		{
			updateNavigationBar(AppMembers.sDocumentView.getCurrentItem() + 1, AppMembers.sDocumentView.getBitmapRefVector().size());
		}
		
		if (activeFormField != null)
		{
			FormFillingHandler.sharedInstance().resetAfterRotation();
			boolean isFillingAllFields = false;
			boolean relockDocument = false;
			boolean isMovingToNextField = false;
			FormFillingHandler.activateFormFillingMode(activeFormField, relockDocument, isMovingToNextField, isFillingAllFields);
		}
		else
		{
			AppMembers.sDocumentView.unsetAktPdfFormField();
		}

		updateGlobalSyncState();
		disableStrictMode();

		WorkstepDocumentHandler.startWorkstepDownloadInBackground();
		
		if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
		{
			boolean drawerLocked = SdkManager.sharedInstance().isDocumentLocked();
			NavigationDrawerHandler.sharedInstance().mNavigationDrawer.showSideBar(!drawerLocked);
		}
		
		if (SdkManager.sharedInstance().isDocumentLocked())
		{
			LockPatternHandler.startLockTimeRemainingCounter();
		}
	}

}
