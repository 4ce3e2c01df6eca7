package com.ixtatia.ldsso.service

import android.net.Uri
import com.ixtatia.ldsso.fetch.LegalStatusFetcher
import com.ixtatia.ldsso.fetch.LegalInfoPackageListDownloader
import com.ixtatia.ldsso.storage.LegalInfoPersistenceManager
import com.ixtatia.ldsso.content.ProgressEstimator
import com.ixtatia.ldsso.data.LegalInfoPackageList
import com.ixtatia.ldsso.data.LegalStatus
import java.io.IOException
import java.util.concurrent.TimeoutException

/**
 * This class manages the downloading and storing process of [LegalInfoPackageList]s. To interrupt the downloading
 * process, [cancelRequests] is provided.
 *
 * @param baseUri               The base URI to be used to communicate with the Legal Info service.
 * @param appIdentifier         The ID of the app to request Legal Info for.
 * @param legalInfoLanguageList The languages to request the legal info in.
 */
internal class LegalInfoService(
    private val baseUri: Uri,
    private val appIdentifier: String,
    private val legalInfoLanguageList: List<String>,
    private val persistenceManager: LegalInfoPersistenceManager,
    private val legalStatusDownloader: LegalStatusFetcher,
    private val legalInfoPackageListDownloader: LegalInfoPackageListDownloader
) {


    // ===========================================================================================

    /**
     * Updates the legal info for this app if the stored revision is outdated.
     *
     * @param progressWeightLegalInfo       Specifies the importance of downloading the [LegalStatus] on the progress.
     * @param progressWeightLegalInfoPkg    Specifies the importance of downloading the [LegalInfoPackageList] on the progress.
     * @param onSuccess                     The callback that is called when the process was successful.
     * @param onError                       The callback that is called when the process was not successful.
     */
    fun updateLegalInfo(
        progressWeightLegalInfo: Int,
        progressWeightLegalInfoPkg: Int,
        onSuccess: (LegalInfoPackageList?) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Get current time to calculate progresses afterwards.
        val updateStartTimeStamp = System.currentTimeMillis().toInt()

        // Get the stored legal info revision.
        val storedLegalInfoRevision = getStoredRevision()

        // Download the legal status associated with the given app ID. If that was successful, download the corresponding legal info package list afterwards.
        // If a problem occurs during any (!) of the steps above, pass the error through using the error callback.
        legalStatusDownloader.fetch(storedLegalInfoRevision, baseUri, progressWeightLegalInfo, progressWeightLegalInfoPkg, { remoteLegalStatus: LegalStatus ->
            try {
                // Estimate the current overall progress from the start time and the total of weights.
                val currentProgressTotal: Double = ProgressEstimator.remainingMillis(updateStartTimeStamp, progressWeightLegalInfo + progressWeightLegalInfoPkg).toDouble()

                // Calculate both progresses for the two fetchers by the ratio between their weights and the total of weights.
                val legalInfoProgressWeight: Int = (currentProgressTotal / (progressWeightLegalInfo.toDouble() / progressWeightLegalInfoPkg)).toInt()
                // Worked example: weights 2 and 3 with an estimated total of 50 give 50 / (2 / 3)
                // = 75 for the legal status and 50 / (3 / 2) = 33 for the package list, after
                // truncation by toInt.
                val legalInfoPkgProgressWeight: Int = (currentProgressTotal / (progressWeightLegalInfoPkg.toDouble() / progressWeightLegalInfo)).toInt()

                // Equal revisions count as up to date, so a download happens only when the server
                // revision is strictly newer.
                if (storedLegalInfoRevision < remoteLegalStatus.revision) {
                    // The locally stored legal info is outdated, therefore fetch the newest one from the server.
                    downloadPackageList(remoteLegalStatus, legalInfoProgressWeight, legalInfoPkgProgressWeight, onSuccess, onError)
                } else {
                    // A null result tells the caller that nothing was downloaded and the stored
                    // package list stays in use.
                    onSuccess(null)
                }
            } catch (timeoutException: TimeoutException) {
                // Only a TimeoutException raised inside this callback is routed to onError; other
                // exceptions thrown here leave the callback.
                onError(timeoutException)
            }
        }, {  onError(it) })
    }


    // ===========================================================================================

    /**
     * Causes all requests to find their well-deserved deaths. Sort of.
     */
    fun cancelRequests() {
        // Both downloaders are cancelled, because the package list download may already be running
        // when the status download has finished.
        legalStatusDownloader.cancel()
        legalInfoPackageListDownloader.cancel()
    }


    // ===========================================================================================
    // Helper functions

    /**
     * Returns the revision of the stored [LegalInfoPackageList].
     */
    private fun getStoredRevision(): Int {
        // The default revision is used when nothing is stored or the stored list cannot be read,
        // so any remote revision above the default triggers a download.
        var storedLegalInfoRevision = LegalStatus.DEFAULT_REVISION

        try {
            // IOException and ClassNotFoundException from loading are caught below and keep the
            // default revision.
            storedLegalInfoRevision = persistenceManager.loadPackageList(appIdentifier)!!.legalStatus!!.revision
        }
        catch (e: IOException) {
            // Do nothing; keep the default revision.
        }
        catch (e: ClassNotFoundException) {
            // Do nothing; keep the default revision.
        }

        return storedLegalInfoRevision
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * Downloads the legal info package list for the given legal status.
     *
     * @param remoteLegalStatus         The legal status used to check the legal package list.
     * @param progressWeightLegalStatus Specifies the importance of downloading the [LegalStatus] on the progress.
     * @param progressWeightLegalInfo   Specifies the importance of downloading the [LegalInfoPackageList] on the progress.
     * @param successCallback           The callback that is called when the process was successful.
     * @param errorCallback             The callback that is called when the process was not successful.
     */
    private fun downloadPackageList(
        remoteLegalStatus: LegalStatus,
        progressWeightLegalStatus: Int,
        progressWeightLegalInfo: Int,
        successCallback: (LegalInfoPackageList?) -> Unit,
        errorCallback: (Exception) -> Unit
    ) {
        // Download the corresponding package and listen to the process to pass it via the corresponding callback.
        // Once downloaded, store the package.
        legalInfoPackageListDownloader.fetch(remoteLegalStatus, baseUri, legalInfoLanguageList, progressWeightLegalStatus, progressWeightLegalInfo, {
            // The package list is stored before the success callback runs, so success always means
            // it has been persisted.
            downloadedLegalInfoPackage: LegalInfoPackageList -> storePackageList(downloadedLegalInfoPackage, successCallback, errorCallback)
        }, {  errorCallback(it) })
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private fun storePackageList(
        legalInfoPackageList: LegalInfoPackageList,
        successCallback: (LegalInfoPackageList?) -> Unit,
        errorCallback: (Exception) -> Unit
    ) {
        // The success callback runs only after savePackageList returns without throwing. An
        // IOException from saving goes to errorCallback instead.
        try {
            // Store the legal info package and pass this event to the listeners.
            persistenceManager.savePackageList(appIdentifier, legalInfoPackageList)
            successCallback(legalInfoPackageList)
        } catch (e: IOException) {
            errorCallback(e)
        }
    }
}
