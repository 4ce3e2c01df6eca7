/*
 * Shows license device rows, each with the device id and a deactivate button, and forwards button
 * taps to the listener set by setListAdapterListener. Rows are inflated once and then recycled
 * through a ViewHolder stored as the view's tag.
 */
package com.evberel.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.licensing.LicenseDeviceRowItem;
import com.evberel.signature_sdk.R;

import java.util.List;

public class LicenseListAdapter extends ArrayAdapter<LicenseDeviceRowItem> {
	IListAdapterListener mListener;

	public LicenseListAdapter(int layout_id, List<LicenseDeviceRowItem> objects) {
		super(AppContext.mCurrentActivity, layout_id, objects);
	}

	public void setListAdapterListener(IListAdapterListener listener) {
		mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		LicenseDeviceRowItem act = getItem(position);

		if (convertView == null) {
			convertView = AppContext.getLayoutInflater(true).inflate(
					R.layout.dialog_license_row_item, null);
			holder = new ViewHolder();
			holder.txtDeviceId = (TextView) convertView
					.findViewById(R.id.deviceIDtxt);
			holder.txtAction = (Button) convertView
					.findViewById(R.id.btnDeactivate);

			convertView.setTag(holder);
			// The click listener is created only when a row is first inflated, so it reads the
			// row's current position from the button tag instead of capturing position.
			final ListAdapter adapter = this;

			holder.txtAction.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					// mListener must be set before any tap, because it is called here without a
					// null check.
					mListener.onDeactivateSelected(adapter, position);
				}
			});
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Setting all values in listrow
		holder.txtAction.setTag(position);
		holder.txtDeviceId.setText(act.getdeviceId());
		holder.txtAction.setText(AppContext.mResources
				.getString(R.string.deactivate));
		return convertView;
	}

	class ViewHolder {
		TextView txtDeviceId;
		Button txtAction;
	}
}
