/*
 * Manages the navigation drawer of the document screen as one shared instance. loadLayout must run
 * first: it captures the drawer, its container and the main content layout, and builds the toggle.
 * setViewPagerAdapter needs the drawer found there; it also sets mIsTablet. onResume then
 * registers the toggle, picks the lock mode and shifts the content. On a tablet that is not in
 * portrait and not in multi-window mode the drawer is locked open beside the content, which gets a
 * left margin; otherwise it slides over the content. Two static flags hold user choices and
 * outlive onDestroy, which clears only the instance reference.
 */
package com.evberel.handler;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.drawerlayout.widget.SIGNificantDrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerListener;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.adapters.NavigationDrawerSpecificWorkstepTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;

import java.util.concurrent.Semaphore;

public class NavigationDrawerHandler implements NavigationDrawerListener
{
    /**
     * Stays null until loadLayout runs, which is why displayNavigationDrawer,
     * isNavigationDrawerOpen and onResume check it before use.
     */
    public SIGNificantDrawerLayout mDrawerLayout;
    public NavigationDrawer mNavigationDrawer;
    /**
     * Group index that onResume expands again after collapsing all groups; -1 means no group is
     * re-expanded.
     */
    public int mLastDisplayedFolderIndex = -1;

    /**
     * Main content beside the drawer; its start margin is set to the drawer padding while the
     * drawer is locked open, so the content is not covered.
     */
    RelativeLayout mMainLayout;
    /**
     * Edited in place and then passed back through setLayoutParams, so the new margins take
     * effect.
     */
    FrameLayout.LayoutParams mMainLayoutParams;

    /**
     * Set only by setViewPagerAdapter; while false, usesLockedDrawer returns false and every
     * tablet branch is skipped.
     */
    public boolean mIsTablet = false;
    // used to display the navigation drawer always in landscape
    private static boolean sIsNavigationDrawerEnabledOnTabletInLandscape = true;
    /**
     * When false, onOptionsItemHomeClicked ignores the home button; only
     * updateNavigationDrawerAndToggleBehaviour changes it.
     */
    private static boolean sIsToggleAllowed = true;

    /**
     * The toggle instance for the drawer
     */
    private ActionBarDrawerToggle mDrawerToggle;

    // Singleton reference
    private static NavigationDrawerHandler sNavigationDrawerHandler;

    /**
     * Private so that sharedInstance is the only way to get an instance.
     */
    private NavigationDrawerHandler()
    {
    }

    /**
     * Builds the instance lazily, without synchronization; after onDestroy the next call returns a
     * new instance with fresh fields, while the static flags keep their values.
     */
    public static NavigationDrawerHandler sharedInstance()
    {
        if (sNavigationDrawerHandler == null)
        {
            sNavigationDrawerHandler = new NavigationDrawerHandler();
        }
        return sNavigationDrawerHandler;
    }

