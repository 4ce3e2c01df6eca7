package com.ixtatia.ldsso.gui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.ixtatia.ldsso.R
import com.ixtatia.ldsso.storage.LegalInfoPersistenceManager
import com.ixtatia.ldsso.content.AssetFileReader
import com.ixtatia.ldsso.content.CustomTypefaceSpan
import com.ixtatia.ldsso.content.HtmlAnalyzer
import com.ixtatia.ldsso.content.HtmlGenerator
import com.ixtatia.ldsso.content.HtmlModifier
import com.ixtatia.ldsso.data.LegalInfoPackage
import java.io.File
import java.io.IOException

/**
 * Base screen for one legal info package, chosen by app identifier and language from the launching
 * intent; subclasses render it through the protected members.
 */
internal open class LegalInfoActivity2 : AppCompatActivity() {

    // Helper instances
    lateinit var assetFileReader: AssetFileReader
    protected lateinit var htmlGenerator: HtmlGenerator
    protected lateinit var htmlAnalyzer: HtmlAnalyzer
    protected lateinit var htmlModifier: HtmlModifier
    lateinit var persistenceManager: LegalInfoPersistenceManager

    // Input data
    protected lateinit var appIdentifier: String
    protected lateinit var legalInfoLanguage: String

    // Data to be displayed
    protected lateinit var legalInfoPackage: LegalInfoPackage
    protected var htmlContent = ""

    /**
     * Helpers must exist before handleIntent, because finding the package reads through
     * persistenceManager.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeHelpers()
        // A missing or unreadable package makes onCreate throw IllegalStateException, so callers
        // must only launch this once a matching package has been saved.
        handleIntent(intent)
    }

    /** Used for displaying menu options **/
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_ldsso, menu)
        return true
    }

    /** Click functionality for menu items **/
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_share -> {
                shareLegalInfo()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shares the currently displayed Legal Info HTML document via file-sharing to other apps that understand HTML files.
     */
    private fun shareLegalInfo() {
        try {
            val fileName = getString(R.string.provider_information_file_name)
            // MODE_PRIVATE overwrites any earlier export under the same name, so only the latest
            // shared document is kept.
            val fos = openFileOutput(fileName, Context.MODE_PRIVATE)

            // Move style information into the html document
            val styleCss = assetFileReader.readAsset("css/export_style.css")
            // The export stylesheet is inlined so the receiving app can render the file without
            // access to this app's assets.
            val styledHtmlDocument = htmlModifier.wrapWithStyle(htmlContent, styleCss)
            fos.write(styledHtmlDocument.toByteArray())
            // The stream is closed before the URI is built so the receiver reads the complete
            // document.
            fos.close()

            // Get internal storage folder to add to created URI
            val fileLocation = File("${filesDir.absolutePath}/$fileName")

            // Create the actual URI
            val contentUri = FileProvider.getUriForFile(this, applicationContext.packageName, fileLocation)

            // Prepare the sharing process
            val sharingIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, contentUri)
                type = "text/html"
                // Grant flags let the receiving app open the content URI without holding storage
                // permissions.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            }
            // The chooser title is empty, so the system default heading is shown.
            startActivity(Intent.createChooser(sharingIntent, ""))
        }
        catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Initializes the Helper instances.
     */
    private fun initializeHelpers() {
        assetFileReader = AssetFileReader(this, "UTF-8")
        htmlGenerator = HtmlGenerator()
        htmlAnalyzer = HtmlAnalyzer()
        htmlModifier = HtmlModifier(htmlAnalyzer)
        persistenceManager = LegalInfoPersistenceManager(this)
    }

    /**
     * Handles the launching/creating [Intent], parses the input data and finds the [LegalInfoPackage] chosen via language selection.
     */
    private fun handleIntent(intent: Intent) {
        // Missing extras leave a null in a non-null property; both keys are required when
        // launching.
        appIdentifier = intent.getStringExtra(EXTRA_APP_IDENTIFIER)!!
        legalInfoLanguage = intent.getStringExtra(EXTRA_LEGAL_INFO_LANGUAGE)!!
        try {
            legalInfoPackage = findLegalInfoPackage()
        }
        catch (e: IOException) {
            // Both lookup failures are turned into the same unchecked error, which ends onCreate.
            throw IllegalStateException("No LegalInfoPackage available")
        }
        catch (e: ClassNotFoundException) {
            throw IllegalStateException("No LegalInfoPackage available")
        }
    }

    /**
     * Looks for a fitting [LegalInfoPackage] among the available packages in [persistenceManager] for the given launch configuration.
     */
    private fun findLegalInfoPackage(): LegalInfoPackage {
        val legalInfoPackageList = persistenceManager.loadPackageList(appIdentifier)
        // The first package whose language matches exactly wins; duplicates for one language are
        // ignored.
        val legalInfoPackage = legalInfoPackageList.legalInfoPackageList.firstOrNull { it.legalInfoLanguage == legalInfoLanguage }
        if (legalInfoPackage != null) {
            return legalInfoPackage
        } else {
            throw IOException("LegalInfoPackage not found!")
        }
    }

    /**
     * Sets the title of the action bar to the given string.
     * @param title the title to set in the Action Bar
     */
    protected fun setActionBarTitle(title: String) {
        supportActionBar?.apply {
            val customTitle = SpannableString(title)
            // The span covers the whole title, from 0 to its length.
            customTitle.setSpan(CustomTypefaceSpan(this@LegalInfoActivity2, "DaimlerCS_Regular_App.ttf"), 0, customTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setTitle(customTitle)
        }
    }

    /**
     * Contains the keys for the [Intent.putExtra] and [Intent.getStringExtra] invocations.
     */
    companion object ExtraKeys {

        // Extra keys
        private var EXTRA_APP_IDENTIFIER = "ExtraAppIdentifier"
        /**
         * Use appIdentifierKey and legalInfoLanguageKey when building the launch intent so the
         * keys stay in step with handleIntent.
         */
        private var EXTRA_LEGAL_INFO_LANGUAGE = "ExtraLegalInfoLanguage"

        // External access
        val appIdentifierKey: String
            get() = EXTRA_APP_IDENTIFIER
        val legalInfoLanguageKey: String
            get() = EXTRA_LEGAL_INFO_LANGUAGE
    }
}
