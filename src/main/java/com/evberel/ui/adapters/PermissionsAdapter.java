/*
 * Builds one list row per permission in the shared PermissionsHandler list, showing the
 * permission's system icon, title, details, a required or optional tag, and either a request
 * button or a status icon. What a row offers depends on mIsGranted: the not-asked, denied-once and
 * needs-more-info states let the user request again through PermissionsHandler, granted shows a
 * check mark, and denied-always shows a denied mark. Tapping the row container follows the same
 * states, except that a required, always-denied permission opens the app's system settings. Each
 * child-view lookup is null-checked, so a layout lacking a view just skips that part.
 */
package com.evberel.ui.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.permissions.UsedPermission;
import com.evberel.signature_sdk.R;

public class PermissionsAdapter extends ArrayAdapter<UsedPermission>
{
	public PermissionsAdapter()
	{
		// Rows come from PermissionsHandler's shared mUsedPermissions list, one row per entry.
		super(AppContext.mCurrentActivity, R.layout.dialog_permission_layout, PermissionsHandler.sharedInstance().mUsedPermissions);
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent)
	{
		View              lRoot;

		if (aConvertView == null)
		{
			lRoot = AppContext.getLayoutInflater(true).inflate(R.layout.permission_list_item, null);
		}
		else
		{
			lRoot = aConvertView;
		}

		final UsedPermission usedPermission = getItem(aPosition);

		if (usedPermission != null)
		{
			// A new listener is set on every bind, replacing the one left on a recycled row, so a
			// tap always acts on this position's permission.
			lRoot.findViewById(R.id.permission_item_container).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View aView)
				{
					switch (usedPermission.mIsGranted)
					{
					case NOT_ASKED:
						// fall through
					case DENIED_ONE_TIME:
						// fall through
					case GRANTED_BUT_REQUIRES_ADDITIONAL_INFO:
						PermissionsHandler.sharedInstance().requestPermission(AppContext.mContext, usedPermission);
						break;
					case DENIED_ALWAYS:
						// Rather than asking again, a required permission sends the user to the
						// system settings; an optional one ignores the tap.
						if (usedPermission.mIsRequired)
						{
							GeneralUtils.openSystemApplicationSettings();
						}
						break;
					default:
						break;
					}
				}
			});

			ImageView lImageView = (ImageView) lRoot.findViewById(R.id.permission_item_logo);

			if (lImageView != null)
			{
				try
				{
					// The icon id names a resource inside the Android system package, so it is
					// resolved against that package's Resources. Any failure hides the icon with
					// INVISIBLE, which keeps its space in the row.
					Drawable lDrawable = AppContext.mContext.getPackageManager().getResourcesForApplication("android").getDrawable(usedPermission.mPermissionIconResource);

					lImageView.setImageDrawable(lDrawable);
					lImageView.setColorFilter(ContextCompat.getColor(AppContext.mContext, R.color.permission_dialog_logo_icon_color));
					lImageView.setVisibility(View.VISIBLE);
				}
				catch (Exception e)
				{
					SIGNificantLog.w("Failed to retrieve permission logo for permission: " + usedPermission.getPermissionNames());
					lImageView.setVisibility(View.INVISIBLE);
				}
			}

			TextView lTextView = (TextView) lRoot.findViewById(R.id.permission_item_title);

			if (lTextView != null)
			{
				lTextView.setText(usedPermission.mDialogTitle);
			}

			lTextView = (TextView) lRoot.findViewById(R.id.permission_item_details);

			if (lTextView != null)
			{
				lTextView.setText(usedPermission.mDialogDetails);
			}

			lTextView = (TextView) lRoot.findViewById(R.id.permission_item_isrequired);

			if (lTextView != null)
			{
				lTextView.setVisibility(View.VISIBLE);
				// The tag is the required or optional hint string wrapped in parentheses, colored
				// by the same mIsRequired flag.
				String lResponse = "(";
				lResponse += usedPermission.mIsRequired ? AppContext.mResources.getString(R.string.dialog_permissions_required_hint) : AppContext.mResources.getString(R.string.dialog_permissions_optional_hint);
				lResponse += ")";
				lTextView.setText(lResponse);
				lTextView.setTextColor(usedPermission.mIsRequired ? ContextCompat.getColor(AppContext.mContext, R.color.permission_dialog_item_isrequired_text_color)
                                                                      : ContextCompat.getColor(AppContext.mContext, R.color.permission_dialog_item_isoptional_text_color));
			}

			Button lButton = (Button) lRoot.findViewById(R.id.permission_request_button);
			if (lButton != null)
			{
				if (usedPermission.mIsGranted == PermissionState.NOT_ASKED ||
					usedPermission.mIsGranted == PermissionState.DENIED_ONE_TIME ||
					usedPermission.mIsGranted == PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO)
				{
					// The needs-more-info state uses the update wording; not-asked and denied-once
					// use the request wording.
					if (usedPermission.mIsGranted == PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO)
					{
						lButton.setText(R.string.dialog_permissions_update_button_text);
					}
					else
					{
						lButton.setText(R.string.dialog_permissions_request_button_text);
					}
					lButton.setVisibility(View.VISIBLE);
					lButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View aView)
						{
							PermissionsHandler.sharedInstance().requestPermission(AppContext.mContext, usedPermission);
						}
					});
				}
				else
				{
					// GONE removes the button entirely, so granted and denied-always rows show
					// only the status icon set below.
					lButton.setVisibility(View.GONE);
				}
			}

			lImageView = (ImageView) lRoot.findViewById(R.id.permission_request_imagebutton);
			if (lImageView != null)
			{
				switch (usedPermission.mIsGranted)
				{
				case NOT_ASKED:
					// fall through
				case DENIED_ONE_TIME:
					// fall through
				case GRANTED_BUT_REQUIRES_ADDITIONAL_INFO:
					// These states already show the request button, so the status icon is removed.
					lImageView.setVisibility(View.GONE);
					break;
				case GRANTED:
					lImageView.setImageResource(R.drawable.permission_check);
					lImageView.setVisibility(View.VISIBLE);
					break;
				case DENIED_ALWAYS:
					lImageView.setImageResource(R.drawable.permission_denied);
					lImageView.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		}

		return lRoot;
	}
}