    /**
     * Loads all layout components refs and initialises the view container
     */
    public void loadLayout(final DocumentImage documentImage)
    {
        // The view ids must exist in the activity layout; a missing main layout fails at the
        // getLayoutParams call below.
        mMainLayout = documentImage.findViewById(R.id.documentimage_main_relative);
        mMainLayoutParams = (FrameLayout.LayoutParams) mMainLayout.getLayoutParams();
        mDrawerLayout = documentImage.findViewById(R.id.drawer_layout);
        mNavigationDrawer = documentImage.findViewById(R.id.left_drawer);
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                documentImage,                  // Host Activity
                mDrawerLayout,                  // DrawerLayout object
                R.string.nav_drawer_open,   // nav drawer open - description for accessibility
                R.string.nav_drawer_close   // nav drawer close - description for accessibility
        )
        {
            // Called when a drawer has settled in a completely open state.
            public void onDrawerOpened(View drawerView)
            {
                // A locked drawer sits beside the content, so buttons and thumbnails stay usable;
                // a sliding drawer covers them, so the buttons are disabled and the thumbnail list
                // is hidden.
                if (!NavigationDrawerHandler.this.usesLockedDrawer())
                {
                    documentImage.setUIButtonsClickable(false);
                    if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                    {
                        ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
                    }
                }

                // creates call to onPrepareOptionsMenu()
                documentImage.supportInvalidateOptionsMenu();
                SIGNificantLog.d("onDrawerOpened() called");
            }

            // Called when a drawer has settled in a completely closed state.
            public void onDrawerClosed(View view)
            {
                // Buttons are re-enabled unless the thumbnail list exists and is visible, so
                // an open thumbnail list keeps them blocked.
                if (ThumbnailHandler.sharedInstance().mThumbnailListView == null ||
                        ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility() != View.VISIBLE)
                {
                    documentImage.setUIButtonsClickable(true);
                }
                // creates call to onPrepareOptionsMenu()
                documentImage.supportInvalidateOptionsMenu();
                SIGNificantLog.d("onDrawerClosed() called");
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Margins are changed only once the drawer has settled and only in locked mode.
                // Closed gives margin 0. Open gives the drawer_content_padding dimension, or 0 in
                // viewer-only or multi-window mode.
                if (newState == DrawerLayout.STATE_IDLE)
                    if (NavigationDrawerHandler.this.usesLockedDrawer()) {
                        if (!isNavigationDrawerOpen()) {
                            mMainLayoutParams.setMargins(0, 0, 0, 0);
                            mMainLayoutParams.setMarginStart(0);
                            mMainLayout.setLayoutParams(mMainLayoutParams);
                        } else {
                            int padding = (!isDocumentViewerOnlyMode() && !isInMultiWindowMode()) ? (int) AppContext.mResources.getDimension(R.dimen.drawer_content_padding) : 0;
                            mMainLayoutParams.setMargins(padding, 0, 0, 0);
                            mMainLayoutParams.setMarginStart(padding);
                            mMainLayout.setLayoutParams(mMainLayoutParams);
                        }
                    }
            }
        };

