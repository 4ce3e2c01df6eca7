package com.ixtatia.ldsso

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixtatia.ldsso.data.LegalInfoPackageList
import com.ixtatia.ldsso.service.BroadcastAction.EXTRA_ACCEPTANCE_REQUIRED
import com.ixtatia.ldsso.service.BroadcastAction.EXTRA_LEGAL_INFO_PACKAGE_LIST
import com.ixtatia.ldsso.service.BroadcastAction.NOTIFICATION_HIDE_LOADING_SCREEN
import com.ixtatia.ldsso.service.BroadcastAction.NOTIFICATION_LEGAL_INFO_PACKAGE_LIST_FETCHED
import com.ixtatia.ldsso.service.BroadcastAction.NOTIFICATION_SHOW_LOADING_SCREEN
import com.ixtatia.ldsso.service.BroadcastAction.NOTIFICATION_TOU_ACCEPTED
import com.ixtatia.ldsso.service.BroadcastAction.NOTIFICATION_UPDATE_CHECK_COMPLETED

/**
 * This receiver needs to be extended in order to get and process the notifications sent from
 * LDSSO lib. Please extend the class and override the relevant callback methods. The other ones
 * can be left unimplemented.
 */
open class LDSSONotificationReceiver(private val localBroadcastManager: LocalBroadcastManager) :
    BroadcastReceiver() {

    /**
     * Only registerNotificationReceiver and unregisterNotificationReceiver change this flag, so it
     * reflects which of the two ran last on this instance.
     */
    var isRegistered = false
        private set

    /**
     * Registers to all LDSSO notifications.
     * Needs to be called first before the notification receiver can receive updates.
     */
    fun registerNotificationReceiver() {
        // One filter holds every action, so a single unregisterReceiver call removes all of them
        // at once.
        localBroadcastManager.registerReceiver(this, IntentFilter().apply {
            addAction(NOTIFICATION_LEGAL_INFO_PACKAGE_LIST_FETCHED.intentKey)
            addAction(NOTIFICATION_UPDATE_CHECK_COMPLETED.intentKey)
            addAction(NOTIFICATION_SHOW_LOADING_SCREEN.intentKey)
            addAction(NOTIFICATION_HIDE_LOADING_SCREEN.intentKey)
            addAction(NOTIFICATION_TOU_ACCEPTED.intentKey)
        })
        // The flag is set only after registerReceiver returns, so it stays false if that call
        // throws.
        isRegistered = true
    }

    /**
     * Unregisters from all LDSSO notifications.
     * Needs to be called at the end of a receiver session.
     */
    fun unregisterNotificationReceiver() {
        // This removes every action added in registerNotificationReceiver.
        localBroadcastManager.unregisterReceiver(this)
        isRegistered = false
    }

    /**
     * Callback method that is executed when receiving a notification from a broadcaster.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or an intent without an action is ignored, and so is any action not listed
        // in this when. LocalBroadcastManager delivers sendBroadcast intents through the main
        // looper, so the callbacks then run on the main thread.
        intent?.action?.let { action ->

            // Forwards the NOTIFICATION_LEGAL_INFO_PACKAGE_LIST_FETCHED notification
            when (action) {
                NOTIFICATION_LEGAL_INFO_PACKAGE_LIST_FETCHED.intentKey -> {
                    // The sender must put a LegalInfoPackageList parcelable under
                    // EXTRA_LEGAL_INFO_PACKAGE_LIST.
                    val legalInfoPackageList: LegalInfoPackageList = intent.getParcelableExtra<LegalInfoPackageList>(
                        EXTRA_LEGAL_INFO_PACKAGE_LIST.intentKey
                    )!!
                    onLegalInfoPackageListFetched(legalInfoPackageList)
                }
                // Forwards the NOTIFICATION_UPDATE_CHECK_COMPLETED notification
                NOTIFICATION_UPDATE_CHECK_COMPLETED.intentKey -> {
                    // A broadcast without EXTRA_ACCEPTANCE_REQUIRED defaults to true, so a missing
                    // flag counts as acceptance required.
                    onUpdateCheckCompleted(
                        intent.getBooleanExtra(
                            EXTRA_ACCEPTANCE_REQUIRED.intentKey,
                            true
                        )
                    )
                }
                // Forwards the NOTIFICATION_SHOW_LOADING_SCREEN notification
                NOTIFICATION_SHOW_LOADING_SCREEN.intentKey -> {
                    onShowLoadingScreen()
                }
                // Forwards the NOTIFICATION_HIDE_LOADING_SCREEN notification
                NOTIFICATION_HIDE_LOADING_SCREEN.intentKey -> {
                    onHideLoadingScreen()
                }
            }
        }
    }

    /**
     * Callback method that can be overridden to receive the NOTIFICATION_LEGAL_INFO_PACKAGE_LIST_FETCHED
     * notification. This is sent right after a successfull fetch of new legal info.
     * @param legalInfoPackageList the object containing the fetched legal info
     */
    open fun onLegalInfoPackageListFetched(legalInfoPackageList: LegalInfoPackageList) {}

    /**
     * Callback method that can be overridden to receive the NOTIFICATION_UPDATE_CHECK_COMPLETED
     * notification. This is sent right after an update check has completed and it has determined
     * whether a new aggreement acceptance is neccessary or not.
     * @param acceptanceRequired boolean indicating the result of the update check
     */
    open fun onUpdateCheckCompleted(acceptanceRequired: Boolean) {}

    /**
     * Callback method that can be overridden to receive the NOTIFICATION_SHOW_LOADING_SCREEN notification.
     * Fired to indicate that the loading screen should be shown now.
     */
    open fun onShowLoadingScreen() {}

    /**
     * Callback method that can be overridden to receive the NOTIFICATION_HIDE_LOADING_SCREEN notification.
     * Fired to indicate that the loading screen should be hidden now.
     */
    open fun onHideLoadingScreen() {}
}
