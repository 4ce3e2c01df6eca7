/*
 * Runs a legal-info update for one app on the IntentService worker thread. startUpdate first
 * checks, on the caller's thread, that every bundled package loads, then packs the app identifier,
 * local package list and revision into the Intent. onHandleIntent rebuilds its helpers from those
 * extras and announces the app's stored acceptance state between show and hide loading-screen
 * broadcasts. It then hands the refresh to LegalInfoService, whose results go out as broadcasts.
 * If a step throws IOException or ClassNotFoundException, it instead stores a fallback list built
 * from bundled assets that demands consent.
 */
package com.ixtatia.ldsso.service

import android.app.IntentService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixtatia.ldsso.fetch.LegalStatusFetcher
import com.ixtatia.ldsso.fetch.LegalInfoPackageListDownloader
import com.ixtatia.ldsso.storage.LegalInfoPersistenceManager
import com.ixtatia.ldsso.content.AssetFileReader
import com.ixtatia.ldsso.content.LegalInfoPackageLoader
import com.ixtatia.ldsso.content.LocalPackageListMapper
import com.ixtatia.ldsso.data.LegalInfoPackageList
import com.ixtatia.ldsso.data.LegalStatus
import com.ixtatia.ldsso.data.LocalLegalInfoPackage
import java.io.IOException

class LDSSOService : IntentService(LDSSOService.TAG) {

    companion object UpdateStarter {

        private val TAG = "LDSSOService"

        /**
         * Throws IllegalArgumentException before anything is queued if a local asset can't be
         * read; it returns whatever Context.startService gives, which is null when no matching
         * service is found.
         */
        fun startUpdate(context: Context, appIdentifier: String, localLegalInfoPackageList: List<LocalLegalInfoPackage>,
                        revision: Int): ComponentName? {
            val assetFileReader = AssetFileReader(context, "UTF-8")

            validateLocalFiles(assetFileReader, localLegalInfoPackageList)

            val serviceIntent = Intent(context, LDSSOService::class.java).apply {
                putExtra("com.ixtatia.ldsso.service.LDSSOService.extra_app_identifier", appIdentifier)
                putParcelableArrayListExtra("com.ixtatia.ldsso.service.LDSSOService.extra_local_legal_info_package_list",
                        ArrayList(localLegalInfoPackageList))
                putExtra("com.ixtatia.ldsso.service.LDSSOService.extra_revision", revision)
            }
            return context.startService(serviceIntent)
        }

        /**
         * Loads every package only to prove it can be read; the loaded result is discarded.
         */
        private fun validateLocalFiles(assetFileReader: AssetFileReader, localLegalInfoPackages: List<LocalLegalInfoPackage>) {
            try {
                LegalInfoPackageLoader.load(assetFileReader,
                        localLegalInfoPackages)
            } catch (e: IOException) {
                throw IllegalArgumentException("Some local legal files are not readable")
            }
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // A null Intent, or one with no extras, is ignored silently.
        if (intent != null && intent.extras != null) {
            val appIdentifier = intent.getStringExtra("com.ixtatia.ldsso.service.LDSSOService.extra_app_identifier")!!
            // A missing revision falls back to LegalStatus.DEFAULT_REVISION, and the fallback
            // status below reuses this value.
            val initialRevision = intent.getIntExtra("com.ixtatia.ldsso.service.LDSSOService.extra_revision",
                    LegalStatus.DEFAULT_REVISION)

            // The ldsso.baseUri system property overrides the default base address; the app
            // identifier is appended as one path segment, so "myapp" yields ".../rest/myapp".
            val baseUri = Uri.parse(System.getProperty("ldsso.baseUri", "https://legal-info.example/ldsso/delivery/rest")).buildUpon().appendPath(appIdentifier).build()

            val localLegalInfoPackages = intent.getParcelableArrayListExtra<LocalLegalInfoPackage>(
                    "com.ixtatia.ldsso.service.LDSSOService.extra_local_legal_info_package_list")!!

            val localLegalPackages = LocalPackageListMapper.toPaths(localLegalInfoPackages)

            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            val broadcaster = LegalInfoBroadcaster(localBroadcastManager)
            val persistenceManager = LegalInfoPersistenceManager(this)
            val assetFileReader = AssetFileReader(this, "UTF-8")
            val legalStatusDownloader = LegalStatusFetcher()
            val legalPackageListDownloader = LegalInfoPackageListDownloader()

            val legalInfoService = LegalInfoService(baseUri, appIdentifier, localLegalPackages,
                    persistenceManager, legalStatusDownloader, legalPackageListDownloader)

            // Runs before the stored list is read; the fallback paths call it again after saving.
            persistenceManager.clearRevision(appIdentifier)

            try {
                broadcaster.sendShowLoadingScreen()

                // Consent is requested whenever the stored status is not accepted.
                val acceptanceRequested = !persistenceManager.loadPackageList(appIdentifier).legalStatus.isAccepted
                broadcaster.sendAcceptanceStatus(acceptanceRequested)

                // Sent before the update starts, so the loading screen covers only the
                // stored-status check and not the update itself.
                broadcaster.sendHideLoadingScreen()
                // The two numeric arguments evaluate to 40,000 and 80,000; only non-null lists are
                // broadcast, and failures are only logged.
                legalInfoService.updateLegalInfo(2 * 20 * 1000, 4 * 20 * 1000, { legalInfoPackageList ->
                    legalInfoPackageList?.let { broadcaster.sendPackageList(it) } },
                        { e -> Log.d(TAG, "Update failed: ${e.message}") })
            } catch (e: IOException) {
                try {
                    // The fallback status carries the launch revision and consentNeeded true, and
                    // acceptance required is broadcast below.
                    val legalStatus = LegalStatus("{\"revision\": \"$initialRevision\", \"consentNeeded\": true}")
                    val legalInfoPackages = LegalInfoPackageLoader.load(assetFileReader,
                            localLegalInfoPackages)
                    persistenceManager.savePackageList(appIdentifier, LegalInfoPackageList(legalStatus, legalInfoPackages))
                } catch (e: IOException) {
                    // If the bundled files can't be read even here, the service fails with
                    // IllegalStateException.
                    throw IllegalStateException("Some local legal files are not readable")
                }
                persistenceManager.clearRevision(appIdentifier)
                broadcaster.sendAcceptanceStatus(acceptanceRequired = true)
                // Hide is sent again because the exception may have struck before the hide in the
                // try block.
                broadcaster.sendHideLoadingScreen()

                legalInfoService.cancelRequests()
            } catch (e: ClassNotFoundException) {
                // Same fallback as the IOException branch.
                try {
                    val legalStatus = LegalStatus("{\"revision\": \"$initialRevision\", \"consentNeeded\": true}")
                    val legalInfoPackages = LegalInfoPackageLoader.load(assetFileReader,
                            localLegalInfoPackages)
                    persistenceManager.savePackageList(appIdentifier, LegalInfoPackageList(legalStatus, legalInfoPackages))
                } catch (e: IOException) {
                    throw IllegalStateException("Some local legal files are not readable")
                }
                persistenceManager.clearRevision(appIdentifier)
                broadcaster.sendAcceptanceStatus(acceptanceRequired = true)
                broadcaster.sendHideLoadingScreen()

                legalInfoService.cancelRequests()
            }
        }
    }
}
