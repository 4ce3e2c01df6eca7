/*
 * Shows each folder as a group of an expandable list in the navigation drawer, with the folder's
 * workstep documents as its children, and adds search, category filtering and a context menu. Data
 * goes from FolderHandler.sFolderList and WorkstepDocumentHandler through
 * initializeWorkstepDocuments into mItems, and listChanged then hands mItems to the
 * NavigationDrawerWorkstepAdapter. The SearchView callbacks move the adapter into and out of
 * search mode, and mSearchInProgress tracks which mode is active. The category spinner returns a
 * boolean checklist through onSelectionChanged, and that checklist goes on to the adapter. Most
 * context menu commands put the selected folder or workstep into a Bundle and open a dialog on
 * AppContext.mCurrentActivity. onActivityCreated must run after onCreateView, because it uses the
 * SearchView and spinner found there.
 */
package com.evberel.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ExpandableListFragment;
import androidx.core.content.ContextCompat;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.handler.FolderHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.GroupIndicatorListener;
import com.evberel.helper.listeners.MultiSelectionSpinnerListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.helper.listeners.WorkstepListListener;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.FolderList;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature.WorkstepDocumentList;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.NavigationDrawerTopBar;
import com.evberel.ui.adapters.CategoryListAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;

import java.util.ArrayList;

/**
 * Serves as its own click, search close, query text, group indicator and multi-selection spinner
 * listener, so a single instance holds all the search and filter state that those callbacks share.
 */
