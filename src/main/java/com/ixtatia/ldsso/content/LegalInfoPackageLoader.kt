/*
 * Builds legal info packages from bundled asset files, one package per local package description,
 * in input order. For each description, seven texts are read through AssetFileReader from the
 * description's asset paths. Each text is wrapped in a LegalInfo stamped with the current time,
 * and the seven are combined with the description's language. An IOException from any read
 * propagates out of load, so no partial list is returned.
 */
package com.ixtatia.ldsso.content

import com.ixtatia.ldsso.data.LegalInfo
import com.ixtatia.ldsso.data.LegalInfoPackage
import com.ixtatia.ldsso.data.LocalLegalInfoPackage
import java.io.IOException
import java.util.ArrayList
import java.util.Date

internal object LegalInfoPackageLoader {

    @Throws(IOException::class)
    fun load(
        assetFileReader: AssetFileReader,
        localLegalInfoPackageList: List<LocalLegalInfoPackage>
    ): List<LegalInfoPackage> {
        val legalInfoPackages = ArrayList<LegalInfoPackage>()
        localLegalInfoPackageList.forEach { localLegalInfoPackage ->
            legalInfoPackages.add(createPackage(assetFileReader, localLegalInfoPackage))
        }
        return legalInfoPackages
    }

    @Throws(IOException::class)
    private fun createPackage(
        assetFileReader: AssetFileReader,
        localLegalInfoPackage: LocalLegalInfoPackage
    ): LegalInfoPackage {
        // All seven reads finish before any LegalInfo is built, so a failing read stops this
        // package before any of it is created.
        val informationAboutText = assetFileReader.readAsset(localLegalInfoPackage.informationAboutAssetDirectoryPath)
        val appDescriptionText = assetFileReader.readAsset(localLegalInfoPackage.appDescriptionAssetDirectoryPath)
        val termsOfUseText = assetFileReader.readAsset(localLegalInfoPackage.termsOfUseAssetDirectoryPath)
        val dataProtectionNoticeText = assetFileReader.readAsset(localLegalInfoPackage.dataProtectionNoticeAssetDirectoryPath)
        val fossInformationText = assetFileReader.readAsset(localLegalInfoPackage.fossInformationAssetDirectoryPath)
        val thirdPartyContentText = assetFileReader.readAsset(localLegalInfoPackage.thirdPartyContentAssetDirectoryPath)
        val legalNoticeText = assetFileReader.readAsset(localLegalInfoPackage.legalNoticeAssetDirectoryPath)

        // Each Date() is taken separately, so timestamps within one package can differ by a few
        // milliseconds.
        val informationAbout = LegalInfo(informationAboutText, Date())
        val appDescription = LegalInfo(appDescriptionText, Date())
        val termsOfUse = LegalInfo(termsOfUseText, Date())
        val dataProtectionNotice = LegalInfo(dataProtectionNoticeText, Date())
        val fossInformation = LegalInfo(fossInformationText, Date())
        val thirdPartyContent = LegalInfo(thirdPartyContentText, Date())
        val legalNotice = LegalInfo(legalNoticeText, Date())

        return LegalInfoPackage(
            localLegalInfoPackage.legalInfoLanguage,
            informationAbout,
            appDescription,
            termsOfUse,
            dataProtectionNotice,
            fossInformation,
            thirdPartyContent,
            legalNotice
        )
    }

}
