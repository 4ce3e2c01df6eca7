/*
 * Configures an AboutLibraries LibsBuilder for the app's about screen and supplies the list items
 * that screen shows. During construction the view model gives the builder the app name, version
 * string, description and up to three extra buttons, whose labels depend on resource links and the
 * app flavor. It also installs a process-wide click listener for those buttons and reads the
 * version name and code from the package manager. The listItems flow first emits a loader item,
 * then loads library data on the IO dispatcher and emits a header followed by one row for each
 * included library; the header uses the version values that init stored.
 */
package com.evberel.ui.about

import android.content.Context
import android.content.pm.PackageInfo
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.LibsBuilder
import com.mikepenz.aboutlibraries.LibsConfiguration
import com.mikepenz.aboutlibraries.entity.Library
import com.mikepenz.aboutlibraries.ui.item.LoaderItem
import com.mikepenz.aboutlibraries.ui.item.SimpleLibraryItem
import com.mikepenz.aboutlibraries.util.SpecialButton
import com.mikepenz.fastadapter.IItem
import com.evberel.handler.ChangeLogHandler
import com.evberel.helper.AppContext
import com.evberel.helper.BrowserHelper
import com.evberel.helper.SIGNificantLog
import com.evberel.signature_sdk.R
import com.evberel.ui.about.copiedClasses.HeaderItem
import com.evberel.ui.about.copiedClasses.LibraryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

