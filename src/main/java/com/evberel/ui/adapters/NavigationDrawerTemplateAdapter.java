/*
 * Binds the template rows of the drawer. The icon is the template thumbnail, scaled to at most 30%
 * of the usable drawer width; the item icon is used instead when there is no thumbnail or reading
 * it throws. Items whose type is not -1 show the original workstep line with the part before the
 * first colon underlined, plus a delete button that opens a removal dialog carrying the item name.
 * Items of type -1 hide the extra container and make delete non-clickable. Exceptions during
 * binding are ignored.
 */
package com.evberel.ui.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.NavigationDrawerItem;

import java.util.ArrayList;

public class NavigationDrawerTemplateAdapter extends NavigationDrawerAdapter {
  /**
   * Dialog ID passed with the bundle to the current activity's showDialog.
   */
  protected static final int DIALOG_REMOVETEMPLATE = 71;
  /**
   * Bundle key under which the item name of the template to remove is passed.
   */
  private static final String BUNDLE_KEY_TEMPLATE_TO_REMOVE = "templateToRemove";

  public NavigationDrawerTemplateAdapter(ArrayList<NavigationDrawerItem> items) {
    super(items);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    View view = super.getView(position, convertView, parent);

    NavigationDrawerAdapterContainer.NavigationDrawerItemContainer container =
        (NavigationDrawerAdapterContainer.NavigationDrawerItemContainer) view.getTag();

    try {
      final NavigationDrawerItem item = mItems.get(position);
      Template template = item.getTemplate();

      Drawable defaultIcon =
          ContextCompat.getDrawable(AppContext.mContext, item.getIcon());
      try {
        // set icon from template thumbnail or if not available from
        // the item icon
        Drawable icon = template.getThumbnail().getThumbnail();

        if (icon != null) {
          ViewGroup.LayoutParams params = container.mIcon.getLayoutParams();

          // compute icon size and limit its width to 30% of the usable
          // drawer width
          float height =
              icon.getIntrinsicHeight() * AppContext.mResources.getDisplayMetrics().density;
          float width =
              icon.getIntrinsicWidth() * AppContext.mResources.getDisplayMetrics().density;

          // Usable width is drawer_size minus the sidebar minus padding on both sides.
          float calculatedSize = AppContext.mResources
                                         .getDimension(
                                             R.dimen.drawer_size)
              - AppContext.mResources
                    .getDimension(
                        R.dimen.drawer_sidebar)
              - (2.0f
                 * AppContext.mResources
                       .getDimension(
                           R.dimen.drawer_item_layout_padding));
          float maxWidthHeight = 0.3f * calculatedSize;

          // Only the width is capped, keeping the aspect ratio. Example: width 200 with a cap of
          // 90 and height 150 gives height 150/(200/90) = 67.5, which rounds to 68, and width 90.
          // Tall, narrow thumbnails keep their full height.
          if (width > maxWidthHeight) {
            height = height / (width / maxWidthHeight);
            width = maxWidthHeight;
          }

          params.height = Math.round(height);
          params.width = Math.round(width);

          container.mIcon.setLayoutParams(params);
          container.mIcon.requestLayout();
          container.mIcon.setImageDrawable(icon);
          container.mIcon.setBackgroundColor(Color.BLACK);
        } else {
          // WRAP_CONTENT clears any size a previous thumbnail set on a recycled view.
          ViewGroup.LayoutParams params = container.mIcon.getLayoutParams();
          params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

          container.mIcon.setImageDrawable(defaultIcon);
          container.mIcon.setLayoutParams(params);
          container.mIcon.requestLayout();
          container.mIcon.setBackgroundColor(Color.TRANSPARENT);
        }
      } catch (Exception ex) {
        ViewGroup.LayoutParams params = container.mIcon.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        container.mIcon.setImageDrawable(defaultIcon);
        container.mIcon.setLayoutParams(params);
        container.mIcon.requestLayout();
        container.mIcon.setBackgroundColor(Color.TRANSPARENT);
      }

      container.mHasAttachment.setVisibility(View.GONE);
      container.mIconProgress.setVisibility(View.GONE);
      container.mCreationDate.setVisibility(View.GONE);

      if (item.getType() != -1) {
        container.mExtraContainer.setVisibility(View.VISIBLE);

        String originalWorkstep = String.format(
            AppContext.mResources.getString(R.string.original_workstep),
            template.getOriginalWorkstepName());

        SpannableString spanString = new SpannableString(originalWorkstep);
        // If the text has no colon, indexOf returns -1 and setSpan throws; the outer catch then
        // skips the rest of the row's setup.
        spanString.setSpan(
            new UnderlineSpan(), 0, originalWorkstep.indexOf(":"), 0);

        container.mExpireDate.setVisibility(View.VISIBLE);
        container.mExpireDate.setText(spanString);
        container.mSync.setVisibility(View.INVISIBLE);
        container.mOpenTasks.setVisibility(View.GONE);
        container.mProgressBar.setVisibility(View.GONE);
        container.mDelete.setClickable(true);
        container.mDelete.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            Bundle bundle = new Bundle();
            // The item's name is captured at bind time and sent as the template to remove.
            bundle.putString(BUNDLE_KEY_TEMPLATE_TO_REMOVE, item.getName());
            AppContext.mCurrentActivity.showDialog(
                DIALOG_REMOVETEMPLATE, bundle);
          }
        });
      } else {
        container.mExtraContainer.setVisibility(View.GONE);
        container.mDelete.setClickable(false);
      }

      container.mHasAttachment.setVisibility(View.GONE);
    } catch (Exception e) {
    }

    return view;
  }
}
