/*
 * Drives the navigation drawer's expandable folder list: each group is a folder
 * (WorkstepDocumentList) and each child row is one of its worksteps. The full list is kept in
 * mItemsBackup while mItems holds what is drawn; the nested filter builds a per-folder subset of
 * worksteps whose names contain the search phrase, and publishResults installs it through
 * setItemList(..., true). startSearching and stopSearching bracket a search: the first snapshots
 * the list and forces combined-folder mode, the second re-reads preferences and restores the
 * snapshot. Expand and collapse callbacks record the open folder, which getGroupView uses to blank
 * out other folders when folders are not combined, and setCategoryFiltering hides folders of
 * blocked categories.
 */
package com.evberel.ui.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.enums.PostSyncAction;
import com.evberel.enums.TaskType;
import com.evberel.handler.FolderHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.GroupIndicatorListener;
import com.evberel.helper.listeners.NavigationDrawerTitleStripListener;
import com.evberel.helper.listeners.WorkstepListListener;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategory;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature.WorkstepDocumentList;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.adapters.NavigationDrawerAdapterContainer.NavigationDrawerGroupItemContainer;
import com.evberel.ui.adapters.NavigationDrawerAdapterContainer.NavigationDrawerItemContainer;
import com.evberel.workstepcontroller.Task;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the ExpandableListAdapter for the drawer. Group and child counts, items and views all
 * come from mItems, not from the ArrayAdapter's own item storage, which stays empty; the
 * ArrayAdapter base supplies notifyDataSetChanged and the inflating context.
 */
