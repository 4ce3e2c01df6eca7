/*
 * Provides the Bluetooth transport for the sign-on-phone connection as one lazily created shared
 * instance. Bonded devices are listed as servers, discovery and bond changes are handled by a
 * single broadcast receiver, and pairing or unpairing goes through reflection. connect starts a
 * worker thread that finds the bonded device and lets doConnect open an RFCOMM socket, retry and
 * authenticate; the socket's streams then come from the getInputStream/getOutputStream overrides.
 * It shares with its base class the server list, the pending, connected and stop flags and the
 * byte buffer, which resetSetup clears on failure or disconnect.
 */
package com.evberel.signonphone.local;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.ui.SOPCaptureSignature;
import com.evberel.ui.SOPDesktopActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings("CallToPrintStackTrace")
public class SOPBluetoothCommunication extends SOPSocketCommunication {
    static String DEBUG_TAG = "SOPBluetoothCommunication";
    /**
     * Used both for the first socket and for every reopened socket in doConnect, so the peer must
     * offer a service record under this same UUID.
     */
    private static final UUID BLUETOOTH_SPP_UUID = UUID.fromString("9E056B0A-9D79-40ED-9F44-6C8D11BEC18A");
    /**
     * Volatile because doConnect assigns it on the connect worker thread, while resetSetup can
     * close it from the UI thread.
     */
    private volatile BluetoothSocket mBluetoothSocket = null;
    BluetoothAdapter mBluetoothAdapter = null;
    private static SOPBluetoothCommunication sSOPBluetoothCommunication;

    private SOPBluetoothCommunication() {
    }

    /**
     * Builds the instance on first call and keeps it until onDestroy drops the reference; the next
     * call after that gets a new object with no adapter set.
     */
    public static SOPBluetoothCommunication sharedInstance() {
        if (sSOPBluetoothCommunication == null) {
            sSOPBluetoothCommunication = new SOPBluetoothCommunication();
        }
        return sSOPBluetoothCommunication;
    }

    public static void onDestroy() {
        sSOPBluetoothCommunication = null;
    }

