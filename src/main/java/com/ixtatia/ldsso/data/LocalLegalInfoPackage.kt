/*
 * Carries the asset paths of one language's bundled legal pages between Android components as a
 * Parcelable. writeToParcel and createFromParcel share one fixed field order, and both must keep
 * it.
 */
package com.ixtatia.ldsso.data

import android.os.Parcel
import android.os.Parcelable

/**
 * The asset paths of the bundled legal information of one language, used until a download has
 * succeeded.
 */
class LocalLegalInfoPackage(
    val legalInfoLanguage: String,
    val informationAboutAssetDirectoryPath: String,
    val appDescriptionAssetDirectoryPath: String,
    val termsOfUseAssetDirectoryPath: String,
    val dataProtectionNoticeAssetDirectoryPath: String,
    val fossInformationAssetDirectoryPath: String,
    val thirdPartyContentAssetDirectoryPath: String,
    val legalNoticeAssetDirectoryPath: String
) : Parcelable {

    /**
     * Writes all eight strings as one array in constructor order: first the language, then the
     * seven paths in the same order as the LegalInfoType constants.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringArray(arrayOf(legalInfoLanguage, informationAboutAssetDirectoryPath,
            appDescriptionAssetDirectoryPath, termsOfUseAssetDirectoryPath, dataProtectionNoticeAssetDirectoryPath,
            fossInformationAssetDirectoryPath, thirdPartyContentAssetDirectoryPath, legalNoticeAssetDirectoryPath))
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LocalLegalInfoPackage> {
        override fun createFromParcel(parcel: Parcel): LocalLegalInfoPackage {
            // Reads the array back by position, so s[0] is the language and s[7] is the legal
            // notice path. The !! throws if the parcel holds no array, and reordering one side
            // without the other swaps the paths without any error.
            val s = parcel.createStringArray()!!
            return LocalLegalInfoPackage(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7])
        }

        override fun newArray(size: Int) = arrayOfNulls<LocalLegalInfoPackage>(size)
    }
}
