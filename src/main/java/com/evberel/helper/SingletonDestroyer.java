/*
 * Clears process-wide singleton state by calling a static teardown method on each handler, helper
 * and communication class, and then on each SDK manager. Nothing is returned and no state is held
 * here; the whole effect comes from the calls into those classes. The calls run one after another
 * on the calling thread, and an exception thrown by any of them stops every call after it.
 */
package com.evberel.helper;

import com.evberel.handler.Action2CallAfterSyncHandler;
import com.evberel.handler.AppLockHandler;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.ConfirmReadingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.FolderHandler;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.handler.LoadBulkloadXMLHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.NotificationHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.RotateDocumentHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.handler.SyncTimeHandler;
import com.evberel.handler.TemplateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.TransactionCodeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.inappbilling.InAppBillingHelper;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.permissions.BluetoothPermissionHelper;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.SdkManager;
import com.evberel.sdk.enroll.EnrollSdkManager;
import com.evberel.sdk.signanywhere.SignAnyWhereSdkManager;
import com.evberel.sdk.signonphone.SignOnPhoneSdkManager;
import com.evberel.sdk.standalone.StandaloneSdkManager;
import com.evberel.signonphone.SOPAuthenticationHandler;
import com.evberel.signonphone.SOPErrorHandling;
import com.evberel.signonphone.local.SOPAccessoryCommunication;
import com.evberel.signonphone.local.SOPBluetoothCommunication;
import com.evberel.signonphone.local.SOPLanCommunication;
import com.evberel.signonphone.online.SOPOnlineCommunication;

public class SingletonDestroyer
{
    /**
     * Handlers and helpers are torn down first and the SDK managers last, and within the first
     * group the calls follow the alphabetical order of the class names. If a new singleton is
     * added to the program, its teardown call belongs in this sequence, or its state stays alive
     * across a reset.
     */
    public static void destroyAllHandler()
    {
        // destroy Handler
        Action2CallAfterSyncHandler.onDestroy();
        AppLockHandler.onDestroy();
        AttachAndAppendHandler.onDestroy();
        BluetoothPermissionHelper.onDestroy();
        ConfirmReadingHandler.onDestroy();
        // DialogHandler exposes its teardown under onHandlerDestroy rather than onDestroy, so it
        // cannot be swapped for an onDestroy call.
        DialogHandler.onHandlerDestroy();
        FileHandler.onDestroy();
        FolderHandler.onDestroy();
        FormFillingHandler.onDestroy();
        // InAppBillingHelper is reached through its shared instance rather than through a static
        // onDestroy, so teardown here goes through whatever instance sharedInstance returns.
        InAppBillingHelper.sharedInstance().onDestroy();
        KioskAdvertisementHandler.onDestroy();
        LicenseCombinationHandler.onDestroy();
        LicenseHandler.onDestroy();
        LoadBulkloadXMLHandler.onDestroy();
        LocationHandler.onDestroy();
        LockPatternHandler.onDestroy();
        NavigationDrawerHandler.onDestroy();
        NotificationHandler.onDestroy();
        PermissionsHandler.onDestroy();
        PictureAnnotationHandler.onDestroy();
        RotateDocumentHandler.onDestroy();
        SessionTimeOutHandler.onDestroy();
        SettingsHelper.onDestroy();
        SOPAuthenticationHandler.onDestroy();
        SOPErrorHandling.onDestroy();
        SOPAccessoryCommunication.onDestroy();
        SOPBluetoothCommunication.onDestroy();
        SOPLanCommunication.onDestroy();
        SOPOnlineCommunication.onDestroy();
        SyncTimeHandler.onDestroy();
        TemplateHandler.onDestroy();
        ThumbnailHandler.onDestroy();
        TransactionCodeHandler.onDestroy();
        WorkstepCounter.onDestroy();
        WorkstepDocumentHandler.onDestroy();
        // destroy SDK manager
        EnrollSdkManager.onDestroy();
        // The SDK managers are ended only after all the handlers above have been torn down.
        SdkManager.onDestroy();
        SignAnyWhereSdkManager.onDestroy();
        SignOnPhoneSdkManager.onDestroy();
        StandaloneSdkManager.onDestroy();

    }
}
