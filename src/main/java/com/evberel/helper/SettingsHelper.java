package com.evberel.helper;

import com.evberel.ui.SettingsViewWithActionBar;

public class SettingsHelper
{
    private static SettingsHelper sSettingsHelper = null;
    private boolean isTablet;

    private SettingsHelper()
    {

    }

    /**
     * We use a singleton for the class so the information whether the app is running on
     * a tablet is stored in one place.
     *
     * @return The instance of {@link SettingsHelper}
     */
    public static SettingsHelper sharedInstance()
    {
        if (sSettingsHelper == null) {
            sSettingsHelper = new SettingsHelper();
        }

        return sSettingsHelper;
    }

    /**
     * After this, sharedInstance() returns a new instance whose isTablet is false until
     * onIsMultipane() runs again.
     */
    public static void onDestroy()
    {
        sSettingsHelper = null;
    }

    /**
     * Checks if the SettingsView is in MultiPane-Mode and sets the
     * 'isTablet' - Flag.
     *
     * @param settingsView The {@link SettingsViewWithActionBar} which needs to be checked if it's
     *                     a MultiplePaneView
     *
     * @return true if it's a MultipleView
     */
    public boolean onIsMultipane(SettingsViewWithActionBar settingsView)
    {
        isTablet = settingsView.onIsMultiPane();
        return isTablet;
    }

    /**
     * Stays false until onIsMultipane() has been called on this instance.
     */
    public boolean isTablet()
    {
        return isTablet;
    }
}