public class WorkstepDocumentTabFragment
    extends                 ExpandableListFragment
    implements              View.OnClickListener,
                            SearchView.OnCloseListener,
                            SearchView.OnQueryTextListener,
                            GroupIndicatorListener,
                            MultiSelectionSpinnerListener
{
    /**
     * newInstance stores the tab mode under this argument key, and retainData reads it back after
     * the fragment is created again.
     */
    static final String                 BUNDLE_TAG_MODE                     = "MODE";

    /**
     * getTitle uses this tab mode as an index into R.array.array_tab_titles; newInstance sets it
     * to 0.
     */
    private byte                        mCurMode;

    /**
     * Holds one WorkstepDocumentList per folder, in FolderList order, so group index i is folder
     * i. listChanged adds one empty list when this is empty, so the adapter always gets at least
     * one group.
     */
    private ArrayList<WorkstepDocumentList>    mItems;

    // Search related member variables
    private SearchView                  mSearchView;
    /**
     * Shown or hidden once in onCreateView, from the search-worksteps resource flag.
     */
    private RelativeLayout              mSearchBar;
    /**
     * The indicator bounds in setGroupIndicatorVisibility are offset by this many raw pixels; the
     * value is not scaled by display density.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final int                   GROUP_INDICATOR_PADDING_LEFT        = 7;
    /**
     * Its visibility and clickability follow the enable-folder-category preference, and it is
     * checked again on every update.
     */
    private Spinner                     mCategoryFilter;
    /**
     * True while the adapter is in search mode. Only startSearch sets it; onClose, onDetach and
     * openWorkstep clear it. While it is true, onCreateContextMenu builds no menu.
     */
    private boolean                     mSearchInProgress               = false;
    @SuppressWarnings("FieldCanBeLocal")
    private final String                KEY_SEARCH_QUERY                 = "search_query";

    /**
     * Starts true so that query callbacks fired during the restore in onActivityCreated cannot
     * start a search; it is cleared right after the saved query is put back.
     */
    private boolean                     mSearchRestored                 = true;

    /**
     * Holds one flag per category offered in the spinner. It stays null when no categories are
     * loaded, and onSelectionChanged replaces it with the spinner's array.
     */
    private boolean[]                   mFilterChecklist;
    /**
     * May be null if the layout has no top bar; update refreshes it only when present.
     */
    private NavigationDrawerTopBar      mNavTopBar;

    //---------------------------------------------------------------------------------------------
    //              Inherited Methods
    //---------------------------------------------------------------------------------------------

    /**
     * Static factory method that returns a new instance of {@link WorkstepDocumentTabFragment}.
     */
    public static WorkstepDocumentTabFragment newInstance()
    {
        WorkstepDocumentTabFragment fragment = new WorkstepDocumentTabFragment();

        // The mode is kept in the arguments as well as in the field, because a recreated fragment
        // gets a fresh instance and retainData copies the value back from the arguments.
        fragment.mCurMode = 0;
        fragment.initializeArrayList();

        Bundle args = new Bundle();
        args.putByte(BUNDLE_TAG_MODE, fragment.mCurMode);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mCurMode is restored here from the arguments, before getTitle or anything else reads it.
        retainData();

        // mItems starts empty; update, called from onActivityCreated, fills it with the folders.
        initializeArrayList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.file_tab_fragment_custom_layout, container, false);

        mNavTopBar = (NavigationDrawerTopBar) v.findViewById(R.id.file_tab_fragment_topbar);
        if(mNavTopBar != null)
        {
            // When a listener is registered for WorkstepList mode, it answers every top-bar
            // question below; each method uses resource defaults only when no listener is
            // registered.
            final NavigationDrawerTopBarSetupListener navigationDrawerTopBarSetupListener = SdkManager.sharedInstance().getNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes.WorkstepList);
            mNavTopBar.setSetupListener(new NavigationDrawerTopBarSetupListener() {
                @Override
                public boolean shouldTitleBarBeUsed() {
                    return ( navigationDrawerTopBarSetupListener != null ) ? navigationDrawerTopBarSetupListener.shouldTitleBarBeUsed() : AppContext.mResources.getBoolean(R.bool.pref_default_workstep_fragment_show_nav_title);
                }

                @Override
                public String getTitleText() {
                    return ( navigationDrawerTopBarSetupListener != null ) ? navigationDrawerTopBarSetupListener.getTitleText() : AppContext.mResources.getString(R.string.dialog_workstep_list_title);
                }

                @Override
                public boolean shouldTitleBarDividerBeUsed() {
                    // Without a custom listener, the divider is shown exactly when the
                    // search-worksteps resource flag is false, so it is the reverse of the search
                    // bar's default visibility.
                    return ( navigationDrawerTopBarSetupListener != null ) ? navigationDrawerTopBarSetupListener.shouldTitleBarDividerBeUsed() : !AppContext.mResources.getBoolean(R.bool.pref_default_use_search_worksteps);
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener() {
                    // If the custom listener returns null for the start button, the default
                    // create-folder button defined below is used instead.
                    NavigationDrawerTopBarButtonSetupListener listener = ( navigationDrawerTopBarSetupListener != null ) ? navigationDrawerTopBarSetupListener.getStartTitleButtonSetupListener() : null;
                    if(listener == null) {
                        listener = new NavigationDrawerTopBarButtonSetupListener() {
                            @Override
                            public boolean shouldTitleButtonBeUsed() {
                                return AppContext.mResources.getBoolean(R.bool.pref_default_show_create_folder_icon);
                            }

                            @Override
                            public int getTitleButtonImageResource() {
                                return R.drawable.ic_action_new;
                            }

                            @Override
                            public void executeTitleButtonClick() {
                                Bundle args = new Bundle();

                                // Opens the folder naming dialog with empty arguments;
                                // renameFolder opens the same dialog but passes the folder in its
                                // Bundle.
                                AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_NAME_FOLDER, args);

                                SIGNificantLog.d("Navigation Drawer -> Add-Folder-Button clicked.");
                            }
                        };
                    }
                    return listener;
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getEndTitleButtonSetupListener() {
                    // As with the start button, a null from the custom listener falls back to the
                    // default open-document button below.
                    NavigationDrawerTopBarButtonSetupListener listener = ( navigationDrawerTopBarSetupListener != null ) ? navigationDrawerTopBarSetupListener.getEndTitleButtonSetupListener() : null;
                    if(listener == null) {
                        listener = new NavigationDrawerTopBarButtonSetupListener() {
                            @Override
                            public boolean shouldTitleButtonBeUsed() {
                                // The open button is offered only when a storage permission is
                                // active and the resource flag also allows it.
                                return ( PermissionsHandler.sharedInstance().isAnyStoragePermissionActive() && AppContext.mResources.getBoolean(R.bool.pref_default_use_open_icon) );
                            }

                            @Override
                            public int getTitleButtonImageResource() {
                                return R.drawable.ic_action_load_document;
                            }

                            @Override
                            public void executeTitleButtonClick() {
                                try {
                                    // Any running search is ended first, which collapses the
                                    // groups and stops the adapter's search mode. Exceptions are
                                    // swallowed so the file explorer still opens.
                                    WorkstepDocumentTabFragment.this.onClose();
                                } catch (Exception e) {
                                }

                                SdkManager.sharedInstance().openFileExplorer();

                                SIGNificantLog.d("Navigation Drawer -> File add clicked.");
                            }
                        };
                    }
                    return listener;
                }
            });
        }

        // The calls below assume the layout contains this SearchView, so the id must stay in
        // file_tab_fragment_custom_layout.
        mSearchView = (SearchView) v.findViewById(R.id.file_tab_fragment_search);

        mSearchView.setOnCloseListener(this);
        mSearchView.setOnQueryTextListener(this);
        // Tapping the search icon reaches onClick, which starts search mode before any text is
        // typed.
        mSearchView.setOnSearchClickListener(this);
        mSearchView.setVisibility(View.VISIBLE);

        mSearchBar = (RelativeLayout) v.findViewById(R.id.file_tab_fragment_filter_search_bar);
        if (mSearchBar != null) {
            boolean useSearchBar = AppContext.mResources.getBoolean(R.bool.pref_default_use_search_worksteps);
            mSearchBar.setVisibility(useSearchBar ? View.VISIBLE : View.GONE);
        }

        mCategoryFilter = (Spinner) v.findViewById(R.id.file_tab_fragment_category_spinner);
        // The user preference decides, with the resource boolean as its default; update repeats
        // this check so a changed preference takes effect on the next refresh.
        boolean showCategory = AppContext.mPreferences.getBoolean(
                AppContext.mResources.getString(R.string.pref_key_enable_folder_category),
                AppContext.mResources.getBoolean(R.bool.pref_default_enable_folder_category));
        if(showCategory)
        {
            mCategoryFilter.setVisibility(View.VISIBLE);
        }
        else
        {
            mCategoryFilter.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // A search that is still running is ended here, so the adapter leaves search mode before
        // the fragment detaches.
        if (mSearchInProgress) {
            //Adapter extends Filterable!
            NavigationDrawerWorkstepAdapter adapter = (NavigationDrawerWorkstepAdapter) getListAdapter();
            if (adapter != null) {
                adapter.stopSearching();
            }
            mSearchInProgress = false;
        }

        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //list shall have indicators. Will be changed in case they won't get needed.
        setGroupIndicatorVisibility(true);

        // Registering the list view lets long presses on rows reach onCreateContextMenu.
        registerForContextMenu(getListView());

        ListView lv = getListView();
        // A zero divider height removes the lines between rows.
        if (lv != null)
            lv.setDividerHeight(0);

        //Add "Search ..." hint for the SearchView.
        String hintText = AppContext.mResources.getString(android.R.string.search_go) + " ...";
        mSearchView.setQueryHint(hintText);

        //If a search was running when activity was destroyed ...
        String searchQuery = "";
        // A query saved by onSaveInstanceState is put back without submitting it, and the view is
        // expanded only when that query is not empty.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString(KEY_SEARCH_QUERY);
        }
        mSearchView.setQuery(searchQuery, false);
        mSearchView.setIconified(searchQuery.equals(""));

        // From this point text changes may start search mode; any change fired by setQuery above
        // was blocked by startSearch.
        mSearchRestored = false;

        // The spinner adapter is built only when categories are loaded. Otherwise mFilterChecklist
        // stays null, and applyCategoryFiltering passes that null on to the adapter.
        if (FolderHandler.sFolderCategories != null) {
            ArrayList categories = new ArrayList(FolderHandler.sFolderCategories.getCategories());
            //remove -- add a new category-option
            categories.remove(categories.size() - 1);

            // Every remaining category starts checked, so at first no folder is hidden. For
            // example, with four entries in sFolderCategories, the last is dropped and the
            // checklist gets three flags, all true.
            mFilterChecklist = new boolean[categories.size()];
            for (byte i = 0; i < mFilterChecklist.length; i++) {
                mFilterChecklist[i] = true;
            }

            CategoryListAdapter adapter = new CategoryListAdapter(new FolderCategoryList(categories), true);
            adapter.setDropDownViewResource(R.layout.dialog_folder_name);
            adapter.setMultiSelectionSpinnerListener(this);

            adapter.setCategoryFilterArray(mFilterChecklist);

            // Important setting ...
            adapter.mDisplayedSearchLabelIndex = Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_category_index));

            mCategoryFilter.setAdapter(adapter);
            mCategoryFilter.setSelection(adapter.mDisplayedSearchLabelIndex);
        }

        // The adapter is built around the still-empty mItems and receives the current checklist.
        // update then loads the folders and pushes them into this adapter.
        setListAdapter();
        applyCategoryFiltering();

        update();
    }

    @Override
    public void onStart() {
        super.onStart();

        // When there is exactly one folder, its group is expanded on start so its worksteps show
        // without a tap.
        if (mItems != null && mItems.size() == 1) {
            ExpandableListView lv = getListView();
            if (lv != null) {
                lv.expandGroup(0);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the current query text so onActivityCreated can put it back and decide from it
        // whether the SearchView opens expanded.
        outState.putString(KEY_SEARCH_QUERY, String.valueOf(mSearchView.getQuery()));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // During search ... context menu shall not be shown up
        if (mSearchInProgress)
            return;

        // With no activity there is no menu inflater, so no menu is built.
        if(this.getActivity() == null)
            return;

        MenuInflater inflater = this.getActivity().getMenuInflater();
        inflater.inflate(R.menu.workstep_folder_context_options, menu);

        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // The packed position holds both the row type and the group index; only
        // onContextItemSelected reads the child index.
        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        MenuItem open = menu.findItem(R.id.context_opt_workstep_open);
        MenuItem multiselect = menu.findItem(R.id.context_opt_workstep_multi);
        MenuItem rename = menu.findItem(R.id.context_opt_workstep_rename);
        MenuItem setCategory = menu.findItem(R.id.context_opt_workstep_set_category);
        MenuItem move = menu.findItem(R.id.context_opt_workstep_move);
        MenuItem clear = menu.findItem(R.id.context_opt_workstep_clear);
        MenuItem delete = menu.findItem(R.id.context_opt_workstep_delete);

        // menuitem will be enabled if the number of signatures in the folder suffices to the requirement of a menuitem.
        // it may be enabled, even if the first item was collapsed.
        boolean groupItemsCount = false;
        boolean groupItemsCountForIntegrate = false;

        if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
        {
            // On a workstep row, open is shown and the items that only apply to folders are
            // hidden. move keeps the plain move title, and delete keeps whatever visibility the
            // menu resource gives it.
            if (open != null)
                open.setVisible(true);
            if (multiselect != null)
                multiselect.setVisible(false);
            if (rename != null)
                rename.setVisible(false);
            if (setCategory != null)
                setCategory.setVisible(false);
            if (move != null)
                move.setTitle(R.string.context_opt_move);
            if (clear != null)
                clear.setVisible(false);
        }
        else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
        {
            if (open != null)
                open.setVisible(false);

            // If the adapter cast or the count fails, both flags stay false, which hides clear,
            // integrate and multiselect.
            try
            {
                NavigationDrawerWorkstepAdapter adapter = (NavigationDrawerWorkstepAdapter) getListAdapter();
                int childrenCount = adapter.getChildrenCount(groupPos);
                // For example, a folder with one workstep gets clear and integrate but not
                // multiselect, which needs at least two children.
                groupItemsCount = (childrenCount > 0);
                groupItemsCountForIntegrate = (childrenCount >= 2);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (clear != null)
            {
                clear.setVisible(groupItemsCount);
                clear.setEnabled(groupItemsCount);
            }

            if(move != null) {
                // On a folder, the move item is relabelled as integrate; onContextItemSelected
                // sends it to integrateFolderIntoOtherFolder by checking the row type.
                move.setTitle(R.string.context_opt_integrate);
                move.setVisible(groupItemsCount);
                move.setEnabled(groupItemsCount);
            }

            if (multiselect != null) {
                multiselect.setVisible(groupItemsCountForIntegrate);
                multiselect.setEnabled(groupItemsCountForIntegrate);
            }

            // for the first group rename, delete and setCategory are not displayed;
            // move and clear stay available depending on the number of items.
            if(groupPos == 0) {
                if (rename != null)
                    rename.setVisible(false);
                if (delete != null)
                    delete.setVisible(false);
                if (setCategory != null)
                    setCategory.setVisible(false);


                // The cancel item appears only on the first group, and only when that group has
                // worksteps. The return then skips the rename, delete and category settings below.
                MenuItem cancel = menu.findItem(R.id.context_opt_folder_cancel);
                if (cancel != null) {
                    cancel.setVisible(groupItemsCount);
                }
                return;
            }

            if (rename != null)
                rename.setVisible(true);
            if (delete != null)
                delete.setVisible(true);

            // The same preference that shows the category spinner decides whether set-category is
            // offered.
            boolean showCategory = AppContext.mPreferences.getBoolean(
                    AppContext.mResources.getString(R.string.pref_key_enable_folder_category),
                    AppContext.mResources.getBoolean(R.bool.pref_default_enable_folder_category));

            if (setCategory != null)
                setCategory.setVisible(showCategory);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        // For a group row the packed child index is -1, so it is read only in the branches for
        // child rows.
        int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
        int itemId = item.getItemId();

        if (itemId == R.id.context_opt_workstep_open)
        {
            // open is only made visible on child rows, so group and child point to a workstep
            // here.
            openWorkstep(group, child);
            return true;
        }
        else if (itemId == R.id.context_opt_workstep_rename)
        {
            if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
            {
                renameFolder(group);
            }
            return true;
        }
        else if (itemId == R.id.context_opt_workstep_move)
        {
            if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
            {
                moveWorkstep(group, child);
            }
            else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
            {
                integrateFolderIntoOtherFolder(group);
            }
            return true;
        }
        else if (itemId == R.id.context_opt_workstep_delete)
        {
            if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
            {
                // Workstep deletion takes the item from mItems by position and hands it to the
                // shared workstep listener. Exceptions thrown by the listener are ignored.
                WorkstepDocument workstep = mItems.get(group).get(child);
                if (workstep != null) {
                    try {
                        DocumentImage.sWorkstepListenerHandler.onRemoveWorkstepSelected(workstep);
                    } catch (Exception e) {
                    }
                }
            }
            else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
            {
                removeFolder(group);
            }
            return true;
        }
        else if (itemId == R.id.context_opt_workstep_clear)
        {
            Bundle args = new Bundle();
            // Clear opens the same dialog as removeFolder. It differs only in passing
            // delete_also_folder as false and in not collapsing the group first.
            args.putParcelable("folder", getFolder(group));
            args.putBoolean("delete_also_folder", false);
            AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_REMOVE_FOLDER, args);
            return true;
        }
        else if (itemId == R.id.context_opt_workstep_multi)
        {
            multiselect(group);
            return true;
        }
        else if (itemId == R.id.context_opt_workstep_set_category)
        {
            setCategory(group);
            return true;
        }
        else {
            // Items this menu does not define fall through to the superclass.
            return super.onContextItemSelected(item);
        }
    }
    //---------------------------------------------------------------------------------------------
    //              End - Inherited Methods
    //---------------------------------------------------------------------------------------------

    private void initializeArrayList()
    {
        mItems = new ArrayList<WorkstepDocumentList>();
    }

    /**
     * Rebuilds mItems from scratch. It is reset to an empty list first, so if no folder list is
     * loaded, mItems stays empty and listChanged later adds one empty group.
     */
    private void initializeWorkstepDocuments()
    {
        initializeArrayList();

        try {
            FolderList folderList = FolderHandler.sFolderList;
            if (folderList == null) return;

            ArrayList<WorkstepDocumentList> newList = new ArrayList<WorkstepDocumentList>();

            // All worksteps are fetched once as a sorted copy, and
            // FolderHandler.getWorkstepsInFolder takes each folder's children from that same copy.
            ArrayList<WorkstepDocument> workstepDocuments = WorkstepDocumentHandler.getCopyOfSortedWorkstepDocumentList();

            for (int i = 0; i < folderList.getSize(); ++i) {
                Folder folder = folderList.get(i);
                WorkstepDocumentList workstepDocumentList = new WorkstepDocumentList(
                        folder,
                        FolderHandler.getWorkstepsInFolder(folder, workstepDocuments));

                newList.add(workstepDocumentList);
            }

            // mItems is replaced only after every folder has been processed. If something fails
            // part way, the reset empty list remains and gets one empty WorkstepDocumentList.
            mItems = newList;
        } catch (Exception e) {
            e.printStackTrace();

            mItems.add(new WorkstepDocumentList());
        }
    }
    //---------------------------------------------------------------------------------------------
    //              Getters / Setters
    //---------------------------------------------------------------------------------------------
    public String getTitle() {
        // Returns a placeholder while resources are not yet set; otherwise mCurMode indexes the
        // tab title array, so mode 0 picks the first title.
        if(AppContext.mResources == null)   return ".........."; // just add a dummy title ...
        return AppContext.mResources
                .getStringArray(
                        R.array.array_tab_titles
                )[mCurMode];
    }

    /**
     * Creates the adapter if none exists, rebuilds the folder data, pushes it into the adapter,
     * and then refreshes the spinner and the top bar, in that order.
     */
    public void update() {
        if (getListAdapter() == null) {
            setListAdapter();
        }

        initializeWorkstepDocuments();

        listChanged();

        if (mCategoryFilter != null) {
            boolean showCategory = AppContext.mPreferences.getBoolean(
                    AppContext.mResources.getString(R.string.pref_key_enable_folder_category),
                    AppContext.mResources.getBoolean(R.bool.pref_default_enable_folder_category));
            mCategoryFilter.setVisibility(
                    showCategory ? View.VISIBLE : View.GONE);
            // Clickability follows visibility, so a hidden spinner cannot be opened.
            mCategoryFilter.setClickable(showCategory);
        }

        if (mNavTopBar != null) {
            mNavTopBar.update();
        }
    }

    public Drawable getDrawable() {
        if(AppContext.mResources == null)   return null;
        // Both drawable getters check mResources but load the drawable through mContext.
        return ContextCompat.getDrawable(AppContext.mContext, R.drawable.tab_file);
    }

    public Drawable getGroupIndicator() {
        if(AppContext.mResources == null)   return null;
        return ContextCompat.getDrawable(AppContext.mContext, R.drawable.file_group_indicator);
    }

    @Override
    public boolean onChildItemClick(	ExpandableListView parent,
                                         View v,
                                         int groupPosition,
                                         int childPosition,
                                         long id){
        // Tapping a workstep row opens it and consumes the click.
        openWorkstep(groupPosition, childPosition);

        return true;
    }

    public void setListAdapter()
    {
        // Builds a new adapter around the current mItems and the shared workstep listener, and
        // registers this fragment for group indicator callbacks.
        NavigationDrawerWorkstepAdapter adapter =
                new NavigationDrawerWorkstepAdapter(this.mItems, getWorkstepListListener());

        adapter.setGroupIndiListener(this);
        // The title strip listener is attached only if the navigation drawer already exists when
        // the adapter is built.
        if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
            adapter.setTitleStripListener(NavigationDrawerHandler.sharedInstance().mNavigationDrawer);
        }

        this.setListAdapter(adapter);
    }

    @Override
    public boolean onGroupItemClick(ExpandableListView parent,
            View v,
            int groupPosition,
            long id){
        // Group taps are not consumed here.
        return false;
    }

    @Override
    public boolean onGroupItemLongClick(ExpandableListView parent,
            View v,
            int groupPosition,
            long id){
        // Long presses on groups are not consumed here.
        return false;
    }

    @Override
    public boolean onChildItemLongClick(ExpandableListView parent,
            View v,
            int groupPosition,
            int childPosition,
            long id){
        // Long presses on child rows are not consumed here.
        return false;
    }
    //---------------------------------------------------------------------------------------------
    //              End - Getters / Setters
    //---------------------------------------------------------------------------------------------

    private WorkstepListListener getWorkstepListListener()
    {
        // Returns the static handler on DocumentImage, the same one the delete command in
        // onContextItemSelected calls.
        return DocumentImage.sWorkstepListenerHandler;
    }

    protected void retainData() {
        final Bundle args = getArguments();
        // Without arguments, mCurMode keeps its current value, which is 0 for a new instance.
        if (args != null) {
            mCurMode = args.getByte(BUNDLE_TAG_MODE);
        }
    }

    private void listChanged() {
        // Does nothing until an adapter exists; update creates one before it calls this method.
        if(getListAdapter() == null)
            return;

        final NavigationDrawerWorkstepAdapter adapter =
                (NavigationDrawerWorkstepAdapter) getListAdapter();

        // An empty folder list becomes one empty group, so the adapter always has at least one
        // group to show.
        if(mItems.isEmpty())
            mItems.add(new WorkstepDocumentList());

        adapter.setItemList(mItems);
        adapter.notifyDataSetChanged();

        try {
            // Redrawing the visible rows is best effort, and any exception here is ignored.
            getListView().invalidateViews();
        } catch (Exception e) {
        }
    }

    //---------------------------------------------------------------------------------------------
    //              Context Menu commands
    //---------------------------------------------------------------------------------------------
    private void openWorkstep(int groupPosition, int childPosition) {
        try {
            // The workstep is looked up through the adapter when one exists, so during search the
            // positions refer to the adapter's current groups and children.
            NavigationDrawerHandler.sharedInstance().selectWorkstepDocumentFromNavigationDrawer(getWorkstep(groupPosition, childPosition));

            if (mSearchInProgress) {
                NavigationDrawerWorkstepAdapter adapter = (NavigationDrawerWorkstepAdapter) getListAdapter();
                // When a workstep is opened from search results, the adapter is told which group
                // to show and search is stopped. All groups are collapsed, and then only that
                // group is expanded again.
                adapter.setShownGroup(groupPosition);
                adapter.setModeWorkstep(true);

                //Let's invalidate and open up previously expanded group.
                onCollapseAllGroups();

                adapter.stopSearching();

                mSearchInProgress = false;

                ExpandableListView lv = getListView();
                if (lv != null) {
                    lv.expandGroup(adapter.getShownGroup());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void moveWorkstep(int groupPosition, int childPosition) {
        try {
            WorkstepDocument ws =  getWorkstep(groupPosition, childPosition);

            // The move dialog takes an array of ids, even when only one workstep is moved.
            String[] wsID = new String[1];
            wsID[0] = ws.getWorkstepId();

            Bundle args = new Bundle();
            args.putStringArray("workstepIdArray", wsID);

            AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_MOVE_TO_FOLDER, args);
        } catch (Exception e) {
        }
    }

    private void integrateFolderIntoOtherFolder(int groupPosition) {
        try {
            Folder folder = getFolder(groupPosition);
            if (folder == null) return;

            Bundle args = new Bundle();
            // Integration reuses the move dialog, but passes the folder under integrateFolder
            // instead of workstepIdArray, which tells the two cases apart.
            args.putParcelable("integrateFolder", folder);

            AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_MOVE_TO_FOLDER, args);
        } catch (Exception e) {
        }
    }

    private void renameFolder(int groupPosition) {
        try {
            Folder folder = getFolder(groupPosition);
            if (folder == null) return;

            Bundle args = new Bundle();
            args.putParcelable("folder", folder);

            // The group is collapsed before the naming dialog opens only when the combine-folder
            // preference is off.
            if (!AppContext.mPreferences.getBoolean(
                            AppContext.mResources.getString(R.string.pref_key_combine_folder),
                            AppContext.mResources.getBoolean(R.bool.pref_default_combine_folder))) {
                onCollapseGroup(groupPosition);
            }

            AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_NAME_FOLDER, args);
        } catch (Exception e) {
        }
    }

    private void removeFolder(int groupPosition) {
        try {
            // The group is collapsed only when the adapter is in workstep mode and the
            // combine-folder preference is off.
            if (getListAdapter() != null &&
                    ((NavigationDrawerWorkstepAdapter) getListAdapter()).isModeWorkstep()) {
                if (!AppContext.mPreferences.getBoolean(
                                AppContext.mResources.getString(R.string.pref_key_combine_folder),
                                AppContext.mResources.getBoolean(R.bool.pref_default_combine_folder))) {
                    onCollapseGroup(groupPosition);
                }
            }

            Bundle args = new Bundle();
            args.putParcelable("folder", getFolder(groupPosition));
            // This is the same dialog that the clear command opens, but with delete_also_folder
            // set to true.
            args.putBoolean("delete_also_folder", true);

            AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_REMOVE_FOLDER, args);
        } catch (Exception e) {
        }
    }

    private void multiselect(int groupPosition) {
        try {
            // The multiselection dialog receives the folder; onCreateContextMenu offers this
            // command only for groups with at least two children.
            Folder folder = getFolder(groupPosition);
            if (folder == null) return;

            Bundle args = new Bundle();
            args.putParcelable("folder", folder);

            AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_MULTISELECTION, args);
        } catch (Exception e) {
        }
    }

    private void setCategory(int groupPosition) {
        try {
            // The category dialog receives the folder; the menu item is shown only when folder
            // categories are enabled.
            Folder folder = getFolder(groupPosition);
            if (folder == null) return;

            Bundle args = new Bundle();
            args.putParcelable("folder", folder);

            AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_SET_CATEGORY, args);
        } catch (Exception e) {

        }
    }
    //---------------------------------------------------------------------------------------------
    //              End - Context Menu commands
    //---------------------------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------------
    //              GroupIndicatorListener responsibles
    //---------------------------------------------------------------------------------------------
    public void alignGroupIndicatorRight() {
        // Both bounds start at the drawer width minus the sidebar width; the first is moved 30
        // density-scaled units in and the second 5. For example, a 300 px drawer, a 40 px sidebar
        // and density 2 give 260 - 60 = 200 and 260 - 10 = 250.
        int width = (int) (AppContext.mResources.getDimension(R.dimen.drawer_size) -
                AppContext.mResources.getDimension(R.dimen.drawer_sidebar) -
                GetDipsFromPixel(30));
        int height = (int) (AppContext.mResources.getDimension(R.dimen.drawer_size) -
                AppContext.mResources.getDimension(R.dimen.drawer_sidebar) -
                GetDipsFromPixel(5));
        super.setIndicatorBounds(width, height);
    }

    /**
     * Multiplies by the display density and rounds to the nearest whole number by adding 0.5
     * before truncating: 5 at density 1.5 gives 7.5 + 0.5 = 8.
     */
    private int GetDipsFromPixel(float pixels) {
        // Get the screen's density scale
        final float scale = AppContext.mResources.getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (pixels * scale + 0.5f);
    }

    public boolean onCollapseGroup(int groupPosition) {
        ExpandableListView lv = getListView();
        // Acts only when the index falls inside the adapter's group range; otherwise it returns
        // false without touching the list.
        if (lv != null && getListAdapter() != null && groupPosition >= 0 && groupPosition < getListAdapter().getGroupCount()) {
            return lv.collapseGroup(groupPosition);
        }

        return false;
    }

    public boolean onCollapseAllGroups() {
        // Tries every group and returns false if any collapseGroup call returns false, which
        // happens for a group that was already collapsed. With no list view or no adapter it
        // returns true.
        boolean success = true;

        ExpandableListView lv = getListView();
        if (lv != null && getListAdapter() != null) {
            for (int i = 0; i < getListAdapter().getGroupCount(); ++i) {
                if (!lv.collapseGroup(i))   success = false;
            }
        }

        return success;
    }


    public boolean onExpandGroup(int groupPosition) {
        ExpandableListView lv = getListView();
        // Uses the same range check as onCollapseGroup and returns false for an index outside the
        // groups.
        if (lv != null && getListAdapter() != null && groupPosition >= 0 && groupPosition < getListAdapter().getGroupCount()) {
            return lv.expandGroup(groupPosition);
        }

        return false;
    }

    public boolean onExpandAllGroups() {
        // Tries every group and returns false if any group was already expanded; with no list view
        // or no adapter it returns true.
        boolean success = true;

        ExpandableListView lv = getListView();
        if (lv != null && getListAdapter() != null) {
            for (int i = 0; i < getListAdapter().getGroupCount(); ++i) {
                if (!lv.expandGroup(i))   success = false;
            }
        }

        return success;
    }

    @Override
    public void setGroupIndicatorVisibility(boolean visible) {
        // In right-to-left layouts the indicator ends 7 pixels from the right edge of the list's
        // current width. In left-to-right it starts 7 pixels from the left edge, so a 24 px wide
        // indicator gets the bounds 7 to 31.
        if (visible) {
            Drawable indicator = getGroupIndicator();
            super.setGroupIndicator(indicator);
            final boolean isRTL = DocumentImage.isRTL();
            if (isRTL) {
                int width = getListView().getWidth();
                super.setIndicatorBounds(
                        width - (indicator.getIntrinsicWidth() + GROUP_INDICATOR_PADDING_LEFT),
                        width - GROUP_INDICATOR_PADDING_LEFT);
            } else
                super.setIndicatorBounds(
                        GROUP_INDICATOR_PADDING_LEFT,
                        indicator.getIntrinsicWidth() + GROUP_INDICATOR_PADDING_LEFT);
        } else {
            // With no indicator, the bounds are zeroed as well.
            super.setGroupIndicator(null);
            super.setIndicatorBounds(0, 0);
        }
    }
    //---------------------------------------------------------------------------------------------
    //              End - GroupIndicatorListener responsibles
    //---------------------------------------------------------------------------------------------

    ////
    //      Search Related Listeners / Methods
    ////
    public boolean isSearchInProgress() {
        // Reports whether the adapter is currently in search mode, the same flag that blocks the
        // context menu.
        return mSearchInProgress;
    }

    private void startSearch() {
        //Do NOT start searching when Search-Query restore is in proceeding!
        if (mSearchRestored)
            return;

        //Adapter extends Filterable!
        NavigationDrawerWorkstepAdapter adapter = (NavigationDrawerWorkstepAdapter) getListAdapter();
        // The flag below is set even when no adapter exists yet.
        if (adapter != null) {
            adapter.startSearching();
        }

        mSearchInProgress = true;
    }

    public boolean onQueryTextChange(String newText) {
        // The first text change starts search mode. While the saved query is being restored,
        // startSearch returns early, the flag stays false, and the text is not filtered.
        if (!mSearchInProgress) {
            startSearch();
        }

        if (mSearchInProgress) {
            //Adapter extends Filterable!
            NavigationDrawerWorkstepAdapter adapter = (NavigationDrawerWorkstepAdapter) getListAdapter();
            if (adapter != null) {
                adapter.getFilter().filter(newText);
            }

            // An empty query collapses all groups, while any other text expands all of them so
            // every matching child can be seen.
            if (newText.equals("")) {
                onCollapseAllGroups();
            } else {
                onExpandAllGroups();
            }

            SIGNificantLog.d("SearchView Listener -> onQueryTextChange called ... " + newText);
        }
        // Returning false leaves the SearchView's default handling of the text change in place.
        return false;
    }

    /**
     * Submitting only clears focus and hides the keyboard, because filtering already happens on
     * each text change.
     */
    public boolean onQueryTextSubmit(String query) {
        mSearchView.clearFocus();

        InputMethodManager imm = (InputMethodManager) AppContext.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getApplicationWindowToken(), 0);

        SIGNificantLog.d("SearchView Listener -> onQueryTextSubmit called ... " + query);

        return false;
    }

    public boolean onClose()
    {
        if (mSearchInProgress) {

            // Groups are collapsed before the adapter leaves search mode; the flag is cleared even
            // when there is no adapter.
            NavigationDrawerWorkstepAdapter adapter = (NavigationDrawerWorkstepAdapter) getListAdapter();
            if (adapter != null) {

                //Collapse all groups before leaving search mode
                onCollapseAllGroups();

                adapter.stopSearching();
            }

            mSearchInProgress = false;

            SIGNificantLog.d("SearchView Listener -> onClose called");
        }

        // Returning false lets the SearchView clear its text and iconify itself as usual.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only a click on the search view itself starts search, and only when search is not
        // already running.
        if  (v.getId() == R.id.file_tab_fragment_search &&
                !mSearchInProgress) {
            startSearch();

            SIGNificantLog.d("SearchView Listener -> onClick called -> start searching");
        }
    }

    private WorkstepDocument getWorkstep(int groupPosition, int childPosition)
    {
        // Any failure, such as a position out of range or a child that is not a WorkstepDocument,
        // yields null.
        try {

            NavigationDrawerWorkstepAdapter adapter = (NavigationDrawerWorkstepAdapter) getListAdapter();
            if (adapter != null)
                return (WorkstepDocument)adapter.getChild(groupPosition, childPosition);
            else
                return  mItems.get(groupPosition).get(childPosition);

        } catch(Exception e) {
            return null;
        }
    }

    private Folder getFolder(int folderPosition)
    {
        // Returns null on any failure. Most of the folder commands return early on null;
        // removeFolder and the clear command put the result into their Bundle unchecked.
        try {

            NavigationDrawerWorkstepAdapter adapter = (NavigationDrawerWorkstepAdapter) getListAdapter();
            if (adapter != null)
                return ((WorkstepDocumentList)adapter.getGroup(folderPosition)).getFolder();
            else
                return mItems.get(folderPosition).getFolder();

        } catch(Exception e) {
            return null;
        }
    }
    //
    ////
    //      End - Search Related Listeners / Methods
    ////

    @Override
    public void onSelectionChanged(boolean[] checklist) {
        SIGNificantLog.d("Spinner selection (for Category Filter) changed.");

        // A null checklist is ignored, so the previous flags stay in force.
        if (checklist != null) {
            mFilterChecklist = checklist;
            applyCategoryFiltering();
        }
    }

    public void applyCategoryFiltering() {
        // Does nothing before the adapter exists. onActivityCreated calls this right after
        // creating the adapter, and onSelectionChanged calls it whenever the spinner changes.
        NavigationDrawerWorkstepAdapter wsAdapter = (NavigationDrawerWorkstepAdapter) getListAdapter();

        if (wsAdapter != null)
            wsAdapter.setCategoryFiltering(mFilterChecklist);
    }
}
