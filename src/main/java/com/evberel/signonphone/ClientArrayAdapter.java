/*
 * Turns a list of server identifiers into rows of an Android list, either for WLAN servers or for
 * Bluetooth devices. setSOPServerIdentifiers sorts the input into groups and builds
 * mServerIdentifiers, the flat list that getCount and getView read, adding header entries between
 * the groups in Bluetooth mode. getView draws each entry according to its header type and server
 * type. It also reads the public flags mSearchButtonClicked and mBluetoothDevicesFound, so callers
 * that change them or the list must let the list view redraw. Row views are reused through
 * ViewHolder, so every branch of getView sets the text, icon, padding, margins and background
 * again instead of relying on what a reused row last showed.
 */
package com.evberel.signonphone;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.Network;
import com.evberel.permissions.BluetoothPermissionHelper;
import com.evberel.permissions.BluetoothPermissionHelper.MissingPermission;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.data.SOPServerIdentifier.HeaderType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * This is the array adapter for the client activity. It is responsible for
 * displaying all found Bluetooth devices and the found paired bluetooth
 * devices.
 *
 *
 */

public class ClientArrayAdapter extends BaseAdapter {
    /** list of all found / paired devices */
    public List<SOPServerIdentifier> mServerIdentifiers;

    /**
     * Read only by getView, where it decides whether the FoundDevices header shows a searching
     * text with a progress bar; it is public so code outside this class can switch that state.
     */
    public boolean mSearchButtonClicked = false;
    /**
     * Both device flags are reset and set again on each call to setSOPServerIdentifiers, so they
     * describe only the most recent list, in WLAN mode as well.
     */
    public boolean mBluetoothDevicesFound = false;
    public boolean mBluetoothPairedFound = false;
    /** true if this adapter lists WLAN servers instead of bluetooth devices */
    private boolean mForWlanList = false;

    /** the default background from xml file */
    private Drawable mDefaultDrawable = null;

    /** resource icon for found ethernet devices */
    private Bitmap mIconEthernet;

    /** resource icon for found wlan device icon */
    private Bitmap mIconWlan;

    /** resource icon for bluetooth device icon */
    private Bitmap mIconBluetooth;

    /**
     * The layout inflater which creates the layout for the listviews inside this
     * activity
     */
    private LayoutInflater mInflater;


    /**
     * Holds the child views of one inflated row, so a reused row does not need findViewById again.
     * It is stored as the row's tag.
     */
    private static class ViewHolder {
        View root;
        TextView text;
        ImageView icon;
        ProgressBar progressBar;
    }

    /**
     * Takes the inflater from AppContext.mCurrentActivity, so an activity must be current when
     * this runs. Only the icons for the chosen mode are decoded: in WLAN mode the Bluetooth icon
     * stays null, and in Bluetooth mode the WLAN and Ethernet icons stay null. This matches the
     * setter, which puts only WLAN entries into a WLAN list and never puts WLAN entries into a
     * Bluetooth list.
     */
    public ClientArrayAdapter(boolean forWlanList) {
        super();

        mInflater = LayoutInflater.from(AppContext.mCurrentActivity);
        mForWlanList = forWlanList;

        if (mForWlanList) {
            // create icon drawables from resources
            mIconWlan = BitmapFactory.decodeResource(AppContext.mResources, R.drawable.ic_sop_client_wlan);
            mIconEthernet = BitmapFactory.decodeResource(AppContext.mResources, R.drawable.ic_sop_client_ethernet);
        } else {
            // create icon drawables from resources
            mIconBluetooth = BitmapFactory.decodeResource(AppContext.mResources, R.drawable.ic_sop_client_bluetooth);
        }
    }

    /**
     * Runs the mode constructor first, so the inflater and icons exist before the list is built.
     */
    public ClientArrayAdapter(List<SOPServerIdentifier> serverIdentifiers,
                              boolean forWlanList) {
        this(forWlanList);
        setSOPServerIdentifiers(serverIdentifiers);
    }

