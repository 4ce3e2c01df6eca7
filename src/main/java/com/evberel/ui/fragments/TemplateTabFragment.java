/*
 * Lists the stored templates in a navigation drawer tab and starts creating a workstep from the
 * one the user picks. newInstance fixes the tab mode and an empty item list. onCreateView gives
 * the top bar a listener that defers to a host listener from SdkManager, falling back to resource
 * defaults and a remove-all-templates button. update() fills the items from
 * TemplateHandler.sTemplatesList, loading that list from the file system when it is empty, then
 * refreshes the list and the top bar. Clicking an item opens the enter-workstep-name dialog for
 * that template.
 */
package com.evberel.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.handler.TemplateHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.NavigationDrawerTopBar;
import com.evberel.ui.adapters.NavigationDrawerTemplateAdapter;

import java.util.Iterator;

public class TemplateTabFragment extends NavigationDrawerTabFragment {

    private NavigationDrawerTopBar mNavTopBar;

    /**
     * The mode is stored as a byte under "MODE" in the arguments bundle, the same key the task tab
     * uses.
     */
    public static TemplateTabFragment newInstance() {
        TemplateTabFragment fragment = new TemplateTabFragment();

        // mode of the template tab
        fragment.mCurMode = 1;
        // initialize array list of templates
        fragment.initializeArrayList();

        Bundle args = new Bundle();
        args.putByte("MODE", fragment.mCurMode);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.navigation_drawer_tab_fragment_layout, container, false);

