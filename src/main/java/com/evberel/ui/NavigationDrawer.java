/*
 * Builds a navigation drawer panel from an inflated layout. It holds a sidebar of icon buttons and
 * two ViewPager2 pagers: a general pager for modes 0 to 2 (workstep list, templates, sync state)
 * and a workstep-specific pager for modes 3 and 4 (tasks, attachments), which it addresses as
 * pages 0 and 1. A mode number passed to setCurMode or derived from NavigationDrawerModes picks
 * the pager through definePager, and handleViewPagerVisibility then shows only that pager. One
 * page-change callback is shared by both pagers and keeps the current page, the title strip and
 * the sidebar highlight in step. The pager adapters are supplied later through
 * setViewPagerAdapter, and update does nothing until both are set. The current workstep lives in a
 * static field, so every instance sees the same one.
 */
package com.evberel.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.evberel.enums.AppType;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.QrCodeHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerTitleStripListener;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.NavigationDrawerSpecificWorkstepTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;
import com.evberel.ui.fragments.NavigationDrawerTabFragment;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;

public class NavigationDrawer extends RelativeLayout implements View.OnClickListener, NavigationDrawerTitleStripListener {
    /**
     * General pager for modes 0 to 2; other classes may read it directly because it is public.
     */
    public ViewPager2 mContentTabView;
    /**
     * Workstep-specific pager, where mode 3 is page 0 and mode 4 is page 1.
     */
    public ViewPager2 mContentWorkstepTabView;
    TabLayout mContentTabViewTabLayout;
    /**
     * Remembers whether the general title strip may show on page 0; handleTitleStripVisibility
     * lowers it and onPageSelected reads it.
     */
    boolean mContentTabViewTitleStripShouldBeVisible;
    /**
     * Chooses which pager is active; setCurMode, update, the click handler and the sidebar
     * highlight all branch on it.
     */
    boolean mIsTabWorkstepSpecific;
    private RelativeLayout mNavigationDrawerContainer;
    private RelativeLayout mNavSideBar;
    private ImageView mFileAdd;
    private ImageView mFileTab;
    private ImageView mTemplateTab;
    private ImageView mQrCodeTab;
    private ImageView mEditCategories;
    private ImageView mNavOptionButton;
    private ImageView mBulkloadAdd;
    /**
     * Registered on both pagers, so a page change in either one arrives here and is routed by
     * mIsTabWorkstepSpecific, not by which pager raised it.
     */
    private ViewPager2.OnPageChangeCallback mViewPagerPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // Positions outside 0 to 4 are ignored, so the view settings are not refreshed for
            // them.
            if (position >= 0 && position <= 4) {
                if (mIsTabWorkstepSpecific && mContentWorkstepTabView != null) {
                    mContentWorkstepTabView.setCurrentItem(position, true);
                } else if (mContentTabView != null) {
                    mContentTabView.setCurrentItem(position, true);

                    if (!AppContext.isStandaloneApp()) {
                        // The strip shows on any page after the first, but on page 0 only if the
                        // folder view last allowed it; for example, position 0 with the flag set
                        // to false gives GONE.
                        boolean shouldShowTitleStrip = ((position > 0) || mContentTabViewTitleStripShouldBeVisible);
                        mContentTabViewTabLayout.setVisibility((shouldShowTitleStrip ? View.VISIBLE : View.GONE));
                    }
                }

                // Refreshes the category button and the sidebar highlight after every accepted
                // page change.
                prepareViewSettings();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }
    };
    private View mSideSeperator;
    /**
     * Set once during setup and read again in updateListFragmentAtPosition to shift page numbers
     * when the template tab is missing.
     */
    private boolean mTemplateUsageEnabled;
    private TabLayoutMediator mContentTabViewTabLayoutMediator;
    private TabLayout mContentWorkstepTabViewTabLayout;
    private TabLayoutMediator mContentWorkstepTabViewTabLayoutMediator;
    /**
     * Static, so setWorkstep on any instance replaces the workstep for all of them, and
     * getAktWorkstep can read it without an instance.
     */
    private static WorkstepDocument mWorkstep;

    public NavigationDrawer(Context context) {
        super(context);
        setUpNavigationDrawer(context);
    }

    public NavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpNavigationDrawer(context);
    }

    public NavigationDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpNavigationDrawer(context);
    }

    /**
     * Shared by all three constructors. It inflates the layout into this view, finds each child
     * and enables or hides it based on resource flags, user preferences and the app type.
     */
    private void setUpNavigationDrawer(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.navigation_drawer_layout, this, true);

        // Templates are offered only in the client app and only when the resource flag allows
        // them; this decides whether the template tab is shown.
        this.mTemplateUsageEnabled = AppContext.isClientApp()
                && getResources().getBoolean(R.bool.pref_default_enable_template_usage);

        // Starts out allowing the title strip; handleTitleStripVisibility may lower this later.
        mContentTabViewTitleStripShouldBeVisible = true;

        if (!getResources().getBoolean(R.bool.pref_default_use_classic_open_icon)) {
            Drawable folderadd = ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_action_add_to_queue);
            folderadd.setColorFilter(ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_icon_color), PorterDuff.Mode.SRC_IN);
        }

        // All lookups share one try block, so an exception part way through leaves the remaining
        // fields null; every other method checks these fields for null before use.
        try {
            mNavigationDrawerContainer = (RelativeLayout) findViewById(R.id.nav_drawer_container);
            mNavSideBar = (RelativeLayout) findViewById(R.id.nav_drawer_sidebar);
            mFileAdd = (ImageView) findViewById(R.id.nav_file_add);
            // The add icon is wired only when a storage permission is active and the classic open
            // icon is configured; otherwise it stays in place but invisible and not clickable.
            if (mFileAdd != null) {
                //if permission to external storage is missing disable the folder icon in the navigation drawer
                if (PermissionsHandler.sharedInstance().isAnyStoragePermissionActive() &&
                        getResources().getBoolean(R.bool.pref_default_use_classic_open_icon)) {
                    mFileAdd.setClickable(true);
                    mFileAdd.setOnClickListener(this);
                } else {
                    mFileAdd.setClickable(false);
                    mFileAdd.setVisibility(View.INVISIBLE);
                }
            }

            mBulkloadAdd = (ImageView) findViewById(R.id.nav_bulkload_add);
            if (mBulkloadAdd != null) {
                // A resource flag decides the bulk-load icon; when it is off the icon is GONE and
                // takes no space.
                if (getResources().getBoolean(R.bool.pref_default_use_bulkloading_icon)) {
                    mBulkloadAdd.setClickable(true);
                    mBulkloadAdd.setVisibility(VISIBLE);
                    mBulkloadAdd.setOnClickListener(this);
                } else {
                    mBulkloadAdd.setClickable(false);
                    mBulkloadAdd.setVisibility(GONE);
                }
            }

            mFileTab = (ImageView) findViewById(R.id.nav_file_tab);
            if (mFileTab != null) {
                mFileTab.setClickable(true);
                mFileTab.setOnClickListener(this);
            }

            mTemplateTab = (ImageView) findViewById(R.id.nav_template_tab);
            if (mTemplateTab != null) {
                // Follows mTemplateUsageEnabled, so outside the client app the template tab is
                // always removed.
                if (mTemplateUsageEnabled) {
                    mTemplateTab.setClickable(true);
                    mTemplateTab.setOnClickListener(this);
                } else {
                    mTemplateTab.setClickable(false);
                    mTemplateTab.setVisibility(GONE);
                }
            }

            mQrCodeTab = findViewById(R.id.nav_qrcode_category);
            if (mQrCodeTab != null) {
                // All three conditions must hold: the resource flag, not the standalone app, and a
                // known app type.
                if (getResources().getBoolean(R.bool.pref_default_show_nav_drawer_qrcode_scanner)
                        && !AppContext.isStandaloneApp()
                        && AppContext.getAppType() != AppType.unknown) {
                    mQrCodeTab.setClickable(true);
                    mQrCodeTab.setOnClickListener(this);
                    mQrCodeTab.setVisibility(VISIBLE);
                } else {
                    mQrCodeTab.setClickable(false);
                    mQrCodeTab.setVisibility(GONE);
                }
            }

            mEditCategories = (ImageView) findViewById(R.id.nav_drawer_edit_category);
            if (mEditCategories != null) {
                // Reads the user preference, falling back to the resource default.
                // prepareViewSettings repeats this check and also restores visibility, so changing
                // the preference takes effect on the next refresh.
                if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_enable_folder_category), getResources().getBoolean(R.bool.pref_default_enable_folder_category))) {
                    mEditCategories.setClickable(true);
                    mEditCategories.setOnClickListener(this);
                } else {
                    mEditCategories.setClickable(false);
                    mEditCategories.setVisibility(GONE);
                }
            }

            mNavOptionButton = (ImageView) findViewById(R.id.nav_drawer_option_item);
            if (mNavOptionButton != null) {
                if (getResources().getBoolean(R.bool.pref_default_show_nav_drawer_option_item)) {
                    mNavOptionButton.setClickable(true);
                    mNavOptionButton.setOnClickListener(this);
                } else {
                    mNavOptionButton.setClickable(false);
                    mNavOptionButton.setVisibility(GONE);
                }
                // The white tint is applied whether or not the button is shown.
                mNavOptionButton.setColorFilter(Color.WHITE);
            }

            mContentTabView = (ViewPager2) findViewById(R.id.nav_drawer_workstep_pager);
            if (mContentTabView != null) {
                // Adds the shared callback so page changes in the general pager update the title
                // strip and the sidebar.
                mContentTabView.registerOnPageChangeCallback(mViewPagerPageChangeCallback);

                int offScreenPageLimit;

                // The client app keeps two neighbouring pages alive instead of one; it is also the
                // only app type that can have the template tab.
                if (AppContext.isClientApp()) {
                    offScreenPageLimit = 2;
                } else {
                    offScreenPageLimit = 1;
                }
                mContentTabView.setOffscreenPageLimit(offScreenPageLimit);

                // Styles the general tab strip with its indicator at the top; it is linked to the
                // pager later by the mediator in setViewPagerAdapter.
                mContentTabViewTabLayout = (TabLayout) findViewById(R.id.nav_tab_selection_workstep);
                if (mContentTabViewTabLayout != null) {
                    mContentTabViewTabLayout.setTabMode(TabLayout.MODE_FIXED);
                    mContentTabViewTabLayout.setSelectedTabIndicatorGravity(TabLayout.INDICATOR_GRAVITY_TOP);
                    mContentTabViewTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.view_pager_tab_layout_selected_indicator_color));
                    mContentTabViewTabLayout.setTabTextColors(getResources().getColor(R.color.view_pager_tab_layout_font_color),
                            getResources().getColor(R.color.view_pager_tab_layout_font_selected_color));
                    mContentTabViewTabLayout.setTabRippleColorResource(R.color.view_pager_tab_layout_selected_indicator_color);
                }
            }

            mContentWorkstepTabView = (ViewPager2) findViewById(R.id.nav_drawer_workstep_specific_pager);
            if (mContentWorkstepTabView != null) {
                mContentWorkstepTabView.registerOnPageChangeCallback(mViewPagerPageChangeCallback);
                // This pager only ever holds task and attachment pages, so one offscreen page
                // keeps both alive.
                mContentWorkstepTabView.setOffscreenPageLimit(1);

                mContentWorkstepTabViewTabLayout = (TabLayout) findViewById(R.id.nav_tab_selection_workstep_specific);
                if (mContentWorkstepTabViewTabLayout != null) {
                    mContentWorkstepTabViewTabLayout.setTabMode(TabLayout.MODE_FIXED);
                    mContentWorkstepTabViewTabLayout.setSelectedTabIndicatorGravity(TabLayout.INDICATOR_GRAVITY_TOP);
                    mContentWorkstepTabViewTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.view_pager_tab_layout_selected_indicator_color));
                    mContentWorkstepTabViewTabLayout.setTabTextColors(getResources().getColor(R.color.view_pager_tab_layout_font_color),
                            getResources().getColor(R.color.view_pager_tab_layout_font_selected_color));
                    mContentWorkstepTabViewTabLayout.setTabRippleColorResource(R.color.view_pager_tab_layout_selected_indicator_color);
                }
            }

            mSideSeperator = findViewById(R.id.nav_drawer_left_seperator);
            if (mSideSeperator != null) {
                //the separator is only shown on tablets in landscape orientation
                if (!FeatureDetector.hasTabletDisplay() || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    mSideSeperator.setVisibility(GONE);
                } else {
                    mSideSeperator.setVisibility(VISIBLE);
                }
            }
        } catch (Exception e) {
            SIGNificantLog.d("NullPointerException while trying to get Views for the NavigationDrawer");
        }
    }

    @Override
    public void onClick(View view) {
        // Sends each click to its action by view id; ids not listed here do nothing.
        int clickedId = view.getId();

        if (clickedId == R.id.nav_file_add) {
            // Checks the classic icon flag again before opening the file explorer, although the
            // listener is only attached when that flag is set.
            if (getResources().getBoolean(R.bool.pref_default_use_classic_open_icon)) {
                SdkManager.sharedInstance().openFileExplorer();
                SIGNificantLog.d("Navigation Drawer -> File add clicked.");
            }
        } else if (clickedId == R.id.nav_file_tab) {
            try {
                if (mContentTabView != null) {
                    NavigationDrawerTabPagerAdapter adapter = (NavigationDrawerTabPagerAdapter) mContentTabView.getAdapter();
                    if (adapter != null) {
                        WorkstepDocumentTabFragment workstepDocumentTabFragment = (WorkstepDocumentTabFragment) adapter.getItem(0);
                        if (workstepDocumentTabFragment != null) {
                            NavigationDrawerWorkstepAdapter workstepAdapter = (NavigationDrawerWorkstepAdapter) workstepDocumentTabFragment.getListAdapter();

                            // A tap on the file tab while the workstep list is already open in
                            // workstep mode collapses all of its groups, so a second tap acts as a
                            // collapse.
                            if (!mIsTabWorkstepSpecific && (mContentTabView.getCurrentItem() == 0) && workstepAdapter != null && workstepAdapter.isModeWorkstep()) {
                                workstepDocumentTabFragment.onCollapseAllGroups();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Cast or lookup failures are only printed, and the switch to mode 0 below still
                // runs.
                ex.printStackTrace();
            }

            // Mode 0 selects the general pager on its first page, the file list.
            setCurMode((byte) 0);
            SIGNificantLog.d("Navigation Drawer -> File tab clicked.");
        } else if (clickedId == R.id.nav_template_tab) {
            setCurMode((byte) 1);
            SIGNificantLog.d("Navigation Drawer -> Template tab clicked.");
        } else if (clickedId == R.id.nav_drawer_edit_category) {
            // Passes an empty Bundle to the current activity's rename category dialog.
            AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_RENAME_CATEGORY, new Bundle());
            SIGNificantLog.d("Navigation Drawer -> Rename Category clicked.");
        } else if (clickedId == R.id.nav_drawer_option_item) {
            Intent settingsActivityIntent = new Intent(AppContext.mCurrentActivity, MainSettingsActivity.class);
            // Starts the settings screen with FLAG_ACTIVITY_NEW_TASK through the activity stored
            // in AppContext.
            settingsActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.mCurrentActivity.startActivity(settingsActivityIntent);
        } else if (clickedId == R.id.nav_bulkload_add) {
            AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_LOAD_BULKLOAD_XML);
        } else if (clickedId == R.id.nav_qrcode_category) {
            SIGNificantLog.d("Navigation Drawer -> QrCode tab clicked.");

            // Scanning is handled entirely by the shared QrCodeHelper instance.
            QrCodeHelper helper = QrCodeHelper.getInstance();
            helper.executeQrCodeScanner();
        }
    }

    /**
     * Stores the workstep in the shared static field, then refreshes every page of both pagers
     * through update.
     */
    public void setWorkstep(WorkstepDocument workstep) {
        mWorkstep = workstep;
        update();
    }

    /**
     * Returns whatever workstep was last set through any instance, or null after reset.
     */
    public static WorkstepDocument getAktWorkstep() {
        return mWorkstep;
    }

    /**
     * Reapplies the category preference, this time also making the button visible again, and then
     * repaints the sidebar highlight from the current page.
     */
    public void prepareViewSettings() {
        if (mEditCategories != null) {
            if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_enable_folder_category), getResources().getBoolean(R.bool.pref_default_enable_folder_category))) {
                mEditCategories.setClickable(true);
                mEditCategories.setOnClickListener(this);
                mEditCategories.setVisibility(VISIBLE);
            } else {
                mEditCategories.setClickable(false);
                mEditCategories.setVisibility(GONE);
            }
        }

        setTabIndicatorsSideBar();
    }

    /**
     * Switches to the workstep-specific pager as soon as a workstep document is loaded. It changes
     * visibility only and leaves the page index as it is.
     */
    public void switchToTaskModeIfNecessary() {
        if (WorkstepDocumentHandler.mWorkstepDocument != null && !mIsTabWorkstepSpecific) {
            setTabWorkstepSpecific(true);
            handleViewPagerVisibility();
        }
    }

    /**
     * Selects a page by mode number from 0 to 4, and only when both pagers exist. For example,
     * mode 4 makes definePager switch to the specific pager and then selects page 4 - 3 = 1; mode
     * 1 selects page 1 of the general pager.
     */
    public void setCurMode(byte mode) {
        if (mContentTabView != null && mContentWorkstepTabView != null && mode >= 0 && mode <= 4) {
            definePager(mode);

            if (mIsTabWorkstepSpecific) {
                byte viewPagerId = (byte) (mode - 3);
                mContentWorkstepTabView.setCurrentItem(viewPagerId, true);
            } else {
                mContentTabView.setCurrentItem(mode, true);
            }

            // Notifies both adapters of a full data change after the page is chosen, so both
            // pagers rebind their pages.
            notifyViewPager();

            prepareViewSettings();
        }
    }

    /**
     * Needs both pagers and both adapters. It refreshes each page of each pager without per-page
     * view settings, then refreshes the view settings once at the end.
     */
    public void update() {
        if (mContentTabView != null && mContentTabView.getAdapter() != null) {
            if (mContentWorkstepTabView != null && mContentWorkstepTabView.getAdapter() != null) {
                for (byte i = 0; i < mContentTabView.getAdapter().getItemCount(); i++) {
                    updateListFragmentAtPosition(i, false, false);
                }

                for (byte i = 0; i < mContentWorkstepTabView.getAdapter().getItemCount(); i++) {
                    updateListFragmentAtPosition(i, true, false);
                }

                prepareViewSettings();
            }
        }
    }

    /**
     * pos is a page index within the chosen pager, except that index 2 of the general pager is
     * moved down one when templates are off; for example, sync state at 2 becomes page 1.
     */
    public void updateListFragmentAtPosition(int pos, boolean isModeWorkstepSpecific, boolean pUpdateViewSettings) {
        if (isModeWorkstepSpecific && mContentWorkstepTabView != null) {
            NavigationDrawerSpecificWorkstepTabPagerAdapter pagerAdapter = (NavigationDrawerSpecificWorkstepTabPagerAdapter) mContentWorkstepTabView.getAdapter();

            if (pagerAdapter != null) {
                pagerAdapter.updateItem(pos);
            }
        } else if (mContentTabView != null) {
            //without the template tab the following tabs move one position up
            if (!mTemplateUsageEnabled && pos == 2) {
                pos -= 1;
            }

            NavigationDrawerTabPagerAdapter pagerAdapter = (NavigationDrawerTabPagerAdapter) mContentTabView.getAdapter();

            if (pagerAdapter != null) {
                pagerAdapter.updateItem(pos);
            }
        }

        if (pUpdateViewSettings) {
            prepareViewSettings();
        }
    }

    public void updateListFragmentAtPosition(NavigationDrawerModes mode) {
        // Converts the mode to its global number from 0 to 4, or -1 when the mode does not exist
        // in this app type, for example the template list in the standalone app, which is then
        // ignored.
        byte curPos = convertModeToByte(mode);

        if (curPos >= 0 && curPos <= 4) {
            boolean isModeWorkstepSpecific = isModeWorkstepSpecific(mode);

            if (isModeWorkstepSpecific) {
                // Task and attachment numbers 3 and 4 become pages 0 and 1 of the specific pager.
                curPos -= 3;
            }

            // Passes true so the view settings are refreshed after this single page update.
            updateListFragmentAtPosition(curPos, isModeWorkstepSpecific, true);
        }
    }

    /**
     * Clears the shared workstep and runs the same refresh as setWorkstep(null).
     */
    public void reset() {
        mWorkstep = null;
        setWorkstep(null);
    }

    /**
     * Installs both adapters and attaches a TabLayoutMediator to each pager, so every tab takes
     * its icon and title from the fragment at its position. The general tab strip is linked only
     * outside the standalone app.
     */
    public void setViewPagerAdapter(NavigationDrawerTabPagerAdapter pFragmentsAdapter, NavigationDrawerSpecificWorkstepTabPagerAdapter pSpecificWorkstepFragmentAdapter) {
        if (mContentTabView != null) {
            mContentTabView.setAdapter(pFragmentsAdapter);

            if (!AppContext.isStandaloneApp() && mContentTabViewTabLayout != null) {
                mContentTabViewTabLayoutMediator = new TabLayoutMediator(mContentTabViewTabLayout, mContentTabView,
                        (tab, position) -> {
                            if (pFragmentsAdapter != null) {
                                try {
                                    // Page 0 of the general adapter is expected to be a
                                    // WorkstepDocumentTabFragment and the other pages
                                    // NavigationDrawerTabFragment; a failed cast only leaves that
                                    // tab without a label.
                                    if (position == 0) {
                                        WorkstepDocumentTabFragment workstepTabFragment = (WorkstepDocumentTabFragment) (pFragmentsAdapter.getItem(position));
                                        tab.setIcon(workstepTabFragment.getDrawable());
                                        tab.setText(workstepTabFragment.getTitle());
                                    } else {
                                        NavigationDrawerTabFragment fragment = (NavigationDrawerTabFragment) pFragmentsAdapter.getItem(position);
                                        tab.setIcon(fragment.getDrawable());
                                        tab.setText(fragment.getTitle());
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                mContentTabViewTabLayoutMediator.attach();
            }
        }

        if (mContentWorkstepTabView != null) {
            mContentWorkstepTabView.setAdapter(pSpecificWorkstepFragmentAdapter);

            if (mContentWorkstepTabViewTabLayout != null) {
                mContentWorkstepTabViewTabLayoutMediator = new TabLayoutMediator(mContentWorkstepTabViewTabLayout, mContentWorkstepTabView,
                        (tab, position) -> {
                            if (pSpecificWorkstepFragmentAdapter != null) {
                                try {
                                    NavigationDrawerTabFragment fragment = pSpecificWorkstepFragmentAdapter.getItem(position);
                                    tab.setIcon(fragment.getDrawable());
                                    tab.setText(fragment.getTitle());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                mContentWorkstepTabViewTabLayoutMediator.attach();
            }
        }
    }

    /**
     * Forces a full rebind of each pager that has an adapter.
     */
    private void notifyViewPager() {
        if (mContentTabView != null && mContentTabView.getAdapter() != null) {
            mContentTabView.getAdapter().notifyDataSetChanged();
        }
        if (mContentWorkstepTabView != null && mContentWorkstepTabView.getAdapter() != null) {
            mContentWorkstepTabView.getAdapter().notifyDataSetChanged();
        }
    }

    public boolean getTabWorkstepSpecific() {
        return mIsTabWorkstepSpecific;
    }

    /**
     * Sets the flag only; callers must then call handleViewPagerVisibility, as
     * switchToTaskModeIfNecessary does, or the wrong pager stays on screen.
     */
    public void setTabWorkstepSpecific(boolean pTabWorkstepSpecific) {
        mIsTabWorkstepSpecific = pTabWorkstepSpecific;
    }

    /**
     * Maps a mode number to a pager: 0 to 2 give the general pager, 3 and 4 the specific pager,
     * and any other value the general pager. It returns early when the pager does not change, so
     * visibility is only touched on a real switch.
     */
    public void definePager(int pCurPos) {
        boolean isTabWorkstepSpecific;
        if (pCurPos >= 0 && pCurPos <= 2) {
            isTabWorkstepSpecific = false;
        } else if (pCurPos >= 3 && pCurPos <= 4) {
            isTabWorkstepSpecific = true;
        } else {
            isTabWorkstepSpecific = false;
        }

        if (isTabWorkstepSpecific == mIsTabWorkstepSpecific) {
            return;
        }

        mIsTabWorkstepSpecific = isTabWorkstepSpecific;

        handleViewPagerVisibility();
    }

    /**
     * Shows exactly one pager and its tab strip, based on mIsTabWorkstepSpecific; in the
     * standalone app the general tab strip stays hidden even when its pager is shown.
     */
    public void handleViewPagerVisibility() {
        if (mContentTabView != null) {
            mContentTabView.setVisibility((mIsTabWorkstepSpecific ? View.GONE : View.VISIBLE));

            if (mContentTabViewTabLayout != null) {
                mContentTabViewTabLayout.setVisibility((AppContext.isStandaloneApp() ? View.GONE : mIsTabWorkstepSpecific ? View.GONE : View.VISIBLE));
            }
        }

        if (mContentWorkstepTabView != null) {
            mContentWorkstepTabView.setVisibility((mIsTabWorkstepSpecific ? View.VISIBLE : View.GONE));

            if (mContentWorkstepTabViewTabLayout != null) {
                mContentWorkstepTabViewTabLayout.setVisibility((mIsTabWorkstepSpecific ? View.VISIBLE : View.GONE));
            }
        }
    }

    /**
     * The standalone app has no template or sync state pages, so those modes return -1 there, as
     * do null and any mode not listed, and callers skip them. Task and attachment keep the numbers
     * 3 and 4 in both app types.
     */
    public byte convertModeToByte(NavigationDrawerModes mode) {
        if (AppContext.isStandaloneApp()) {
            if (mode == NavigationDrawerModes.WorkstepList) {
                return 0;
            } else if (mode == NavigationDrawerModes.TaskList) {
                return 3;
            } else if (mode == NavigationDrawerModes.AttachmentList) {
                return 4;
            }
        } else {
            if (mode == NavigationDrawerModes.WorkstepList) {
                return 0;
            } else if (mode == NavigationDrawerModes.TemplateList) {
                return 1;
            } else if (mode == NavigationDrawerModes.SyncStateList) {
                return 2;
            } else if (mode == NavigationDrawerModes.TaskList) {
                return 3;
            } else if (mode == NavigationDrawerModes.AttachmentList) {
                return 4;
            }
        }

        return -1;
    }

    /**
     * Only the task and attachment lists belong to the specific pager; null and any other mode
     * return false.
     */
    public boolean isModeWorkstepSpecific(NavigationDrawerModes mode) {
        if (mode == NavigationDrawerModes.WorkstepList || mode == NavigationDrawerModes.TemplateList || mode == NavigationDrawerModes.SyncStateList) {
            return false;
        } else if (mode == NavigationDrawerModes.TaskList || mode == NavigationDrawerModes.AttachmentList) {
            return true;
        }

        return false;
    }

    /**
     * Only the file and template icons can be highlighted, and only while the general pager is
     * active. For example, on general page 2 or anywhere in the specific pager, both icons get the
     * plain sidebar colour.
     */
    private void setTabIndicatorsSideBar() {
        int indicatorColor = ContextCompat.getColor(AppContext.mContext, R.color.pressed_significant);
        int nonIndicatorColor = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_sidebar_color);

        boolean fileIndicatorIsActive = false;
        boolean templateIndicatorIsActive = false;

        if (!mIsTabWorkstepSpecific && mContentTabView != null) {
            if (mContentTabView.getCurrentItem() == 0) {
                fileIndicatorIsActive = true;
            } else if (mContentTabView.getCurrentItem() == 1) {
                templateIndicatorIsActive = true;
            }
        }

        if (mFileTab != null) {
            if (fileIndicatorIsActive)
                mFileTab.setBackgroundColor(indicatorColor);
            else
                mFileTab.setBackgroundColor(nonIndicatorColor);
        }

        if (mTemplateTab != null) {
            if (templateIndicatorIsActive)
                mTemplateTab.setBackgroundColor(indicatorColor);
            else
                mTemplateTab.setBackgroundColor(nonIndicatorColor);
        }
    }


    /**
     * Shows or removes the whole sidebar; GONE frees its space in the layout.
     */
    public void showSideBar(boolean pShow) {
        if (mNavSideBar != null) {
            if (pShow) {
                mNavSideBar.setVisibility(VISIBLE);
            } else {
                mNavSideBar.setVisibility(GONE);
            }
        }
    }

    @Override
    public void handleTitleStripVisibility(boolean visible) {
        boolean shouldBeHidden = AppContext.mResources.getBoolean(R.bool.pref_default_hide_title_strip_in_folder_hierarchie);

        if (mContentTabViewTabLayout != null) {
            if (shouldBeHidden) {
                mContentTabViewTitleStripShouldBeVisible = visible;
                mContentTabViewTabLayout.setVisibility((visible ? View.VISIBLE : View.GONE));
            } else {
                mContentTabViewTitleStripShouldBeVisible = true;
            }
        }
    }

    /**
     * The container's layout params are cast to RelativeLayout.LayoutParams, so the container must
     * sit inside a RelativeLayout. All four margins are replaced and written back to trigger a new
     * layout.
     */
    public void setMargin(int left, int top, int right, int bottom) {
        if (mNavigationDrawerContainer != null) {
            ViewGroup.MarginLayoutParams layoutParamsContainer = (LayoutParams) (mNavigationDrawerContainer.getLayoutParams());

            layoutParamsContainer.leftMargin = left;
            layoutParamsContainer.topMargin = top;
            layoutParamsContainer.rightMargin = right;
            layoutParamsContainer.bottomMargin = bottom;

            mNavigationDrawerContainer.setLayoutParams(layoutParamsContainer);
            mNavigationDrawerContainer.requestLayout();
        }
    }
}