internal class LibsViewModel(val ctx: Context, internal val builder: LibsBuilder, val libsBuilder: Libs.Builder) :
    ViewModel() {

    /**
     * The getter reads the resource again on every access. An empty link string leaves the
     * matching button label empty in init.
     */
    private val privacyPolicy: String
        get() = AppContext.mResources.getString(R.string.privacy_policy_url_link)

    private val cookiePolicy: String
        get() = AppContext.mResources.getString(R.string.cookie_policy_link)

    private val termsAndConditions: String
        get() = AppContext.mResources.getString(R.string.terms_and_conditions_url_link)

    /**
     * Only onExtraClicked does any work: it returns true to consume the click. The icon and
     * library callbacks do nothing themselves and return false.
     */
    private val mLibListener = object : LibsConfiguration.LibsListener {
        override fun onExtraClicked(v: View, specialButton: SpecialButton): Boolean {
            when (specialButton) {
                // SPECIAL1 pairs with aboutAppSpecial1, so the privacy label set in init opens the
                // privacy link.
                SpecialButton.SPECIAL1 -> BrowserHelper.openUrlInBrowser(AppContext.mCurrentActivity, privacyPolicy)
                SpecialButton.SPECIAL2 -> BrowserHelper.openUrlInBrowser(
                    AppContext.mCurrentActivity,
                    termsAndConditions
                )
                // This follows the same flavor order as the aboutAppSpecial3 label: client or
                // standalone opens the change log, ESAW opens the cookie link, and any other
                // flavor does nothing.
                SpecialButton.SPECIAL3 -> if (AppContext.isClientApp() || AppContext.isStandaloneApp()) {
                    ChangeLogHandler.showChangeLog(v.context)
                } else if (AppContext.isESAWApp()) {
                    BrowserHelper.openUrlInBrowser(AppContext.mCurrentActivity, cookiePolicy)
                }
            }
            return true
        }

        override fun onIconClicked(v: View) {}
        override fun onIconLongClicked(v: View): Boolean {
            return false
        }

        override fun onLibraryAuthorClicked(v: View, library: Library): Boolean {
            return false
        }

        override fun onLibraryAuthorLongClicked(v: View, library: Library): Boolean {
            return false
        }

        override fun onLibraryBottomClicked(v: View, library: Library): Boolean {
            return false
        }

        override fun onLibraryBottomLongClicked(v: View, library: Library): Boolean {
            return false
        }

        override fun onLibraryContentClicked(v: View, library: Library): Boolean {
            return false
        }

        override fun onLibraryContentLongClicked(v: View, library: Library): Boolean {
            return false
        }
    }

    var versionName: String? = null
    var versionCode: Int? = null

    init {
        builder.aboutShowVersion = true
        builder.aboutAppName = AppContext.getAppName()
        builder.aboutShowIcon = true
        builder.showLicense = true

        // The label is set only when the link resource is non-empty. For example, an empty privacy
        // link gives SPECIAL1 an empty label.
        builder.aboutAppSpecial1 =
            if (privacyPolicy.isEmpty()) "" else AppContext.mResources.getString(R.string.about_activity_button_privacy_policy)
        builder.aboutAppSpecial2 =
            if (termsAndConditions.isEmpty()) "" else AppContext.mResources.getString(R.string.about_activity_button_terms_and_conditions)
        builder.aboutAppSpecial3 =
            if (AppContext.isClientApp() || AppContext.isStandaloneApp()) {
                AppContext.mResources.getString(R.string.changelog_full_title)
            } else if (AppContext.isESAWApp()) {
                if (cookiePolicy.isNotEmpty()) AppContext.mResources.getString(R.string.about_activity_button_cookie_policy) else ""
            } else {
                ""
            }
        builder.aboutAppSpecial1Description = " "
        builder.aboutAppSpecial2Description = " "
        builder.aboutAppSpecial3Description = " "
        // LibsConfiguration.listener is a static field shared by the whole process, so the most
        // recently created view model's listener handles the clicks.
        LibsConfiguration.listener = mLibListener

        val appVersion = AppContext.getAppVersionWithGitHash()
        builder.aboutVersionString = appVersion

        builder.aboutDescription = AppContext.mResources.getString(R.string.hint_message_about)

        builder.sort = true
        builder.edgeToEdge = false
        builder.showVersion = true
        builder.showLoadingProgress = true

        // get the version data required
        val showVersionInfo = builder.aboutShowVersion || builder.aboutShowVersionName || builder.aboutShowVersionCode
        // aboutShowIcon and aboutShowVersion were set to true above, so this block always runs
        // during init.
        if (builder.aboutShowIcon && showVersionInfo) {
            val pm = ctx.packageManager
            val pName = ctx.packageName
            var pInfo: PackageInfo? = null
            // A failed lookup is swallowed and leaves versionName and versionCode null, so the
            // header gets null values.
            try {
                pInfo = pm.getPackageInfo(pName, 0)
            } catch (e: Exception) {
            }
            if (pInfo != null) {
                this.versionName = pInfo.versionName
                this.versionCode = pInfo.versionCode
            }
        }
    }

    /**
     * The flow is cold, so each new collector loads the libraries again and gets a fresh loader
     * item first.
     */
    val listItems: Flow<List<IItem<out RecyclerView.ViewHolder>>> = flow {
        if (builder.showLoadingProgress) {
            emit(listOf(LoaderItem()))
        }

        withContext(Dispatchers.IO) {
            val libs = try {
                // A Libs instance already set on the builder is used as is; otherwise it is built
                // from libsBuilder, and any failure ends loading early.
                builder.libs ?: libsBuilder.build()
            } catch (t: Throwable) {
                SIGNificantLog.e("Significant", "Unable to read the library information", t)
                // On failure an empty list replaces the loader, so the screen stops showing
                // progress but lists no libraries.
                withContext(Dispatchers.Main) { emit(emptyList()) }
                return@withContext
            }

            val libraryList = mutableListOf<IItem<out RecyclerView.ViewHolder>>()
            // If the application info can't be read, appIcon is null and the header is added
            // without an icon.
            val appInfo = try {
                ctx.packageManager.getApplicationInfo(ctx.packageName, 0)
            } catch (e: Exception) {
                null
            }
            val appIcon = appInfo?.loadIcon(ctx.packageManager)

            val showVersionInfo = builder.aboutShowVersion || builder.aboutShowVersionName || builder.aboutShowVersionCode
            if (builder.aboutShowIcon && showVersionInfo) {
                libraryList.add(
                    HeaderItem(builder)
                        .withAboutVersionName(versionName)
                        .withAboutVersionCode(versionCode)
                        .withAboutIcon(appIcon)
                )
            }

            // Only libraries whose name appears in the included list are shown, and they keep the
            // order of libs.libraries. Any other entries are skipped.
            val includedLibraries = AboutHelperMethods.getIncludedLibraries()
            libs.libraries.forEach {
                if (includedLibraries.contains(it.name)) {
                    // aboutMinimalDesign chooses the compact SimpleLibraryItem over the full
                    // LibraryItem for each row.
                    if (builder.aboutMinimalDesign) {
                        libraryList.add(
                            SimpleLibraryItem(it, builder)
                        )
                    } else {
                        libraryList.add(
                            LibraryItem(it, builder)
                        )
                    }
                }
            }

            // This single final emission replaces the loader list with the header and the library
            // rows.
            withContext(Dispatchers.Main) { emit(libraryList) }
        }
    }
}