public class NavigationDrawerWorkstepAdapter extends ArrayAdapter<WorkstepDocumentList> implements ExpandableListAdapter,
        Filterable
{
    /**
     * Set by publishResults when the filter yields no folders; getGroupView then shows the "no
     * workstep found" hint in the single placeholder group instead of folder data.
     */
    boolean mSearchReturnedNothing;
    /**
     * Asked to show the title strip (true) whenever no single folder is open, and to hide it
     * (false) when a folder is expanded outside combined-folder mode.
     */
    private NavigationDrawerTitleStripListener mTitleStripListener;
    /**
     * Receives the delete and sync clicks wired up on every child row.
     */
    WorkstepListListener mListener;
    /**
     * Told to hide the group indicator when a search found nothing and to show it again otherwise.
     */
    GroupIndicatorListener mGroupIndiListener;
    /**
     * List currently drawn: the full list, a filtered subset, or a placeholder holding one empty
     * WorkstepDocumentList.
     */
    private ArrayList<WorkstepDocumentList> mItems;
    /**
     * Categories whose folders are hidden; rebuilt by setCategoryFiltering from the false entries
     * of its array and consulted only when the folder-category preference is on and no search
     * runs.
     */
    private ArrayList<FolderCategory> mCategoryFilter;
    /**
     * True while a folder is expanded (set in onGroupExpanded, cleared in onGroupCollapsed);
     * together with mCurShownGroup it decides whether other groups render as empty frames.
     */
    private boolean mModeWorkstep;
    private boolean mSyncButtonEnabled;
    /**
     * When true, several folders may be open side by side and no group is blanked; startSearching
     * forces it on and checkSharedPrefs restores the preference value.
     */
    private boolean mCombineFolderList;

    /**
     * While true, expand and collapse callbacks leave the shown-group state alone, unfiltered
     * setItemList calls update only the backup, and delete buttons are hidden.
     */
    private boolean mSearchInProgress;
    /**
     * Full, unfiltered folder list. The filter reads from it and stopSearching copies it back into
     * mItems, so it must be current before a search starts.
     */
    public ArrayList<WorkstepDocumentList> mItemsBackup;
    /**
     * Index of the single expanded folder, or -1 when none is open.
     */
    private int mCurShownGroup;

    /**
     * One filter instance is kept so that repeated searches share the same Filter and its queued
     * work.
     */
    private NavigationDrawerWorkstepFilter mFilter;

    /**
     * A null list is replaced by a list holding one empty WorkstepDocumentList, so getGroupCount
     * returns 1 instead of 0. The search flags are set before setItemList because it checks
     * mSearchInProgress. checkSharedPrefs runs last; no title strip listener is set yet, so at
     * this point only the two preference fields change.
     */
    public NavigationDrawerWorkstepAdapter(ArrayList<WorkstepDocumentList> items, WorkstepListListener listener)
    {
        super(AppContext.mCurrentActivity, R.layout.nav_drawer_group_item);

        mSearchInProgress = false;
        mSearchReturnedNothing = false;
        mModeWorkstep = false;
        mCurShownGroup = -1;

        if (items != null)
        {
            this.setItemList(items);
        }
        else
        {
            ArrayList<WorkstepDocumentList> tempList = new ArrayList<>();
            tempList.add(new WorkstepDocumentList());
            this.setItemList(tempList);
        }
        mListener = listener;
        mFilter = new NavigationDrawerWorkstepFilter();

        checkSharedPrefs();
    }

    /**
     * Binds one workstep row, reusing a recycled row's holder when possible. Everything that is
     * only sometimes shown (thumbnail size, attachment mark, required flag, progress icon) is
     * reset or set on every bind, because a recycled row still carries the previous workstep's
     * state.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        final NavigationDrawerItemContainer itemContainer;
        // A FrameLayout is one of the empty placeholders that getGroupView returns for hidden
        // folders; it has no NavigationDrawerItemContainer tag, so a fresh row is inflated instead
        // of reusing it.
        if (convertView == null || (convertView instanceof FrameLayout))
        {
            convertView = AppContext.getLayoutInflater(true).inflate(R.layout.nav_drawer_item, null);

            itemContainer = new NavigationDrawerItemContainer();
            itemContainer.mDrawerItemContainer = convertView.findViewById(R.id.nav_drawer_item_container);
            itemContainer.mIcon = convertView.findViewById(R.id.nav_drawer_item_icon);
            itemContainer.mIconProgress = convertView.findViewById(R.id.nav_drawer_item_progress);
            itemContainer.mSync = convertView.findViewById(R.id.nav_drawer_item_sync);
            itemContainer.mDelete = convertView.findViewById(R.id.nav_drawer_item_delete);
            itemContainer.mHasAttachment = convertView.findViewById(R.id.nav_drawer_has_attachments);
            itemContainer.mName = convertView.findViewById(R.id.nav_drawer_item_name);
            itemContainer.mRequired = convertView.findViewById(R.id.nav_drawer_item_reqired_flag);
            itemContainer.mOpenTasks = convertView.findViewById(R.id.nav_drawer_item_opentasks);
            itemContainer.mCreationDate = convertView.findViewById(R.id.nav_drawer_item_creationdate);
            itemContainer.mExpireDate = convertView.findViewById(R.id.nav_drawer_item_expiredate);
            itemContainer.mTitleContainer = convertView.findViewById(R.id.nav_drawer_item_titlecontainer);
            itemContainer.mExtraContainer = convertView.findViewById(R.id.nav_drawer_item_extracontainer);
            itemContainer.mIconLayout = convertView.findViewById(R.id.nav_drawer_item_icon_layout);
            itemContainer.mDescriptionLayout = convertView.findViewById(R.id.nav_drawer_item_description_layout);
            itemContainer.mProgressBar = convertView.findViewById(R.id.nav_drawer_syncstate_progress);

            // Tints the horizontal sync-state progress bar with the app's progress colour; skipped
            // when the layout has no bar or the bar has no progress drawable.
            if (itemContainer.mProgressBar != null && itemContainer.mProgressBar.getProgressDrawable() != null)
            {
                itemContainer.mProgressBar.getProgressDrawable()
                        .setColorFilter(ContextCompat.getColor(AppContext.mContext, R.color.progressbar_color_horizontal), PorterDuff.Mode.SRC_IN);
            }

            // The holder is stored as the view tag so later binds of this view skip every
            // findViewById lookup.
            convertView.setTag(itemContainer);
        }
        else
        {
            itemContainer = (NavigationDrawerItemContainer) convertView.getTag();
        }

        // Any exception while binding ends binding silently; the row is still returned with
        // whatever was set up to that point.
        try
        {
            /// Set the drawable image
            NavigationDrawerItem navItem = mItems.get(groupPosition).getWorkstepNavDrawerItem(childPosition);
            itemContainer.mName.setText(navItem.getName());
            if (!navItem.isRequired())
            {
                itemContainer.mRequired.setVisibility(View.GONE);
            }
            else
            {
                itemContainer.mRequired.setVisibility(View.VISIBLE);
                // bringToFront makes the required flag draw above its sibling views when it is
                // shown.
                itemContainer.mRequired.bringToFront();
            }

            Drawable itemIcon = ContextCompat.getDrawable(AppContext.mContext, navItem.getIcon());
            // Both are hidden first on every bind; only the thumbnail branch below turns the
            // attachment mark back on.
            itemContainer.mIconProgress.setVisibility(View.GONE);
            itemContainer.mHasAttachment.setVisibility(View.GONE);

            /// Got the division line, so better skip this item
            if (navItem.getType() == -1)
            {
                // Type -1 rows show only their name and icon in plain black on the normal drawer
                // background, with the whole extra-information container hidden.
                itemContainer.mExtraContainer.setVisibility(View.GONE);
                itemContainer.mName.setTextColor(Color.BLACK);
                itemContainer.mIcon.setImageDrawable(itemIcon);
                itemContainer.mName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                final int bgColor = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_background_color);
                itemContainer.mDrawerItemContainer.setBackgroundColor(bgColor);
            }
            else
            {
                /// else show the additional information in each part
                itemContainer.mExtraContainer.setVisibility(View.VISIBLE);

                /// Load the state specific views
                WorkstepDocument workstep = mItems.get(groupPosition).get(childPosition);
                // Thumbnail sizing is wrapped on its own so a failure only falls back to the plain
                // item icon and the rest of the row is still bound.
                try
                {
                    final Drawable thumbBitmapDrawable = workstep.getFirstThumbnailBitmap();
                    if (thumbBitmapDrawable != null)
                    {
                        final ViewGroup.LayoutParams thumbLayoutParams = itemContainer.mIcon.getLayoutParams();
                        // The drawable's intrinsic size is multiplied by the display density to
                        // get the layout size before capping its width.
                        final float calculatedHeight =
                                thumbBitmapDrawable.getIntrinsicHeight() * AppContext.mResources.getDisplayMetrics().density;
                        float calculatedWidth =
                                thumbBitmapDrawable.getIntrinsicWidth() * AppContext.mResources.getDisplayMetrics().density;
                        // (width - sidebar - padding_left * 2 for example) * 30%
                        final float maxThumbWidth =
                                (AppContext.mResources.getDimension(R.dimen.drawer_size) +
                                        -AppContext.mResources.getDimension(R.dimen.drawer_sidebar) +
                                        -AppContext.mResources.getDimension(R.dimen.drawer_item_layout_padding) * 2) * 0.3f;
                        float resultThumbHeight = calculatedHeight;

                        // make sure that scaling is consistent and keep aspect ratio
                        if (calculatedWidth > maxThumbWidth)
                        {
                            // Scales both sides by the same ratio to keep the aspect ratio.
                            // Example: intrinsic 300 by 200 after density, cap 150, gives ratio 2,
                            // so the thumbnail becomes 150 wide and 100 high; a drawable narrower
                            // than the cap keeps its size.
                            final float ratio = calculatedWidth / maxThumbWidth;
                            resultThumbHeight = calculatedHeight / ratio;
                            calculatedWidth = maxThumbWidth;
                        }
                        // Layout params take whole pixels, so both sides are rounded to the
                        // nearest int.
                        thumbLayoutParams.height = Math.round(resultThumbHeight);
                        thumbLayoutParams.width = Math.round(calculatedWidth);

                        itemContainer.mIcon.setLayoutParams(thumbLayoutParams);
                        // requestLayout makes the new size apply even when the recycled view was
                        // already laid out at another size.
                        itemContainer.mIcon.requestLayout();

                        itemContainer.mIcon.setImageDrawable(thumbBitmapDrawable);

                        // The attachment mark is shown only when a thumbnail exists and the
                        // workstep has a non-empty attachment list; rows without a thumbnail keep
                        // it hidden.
                        if (workstep.mWorkstepInfo != null && workstep.mWorkstepInfo.mAttachments != null &&
                                !workstep.mWorkstepInfo.mAttachments.isEmpty())
                        {
                            final int iconColorGrey = ContextCompat.getColor(AppContext.mContext, R.color.attachment_indicator_color);
                            itemContainer.mHasAttachment.setColorFilter(iconColorGrey);
                            itemContainer.mHasAttachment.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // A recycled row may still hold a previous workstep's thumbnail size, so
                        // the icon is reset to WRAP_CONTENT before the plain item icon is set.
                        final ViewGroup.LayoutParams defaultLayoutParams = itemContainer.mIcon.getLayoutParams();
                        defaultLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        defaultLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                        itemContainer.mIcon.setImageDrawable(itemIcon);
                        itemContainer.mHasAttachment.setVisibility(View.GONE);

                        itemContainer.mIcon.setLayoutParams(defaultLayoutParams);
                        itemContainer.mIcon.requestLayout();
                    }
                }
                catch (Exception ex)
                {
                    // On failure only the icon and attachment mark are reset; the icon's layout
                    // params keep whatever size they had before.
                    itemContainer.mIcon.setImageDrawable(itemIcon);
                    itemContainer.mHasAttachment.setVisibility(View.GONE);
                }

                int iconDimen;
                // The icon's padding and background colour together draw a frame around it: unread
                // worksteps get the unread border width and colour, read ones the read pair.
                final int iconDimenUnread = AppContext.mResources.getDimensionPixelSize(R.dimen.unread_workstep_thumbnail_border);
                final int iconDimenRead = AppContext.mResources.getDimensionPixelSize(R.dimen.read_workstep_thumbnail_border);

                if (workstep.mHasNotBeenViewedAlready)
                {
                    final int unreadBgColor = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_unread_workstep_indicator_color);
                    itemContainer.mIcon.setBackgroundColor(unreadBgColor);

                    iconDimen = iconDimenUnread;
                }
                else
                {
                    final int readBgColor = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_read_workstep_indicator_color);
                    itemContainer.mIcon.setBackgroundColor(readBgColor);

                    iconDimen = iconDimenRead;
                }
                itemContainer.mIcon.setPadding(iconDimen, iconDimen, iconDimen, iconDimen);
                final int iconColorGrey = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_icon_color);

                // The sync button appears only if the preference enables it, the workstep reports
                // itself syncable and the app is the client app. INVISIBLE rather than GONE keeps
                // its space, so row layout does not shift between rows.
                if (this.mSyncButtonEnabled && workstep.isSyncable() && AppContext.isClientApp())
                {
                    itemContainer.mSync.setVisibility(View.VISIBLE);
                }
                else
                {
                    itemContainer.mSync.setVisibility(View.INVISIBLE);
                }

                itemContainer.mSync.setColorFilter(iconColorGrey);

                // Only the client app shows workstep state, task counts and expiry; otherwise both
                // lines are hidden.
                if (AppContext.isClientApp())
                {
                    // openTasks is filled only for finished or rejected worksteps; for any other
                    // state it stays empty, and that is what makes the next block build a task
                    // count instead.
                    String openTasks = "";
                    Drawable iconOpenTasks = null;
                    int color;

                    try
                    {
                        // Finished is tested before rejected, so a workstep reporting both is
                        // shown as finished.
                        if (workstep.isFinished())
                        {
                            openTasks = AppContext.mResources.getString(R.string.workstep_finished);
                            iconOpenTasks = ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_workstep_list_finished);
                            color = ContextCompat.getColor(AppContext.mContext, R.color.workstep_state_color_finished);
                        }
                        else if (workstep.isRejected())
                        {
                            openTasks = AppContext.mResources.getString(R.string.workstep_rejected);
                            iconOpenTasks = ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_workstep_list_rejected);
                            color = ContextCompat.getColor(AppContext.mContext, R.color.workstep_state_color_rejected);
                        }
                        else
                        {
                            iconOpenTasks = ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_workstep_list_editable);
                            color = ContextCompat.getColor(AppContext.mContext, R.color.workstep_state_color_editable);
                        }
                        itemContainer.mOpenTasks.setTextColor(color);
                        itemContainer.mOpenTasks.setVisibility(View.VISIBLE);
                    }
                    catch (Exception e)
                    {
                        // If the state lookup throws, the state line is hidden, but the following
                        // block still runs and may fill in its text.
                        itemContainer.mOpenTasks.setVisibility(View.GONE);

                    }

                    try
                    {
                        if (openTasks.equals(""))
                        {
                            int numOpenTasks;
                            int numTasks;

                            numTasks = 0;
                            numOpenTasks = 0;
                            // Counts tasks that are not completed, leaving out tasks of type
                            // ReadAgreement.
                            for (Task task : workstep.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks())
                            {
                                if (!task.isCompleted() && task.mType != TaskType.ReadAgreement)
                                {
                                    numOpenTasks++;
                                }
                            }

                            // The total counts every task, minus one when an agreement task
                            // exists. Example: 4 tasks including an agreement task, 2 of the
                            // others incomplete, gives 2 and 3 to the tasklistentries format.
                            numTasks = workstep.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks().size();

                            /// If the workstep contains an agreement task
                            /// this task can be subtracted
                            if (workstep.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getAgreementTask() != null)
                            {
                                numTasks--;
                            }
                            openTasks = String.format(AppContext.mResources.getString(R.string.tasklistentries), numOpenTasks, numTasks);

                        }

                        // The leading space separates the text from the start-side state icon set
                        // just after it.
                        itemContainer.mOpenTasks.setText(" " + openTasks);
                        itemContainer.mOpenTasks.setCompoundDrawablesRelativeWithIntrinsicBounds(iconOpenTasks, null, null, null);

                        String expirationDate = "";
                        // Without workstep info the expiry value stays empty and only the label
                        // part of the format is shown.
                        if (workstep.mWorkstepInfo != null)
                        {
                            if (workstep.mWorkstepInfo.isForever())
                            {
                                expirationDate = AppContext.mResources.getString(R.string.forever_expiration_date);
                            }
                            else
                            {
                                expirationDate = workstep.mWorkstepInfo.getExpirationDate();
                            }
                        }
                        String expirationText = String.format(AppContext.mResources.getString(R.string.expiration_date), expirationDate);
                        SpannableString spannableString = new SpannableString(expirationText);
                        // Underlines the label part only, up to the first colon. If the formatted
                        // text has no colon, indexOf returns -1, setSpan throws, and the catch
                        // below skips the rest of the expiry text.
                        spannableString.setSpan(new UnderlineSpan(), 0, expirationText.indexOf(":"), 0);

                        itemContainer.mExpireDate.setText(spannableString);
                    }
                    catch (Exception e)
                    {
                        // Any failure while building the task or expiry text skips the rest of
                        // that text. Creation date, delete and sync handlers, and selection
                        // styling are still set below.
                        e.printStackTrace();
                    }
                }
                else
                {
                    itemContainer.mOpenTasks.setVisibility(View.GONE);
                    itemContainer.mExpireDate.setVisibility(View.GONE);
                }

                try
                {
                    // Null workstep info and an empty date both hide the creation-date line and
                    // clear its text.
                    String creationDate = workstep.mWorkstepInfo != null ? workstep.mWorkstepInfo.getCreationDate() : null;
                    if (!TextUtils.isEmpty(creationDate))
                    {
                        String creationDateText = String.format(AppContext.mResources.getString(R.string.creation_date), creationDate);
                        itemContainer.mCreationDate.setVisibility(View.VISIBLE);
                        SpannableString spannableString = new SpannableString(creationDateText);
                        // Math.max turns a missing colon (-1) into 0, so a creation text without a
                        // colon gets an empty underline span and no exception.
                        spannableString.setSpan(new UnderlineSpan(), 0, Math.max(0, creationDateText.indexOf(":")), 0);
                        itemContainer.mCreationDate.setText(spannableString);
                    }
                    else
                    {
                        itemContainer.mCreationDate.setVisibility(View.GONE);
                        itemContainer.mCreationDate.setText("");
                    }
                    // The expiry colour is set for every row, even when the expiry line is hidden
                    // outside the client app.
                    if (workstep.mWorkstepInfo != null && workstep.mWorkstepInfo.expiresSoon())
                    {
                        final int colorExpireSoon = ContextCompat.getColor(AppContext.mContext, R.color.workstep_state_expires_soon);
                        itemContainer.mExpireDate.setTextColor(colorExpireSoon);
                    }
                    else
                    {
                        final int colorNormal = ContextCompat.getColor(AppContext.mContext, R.color.folder_workstep_count_color);
                        itemContainer.mExpireDate.setTextColor(colorNormal);
                    }

                    // During a search the delete button is hidden and not clickable, so rows
                    // cannot be removed from a filtered list.
                    itemContainer.mDelete.setVisibility(this.mSearchInProgress ? View.GONE : View.VISIBLE);
                    itemContainer.mDelete.setClickable(!this.mSearchInProgress);
                    // New listeners are attached on each bind and capture this row's workstep, so
                    // a recycled row never acts on the workstep it showed before.
                    itemContainer.mDelete.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            SIGNificantLog.d(String.format("ich remove workstep: %s", workstep.getWorkstepId()));
                            mListener.onRemoveWorkstepSelected(workstep);
                        }
                    });

                    itemContainer.mDelete.setColorFilter(iconColorGrey);

                    itemContainer.mSync.setClickable(true);
                    itemContainer.mSync.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // After handing the sync request to the listener, the list is redrawn
                            // so state changes appear.
                            mListener.onSyncWorkstepSelected(workstep, PostSyncAction.ShowWorkstepListDialog);
                            notifyDataSetChanged();
                        }
                    });

                    int color;
                    // The row of the workstep currently open in the drawer, matched by identity,
                    // is drawn bold italic on the selection colour; every other row is bold on the
                    // normal background.
                    if (workstep == NavigationDrawer.getAktWorkstep())
                    {
                        itemContainer.mName.setTypeface(Typeface.DEFAULT, Typeface.ITALIC | Typeface.BOLD);
                        color = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_workstep_selected);
                    }
                    else
                    {
                        itemContainer.mName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        color = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_background_color);
                    }
                    itemContainer.mDrawerItemContainer.setBackgroundColor(color);
                    itemContainer.mIconProgress.setVisibility(View.GONE);
                }
                catch (Exception ex)
                {
                }
            }
        }
        catch (Exception ex)
        {
        }

        return convertView;
    }

    /**
     * Returns 0 while no list is set.
     */
    @Override
    public int getGroupCount()
    {
        if (this.mItems == null)
        {
            return 0;
        }
        return this.mItems.size();
    }

    /**
     * An out-of-range group gives 0 children instead of throwing.
     */
    @Override
    public int getChildrenCount(int groupPosition)
    {
        if (this.mItems == null || this.mItems.size() == 0 || groupPosition >= this.mItems.size())
        {
            return 0;
        }
        return this.mItems.get(groupPosition).getSize();
    }

    /**
     * Returns null for an out-of-range group instead of throwing.
     */
    @Override
    public Object getGroup(int groupPosition)
    {
        if (this.mItems == null || this.mItems.size() == 0 || groupPosition >= this.mItems.size())
        {
            return null;
        }
        return this.mItems.get(groupPosition);
    }

    /**
     * Returns null when either index is past the end of its list.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        if (this.mItems == null || this.mItems.size() == 0 || groupPosition >= this.mItems.size() || childPosition >= this.mItems.get(groupPosition).getSize())
        {
            return null;
        }
        return this.mItems.get(groupPosition).get(childPosition);
    }

    /**
     * Ids are plain positions, so they change whenever the list is filtered or reordered.
     */
    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    /**
     * The child id is the child position alone, so the same id repeats in every folder.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    /**
     * Builds a folder header, or returns an empty FrameLayout when the folder must not be seen:
     * when another folder is open alone, or when its category is blocked. During a search it also
     * expands groups so matches are visible without tapping.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent)
    {
        // With one folder open (mModeWorkstep set, mCurShownGroup not -1) and folders not
        // combined, every other group is replaced by an empty frame so only the open folder's
        // header remains.
        if (groupPosition != this.mCurShownGroup &&
                this.mCurShownGroup != -1 &&
                this.mModeWorkstep &&
                !this.mCombineFolderList)
        {
            // now avoid overlapping if there is no space left
            return new FrameLayout(AppContext.mCurrentActivity);
        }
        // The folder-category preference is read on every call, falling back to the resource
        // default, so a changed setting applies on the next redraw.
        final boolean combineCategoryEnabled = AppContext.mResources.getBoolean(R.bool.pref_default_enable_folder_category);
        final boolean enableFolderCategory = AppContext.mPreferences.getBoolean(
                AppContext.mResources.getString(R.string.pref_key_enable_folder_category),
                combineCategoryEnabled);
        // Groups expand while drawn when the filtered list has a different number of folders than
        // the backup, or the backup has exactly one folder. Example: backup 5 folders, filter
        // keeps 2, so both expand; if all 5 match, none is auto-expanded.
        if (this.mSearchInProgress)
        {
            /// expand all
            if (this.mItems != null && this.mItemsBackup != null &&
                    (this.mItems.size() != this.mItemsBackup.size() || this.mItemsBackup.size() == 1))
            {
                ((ExpandableListView) parent).expandGroup(groupPosition);
            }
        }
        else if (enableFolderCategory)
        {
            boolean categoryFound = false;
            // Only applies outside a search and with the category preference on; a folder whose
            // category equals any blocked category is collapsed if open and drawn as an empty
            // frame.
            if (this.mCategoryFilter != null && !this.mCategoryFilter.isEmpty())
            {
                Folder workstepFolder = this.mItems.get(groupPosition).getFolder();
                /// iterate over all blocked categories and
                /// check if one of them matches the folder category
                for (FolderCategory blockedCategory : this.mCategoryFilter)
                {
                    if (blockedCategory.equals(workstepFolder.getCategory()))
                    {
                        categoryFound = true;
                        break;
                    }
                }
                if (categoryFound)
                {
                    if (isExpanded)
                    {
                        ((ExpandableListView) parent).collapseGroup(groupPosition);
                    }

                    return new FrameLayout(AppContext.mCurrentActivity);
                }
            }
        }

        NavigationDrawerGroupItemContainer itemContainer;
        // Null views and FrameLayout placeholders (which carry no holder tag) both lead to a fresh
        // inflate.
        if (convertView == null || (convertView instanceof FrameLayout))
        {
            convertView = AppContext.getLayoutInflater(true).inflate(R.layout.nav_drawer_group_item, null);

            itemContainer = new NavigationDrawerGroupItemContainer();
            itemContainer.mGroupItemContainer = convertView.findViewById(R.id.nav_drawer_group_item_container);
            itemContainer.mNameLayout = convertView.findViewById(R.id.nav_drawer_group_name_layout);
            itemContainer.mIndicators = convertView.findViewById(R.id.nav_drawer_group_indicators);
            itemContainer.mDescription = convertView.findViewById(R.id.nav_drawer_group_description);
            itemContainer.mCategoryLabel =
                    convertView.findViewById(R.id.nav_drawer_group_category_label);
            itemContainer.mDeleteAfter =
                    convertView.findViewById(R.id.nav_drawer_group_delete_after);
            itemContainer.mExpiresSoon =
                    convertView.findViewById(R.id.nav_drawer_group_expires_soon);

            itemContainer.mName = convertView.findViewById(R.id.nav_drawer_group_name);
            itemContainer.mNumberDocuments =
                    convertView.findViewById(R.id.nav_drawer_group_number_worksteps);
            itemContainer.mNumberUnreadDocuments =
                    convertView.findViewById(R.id.nav_drawer_group_unread_document_count);

            convertView.setTag(itemContainer);
        }
        else
        {
            itemContainer = (NavigationDrawerGroupItemContainer) convertView.getTag();
        }

        try
        {
            // Real folder data is drawn unless a search is running and found nothing; in that case
            // the single placeholder group shows the hint texts instead.
            if (!this.mSearchInProgress || !this.mSearchReturnedNothing)
            {
                WorkstepDocumentList item = this.mItems.get(groupPosition);
                Folder folder = item.getFolder();
                itemContainer.mIndicators.setVisibility(View.VISIBLE);
                itemContainer.mName.setText(folder.getName());

                int color;
                int iconColorGrey = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_icon_color);

                // INVISIBLE keeps the delete-after icon's space, so headers line up whether or not
                // it shows.
                if (item.getFolder().isDeletedAfterFinish())
                {
                    itemContainer.mDeleteAfter.setVisibility(View.VISIBLE);
                }
                else
                {
                    itemContainer.mDeleteAfter.setVisibility(View.INVISIBLE);
                }
                itemContainer.mDeleteAfter.setColorFilter(iconColorGrey);

                /// change background of the group item, if
                /// the currently shown workstep belongs to this folder
                if (item.contains(NavigationDrawer.getAktWorkstep()))
                {
                    color = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_workstep_selected);
                }
                else
                {
                    color = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_background_color);
                }
                itemContainer.mGroupItemContainer.setBackgroundColor(color);

                // The standalone app shows only the workstep total; other builds append the
                // finished and rejected counts to it.
                String numWsText = String.format(AppContext.mResources.getString(R.string.number_worksteps), item.getSize());
                if (AppContext.isStandaloneApp())
                {
                    itemContainer.mNumberDocuments.setText(numWsText);
                }
                else
                {
                    String finRejWsText = String.format(AppContext.mResources.getString(R.string.number_worksteps_finished_rejected),
                            item.getNumberOfFinishedWorksteps(), item.getNumberOfRejectedWorksteps());
                    itemContainer.mNumberDocuments.setText(numWsText + finRejWsText);
                }

                // The expires-soon mark shows if any workstep in the folder expires soon; the loop
                // stops at the first one found.
                boolean expiresSoon = false;
                for (WorkstepDocument ws : item.getWorksteps())
                {
                    if (ws.mWorkstepInfo != null && ws.mWorkstepInfo.expiresSoon())
                    {
                        expiresSoon = true;
                        break;
                    }
                }

                if (expiresSoon)
                {
                    itemContainer.mExpiresSoon.setVisibility(View.VISIBLE);
                }
                else
                {
                    itemContainer.mExpiresSoon.setVisibility(View.INVISIBLE);
                }
                itemContainer.mExpiresSoon.setColorFilter(iconColorGrey);

                FolderCategory category = folder.getCategory();
                // A category colour of 0 is treated as no colour, so the label shows only for a
                // non-zero colour with the category preference on.
                color = category.getColor();
                if (color != 0 && enableFolderCategory)
                {
                    itemContainer.mCategoryLabel.setVisibility(View.VISIBLE);
                    itemContainer.mCategoryLabel.setColorFilter(color);
                }
                else
                {
                    itemContainer.mCategoryLabel.setVisibility(View.GONE);
                }

                /// show information about the amount of unread worksteps in folder
                int numberUnread = item.getNumberOfUnreadWorksteps();
                // The unread badge is hidden at zero, but its text is updated in both cases.
                if (numberUnread > 0)
                {
                    itemContainer.mNumberUnreadDocuments.setVisibility(View.VISIBLE);
                }
                else
                {
                    itemContainer.mNumberUnreadDocuments.setVisibility(View.GONE);
                }
                itemContainer.mNumberUnreadDocuments.setText(String.valueOf(numberUnread));
            }
            else
            {
                // Placeholder header for an empty search: hint texts, with the category label and
                // indicators hidden.
                itemContainer.mName.setText(AppContext.mResources.getString(R.string.hint_no_workstep_found));
                itemContainer.mNumberDocuments.setText(AppContext.mResources.getString(R.string.hint_no_workstep_found_help));

                itemContainer.mCategoryLabel.setVisibility(View.GONE);
                itemContainer.mIndicators.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            // Binding errors are only printed; the header is returned as far as it was filled in.
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Ignored during a search, so auto-expansion and collapsing of search results leave the stored
     * open folder untouched. Otherwise clears the open-folder state, clears the handler's last
     * displayed folder only if it was this group, and shows the title strip again when folders are
     * not combined.
     */
    @Override
    public void onGroupCollapsed(int groupPosition)
    {
        if (!this.mSearchInProgress)
        {
            this.mModeWorkstep = false;
            this.mCurShownGroup = -1;

            SIGNificantLog.d("collapse: " + String.valueOf(groupPosition));

            /// collapsing should only be done when the CURRENT folder is collapsed
            if (groupPosition == NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex)
            {
                NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex = -1;
            }

            if (!this.mCombineFolderList && this.mTitleStripListener != null)
            {
                this.mTitleStripListener.handleTitleStripVisibility(true);
            }
        }
    }

    /**
     * Ignored during a search. Otherwise records this group as the open folder; outside combined
     * mode it also stores the index in the drawer handler and hides the title strip.
     */
    @Override
    public void onGroupExpanded(int groupPosition)
    {
        if (!this.mSearchInProgress)
        {
            this.mModeWorkstep = true;
            this.mCurShownGroup = groupPosition;

            SIGNificantLog.d("expand: " + String.valueOf(groupPosition));

            if (!this.mCombineFolderList)
            {
                NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex = groupPosition;
                if (this.mTitleStripListener != null)
                {
                    this.mTitleStripListener.handleTitleStripVisibility(false);
                }
            }
        }
    }

    @Override
    public long getCombinedChildId(long groupId, long childId)
    {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId)
    {
        return 0;
    }

    /**
     * Public entry point; the list is always treated as the unfiltered source.
     */
    public void setItemList(ArrayList<WorkstepDocumentList> items)
    {
        this.setItemList(items, false);
    }

    /**
     * An unfiltered list always replaces the backup with a shallow copy; during a search it
     * returns there, so the filtered results stay on screen until stopSearching restores from the
     * new backup. A filtered list only replaces mItems and leaves the backup untouched.
     */
    void setItemList(ArrayList<WorkstepDocumentList> items, boolean filtered)
    {
        if (!filtered)
        {
            this.mItemsBackup = new ArrayList<>(items);

            if (this.mSearchInProgress)
            {
                return;
            }
        }
        this.mItems = items;
    }

    public boolean isModeWorkstep()
    {
        return mModeWorkstep;
    }

    public void setModeWorkstep(boolean modeWorkstep)
    {
        this.mModeWorkstep = modeWorkstep;
    }

    /**
     * Reads the sync-button and combine-folder preferences, falling back to sync on and combine
     * off if reading fails. If a title strip listener is set, it is then asked to show the strip.
     */
    public void checkSharedPrefs()
    {
        try
        {
            this.mSyncButtonEnabled =
                    AppContext.mPreferences.getBoolean(
                            AppContext.mResources.getString(R.string.pref_key_show_sync_button),
                            AppContext.mResources.getBoolean(R.bool.pref_default_show_sync_button));
            this.mCombineFolderList =
                    AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_combine_folder),
                            AppContext.mResources.getBoolean(R.bool.pref_default_combine_folder));
        }
        catch (Exception ex)
        {
            this.mSyncButtonEnabled = true;
            this.mCombineFolderList = false;
        }

        if (this.mTitleStripListener != null)
        {
            this.mTitleStripListener.handleTitleStripVisibility(true);
        }
    }

    /**
     * Must be called before filtering: it forces combined mode so getGroupView blanks no folder,
     * snapshots the drawn list as the backup the filter reads from, and clears the open folder.
     */
    public void startSearching()
    {
        this.mSearchInProgress = true;
        this.mCombineFolderList = true;
        if (this.mItems != null)
        {
            this.mItemsBackup = new ArrayList<>(this.mItems);
        }
        this.mCurShownGroup = -1;

        if (this.mTitleStripListener != null)
        {
            this.mTitleStripListener.handleTitleStripVisibility(true);
        }

        notifyDataSetChanged();
    }

    /**
     * checkSharedPrefs runs first to restore the combine-folder preference that startSearching
     * overrode; then the flags are cleared and a copy of the backup is drawn again. mCurShownGroup
     * is not reset here.
     */
    public void stopSearching()
    {
        this.checkSharedPrefs();

        this.mSearchInProgress = false;
        this.mSearchReturnedNothing = false;
        if (this.mItemsBackup != null)
        {
            this.mItems = new ArrayList<>(this.mItemsBackup);
        }
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions are ignored. During a search the position refers to the filtered
     * list, so the folder is looked up by equals in the backup and its backup index is stored,
     * which stays valid after stopSearching; if no backup entry matches, the old value is kept.
     */
    public void setShownGroup(int mCurShownGroup)
    {
        if (mCurShownGroup >= 0 && mCurShownGroup < this.mItems.size())
        {
            if (this.mSearchInProgress)
            {
                WorkstepDocumentList group = (WorkstepDocumentList) this.getGroup(mCurShownGroup);
                if (this.mItemsBackup != null)
                {
                    for (int i = 0; i < this.mItemsBackup.size(); i++)
                    {
                        if (group.equals(this.mItemsBackup.get(i)))
                        {
                            this.mCurShownGroup = i;
                            break;
                        }
                    }
                }
                else
                {
                    this.mCurShownGroup = mCurShownGroup;
                }
            }
            else
            {
                this.mCurShownGroup = mCurShownGroup;
            }
        }
    }

    public int getShownGroup()
    {
        return mCurShownGroup;
    }

    @Override
    public void notifyDataSetInvalidated()
    {
        super.notifyDataSetInvalidated();
    }

    /**
     * Normally returns the shared instance created in the constructor; a fresh filter is only
     * returned if that field is null.
     */
    @Override
    public NavigationDrawerWorkstepFilter getFilter()
    {
        if (this.mFilter == null)
        {
            return new NavigationDrawerWorkstepFilter();
        }
        return mFilter;
    }

    /**
     * Rebuilds the blocked list from scratch: each false entry blocks the folder category at the
     * same index in FolderHandler.sFolderCategories. Example: {true, false, true} blocks the
     * category at index 1. A null array leaves the previous filter unchanged and skips the redraw.
     */
    public void setCategoryFiltering(boolean[] visibilities)
    {
        if (visibilities != null)
        {
            this.mCategoryFilter = new ArrayList<>();
            final FolderCategoryList folderCategories = FolderHandler.sFolderCategories;

            for (byte i = 0; i < visibilities.length; ++i)
            {
                /// if this entry is not visible, store it in the filter
                if (!visibilities[i])
                {
                    this.mCategoryFilter.add(folderCategories.get(i));
                }
            }

            notifyDataSetChanged();
        }
    }

    public GroupIndicatorListener getGroupIndiListener()
    {
        return mGroupIndiListener;
    }

    public void setGroupIndiListener(GroupIndicatorListener mGroupIndiListener)
    {
        this.mGroupIndiListener = mGroupIndiListener;
    }

    public void setTitleStripListener(NavigationDrawerTitleStripListener listener)
    {
        this.mTitleStripListener = listener;
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread, so only publishResults touches the adapter's displayed list.
     */
    public class NavigationDrawerWorkstepFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence)
        {
            /// get a temporary list which will be filtered to list the folder
            /// and worksteps
            ArrayList<WorkstepDocumentList> folderFilteredList;
            FilterResults filterResults = new FilterResults();

            // Phrase and workstep names are lowercased the same way (the display locale on API 24
            // and above, the default locale below), so the contains test compares like with like.
            String filterPhrase = charSequence.toString().toLowerCase();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                filterPhrase = charSequence.toString().toLowerCase(Locale.getDefault(Locale.Category.DISPLAY));
            }

            // With no backup, or an empty one, an empty result (count 0) is returned and
            // publishResults treats it as nothing found.
            if (mItemsBackup == null)
            {
                return filterResults;
            }

            folderFilteredList = new ArrayList<>(mItemsBackup);

            if (folderFilteredList.isEmpty())
            {
                return filterResults;
            }

            /// if the filter phrase is not given, return all items
            if (filterPhrase == null || filterPhrase.length() == 0)
            {
                // An empty phrase returns a copy of the whole backup.
                filterResults.count = folderFilteredList.size();
                filterResults.values = folderFilteredList;
            }
            else
            {
                ArrayList<WorkstepDocumentList> resultList = new ArrayList<>();
                ArrayList<WorkstepDocument> filteredWorksteps;

                /// go through every folder and all of their worksteps
                for (WorkstepDocumentList workstepGroup : folderFilteredList)
                {
                    Folder folder = workstepGroup.getFolder();
                    // Each result folder is a new list for the same Folder, holding only the
                    // worksteps whose names match.
                    WorkstepDocumentList newList = new WorkstepDocumentList(folder);
                    filteredWorksteps = workstepGroup.getWorksteps();

                    for (WorkstepDocument workstep : filteredWorksteps)
                    {
                        /// save the inner comparison to a temporary variable
                        String workstepName = workstep.mWorkstepName.toLowerCase();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            workstepName = workstep.mWorkstepName.toLowerCase(Locale.getDefault(Locale.Category.DISPLAY));
                        }

                        /// check if the filter phrase is contained in the current item
                        if (workstepName.contains(filterPhrase) && !newList.contains(workstep))
                        {
                            // Matching is a plain substring test; the contains check keeps a
                            // workstep from being added twice. Example: phrase "inv" and worksteps
                            // "Invoice" and "Contract" keeps only "Invoice".
                            newList.add(workstep);
                        }
                    }
                    /// if the sublist of the worksteps
                    /// is not empty, put it into the final list
                    if (!newList.isEmpty() && !resultList.contains(newList))
                    {
                        // Folders without any match are left out, and a folder whose list equals
                        // one already collected is not added again.
                        resultList.add(newList);
                    }
                }
                /// create the filteredresults
                filterResults.count = resultList.size();
                filterResults.values = resultList;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults)
        {
            try
            {
                /// filter the result list to display
                if (filterResults.count <= 0)
                {
                    // Zero results install a list holding one empty WorkstepDocumentList, so
                    // getGroupCount is 1 and getGroupView draws the hint header. The true flag
                    // keeps the backup intact.
                    mSearchReturnedNothing = true;
                    ArrayList<WorkstepDocumentList> tempList = new ArrayList<>();
                    tempList.add(new WorkstepDocumentList());
                    setItemList(tempList, true);
                }
                else
                {
                    mSearchReturnedNothing = false;
                    // The cast holds because performFiltering only ever stores an ArrayList of
                    // WorkstepDocumentList in values.
                    setItemList((ArrayList<WorkstepDocumentList>) filterResults.values, true);
                }

                // Only called when a listener is set; the indicator is hidden exactly when nothing
                // was found.
                if (mGroupIndiListener != null)
                {
                    /// hide the indicator when nothing was found
                    mGroupIndiListener.setGroupIndicatorVisibility(!mSearchReturnedNothing);
                }

                notifyDataSetChanged();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
