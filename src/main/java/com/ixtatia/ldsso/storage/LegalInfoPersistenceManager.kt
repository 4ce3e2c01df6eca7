/*
 * Stores serialized LegalInfoPackageList objects in private app files, one file per app identifier
 * and revision. Two revision numbers per app, current and available, are kept in private
 * SharedPreferences and default to -1. Saving writes the file and raises the available revision
 * when the saved one is newer. clearRevision promotes a newer available revision to current and
 * resets available to -1. loadPackageList reads only the current revision's file, so a freshly
 * saved revision is not returned until it is promoted.
 */
package com.ixtatia.ldsso.storage

import android.content.Context
import android.content.SharedPreferences
import com.ixtatia.ldsso.data.LegalInfoPackageList
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

internal class LegalInfoPersistenceManager(
    private val context: Context
) {

    companion object {
        private const val SHARED_PREFERENCES_FILE = "LdssoSharedPreferences"
    }

    private val preferences: SharedPreferences = context.getSharedPreferences(
        SHARED_PREFERENCES_FILE,
        Context.MODE_PRIVATE
    )

    @Throws(IOException::class)
    fun acceptTermsOfUse(appIdentifier: String) {
        // Fails with an IOException when no file exists for the current revision; otherwise the
        // accepted flag is set and the list is saved back under its own revision.
        val legalInfoPackageList = loadPackageList(appIdentifier)
        legalInfoPackageList.legalStatus.accepted = true
        savePackageList(appIdentifier, legalInfoPackageList)
    }

    fun clearRevision(appIdentifier: String) {
        val currentRevision = getCurrentRevision(appIdentifier)
        val availableRevision = getAvailableRevision(appIdentifier)

        // For example, current 3 and available 5 give current 5 and available -1; when available
        // is not greater than current, nothing changes.
        if (availableRevision > currentRevision) {
            setCurrentRevision(appIdentifier, availableRevision)
            setAvailableRevision(appIdentifier, -1)
        }
    }

    @Throws(IOException::class)
    fun savePackageList(appIdentifier: String, legalInfoPackageList: LegalInfoPackageList) {
        val legalInfoRevision = legalInfoPackageList.legalStatus.revision
        val availableRevision = getAvailableRevision(appIdentifier)
        val fileName = fileName(appIdentifier, legalInfoRevision)
        // MODE_PRIVATE replaces an existing file, so saving the same revision again overwrites
        // only that revision's file.
        context.openFileOutput(fileName, Context.MODE_PRIVATE).use {
            ObjectOutputStream(it).use { out ->
                out.writeObject(legalInfoPackageList)
                out.close()
                it.close()
            }
        }
        // A newer stored revision becomes available until it is promoted
        if (legalInfoRevision > availableRevision) {
            setAvailableRevision(appIdentifier, legalInfoRevision)
        }
    }

    @Throws(IOException::class)
    fun loadPackageList(appIdentifier: String): LegalInfoPackageList {
        val fileName = fileName(appIdentifier, getCurrentRevision(appIdentifier))
        return context.openFileInput(fileName).use {
            ObjectInputStream(it).use { stream ->
                val legalInfoPackageList = stream.readObject() as LegalInfoPackageList
                stream.close()
                it.close()
                legalInfoPackageList
            }
        }
    }

    private fun currentRevisionKey(appIdentifier: String) = "${appIdentifier}_CURRENT_REVISION"
    private fun availableRevisionKey(appIdentifier: String) = "${appIdentifier}_AVAILABLE_REVISION"

    private fun setCurrentRevision(appIdentifier: String, currentRevisionNumber: Int) {
        // apply updates the in-memory preferences immediately, so a later get in this class sees
        // the new value even before it reaches disk.
        preferences.edit()
            .putInt(currentRevisionKey(appIdentifier), currentRevisionNumber)
            .apply()
    }

    private fun getCurrentRevision(appIdentifier: String) =
        preferences.getInt(currentRevisionKey(appIdentifier), -1)

    private fun setAvailableRevision(appIdentifier: String, availableRevisionNumber: Int) {
        preferences.edit()
            .putInt(availableRevisionKey(appIdentifier), availableRevisionNumber)
            .apply()
    }

    private fun getAvailableRevision(appIdentifier: String) =
        preferences.getInt(availableRevisionKey(appIdentifier), -1)

    /**
     * For app "x" and revision 4, the name is legalInfoPackageList_x_4.ser.
     */
    private fun fileName(appIdentifier: String, revisionNumber: Int) =
        "legalInfoPackageList_${appIdentifier}_$revisionNumber.ser"
}
