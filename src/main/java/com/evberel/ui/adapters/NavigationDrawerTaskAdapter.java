/*
 * Binds the task rows of the drawer on top of the row built by NavigationDrawerAdapter.getView.
 * For each item it sets a 0.8/0.2 icon/description weight split and tints the icon. When
 * NavigationDrawer has a current workstep, it shows the task's page number and envelope name, and
 * greys the row if the workstep is finished or rejected or the task is disabled. A progress icon
 * is shown only when the item has one and no task check hid it. Tapping that icon forwards
 * fill-forms groups and uncompleted signature fields to AppContext.mCurrentDocumentImage.
 * Exceptions are printed and the row is still returned.
 */
package com.evberel.ui.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.evberel.enums.TaskType;
import com.evberel.helper.AppContext;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.workstepcontroller.Task;

import java.util.ArrayList;

public class NavigationDrawerTaskAdapter extends NavigationDrawerAdapter {
  /**
   * Alpha for the progress icon of disabled rows, on the 0–255 scale where 255 is used for enabled
   * rows.
   */
  private final int TASK_DISABLED_ALPHA = 100;
  private final int TASK_ENABLED_ALPHA = 255;

  public NavigationDrawerTaskAdapter(ArrayList<NavigationDrawerItem> items) {
    super(items);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    View view = super.getView(position, convertView, parent);

    NavigationDrawerAdapterContainer.NavigationDrawerItemContainer container =
        (NavigationDrawerAdapterContainer.NavigationDrawerItemContainer) view.getTag();

    try {
      final NavigationDrawerItem item = mItems.get(position);

      LinearLayout.LayoutParams params =
          (LinearLayout.LayoutParams) container.mIconLayout.getLayoutParams();
      params.weight = 0.8f;
      container.mIconLayout.setLayoutParams(params);

      params = (LinearLayout.LayoutParams) container.mDescriptionLayout
                   .getLayoutParams();
      params.weight = 0.2f;
      container.mDescriptionLayout.setLayoutParams(params);

      int iconColor = ContextCompat.getColor(
          AppContext.mContext, R.color.nav_drawer_icon_color);
      Drawable icon =
          ContextCompat.getDrawable(AppContext.mContext, item.getIcon());
      container.mIcon.setImageDrawable(icon);
      container.mIcon.setBackgroundColor(Color.TRANSPARENT);

      // The rejected icon gets a transparent filter instead of the drawer icon color; with the
      // default source-atop mode this leaves its own colors unchanged.
      if (item.getIcon() == R.drawable.ic_workstep_list_rejected) {
        container.mIcon.setColorFilter(Color.TRANSPARENT);
      } else {
        container.mIcon.setColorFilter(iconColor);
      }

      Drawable progressIcon = null;
      // -1 means the item has no progress icon. The drawable loaded here is only checked for null
      // further down; the icon actually shown is loaded again at the end.
      if (item.getProgressIcon() != -1) {
        progressIcon = ContextCompat.getDrawable(
            AppContext.mContext, item.getProgressIcon());
        container.mIconProgress.setColorFilter(iconColor);
      }

      // set item description from task information
      boolean hideProgressIcon = false;
      WorkstepDocument curWorkstep = NavigationDrawer.getAktWorkstep();

      if (curWorkstep != null) {
        final Task task = item.getTask();
        // A row with no task hides its progress icon.
        hideProgressIcon = (task == null);
        // The page is shown only for positive page numbers, and the envelope index is the task's
        // doc ref number minus one. Example: if the page text is 6 characters long, black covers
        // characters 0–6 and the disabled color covers 7 to the end, so the space between them
        // gets no color span.
        if (!hideProgressIcon && task.getCorrespondingPage() > 0) {
          container.mExtraContainer.setVisibility(View.VISIBLE);
          String page = AppContext.mResources.getString(
              R.string.page_nr, task.getCorrespondingPage());
          if (curWorkstep.hasEnvelopes()) {
            try {
              String envName = curWorkstep.getEnvelopeName(
                  task.getDocRefNumber() - 1);
              SpannableString spanString =
                  new SpannableString(page + " (" + envName + ")");
              spanString.setSpan(
                  new ForegroundColorSpan(Color.BLACK), 0, page.length(),
                  Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
              spanString.setSpan(
                  new ForegroundColorSpan(ContextCompat.getColor(
                      AppContext.mContext, R.color.task_list_task_disabled)),
                  page.length() + 1, spanString.length(),
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              container.mOpenTasks.setText(spanString);
            } catch (Exception e) {
              // If building the envelope text fails, the row shows the page alone in black.
              e.printStackTrace();
              container.mOpenTasks.setText(page);
              container.mOpenTasks.setTextColor(Color.BLACK);
            }
          } else {
            container.mOpenTasks.setText(page);
            container.mOpenTasks.setTextColor(Color.BLACK);
          }
          container.mCreationDate.setVisibility(View.GONE);
          container.mExpireDate.setVisibility(View.GONE);
          container.mProgressBar.setVisibility(View.GONE);
          container.mActionItemlayout.setVisibility(View.GONE);
        } else if (curWorkstep.hasEnvelopes()) {
          try {
            container.mExtraContainer.setVisibility(View.VISIBLE);
            container.mCreationDate.setVisibility(View.GONE);
            container.mExpireDate.setVisibility(View.GONE);
            container.mProgressBar.setVisibility(View.GONE);
            container.mActionItemlayout.setVisibility(View.GONE);
            container.mOpenTasks.setText(
                curWorkstep.getEnvelopeName(task.getDocRefNumber() - 1));
            container.mOpenTasks.setTextColor(ContextCompat.getColor(
                AppContext.mContext, R.color.task_list_task_disabled));
          } catch (Exception e) {
            e.printStackTrace();
            container.mExtraContainer.setVisibility(View.GONE);
          }
        } else {
          container.mExtraContainer.setVisibility(View.GONE);
        }

        // disable complete list item if complete workstep is finished or
        // rejected, or a task if it is disabled
        if (curWorkstep.isFinished() || curWorkstep.isRejected()
            || (task != null && !task.mIsEnabled)) {
          // The name uses the disabled color and the progress icon is dimmed to alpha 100. A
          // transparent placeholder progress icon is hidden entirely.
          container.mName.setTextColor(ContextCompat.getColor(
              AppContext.mContext, R.color.task_list_task_disabled));
          container.mIconProgress.setImageAlpha(TASK_DISABLED_ALPHA);
          if (progressIcon != null
              && item.getProgressIcon() == R.drawable.icon_transparent) {
            hideProgressIcon = true;
          }
        } else {
          container.mName.setTextColor(ContextCompat.getColor(
              AppContext.mContext, R.color.task_list_task_enabled));
          container.mIconProgress.setImageAlpha(TASK_ENABLED_ALPHA);
        }
      } else {
        // With no current workstep, every row is shown as enabled and without extra info.
        container.mName.setTextColor(ContextCompat.getColor(
            AppContext.mContext, R.color.task_list_task_enabled));
        container.mIconProgress.setImageAlpha(TASK_ENABLED_ALPHA);

        container.mExtraContainer.setVisibility(View.GONE);
      }

      // The progress icon appears only when the item has one and no check above asked to hide it.
      if (item.getProgressIcon() != -1 && !hideProgressIcon) {
        container.mIconProgress.setVisibility(View.VISIBLE);
        container.mIconProgress.setImageDrawable(
            ContextCompat.getDrawable(AppContext.mContext, item.getProgressIcon()));
      } else {
        // hide the progress icon but keep its space in the layout
        container.mIconProgress.setVisibility(View.INVISIBLE);
      }

      // set listener for progress icon clicks
      container.mIconProgress.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          final Task task = item.getTask();
          // && binds tighter than ||, so fill-forms groups are always forwarded and signature
          // fields only while they are not completed.
          if (task != null && (task.mType == TaskType.FillFormsGroup
                               || (task.mType == TaskType.SignField)
                                   && !task.isCompleted())) {
            // The task is read from the item at click time, not at bind time.
            AppContext.mCurrentDocumentImage.taskClicked(task, true);
          }
        }
      });

      container.mHasAttachment.setVisibility(View.GONE);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return view;
  }
}