    @Override
    public void findServers() {
        SIGNificantLog.d(DEBUG_TAG, "findServers: start");
        // Guards against re-entry, but the flag is cleared again at the end of this same call, and
        // also by stopDiscovery and resetSetup.
        if (mFindServerPending) {
            SIGNificantLog.d(DEBUG_TAG, "findServers: already started");
            return;
        }
        mFindServerPending = true;
        if (sServerIdentifiers == null) {
            sServerIdentifiers = new ArrayList<>();
        }

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // Find paired devices
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // If there are paired devices
            if (pairedDevices.size() > 0) {
                // add all paired devices to local server identifier list.
                for (BluetoothDevice device : pairedDevices) {
                    // Each bonded device is wrapped with the second constructor argument true,
                    // marking it paired, and is added with the paired flag as well.
                    addServerIdentifier(new SOPServerIdentifier(device, true), true);
                }
            }
        } else {
            // When there is no adapter or it is switched off, the list is left unchanged and the
            // user is asked to turn Bluetooth on (request code 0), so findServers must run again
            // afterwards.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            AppContext.mCurrentActivity.startActivityForResult(enableBtIntent, 0);
        }
        mFindServerPending = false;
    }

    /**
     * Cancels any running discovery and detaches the receiver; the exception is swallowed because
     * unregisterReceiver throws when the receiver is not currently registered. doConnect also
     * calls this before each blocking connect.
     */
    public void stopDiscovery(boolean updateTables) {
        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null) {
            try {
                mBluetoothAdapter.cancelDiscovery();
                AppContext.mCurrentActivity.unregisterReceiver(mActionFoundReceiver);
            } catch (Exception ignore) { }
        }
        mFindServerPending = false;
        if (updateTables) updateTableViews(true);
        if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
            ((SOPDesktopActivity) AppContext.mCurrentActivity).stopSearchingDevices();
        }
    }

    public boolean searchAvailableDevices() {
        // Stopping first cancels an earlier scan and unregisters the receiver, so it is not
        // registered twice by the call below.
        stopDiscovery(false);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported or turned off
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // A StartBluetooth placeholder means an earlier search ran with Bluetooth off; once
            // Bluetooth works, the whole list, paired entries included, is cleared. The clear is
            // posted to the UI thread, so it runs after the current UI task.
            synchronized (this) {
                if (sServerIdentifiers != null && !sServerIdentifiers.isEmpty()) {
                    for (SOPServerIdentifier identifier: sServerIdentifiers) {
                        if (identifier != null && identifier.mHeaderType != null
                                    && identifier.mHeaderType.equals(SOPServerIdentifier.HeaderType.StartBluetooth)) {
                            AppContext.mCurrentActivity.runOnUiThread(() -> sServerIdentifiers.clear());
                            break;
                        }
                    }
                }
            }

            // Register the BroadcastReceiver
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // DISCOVERY_STARTED is registered, but the receiver takes no action for it.
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            AppContext.mCurrentActivity.registerReceiver(mActionFoundReceiver, filter);

            // Discovery is asynchronous: found devices arrive later as ACTION_FOUND, and true is
            // returned without checking whether the scan really started.
            mBluetoothAdapter.startDiscovery(); // Start the discovery
            return true;
        }
        // Adapter missing or off: a placeholder entry is added, which the next search with
        // Bluetooth on clears.
        addStartBluetoothServerIdentifierIfMissing();
        return false;
    }

    // Create a BroadcastReceiver for ACTION_FOUND
    final BroadcastReceiver mActionFoundReceiver = new BroadcastReceiver() {
        // One receiver serves discovery (registered in searchAvailableDevices) and bonding
        // (registered in the pair and unpair requests). Each final event unregisters it.
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                SOPServerIdentifier serverIdentifier = new SOPServerIdentifier(bluetoothDevice, false);
                // Discovered devices are added only when the identifier constructor marks them
                // valid; all others are dropped.
                if(serverIdentifier.mValidServiceIdentifier) {
                    addServerIdentifier(serverIdentifier, false);
                }
            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                    ((SOPDesktopActivity) AppContext.mCurrentActivity).stopSearchingDevices();
                }
                try {
                    // Discovery has ended, so the receiver is detached; this may already have
                    // happened in stopDiscovery, hence the swallowed exception.
                    AppContext.mCurrentActivity.unregisterReceiver(mActionFoundReceiver);
                } catch (Exception ignore) { }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // -1 is the fallback when the extra is missing. It matches neither branch, just
                // like BOND_BONDING, so the receiver stays registered until the bond reaches a
                // final state.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                SIGNificantLog.d(DEBUG_TAG, "Bond state changed to " + String.valueOf(state));
                if (state == BluetoothDevice.BOND_BONDED) {
                    if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                        ((SOPDesktopActivity) AppContext.mCurrentActivity).stopSearchingDevices();
                    }
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    SOPServerIdentifier serverIdentifier = new SOPServerIdentifier(bluetoothDevice, true);
                    // The newly bonded device is added again as a paired entry.
                    addServerIdentifier(serverIdentifier, true);
                    try {
                        AppContext.mCurrentActivity.unregisterReceiver(mActionFoundReceiver);
                    } catch (Exception ignore) { }
                } else if (state == BluetoothDevice.BOND_NONE) {
                    if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                        ((SOPDesktopActivity) AppContext.mCurrentActivity).stopSearchingDevices();
                    }
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    SOPServerIdentifier serverIdentifier = new SOPServerIdentifier(bluetoothDevice, false);
                    // The identifier is rebuilt from the unbonded device so that
                    // removeServerIdentifier can match the stored entry.
                    removeServerIdentifier(serverIdentifier);
                    try {
                        AppContext.mCurrentActivity.unregisterReceiver(mActionFoundReceiver);
                    } catch (Exception ignore) { }
                }
            }
        }
    };

    /**
     * Registers for bond state changes before starting the bond, so the outcome cannot arrive
     * before the receiver is listening. Any failure shows the cannot-pair dialog, but only on the
     * desktop screen; this includes a null device or a missing method.
     */
    public void sendPairRequest(SOPServerIdentifier serverIdentifier) {
        IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        AppContext.mCurrentActivity.registerReceiver(mActionFoundReceiver, intent);
        try {
            Class<?> class1 = Class.forName("android.bluetooth.BluetoothDevice");
            Method createBondMethod = class1.getMethod("createBond");
            createBondMethod.invoke(serverIdentifier.mBluetoothDevice);
        } catch (Exception e) {
            if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_SIGNONPHONE_CANNOT_PAIR);
            }
        }
    }

    /**
     * Mirrors sendPairRequest but calls removeBond; the resulting BOND_NONE event removes the
     * entry from the list.
     */
    public void sendUnPairRequest(SOPServerIdentifier serverIdentifier) {
        IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        AppContext.mCurrentActivity.registerReceiver(mActionFoundReceiver, intent);
        try {
            Class<?> class1 = Class.forName("android.bluetooth.BluetoothDevice");
            Method removeBondMethod = class1.getMethod("removeBond");
            removeBondMethod.invoke(serverIdentifier.mBluetoothDevice);
        } catch (Exception e) {
            if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_SIGNONPHONE_CANNOT_UNPAIR);
            }
        }
    }

    /**
     * Returns the connection to its idle state: flags off, socket closed, and the byte buffer
     * dropped so no partial data survives into the next session. An open signature screen is
     * closed as well.
     */
    @Override
    protected void resetSetup() {
        mFindServerPending = false;
        mConnected = false;
        closeBluetoothSocket();
        sByteBuffer = null;
        if (AppContext.mCurrentActivity instanceof SOPCaptureSignature) {
            ((SOPCaptureSignature) AppContext.mCurrentActivity).closeSignatureView();
        }
    }

    /**
     * Keeps only entries that are neither BluetoothFound nor BluetoothPaired, in a new list. For
     * example, given one found, one paired and one entry of another type, the result holds only
     * the third.
     */
    @Override
    public void removeAll() {
        if (sServerIdentifiers == null) {
            return;
        }
        List<SOPServerIdentifier> tmp = new ArrayList<>();
        for (int i = 0; i < sServerIdentifiers.size(); i++) {
            if (sServerIdentifiers.get(i).getType() != SOPServerIdentifier.ServerIdentifierType.BluetoothFound &&
                    sServerIdentifiers.get(i).getType() != SOPServerIdentifier.ServerIdentifierType.BluetoothPaired) {
                tmp.add(sServerIdentifiers.get(i));
            }
        }
        sServerIdentifiers = tmp;
    }

    @Override
    public void connect(final SOPServerIdentifier serverIdentifier) {
        // Runs on a worker thread because the socket connect in doConnect blocks until it succeeds
        // or fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only logs this; the connect attempt still goes ahead.
                if (mConnected) {
                    SIGNificantLog.d(DEBUG_TAG, "connect: Already connected");
                }
                if (mBluetoothAdapter == null) {
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    // find service with given serviceIdentifier and connect to it
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice device : pairedDevices) {
                            SOPServerIdentifier tmp_si = new SOPServerIdentifier(device, true);
                            // The requested identifier must match a currently bonded device. It is
                            // saved to file before connecting, and doConnect then runs on this
                            // same worker thread.
                            if (tmp_si.equals(serverIdentifier)) {
                                SOPFileHandler.saveServiceIdentifierToFile(tmp_si);
                                doConnect(tmp_si);
                                return;
                            }
                        }
                    }
                    // did not find identifier, e.g. not paired (so reset and stop connecting to)
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetSetup();
                            stopUIRepresentationConnectingTo();
                            if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                                AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_SIGNONPHONE_DEVICE_NOT_PAIRED);
                            }
                        }
                    });
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    AppContext.mCurrentActivity.startActivityForResult(enableBtIntent, 0);
                }
            }
        }).start();
    }

    /**
     * Loops until mStopConnecting is set. Each round makes up to five attempts with a one-second
     * pause after every IOException, then shows the problem solver and starts a new round. For
     * example, five failed connects take at least five seconds of sleeping plus the connect
     * timeouts before the problem solver appears.
     */
    void doConnect(SOPServerIdentifier serverIdentifier) {
        while (!mStopConnecting) {
            // try to connect up to five times before showing the problem solver
            int cnt = 5;
            while (cnt != 0) {
                try {
                    mBluetoothSocket = serverIdentifier.mBluetoothDevice.createRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID);
                    String result = null;
                    // result stays null until authentication has run. The answer "Reconnect" makes
                    // the loop reopen the socket and authenticate again; any other answer ends the
                    // loop.
                    while (!mStopConnecting && (result == null || result.equals("Reconnect"))) {
                        if (result != null && result.equals("Reconnect")) {
                            SIGNificantLog.d(DEBUG_TAG, "DoConnect again by reopening socket");
                            // The old socket is closed before a new one replaces it, so the
                            // reference never points to an abandoned open socket.
                            mBluetoothSocket.close();
                            mBluetoothSocket = serverIdentifier.mBluetoothDevice
                                    .createRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID);
                        }
                        if (!mBluetoothSocket.isConnected()) {
                            // if discovery in progress, stop discovery to make connecting faster!
                            stopDiscovery(false);
                            // This is a blocking call and will only return on a successful connection or an exception
                            mBluetoothSocket.connect();
                        }
                        SIGNificantLog.d(DEBUG_TAG, "isConnected: " + mBluetoothSocket.isConnected());
                        // connect throws on failure, so in normal flow this is true and
                        // authentication sends this device's host name.
                        if (mBluetoothSocket.isConnected()) {
                            mConnected = true;
                            result = authenticate_V1(getHostName());
                        }
                    }
                    // Reached after authentication ends or when stopping is requested inside the
                    // loop. This path returns without calling resetSetup.
                    return;
                } catch (IOException e) {
                    // An IOException from create, close or connect counts as one failed attempt;
                    // the socket is closed before the pause and the next try.
                    closeBluetoothSocket();
                    cnt--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    SIGNificantLog.w(DEBUG_TAG, "Cannot connect to bluetooth device, maybe try again!", e);
                }
            }
            if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                ((SOPDesktopActivity) AppContext.mCurrentActivity).showProblemSolver(false);
            }
        }
        // Only reached when mStopConnecting is seen at the top of the outer loop.
        resetSetup();
    }

    @Override
    protected InputStream getInputStream() throws IOException {
        // Valid only after doConnect has created the socket; before that the field is null.
        return mBluetoothSocket.getInputStream();
    }

    @Override
    protected OutputStream getOutputStream() throws IOException {
        return mBluetoothSocket.getOutputStream();
    }

    @Override
    protected void socketDidDisconnect() {
        resetSetup();
        stopUIRepresentationConnectingTo();
        closeBluetoothSocket();
        if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
            if (((SOPDesktopActivity) AppContext.mCurrentActivity).mReconnectAllowed) {
                ((SOPDesktopActivity) AppContext.mCurrentActivity).onConnectClicked();
            }
        }
    }

    /**
     * mConnected is cleared first, so it is false even if closing throws. Both streams are closed
     * before the socket, and the reference is kept, so later checks see a closed socket rather
     * than null.
     */
    public void closeBluetoothSocket(){
        try {
            mConnected = false;
            if (mBluetoothSocket != null) {
                mBluetoothSocket.getInputStream().close();
                mBluetoothSocket.getOutputStream().close();
                mBluetoothSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