    /**
     * A null argument counts as an empty list. Example in Bluetooth mode: the input [found B,
     * paired A, found C] gives [PairedDevice header, A, FoundDevices header, B, C], where B and C
     * are in sorted order.
     */
    public void setSOPServerIdentifiers(List<SOPServerIdentifier> serverIdentifiers) {
        if (serverIdentifiers == null) {
            serverIdentifiers = new ArrayList<SOPServerIdentifier>();
        }

        if (mServerIdentifiers == null) {
            mServerIdentifiers = new ArrayList<SOPServerIdentifier>();
        }

        // create local lists for sorting before adding them to
        // mServerIdentifiers
        List<SOPServerIdentifier> localBTPairedServerIdentifiers = new ArrayList<SOPServerIdentifier>();
        List<SOPServerIdentifier> localBTDiscoveredServerIdentifiers = new ArrayList<SOPServerIdentifier>();
        List<SOPServerIdentifier> localWLANServerIdentifiers = new ArrayList<SOPServerIdentifier>();
        boolean showStartBluetooth = false;

        // move identifiers in local lists
        mBluetoothPairedFound = false;
        mBluetoothDevicesFound = false;

        // Null entries are skipped in both checks below, so they never reach the displayed list.
        for (int i = 0; i < serverIdentifiers.size(); i++) {
            SOPServerIdentifier serverIdentifier = serverIdentifiers.get(i);
            if (serverIdentifier != null) {
                // Grouping uses getType(), while the StartBluetooth check below uses mHeaderType.
                // An entry with another type only affects the result through that header check.
                switch (serverIdentifiers.get(i).getType()) {
                    case BluetoothPaired:
                        // test if paired devices exists
                        mBluetoothPairedFound = true;
                        localBTPairedServerIdentifiers.add(serverIdentifier);
                        break;
                    case BluetoothFound:
                        mBluetoothDevicesFound = true;
                        localBTDiscoveredServerIdentifiers.add(serverIdentifier);
                        break;
                    case WLAN:
                        localWLANServerIdentifiers.add(serverIdentifier);
                        break;
                    default:
                        // not supported type
                }
            }

            if (serverIdentifier != null
                    && serverIdentifier.mHeaderType == SOPServerIdentifier.HeaderType.StartBluetooth) {
                showStartBluetooth = true;
            }
        }

        // sort server identifiers individually
        Collections.sort(localWLANServerIdentifiers);
        Collections.sort(localBTPairedServerIdentifiers);
        Collections.sort(localBTDiscoveredServerIdentifiers);

        // first clear and then add to global list
        mServerIdentifiers.clear();

        if (mForWlanList) {
            mServerIdentifiers = localWLANServerIdentifiers;
        }
        else {
            // When any input entry has the StartBluetooth header, the Bluetooth list shows only
            // that one row. Paired and discovered devices from the same input are then left out.
            if (showStartBluetooth) {
                // add dialog entry for enabling bluetooth
                if (!mServerIdentifiers
                        .contains(SOPServerIdentifier.HeaderType.StartBluetooth)) {
                    mServerIdentifiers
                            .add(new SOPServerIdentifier(SOPServerIdentifier.HeaderType.StartBluetooth));
                }
            } else {
                // The PairedDevice header appears only when at least one paired device exists. The
                // FoundDevices header below is always added, even with no discovered devices,
                // because getView uses it to show the searching, no-devices or missing-permission
                // text.
                if (mBluetoothPairedFound) {
                    mServerIdentifiers.add(new SOPServerIdentifier(
                            HeaderType.PairedDevice));
                }
                mServerIdentifiers.addAll(localBTPairedServerIdentifiers);

                // at the end add bluetooth entry and the newly discovered
                // bluetooth devices
                mServerIdentifiers.add(new SOPServerIdentifier(
                        HeaderType.FoundDevices));
                mServerIdentifiers.addAll(localBTDiscoveredServerIdentifiers);
            }
        }
    }