        // The shadow is drawn on the start edge, matching the gravity used for all lock modes
        // here.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

    }

    /**
     * At this point the ViewPagers will have been instantiated (calls instantiateItem for each page)
     * Allows access to the OnTouchListeners of the ViewPagers which are used to intercept
     * touches in order to exclusively call the onTouch event defined in the activity
     */
    public void onResume(DocumentImage documentImage)
    {
        // Without loadLayout there is nothing to configure, so resuming is skipped entirely.
        if (mDrawerLayout == null)
        {
            return;
        }

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        if (mIsTablet)
        {
            // Viewer-only mode wins over the locked layout: on a landscape tablet in viewer-only
            // mode the drawer is locked closed, not locked open.
            boolean drawerMode = usesLockedDrawer();
            int mode;
            if (isDocumentViewerOnlyMode()) {
                mode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
            } else if (drawerMode) {
                mode = DrawerLayout.LOCK_MODE_LOCKED_OPEN;
            } else {
                mode = DrawerLayout.LOCK_MODE_UNLOCKED;
            }
            mDrawerLayout.setDrawerLockMode(mode, GravityCompat.START);

            // A transparent scrim keeps the content visible and interactive next to the locked
            // drawer.
            if (drawerMode)
            {
                // prevent the drawer from being closed with taps outside the drawer
                mDrawerLayout.setScrimColor(Color.TRANSPARENT);
                // prevent autofocus in EditText views
                mDrawerLayout.setFocusableInTouchMode(false);
            }

            // Same padding rule as displayNavigationDrawer; for example, a landscape tablet
            // outside viewer-only mode gets the drawer padding, and a portrait tablet gets 0.
            int padding = (!isDocumentViewerOnlyMode() && usesLockedDrawer()) ? (int) AppContext.mResources.getDimension(R.dimen.drawer_content_padding) : 0;
            mMainLayoutParams.setMargins(padding, 0, 0, 0);
            mMainLayoutParams.setMarginStart(padding);
            mMainLayout.setLayoutParams(mMainLayoutParams);
        }
        else
        {
            // On phones the drawer's pagers pass touches to the activity, which handles them
            // through its own onTouch logic.
            if (mNavigationDrawer != null)
            {
                // Setting ViewPagers OnTouchListener to the MainActivity in order to handle
                // MainActivityOnTouch events instead of the ListView OnTouch events
                if (mNavigationDrawer.mContentTabView != null)
                {
                    mNavigationDrawer.mContentTabView.setOnTouchListener(documentImage);
                }
                if (mNavigationDrawer.mContentWorkstepTabView != null)
                {
                    mNavigationDrawer.mContentWorkstepTabView.setOnTouchListener(documentImage);
                }
            }

            // Phones never lock the drawer open; they are unlocked or, in viewer-only mode, locked
            // closed.
            int mode = isDocumentViewerOnlyMode() ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED;
            mDrawerLayout.setDrawerLockMode(mode, GravityCompat.START);
        }

        // The task list is rebuilt on resume only for the standalone app, and not when returning
        // from an activity started for a result.
        if (AppContext.isStandaloneApp() && !AppMembers.sOnActivityForResultCalled)
        {
            sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TaskList);
        }
        try
        {
            // The cast chain reaches the list adapter of the first tab; a null or unexpected
            // adapter or fragment throws, and the exception is printed so that resuming continues.
            NavigationDrawerWorkstepAdapter workstepAdapter = (NavigationDrawerWorkstepAdapter) ((WorkstepDocumentTabFragment) ((NavigationDrawerTabPagerAdapter) mNavigationDrawer.mContentTabView.getAdapter()).getItem(0)).getListAdapter();
            // check for freshly fetched preferences to reflect them in the options and adapter
            workstepAdapter.checkSharedPrefs();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        if (!AppMembers.sOnActivityForResultCalled)
        {
            try
            {
                // The index is copied before onCollapseAllGroups runs; the copy decides which
                // group is expanded again.
                int lastDisplayedFolderIndex = mLastDisplayedFolderIndex;
                // collapse all groups (e.g. opened attachment folders)
                ((WorkstepDocumentTabFragment) ((NavigationDrawerTabPagerAdapter) mNavigationDrawer.mContentTabView.getAdapter()).getItem(0)).onCollapseAllGroups();
                // expand the desired attachment folder
                if (lastDisplayedFolderIndex != -1)
                {
                    ((WorkstepDocumentTabFragment) ((NavigationDrawerTabPagerAdapter) mNavigationDrawer.mContentTabView.getAdapter()).getItem(0)).onExpandGroup(lastDisplayedFolderIndex);
                }
            }
            catch (Exception e)
            {
                // current Fragment is already destroyed - exception caught
            }
            // The workstep list is re-sorted and redrawn only when a list of documents is loaded.
            if (WorkstepDocumentHandler.mWorkstepDocumentList != null)
            {
                WorkstepDocumentHandler.enableUpdateAndSortOfWorkstepDocumentTabFragmentList();
                sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
            }
        }
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */
    public void onPostCreate(Bundle savedInstanceState)
    {
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null)
        {
            // Without loadLayout the toggle is null and the call is skipped.
            mDrawerToggle.syncState();
        }
    }

    public void updateNavigationDrawerViewForTablets()
    {
        // Closes the drawer on a tablet that is in portrait, or in landscape with the drawer
        // disabled, or showing a locked document, or in multi-window mode; on phones nothing
        // happens.
        if (mIsTablet && (AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                || (AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && !sIsNavigationDrawerEnabledOnTabletInLandscape) || LockPatternHandler.isDocumentLocked() || isInMultiWindowMode()))
        {
            displayNavigationDrawer(false);
        }
    }

    /**
     * Pass any configuration change to the drawer toggles
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (mDrawerToggle != null)
        {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public void onOptionsItemHomeClicked()
    {
        if (mNavigationDrawer != null && sIsToggleAllowed)
        {
            // Flips the drawer between shown and hidden based on its current visibility, and also
            // flips the landscape flag in every orientation, so the landscape preference follows
            // the user's last toggle.
            displayNavigationDrawer(!(mNavigationDrawer.getVisibility() == View.VISIBLE));
            sIsNavigationDrawerEnabledOnTabletInLandscape = !sIsNavigationDrawerEnabledOnTabletInLandscape;
        }
    }

    public void onOptionsItemCloseClicked()
    {
        // Only the workstep-specific tab reacts to close; it returns to the workstep list and
        // keeps the drawer open or closed as it is now.
        if (mNavigationDrawer != null && mNavigationDrawer.getTabWorkstepSpecific())
        {
            setCurrentNavigationDrawerMode(NavigationDrawerModes.WorkstepList, isNavigationDrawerOpen());
        }
    }

    /**
     * Associate each viewpager/tab with an adapter/arraylist and load the newly created views (tabs)
     */
    public void setViewPagerAdapter(FragmentActivity fragmentActivity)
    {
        // Must run before onResume, because lock mode and margins there depend on this flag.
        mIsTablet = FeatureDetector.hasTabletDisplay();

        NavigationDrawerTabPagerAdapter adapter = new NavigationDrawerTabPagerAdapter(fragmentActivity.getSupportFragmentManager(), fragmentActivity.getLifecycle());
        NavigationDrawerSpecificWorkstepTabPagerAdapter adapterSpecific = new NavigationDrawerSpecificWorkstepTabPagerAdapter(fragmentActivity.getSupportFragmentManager(), fragmentActivity.getLifecycle());

        mNavigationDrawer.setViewPagerAdapter(adapter, adapterSpecific);
    }

    /**
     * @param selectedWorkstepDocument the newly selected workstep from the
     *                                 navigationdrawer
     */
    public void selectWorkstepDocumentFromNavigationDrawer(WorkstepDocument selectedWorkstepDocument)
    {
        // Nothing happens when either the selection or the loaded workstep list is null.
        if (selectedWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocumentList != null)
        {
            // Selecting the workstep already shown does not reload it. The drawer closes on a
            // phone; on a tablet it is adjusted to the current orientation and switched to the
            // tasks tab.
            if (WorkstepDocumentHandler.mWorkstepDocument != null
                    && !CheckString.isNullOrEmpty(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId())
                    && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId().equals(selectedWorkstepDocument.getWorkstepId()))
            {
                if (!mIsTablet)
                {
                    displayNavigationDrawer(false);
                }
                else
                {
                    updateNavigationDrawerViewForTablets();
                    updateNavigationDrawerVisibilityAfterDocumentLoadedThreadSave(false);
                }
                return;
            }
            // save the state of the current workstep document before changing the WorkstepDocument
            if (WorkstepDocumentHandler.mWorkstepDocument != null)
            {
                // The state of the outgoing document is saved for the page now shown in the
                // document pager. The pair is passed with its value first and its key second.
                SIGNificantDataPair<Integer, Integer> docRefAndPageNumber =
                        WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
                WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(
                        WorkstepDocumentHandler.mWorkstepDocument,
                        docRefAndPageNumber.getValue(),
                        docRefAndPageNumber.getKey());
            }
            // select new workstep
            int newPosition = WorkstepDocumentHandler.mWorkstepDocumentList.indexOf(selectedWorkstepDocument);
            WorkstepDocumentHandler.selectWorkstepDocument(newPosition);
        }
    }

    /**
     * Display the attachments tab in the navigation drawer if attachments are
     * available and the workstep has no tasks, or if requested; otherwise display
     * the tasks tab. Runs on the main thread and waits for it to finish.
     */
    public void updateNavigationDrawerVisibilityAfterDocumentLoadedThreadSave(boolean useAttachments)
    {
        // On the main thread the update runs directly. From any other thread it is posted to the
        // main looper, and the calling thread blocks until that work has run.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            updateNavigationDrawerVisibilityAfterDocumentLoaded(useAttachments);
        }
        else
        {
            // With zero permits, acquire blocks until the posted runnable calls release. If the
            // thread is interrupted, the stack trace is printed and the method may return before
            // the drawer has been updated.
            Semaphore mAddAttachmentsSemaphore = new Semaphore(0);
            new Handler(Looper.getMainLooper()).post(() ->
                    {
                        updateNavigationDrawerVisibilityAfterDocumentLoaded(useAttachments);
                        mAddAttachmentsSemaphore.release();
                    }
            );
            try
            {
                mAddAttachmentsSemaphore.acquire();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void updateNavigationDrawerVisibilityAfterDocumentLoaded(boolean useAttachments)
    {
        NavigationDrawerModes navigationDrawerMode = NavigationDrawerModes.TaskList;
        // The attachments tab is chosen when requested, or when attachments exist and the workstep
        // has no tasks. Example: one attachment and no tasks gives the attachments tab; one
        // attachment plus tasks gives the tasks tab unless useAttachments is true.
        if ((AttachAndAppendHandler.hasAttachments() && !WorkstepDocumentHandler.mWorkstepDocument.hasTasksAvailable()) || useAttachments)
        {
            navigationDrawerMode = NavigationDrawerModes.AttachmentList;
        }
        // The drawer is opened only if it is already open in locked mode; in every other case the
        // mode changes while the drawer is closed.
        if (NavigationDrawerHandler.sharedInstance().isNavigationDrawerOpen() && usesLockedDrawer())
        {
            setCurrentNavigationDrawerMode(navigationDrawerMode);
        }
        else
        {
            setCurrentNavigationDrawerMode(navigationDrawerMode, false);
        }
    }

    @Override
    public void updateNavigationDrawer()
    {
        // No null check: this requires loadLayout to have found the drawer.
        mNavigationDrawer.update();
    }

    @Override
    public void updateNavigationDrawer(NavigationDrawerModes navigationDrawerMode)
    {
        if (mNavigationDrawer != null)
        {
            mNavigationDrawer.updateListFragmentAtPosition(navigationDrawerMode);
        }
        // Refreshing the task list also reapplies the stored visibility of the workstep icons on
        // the current document screen.
        if (navigationDrawerMode == NavigationDrawerModes.TaskList && AppContext.mCurrentDocumentImage != null)
        {
            AppContext.mCurrentDocumentImage.setWorkstepIconsVisibility(AppMembers.sWorkstepIconsVisibility);
        }
    }

    @Override
    public void resetNavigationDrawer()
    {
        mNavigationDrawer.reset();
    }

    @Override
    public void setCurrentNavigationDrawerMode(NavigationDrawerModes navigationDrawerMode)
    {
        setCurrentNavigationDrawerMode(navigationDrawerMode, true);
    }

    @Override
    public void setCurrentNavigationDrawerMode(NavigationDrawerModes navigationDrawerMode, boolean openDrawer)
    {
        // While the document is locked, mode changes and showing or hiding the drawer are ignored.
        if (!LockPatternHandler.isDocumentLocked() && mNavigationDrawer != null)
        {
            // The drawer stores its mode as a byte, so the enum is converted before it is set.
            byte mode = mNavigationDrawer.convertModeToByte(navigationDrawerMode);
            mNavigationDrawer.setCurMode(mode);
            displayNavigationDrawer(openDrawer);
        }
    }

    @Override
    public void displayNavigationDrawer(boolean show)
    {
        if (mDrawerLayout == null)
        {
            return;
        }

        // Viewer-only mode always locks the drawer closed and zeroes the margins in the params
        // object, whatever show is.
        if (isDocumentViewerOnlyMode())
        {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
            mMainLayoutParams.setMargins(0, 0, 0, 0);
            mMainLayoutParams.setMarginStart(0);
            return;
        }
        if (show)
        {
            // Opening a tablet drawer recomputes the content margin at once. Closing leaves the
            // margin to onDrawerStateChanged, which resets it when the drawer settles.
            mDrawerLayout.openDrawer(mNavigationDrawer);
            if (mIsTablet)
            {
                int padding = (!isDocumentViewerOnlyMode() && usesLockedDrawer()) ? (int) AppContext.mResources.getDimension(R.dimen.drawer_content_padding) : 0;
                mMainLayoutParams.setMargins(padding, 0, 0, 0);
                mMainLayoutParams.setMarginStart(padding);
                mMainLayout.setLayoutParams(mMainLayoutParams);
            }
        }
        else
        {
            mDrawerLayout.closeDrawers();
        }
    }

    public void updateNavigationDrawerAndToggleBehaviour(boolean showNavigationDrawer, boolean allowToggle)
    {
        // The landscape flag follows the requested visibility, so onMultiWindowModeChanged
        // restores the same state later.
        sIsNavigationDrawerEnabledOnTabletInLandscape = showNavigationDrawer;
        displayNavigationDrawer(showNavigationDrawer);
        // The lock mode set here has no gravity, so it applies to both drawer edges; locked closed
        // also blocks swiping the drawer open.
        if (allowToggle)
        {
            sIsToggleAllowed = true;
            if (mDrawerLayout != null)
            {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
        else
        {
            sIsToggleAllowed = false;
            if (mDrawerLayout != null)
            {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    /**
     * @return the sIsNavigationDrawerEnabledOnTabletInLandscape
     */
    public boolean isNavigationDrawerEnabledOnTabletInLandscape()
    {
        return sIsNavigationDrawerEnabledOnTabletInLandscape;
    }

    public boolean isNavigationDrawerOpen()
    {
        // False before loadLayout rather than throwing.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mNavigationDrawer);
    }

    public boolean onTouch(View view, MotionEvent event)
    {
        if (mNavigationDrawer == null)
        {
            return false;
        }
        // This log reads the content pager id, so the pager must exist whenever the drawer does.
        SIGNificantLog.d("view :" + view.getId() + " Drawer: " + mNavigationDrawer.getId() + " pager: " + mNavigationDrawer.mContentTabView.getId());
        SIGNificantLog.d("MotionEvent " + event.getAction());

        // Ignore touches while the drawer is hidden
        if (mNavigationDrawer.getVisibility() == View.GONE)
        {
            return false;
        }

        boolean onTouchResult = false;

        switch (event.getAction())
        {
            // Only down and move change the lock mode: viewer-only locks closed, locked mode
            // unlocks, and any other drawer is locked open.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                // keep the drawer from being swiped while the pager content is touched
                int mode;
                if (isDocumentViewerOnlyMode()) {
                    mode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
                } else if (usesLockedDrawer()) {
                    mode = DrawerLayout.LOCK_MODE_UNLOCKED;
                } else {
                    mode = DrawerLayout.LOCK_MODE_LOCKED_OPEN;
                }
                mDrawerLayout.setDrawerLockMode(mode, GravityCompat.START);
                break;

            case MotionEvent.ACTION_CANCEL:
                //$FALL-THROUGH$

            case MotionEvent.ACTION_UP:
                // On release or cancel the drawer is unlocked again, or kept locked closed in
                // viewer-only mode. The event goes to the current activity, whose result is
                // returned; other actions return false.
                mDrawerLayout.setDrawerLockMode(isDocumentViewerOnlyMode() ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
                onTouchResult = AppContext.mCurrentActivity.onTouchEvent(event);
                break;

            default:
                break;
        }
        return onTouchResult;
    }

    public boolean isDocumentViewerOnlyMode()
    {
        // A resource boolean, so the value depends on the app build and resource configuration,
        // not on runtime state.
        return AppContext.mResources.getBoolean(R.bool.pref_default_document_viewer_only_mode_enabled);
    }

    /**
     * Called during the singleton destroy
     */
    public static void onDestroy()
    {
        // Only the reference is cleared; the static landscape and toggle flags keep their values
        // for the next instance.
        sNavigationDrawerHandler = null;
    }

    boolean usesLockedDrawer() {
        // Example: a tablet in landscape outside multi-window gives true. The same tablet in
        // portrait, any multi-window window, or any phone gives false. Undefined orientation also
        // counts as locked, because only portrait is excluded.
        return mIsTablet && !isInMultiWindowMode() && AppContext.mResources.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
    }

    boolean isInMultiWindowMode() {
        // Multi-window mode exists only from API 24 on; older devices, or no current activity,
        // always count as not in multi-window.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && AppContext.mCurrentActivity != null && AppContext.mCurrentActivity.isInMultiWindowMode();
    }

    /**
     * Entering multi-window always closes the drawer. Leaving it restores the locked-open drawer
     * with a transparent scrim, but only on a landscape tablet where the landscape flag is set.
     */
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (isInMultiWindowMode) {
            displayNavigationDrawer(false);
        } else {
            if (mIsTablet && AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && sIsNavigationDrawerEnabledOnTabletInLandscape) {
                displayNavigationDrawer(true);
                if (mDrawerLayout != null) {
                    mDrawerLayout.setScrimColor(Color.TRANSPARENT);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, GravityCompat.START);
                }
            }
        }
    }
}