        // The top bar is optional in the layout. Without it no setup listener is set and update()
        // skips the refresh.
        mNavTopBar = (NavigationDrawerTopBar) v.findViewById(R.id.navigation_drawer_tab_fragment_topbar);
        if (mNavTopBar != null) {
            // get the view for the navigation drawers top bar and set the listener
            final NavigationDrawerTopBarSetupListener navigationDrawerTopBarSetupListener = SdkManager.sharedInstance().getNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes.TemplateList);
            // The host listener is captured once. Each callback re-checks it for null and falls
            // back to its own default independently.
            mNavTopBar.setSetupListener(new NavigationDrawerTopBarSetupListener() {
                public boolean shouldTitleBarBeUsed() {
                    if (navigationDrawerTopBarSetupListener != null) {
                        return navigationDrawerTopBarSetupListener.shouldTitleBarBeUsed();
                    } else {

                        return AppContext.mResources.getBoolean(R.bool.pref_default_template_fragment_show_nav_title);
                    }
                }

                public String getTitleText() {
                    if (navigationDrawerTopBarSetupListener != null) {
                        return navigationDrawerTopBarSetupListener.getTitleText();
                    } else {
                        return AppContext.mResources.getString(R.string.opt_templatelist_title);
                    }
                }

                public boolean shouldTitleBarDividerBeUsed() {
                    if (navigationDrawerTopBarSetupListener != null) {
                        return navigationDrawerTopBarSetupListener.shouldTitleBarDividerBeUsed();
                    } else {
                        return true;
                    }
                }

                // The default start button is hidden: it is not used, has no image (-1) and its
                // click does nothing.
                public NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener() {
                    NavigationDrawerTopBarButtonSetupListener startTitleButtonSetupListener = (navigationDrawerTopBarSetupListener != null)
                            ? navigationDrawerTopBarSetupListener.getStartTitleButtonSetupListener()
                            : null;
                    if (startTitleButtonSetupListener != null) return startTitleButtonSetupListener;
                    else {
                        return new NavigationDrawerTopBarButtonSetupListener() {
                            public boolean shouldTitleButtonBeUsed() {
                                return false;
                            }

                            public int getTitleButtonImageResource() {
                                return -1;
                            }

                            public void executeTitleButtonClick() {
                            }
                        };
                    }
                }

                public NavigationDrawerTopBarButtonSetupListener getEndTitleButtonSetupListener() {
                    NavigationDrawerTopBarButtonSetupListener endTitleButtonSetupListener = (navigationDrawerTopBarSetupListener != null)
                            ? navigationDrawerTopBarSetupListener.getEndTitleButtonSetupListener()
                            : null;
                    if (endTitleButtonSetupListener != null) return endTitleButtonSetupListener;
                    else {
                        // The default end button offers removing all templates through the
                        // DIALOG_REMOVETEMPLATE dialog. It shows only while SdkManager returns a
                        // non-null, non-empty template bundle.
                        return new NavigationDrawerTopBarButtonSetupListener() {
                            public boolean shouldTitleButtonBeUsed() {
                                Bundle templateList = SdkManager.sharedInstance().getTemplateList();
                                return (templateList != null && !templateList.isEmpty());
                            }

                            public int getTitleButtonImageResource() {
                                return R.drawable.ic_menu_clear_playlist;
                            }

                            public void executeTitleButtonClick() {
                                SIGNificantLog.d("Navigation Drawer -> Remove-All-Templates-Button clicked.");
                                // dialog for removing all templates
                                AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_REMOVETEMPLATE, null);
                            }
                        };
                    }
                }
            });
        }

        return v;
    }

    /**
     * The early return compares only counts. If mItems already holds as many entries as a
     * non-empty sTemplatesList, the current items are kept even if the names differ. Example: 3
     * items shown and 3 templates stored skips the rebuild, while 3 items against 2 templates
     * forces one. An empty sTemplatesList always leads to a rebuild.
     */
    private void initializeTemplates() {
        // check whether the currentlist contains the same file like the template-list
        if (mItems != null &&
                !TemplateHandler.sTemplatesList.isEmpty() &&
                mItems.size() == TemplateHandler.sTemplatesList.size())
            return;

        // recreate array list of templates
        initializeArrayList();

        try {
            Bundle templates = SdkManager.sharedInstance().getTemplateList();
            // A null template bundle stops here after the list was reinitialized, so no templates
            // are listed.
            if (templates == null) return;

            // if the templates list is empty, try to create it from the file system
            if (TemplateHandler.sTemplatesList.isEmpty()) {
                TemplateHandler.createTemplatesListFromFileSystem();
            }

            // add template to NavigationDrawerItem
            if (!TemplateHandler.sTemplatesList.isEmpty()) {

                // Items follow the bundle's key iteration order. Entries for which getParcelable
                // yields null are skipped.
                Iterator<String> iter = TemplateHandler.sTemplatesList.keySet().iterator();

                while (iter.hasNext()) {
                    String curName = iter.next();
                    Template t = TemplateHandler.sTemplatesList.getParcelable(curName);
                    if (t != null) {
                        mItems.add(new NavigationDrawerItem(t));
                    }
                }
            }

        } catch (Exception e) {
            // On failure, mItems keeps whatever was added before the exception.
            e.printStackTrace();
        }
    }

    /**
     * Unlike the task tab, the items may be kept as they are, because initializeTemplates returns
     * early when the counts match.
     */
    public void update() {
        // needed to catch cases when update() is only called without being fully initialized yet.
        // !!! DO NOT REMOVE !!!
        if (getListAdapter() == null) setListAdapter();

        initializeTemplates();

        listChanged();

        if (mNavTopBar != null) mNavTopBar.update();
    }

    /**
     * Returns null while AppContext.mResources is unset; otherwise returns the template tab icon.
     */
    public Drawable getDrawable() {
        if (AppContext.mResources == null) return null;

        return ContextCompat.getDrawable(AppContext.mContext, R.drawable.tab_template);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // get the item that was clicked
        NavigationDrawerItem navItem = (NavigationDrawerItem) getListView().getItemAtPosition(position);

        // if the nav-item type is not set, simply discard
        if (navItem.getType() == -1) {
            // An item whose type is -1 is ignored, and no dialog opens.
            return;
        }

        // show the dialog for the selected template
        Bundle args = new Bundle();
        // The dialog receives only the item's name under the "template_" key to identify the
        // chosen template.
        args.putString("template_", navItem.getName());
        AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_ENTER_WORKSTEP_NAME, args);

        SIGNificantLog.d(navItem.toString());
    }

    /**
     * Binds a new adapter over the current mItems. update() calls this when no adapter has been
     * set yet.
     */
    public void setListAdapter() {
        // set the template list adapter
        setListAdapter(new NavigationDrawerTemplateAdapter(mItems));
    }
}
