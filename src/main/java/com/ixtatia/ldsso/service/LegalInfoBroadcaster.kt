/*
 * Turns service events into in-process broadcasts: each method builds an Intent whose action comes
 * from BroadcastAction and sends it through the injected LocalBroadcastManager.
 */
package com.ixtatia.ldsso.service

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixtatia.ldsso.data.LegalInfoPackageList

class LegalInfoBroadcaster(private val localBroadcastManager: LocalBroadcastManager) {

    fun sendPackageList(legalInfoPackageList: LegalInfoPackageList) {
        val notificationIntent = Intent(BroadcastAction.NOTIFICATION_LEGAL_INFO_PACKAGE_LIST_FETCHED.intentKey)
        // The list is attached in its Parcelable form, so it must implement Parcelable or the cast
        // throws ClassCastException.
        notificationIntent.putExtra(BroadcastAction.EXTRA_LEGAL_INFO_PACKAGE_LIST.intentKey, legalInfoPackageList as android.os.Parcelable)
        localBroadcastManager.sendBroadcast(notificationIntent)
    }

    fun sendAcceptanceStatus(acceptanceRequired: Boolean) {
        val notificationIntent = Intent(BroadcastAction.NOTIFICATION_UPDATE_CHECK_COMPLETED.intentKey)
        // Receivers read the flag under EXTRA_ACCEPTANCE_REQUIRED on the update-check-completed
        // action.
        notificationIntent.putExtra(BroadcastAction.EXTRA_ACCEPTANCE_REQUIRED.intentKey, acceptanceRequired)
        localBroadcastManager.sendBroadcast(notificationIntent)
    }

    /**
     * Show and hide carry no extras; only the action tells them apart.
     */
    fun sendShowLoadingScreen() {
        val notificationIntent = Intent(BroadcastAction.NOTIFICATION_SHOW_LOADING_SCREEN.intentKey)
        localBroadcastManager.sendBroadcast(notificationIntent)
    }

    fun sendHideLoadingScreen() {
        val notificationIntent = Intent(BroadcastAction.NOTIFICATION_HIDE_LOADING_SCREEN.intentKey)
        localBroadcastManager.sendBroadcast(notificationIntent)
    }
}
