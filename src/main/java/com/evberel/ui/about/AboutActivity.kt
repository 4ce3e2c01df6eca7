/*
 * Shows the open-source libraries screen by hosting a LibsSupportFragment in a frame container and
 * coloring the toolbar and navigation bar. onCreate picks toolbar colors for the sign-on-phone and
 * ESAW variants, taking them from intent extras or falling back to color resources. It then gives
 * the fragment the same extras and commits it. onPostCreate runs after onCreate and applies those
 * colors. Search text from either query callback goes to the fragment's filter.
 */
package com.evberel.ui.about

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.MenuItem
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.mikepenz.aboutlibraries.R
import com.evberel.helper.AppContext
import com.evberel.helper.GeneralUtils
import com.evberel.ui.about.copiedClasses.LibsSupportFragment

class AboutActivity : AppCompatActivity(), SearchView.OnQueryTextListener
{
    private lateinit var fragment: LibsSupportFragment
    // Toolbar title and icon tint for the sign-on-phone and ESAW variants. onCreate sets it before
    // onPostCreate reads it; in other variants it keeps Int.MIN_VALUE and is never read.
    private var mBundleSecondaryColor: Int = Int.MIN_VALUE

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_opensource)

        // Only these two variants take colors here. Other variants leave both color fields
        // untouched, and onPostCreate uses fixed color resources for them instead.
        if (AppContext.isSignOnPhoneApp() || AppContext.isESAWApp())
        {
            val defaultBackground: Int
            val defaultBackgroundText: Int
            // If both variant flags hold, the ESAW colors win because this check comes first.
            if (AppContext.isESAWApp())
            {
                defaultBackground = com.evberel.signature_sdk.R.color.esaw_default_toolbar_bg
                defaultBackgroundText = com.evberel.signature_sdk.R.color.esaw_default_toolbar_fg
            }
            else
            {
                defaultBackground = com.evberel.signature_sdk.R.color.sop_default_button_bg
                defaultBackgroundText = com.evberel.signature_sdk.R.color.sop_default_button_fg
            }

            val defaultPrimaryColor = ContextCompat.getColor(this, defaultBackground)
            val defaultSecondaryColor = ContextCompat.getColor(this, defaultBackgroundText)

            val bundle = this.intent.extras
            // getInt falls back per key, so extras carrying only BUNDLE_PRIMARY_COLOR still get
            // the default secondary color.
            if (bundle != null)
            {
                // Get passed colors
                mBundlePrimaryColor = bundle.getInt(BUNDLE_PRIMARY_COLOR, defaultPrimaryColor)
                mBundleSecondaryColor = bundle.getInt(BUNDLE_SECONDARY_COLOR, defaultSecondaryColor)
            }
            else
            {
                mBundlePrimaryColor = defaultPrimaryColor
                mBundleSecondaryColor = defaultSecondaryColor
            }
        }

        this.title = AppContext.mResources.getString(com.evberel.signature_sdk.R.string.hint_title_about_prefix)

        // create the fragment and pass the intent extras as its arguments
        this.fragment = LibsSupportFragment().apply {
            // The same extras, which may be null, become the fragment's arguments, so the color
            // keys travel with them.
            this.arguments = intent.extras
        }

        // set the toolbar as support action bar and display home if the action bar is present
        this.setSupportActionBar(this.findViewById(R.id.toolbar))
        val ab = this.supportActionBar
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true)
            // An empty title string hides the title but keeps the up arrow.
            ab.setDisplayShowTitleEnabled(title.isNotEmpty())
            ab.title = title
        }

        // add the fragment
        supportFragmentManager.beginTransaction()
                .replace(R.id.frame_container, fragment)
                .commit()
    }

    @ColorInt
    private fun getColor(): Int
    {
        val defaultBg = if (AppContext.isESAWApp())
            com.evberel.signature_sdk.R.color.esaw_default_toolbar_fg
        else
            com.evberel.signature_sdk.R.color.sop_default_button_fg

        return ContextCompat.getColor(this, defaultBg)
    }

    // This runs after onCreate, so the color fields are already set and the up arrow enabled there
    // exists to be tinted.
    override fun onPostCreate(savedInstanceState: Bundle?)
    {
        super.onPostCreate(savedInstanceState)

        // render the About Screen based on the configured color
        @ColorInt val primaryColor: Int
        @ColorInt val secondaryColor: Int
        // This must match the condition in onCreate, otherwise the fields would be read while
        // still holding Int.MIN_VALUE.
        if (AppContext.isSignOnPhoneApp() || AppContext.isESAWApp())
        {
            primaryColor = mBundlePrimaryColor
            secondaryColor = mBundleSecondaryColor
        }
        else
        {
            primaryColor = ContextCompat.getColor(this, com.evberel.signature_sdk.R.color.actionbar_primary_color)
            secondaryColor = ContextCompat.getColor(this, com.evberel.signature_sdk.R.color.toolbar_title_color)
        }

        // The navigation bar takes a color that GeneralUtils.darkerColor derives from the primary
        // color with factor 0.8.
        val darkenedNavBarColor = GeneralUtils.darkerColor(primaryColor, 0.8f)
        val window = this.window
        window.navigationBarColor = darkenedNavBarColor

        val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null)
        {
            // Colors
            toolbar.setBackgroundColor(primaryColor)
            toolbar.setTitleTextColor(secondaryColor)

            val drawable = toolbar.navigationIcon
            // The icon is null when no up arrow is set. SRC_ATOP keeps the icon's shape and paints
            // it in the secondary color.
            drawable?.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_ATOP)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // The up arrow closes the screen. Any other item returns false so it is not consumed here.
        if (item.itemId == android.R.id.home)
        {
            this.finish()
            return true
        }
        return false
    }

    override fun onQueryTextSubmit(query: String?): Boolean
    {
        // Submit and every text change both refilter. Returning true marks the event handled.
        this.fragment.filter.filter(query)
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean
    {
        this.fragment.filter.filter(newText)
        return true
    }

    companion object
    {
        // Kept in the companion object, so the value outlives the activity instance and can be
        // read from outside, but only this class can set it.
        var mBundlePrimaryColor: Int = Int.MIN_VALUE
            private set
        // @JvmField exposes the extra keys to Java as plain static fields.
        @JvmField
        var BUNDLE_PRIMARY_COLOR: String = "BUNDLE_PRIMARY_COLOR"
        @JvmField
        var BUNDLE_SECONDARY_COLOR: String = "BUNDLE_SECONDARY_COLOR"
    }
}