    /**
     * Returns 0 when no list was set yet, for example when only the one-argument constructor has
     * run.
     */
    @Override
    public int getCount() {
        if (mServerIdentifiers == null) {
            return 0;
        }

        return mServerIdentifiers.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    /**
     * Draws one of four kinds of row: the FoundDevices header, the PairedDevice header, the
     * StartBluetooth prompt, or a device or server entry.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A ViewHolder keeps references to children views to avoid unnecessary
        // calls
        // to findViewById() on each row.

        if (convertView == null) {
            // Passing null as the parent means the row's root layout params are not resolved
            // against the list at inflation time.
            convertView = mInflater.inflate(R.layout.signonphone_listlayout_with_image, null);

            holder = new ViewHolder();
            holder.root = convertView.findViewById(R.id.sop_list_client_root);
            // The default background is captured from each freshly inflated row. Device rows need
            // it restored because header rows paint a grey colour over it on reused views.
            mDefaultDrawable = holder.root.getBackground();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar_header);

            // Bind the data efficiently with the holder.
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView and
            // the ImageView.
            holder = (ViewHolder) convertView.getTag();

            // On a reused row, this replaces any click action left from a previous row with one
            // that does nothing. Otherwise a device row could still open settings or start
            // Bluetooth when tapped.
            holder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        SOPServerIdentifier serverIdentifier = mServerIdentifiers
                .get(position);

        // The FoundDevices header has three states. If devices were found and no search is
        // running, it shows the available-devices title. While a search is running, it shows a
        // searching text and the progress bar. Otherwise it shows a no-devices text, or the text
        // for the first missing permission.
        if ((serverIdentifier.mHeaderType != null)
                && serverIdentifier.mHeaderType == HeaderType.FoundDevices) { // Button
            // "Available
            // Devices"
            if (mBluetoothDevicesFound && !mSearchButtonClicked) {
                holder.text.setText(AppContext.mResources
                        .getString(R.string.signonphone_list_button_available_devices));
                holder.progressBar.setVisibility(View.GONE);
            } else {
                if (mSearchButtonClicked) {
                    // show progress bar
                    holder.text.setText(AppContext.mResources
                            .getString(R.string.signonphone_list_button_search_available_devices));
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    // show missing permissions
                    MissingPermission missingPermission = BluetoothPermissionHelper.sharedInstance().isAnyPermissionMissing(AppContext.mContext);

                    if (missingPermission == null) {
                        holder.text.setText(AppContext.mResources
                                .getString(R.string.signonphone_list_button_no_available_devices));
                    } else {
                        switch (missingPermission) {
                            case location:
                                holder.text.setText(AppContext.mResources
                                        .getString(R.string.signonphone_TextViewNoLocationPermission));
                                break;
                            case bluetooth:
                                holder.text.setText(AppContext.mResources
                                        .getString(R.string.signonphone_TextViewNoBluetoothPermission));
                                break;
                            case nearbyDevices:
                                holder.text.setText(AppContext.mResources
                                        .getString(R.string.signonphone_TextViewNoNerbyDevicesPermission));
                                break;
                        }

                        holder.text.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                GeneralUtils.openSystemApplicationSettings(false);
                            }
                        });
                    }

                    holder.progressBar.setVisibility(View.GONE);
                }
            }

            // The cast assumes the text view sits inside a LinearLayout in the row layout. Header
            // rows get 5 px vertical margins, while the other row kinds set them back to 0.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.text.getLayoutParams();
            params.setMargins(0, 5, 0, 5);
            holder.text.setLayoutParams(params);
            holder.icon.setVisibility(View.GONE);
            holder.text.setPadding(15, 0, 0, 0);
            holder.text.setTextColor(AppContext.mResources
                    .getColor(R.color.sop_default_button_bg));
            holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            // The opaque grey background marks header rows. It stays on a reused view until the
            // device branch puts back mDefaultDrawable.
            holder.root.setBackgroundColor(0xffcccccc);
        }
        else if ((serverIdentifier.mHeaderType != null)
                && serverIdentifier.mHeaderType == HeaderType.PairedDevice) {
            holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.text.setText(AppContext.mResources
                    .getString(R.string.signonphone_list_button_paired_devices));
            holder.progressBar.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.text.setPadding(15, 0, 0, 0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.text.getLayoutParams();
            params.setMargins(0, 5, 0, 5);
            holder.text.setLayoutParams(params);
            holder.text.setTextColor(AppContext.mResources.getColor(R.color.sop_default_button_bg));
            holder.root.setBackgroundColor(0xffcccccc);
        } else {
            // The StartBluetooth prompt is the only row whose tap calls enableBluetooth.
            if ((serverIdentifier.mHeaderType != null)
                    && serverIdentifier.mHeaderType == HeaderType.StartBluetooth) {
                holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.text.setText(AppContext.mResources
                        .getString(R.string.signonphone_list_button_start_bt));
                holder.text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        enableBluetooth();
                    }
                });
                holder.progressBar.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageBitmap(mIconBluetooth);
                holder.text.setPadding(0, 0, 15, 0);
                holder.text.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.text.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                holder.text.setLayoutParams(params);
            } else {
                // Paired devices show a paired marker drawable at the right end of the text. All
                // other entries clear it, because a reused row may still carry it.
                if (serverIdentifier.getType() == SOPServerIdentifier.ServerIdentifierType.BluetoothPaired) {
                    holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, AppContext.mResources.getDrawable(R.drawable.ic_sop_paired), null);
                } else {
                    holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                holder.text.setText(mServerIdentifiers.get(position).getDisplayName());
                holder.text.setPadding(0, 0, 15, 0);
                holder.text.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.text.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                holder.text.setLayoutParams(params);
                holder.progressBar.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);

                // The WLAN icon depends on Network.currentlyUsesEthernet() and not on the entry
                // itself, so all WLAN rows drawn while that state stays the same get the same
                // icon.
                if (mServerIdentifiers.get(position).getType() == SOPServerIdentifier.ServerIdentifierType.WLAN) {
                    boolean serverIsAccessableViaEthernet = Network
                            .currentlyUsesEthernet();

                    if (serverIsAccessableViaEthernet) {
                        holder.icon.setImageBitmap(mIconEthernet);
                    } else {
                        holder.icon.setImageBitmap(mIconWlan);
                    }
                } else {
                    holder.icon.setImageBitmap(mIconBluetooth);
                }
            }

            holder.root.setBackground(mDefaultDrawable);
        }

        return convertView;
    }

    /**
     * enable the bluetooth
     */
    private void enableBluetooth() {
        // Nothing happens unless the Bluetooth permission is given, a default adapter exists and
        // Bluetooth is off. Then the system enable request starts with request code 0, and its
        // result goes to the current activity.
        if (BluetoothPermissionHelper.sharedInstance().isBluetoothPermissionGiven(AppContext.mContext)) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();

            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                Intent intentBtEnabled = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                AppContext.mCurrentActivity.startActivityForResult(intentBtEnabled, 0);
            }
        }
    }
}
