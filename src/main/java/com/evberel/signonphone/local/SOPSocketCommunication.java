/*
 * Sends request messages over a stream-based local connection and waits for the matching framed
 * reply. callMethod gives each request a new message id and holds the instance lock; writeContent
 * sends the request through internalWriteContent, then read polls getInputStream until a complete
 * frame arrives or SOP_READ_TIMEOUT seconds pass. Each frame has a 12-byte little-endian header
 * (message id, method id, payload length) and then the payload. Partial data builds up in the
 * shared sByteBuffer between polls. internalReadMessage keeps only MethodResult frames and acts on
 * the requested method type. The class also keeps the shared sServerIdentifiers list and asks a
 * current SOPDesktopActivity to refresh its tables.
 */
package com.evberel.signonphone.local;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.widget.Toast;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPMethodType;
import com.evberel.signonphone.data.SOPLocalContent;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.ui.SOPDesktopActivity;
import com.evberel.webservice.result.GetSignTaskResult;
import com.evberel.webservice.result.SetSignTaskResultResult;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public abstract class SOPSocketCommunication extends
        SOPLocalCommunication<SOPLocalContent, SOPMethodType> {

    /**
     * Read timeout in seconds, because read multiplies it by 1000 to get milliseconds. It is
     * static, so every constructed instance overwrites the value that all instances share.
     */
    private static int SOP_READ_TIMEOUT = 25;
    /**
     * Fallback values. The constructor replaces each one with a resource value that is raised to
     * at least this default.
     */
    static int SOP_CONNECT_TIMEOUT = 30;
    static int SOP_SEARCH_SERVICE_TIMEOUT = 10;

    boolean mFindServerPending = false;

    /**
     * Starts from hard-coded defaults and loads the three resource integers. A value at or below
     * the default is lifted to it: resource 20 becomes 25, resource 40 stays 40.
     */
    protected SOPSocketCommunication() {
        int timeoutReadValue = 25;
        int timeoutConnectValue = 30;
        int timeoutSearchValue = 10;
        try {
            timeoutReadValue = AppContext.mResources
                    .getInteger(R.integer.pref_default_local_SOP_read_timeout);
            timeoutConnectValue = AppContext.mResources
                    .getInteger(R.integer.pref_default_local_SOP_connect_timeout);
            timeoutSearchValue = AppContext.mResources
                    .getInteger(R.integer.pref_default_local_SOP_search_timeout);

            if (timeoutReadValue <= 25) {
                timeoutReadValue = 25; // if timeout value is smaller than
                // default -> reset to default value
            }

            if (timeoutConnectValue <= 30) {
                timeoutConnectValue = 30; // if timeout value is smaller than
                // default -> reset to default value
            }

            if (timeoutSearchValue <= 10) {
                timeoutSearchValue = 10; // if timeout value is smaller than
                // default -> reset to default value
            }

            // The statics are written only after all three lookups succeed, so a failed lookup
            // leaves all three unchanged.
            SOP_READ_TIMEOUT = timeoutReadValue;
            SOP_CONNECT_TIMEOUT = timeoutConnectValue;
            SOP_SEARCH_SERVICE_TIMEOUT = timeoutSearchValue;
        } catch (Exception e) {
            // A resource lookup failure is logged but not rethrown, so construction still
            // succeeds.
            SIGNificantLog.w("Cannot create SOP local timeouts instances ... sticking to defaults now.");
        }
    }

    /**
     * Returns the Bluetooth adapter name, or the hardware model name if no Bluetooth
     * adapter is available.
     * @return the hostname as a string
     */
    String getHostName() {
        String hostname;
        BluetoothAdapter myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // bluetooth exists on this device use bluetooth name
        if (myBluetoothAdapter != null) {
            hostname = myBluetoothAdapter.getName();
            SIGNificantLog.d(DEBUG_TAG, "Send hostname to Client: " + hostname);
        } else {
            // no bluetooth available use hardware model name
            hostname = android.os.Build.MODEL;
        }

        return hostname;
    }

    /**
     * Removes only the first entry equal to the argument. The table refresh runs only when such an
     * entry was present; null input or a null list does nothing.
     */
    void removeServerIdentifier(SOPServerIdentifier serverIdentifier) {
        if ((null != serverIdentifier) && sServerIdentifiers != null
                && sServerIdentifiers.contains(serverIdentifier)) {
            for (int i = 0; i < sServerIdentifiers.size(); i++) {
                if (sServerIdentifiers.get(i).equals(serverIdentifier)) {
                    sServerIdentifiers.remove(i);
                    break;
                }
            }

            updateTableViews(false);
        }
    }

    /**
     * Matches on header type rather than equals, so at most one StartBluetooth entry is added
     * here. When the list is first created, no table refresh is requested.
     */
    void addStartBluetoothServerIdentifierIfMissing() {
        SOPServerIdentifier serverIdentifier = new SOPServerIdentifier(
                SOPServerIdentifier.HeaderType.StartBluetooth);
        if (null == sServerIdentifiers) {
            sServerIdentifiers = new ArrayList<>();
            sServerIdentifiers.add(serverIdentifier);
        } else {
            boolean called = false;
            for (int i = 0; i < sServerIdentifiers.size(); i++) {
                if ((null != sServerIdentifiers.get(i).mHeaderType) && sServerIdentifiers
                        .get(i).mHeaderType.equals(SOPServerIdentifier.HeaderType.StartBluetooth)) {
                    called = true;
                    break;
                }
            }

            if (!called) {
                sServerIdentifiers.add(serverIdentifier);
                updateTableViews(false);
            }
        }
    }

    /**
     * If an equal entry exists and replacement is off, only the tables are refreshed. If
     * replacement is on, the old entry is removed and the new one is appended at the end, so the
     * entry moves to the end of the list.
     */
    void addServerIdentifier(SOPServerIdentifier serverIdentifier,
                             boolean replaceInCaseOfAvailability) {
        if (null == serverIdentifier) {
            return;
        }

        if (null == sServerIdentifiers) {
            sServerIdentifiers = new ArrayList<>();
        }

        if (sServerIdentifiers.contains(serverIdentifier)) {
            if (!replaceInCaseOfAvailability) {
                updateTableViews(false);
                return;
            }

            for (int i = 0; i < sServerIdentifiers.size(); i++) {
                if (sServerIdentifiers.get(i).equals(serverIdentifier)) {
                    sServerIdentifiers.remove(i);
                    break;
                }
            }
        }

        SIGNificantLog.d(DEBUG_TAG, "addServerIdentifier: "
                + serverIdentifier.getDisplayName());

        sServerIdentifiers.add(serverIdentifier);
        updateTableViews(false);
    }

    /**
     * Acts only when the current activity is the desktop screen; for any other activity it does
     * nothing.
     */
    void stopUIRepresentationConnectingTo() {
        if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
            ((SOPDesktopActivity) AppContext.mCurrentActivity)
                    .stopUIRepresentationConnectingTo();
        }
    }

    /**
     * Returns null without reading when not connected or when internalWriteContent reports
     * failure. Otherwise it blocks in read for the reply to the same method type.
     */
    protected SOPLocalContent writeContent(SOPLocalContent content) {
        if (!mConnected) {
            stopUIRepresentationConnectingTo();
            return null;
        }

        boolean success = internalWriteContent(content);

        if (success) {
            SOPLocalContent result = read(content.getType());
            return result;
        } else {
            return null;
        }
    }

    /**
     * Polls every 300 ms until a full frame is assembled or the timeout ends. It returns the
     * interpreted reply, or null on timeout, abort or disconnect.
     */
    protected SOPLocalContent read(SOPMethodType methodType) {
        try {
            InputStream inMemory = getInputStream();
            InputStream in = null;

            // Locks on this, the same monitor callMethod holds, so Java's reentrant locking lets
            // the nested call proceed while other callers wait.
            synchronized (this) {
                in = new BufferedInputStream(inMemory);

                // Absolute deadline, for example 25 s gives now + 25000 ms.
                long timeInMs = System.currentTimeMillis() + (SOP_READ_TIMEOUT * 1000);

                while (System.currentTimeMillis() < timeInMs) {
                    if (mStopConnecting) {
                        break;
                    }

                    // While a setSignTask call is in flight, a read whose current content is not a
                    // set-result request stops early and ends in the disconnect cleanup below.
                    if (sSetSignTaskPending && !(mCurrentContent.getType().equals(SOPMethodType.MethodSetResult))) {
                        break;
                    }

                    try {
                        // first available bytes
                        int availableBytes = in.available();
                        if (availableBytes != 0) {

                            SIGNificantLog.d(
                                    DEBUG_TAG,
                                    Thread.currentThread().getName()
                                            + ": Read size available: "
                                            + availableBytes);

                            // Each chunk is sized to available() and merged into sByteBuffer
                            // below.
                            byte[] availableArray = new byte[availableBytes];
                            in.read(availableArray);

                            logNetworkMessage(Thread.currentThread().getName()
                                    + ": readData", methodType);

                            // A disconnect seen after data arrived returns null without the
                            // timeout cleanup at the end.
                            if (!mConnected) { // disconnected call
                                resetSetup();
                                return null;
                            }

                            // A chunk under 12 bytes is kept as is when nothing is buffered yet. If
                            // earlier data exists it is appended like any other chunk.
                            if (availableBytes < 12 && null == sByteBuffer) {
                                // smaller then header
                                if (null == sByteBuffer) {
                                    // no buffer available
                                    sByteBuffer = availableArray;
                                } else {
                                    // do nothing, buffer already exists and wait
                                    // for more data
                                }
                            } else {
                                // appropriate size
                                if (null == sByteBuffer) {
                                    // no buffer available
                                    sByteBuffer = availableArray;
                                } else {
                                    // buffer with earlier data exists -> append
                                    byte[] newBuff = new byte[sByteBuffer.length
                                            + availableArray.length];
                                    // Appends the new chunk after the buffered bytes. For example,
                                    // a first 5-byte chunk is stored as is and a later 8-byte
                                    // chunk takes this path, giving 13 bytes.
                                    System.arraycopy(sByteBuffer, 0, newBuff, 0, sByteBuffer.length);
                                    System.arraycopy(availableArray, 0, newBuff,
                                            sByteBuffer.length, availableArray.length);
                                    sByteBuffer = newBuff;
                                }

                                // With fewer than 12 bytes, the length field cannot be read yet.
                                if (sByteBuffer.length < 12) {
                                    // header still incomplete, wait for more data
                                    Thread.sleep(300);
                                    continue;
                                }

                                // The wrap covers the whole buffer, so absolute getInt offsets 0,
                                // 4 and 8 read the three header fields.
                                ByteBuffer header = ByteBuffer.wrap(sByteBuffer, 0,
                                        sByteBuffer.length);
                                header.order(ByteOrder.LITTLE_ENDIAN);

                                int messageId = header.getInt(0);
                                int methodId = header.getInt(4);
                                int payloadLength = header.getInt(8);

                                // A negative length cannot be satisfied, so the buffer is dropped
                                // and the loop ends, which leads to the timeout cleanup.
                                if (payloadLength < 0) {
                                    // invalid header, discard buffered data
                                    sByteBuffer = null;
                                    break;
                                }

                                // Complete when the bytes after the header cover the payload. For
                                // example, 20 buffered bytes with length 8 gives 20 - 12 = 8 >= 8,
                                // so the payload is bytes 12 to 19.
                                if (sByteBuffer.length - 12 >= payloadLength) { // msg complete
                                    byte[] payload = subArray(sByteBuffer, 12, payloadLength);

                                    // Wrapping and calling array() gives back the same payload
                                    // array.
                                    byte[] arr = ByteBuffer.wrap(payload).array();

                                    // Clears the shared buffer before returning. Any bytes beyond
                                    // this frame are dropped with it.
                                    sByteBuffer = null;
                                    return internalReadMessage(methodType, messageId, methodId, arr);
                                } else { // wait for more

                                }
                            }
                        }

                        // Pause between polls, whether or not data arrived.
                        Thread.sleep(300);

                    } catch (Exception ex) {
                        // A failure inside one poll is logged and the loop keeps going until the
                        // deadline.
                        SIGNificantLog.w(DEBUG_TAG, "read - failed in while loop", ex);
                        ex.printStackTrace();
                    }
                }
            }

        } catch (Exception ex) {
            SIGNificantLog.w(DEBUG_TAG, "read failed", ex);
            ex.printStackTrace();
        }

        // no complete result message was read
        AppContext.mCurrentActivity.runOnUiThread(() -> {
            // Runs on timeout, stop request, pending set-result break, invalid header or an outer
            // exception. It resets the connection state and reports the socket as disconnected.
            stopUIRepresentationConnectingTo();
            resetSetup();
            socketDidDisconnect();
        });

        return null;
    }

    /**
     * Builds content from the raw frame and returns it only for the request types whose reply the
     * caller consumes. All other cases return null.
     */
    private SOPLocalContent internalReadMessage(SOPMethodType methodType, int messageId, int methodId, byte[] payload) {
        SOPLocalContent content = new SOPLocalContent(messageId, methodId, payload);

        // Frames that are not result messages are ignored, so read returns null for them.
        if (content.getType() != SOPMethodType.MethodResult) {
            return null;
        }

        // When a stop was already requested, this branch does nothing and the method returns null.
        if (methodType.getValue() == SOPMethodType.MethodAuthenticate.getValue()) {
            if (!mStopConnecting) {
                // current content was the authenticate call
                if (mCurrentContent.getMsgId() != content.getMsgId()) {
                    // A mismatched id is only logged, and processing continues.
                    SIGNificantLog.e("Invalid msg id returned", null);
                }

                // Decoded with the platform default charset. Only the exact text accept counts as
                // approval.
                String responseString = new String(content.getBytes());
                boolean signaturePadEstablishConnnectionConfirmed = false;
                if (responseString.length() != 0) {
                    if (responseString.equals("accept")) {
                        signaturePadEstablishConnnectionConfirmed = true;
                    }
                }

                if (!signaturePadEstablishConnnectionConfirmed) {
                    AppContext.mCurrentActivity.runOnUiThread(() -> SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.signonphone_MsgLanConnectionRejected), Toast.LENGTH_LONG).show());
                    SIGNificantLog.d(DEBUG_TAG,
                            "Authentication request returned: " + responseString);

                    if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                        ((SOPDesktopActivity) AppContext.mCurrentActivity).mReconnectAllowed = false;
                    }

                    mStopConnecting = true;
                    mConnected = false;

                    stopUIRepresentationConnectingTo();
                } else {
                    // run GetSignTask
                    if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                        // On acceptance, the next step, fetching the sign task, is started on the
                        // UI thread.
                        AppContext.mCurrentActivity.runOnUiThread(() -> ((SOPDesktopActivity) AppContext.mCurrentActivity)
                                .startGetSignTask());
                    } else {
                        SIGNificantLog.e("Wrong activity is running!", null);
                    }
                }

                // Returned for both accept and reject, so callers read the response text
                // themselves.
                return content;
            }

        } else if (methodType.getValue() == SOPMethodType.MethodCancel.getValue()) {
            // nothing has to be done
            // do not return content here ... only result messages are returned
        } else if (methodType.getValue() == SOPMethodType.MethodDisconnect
                .getValue()) {
            // A disconnect reply clears the connection and resets setup, but still yields null.
            mConnected = false;

            resetSetup();
            stopUIRepresentationConnectingTo();
        } else if (methodType.getValue() == SOPMethodType.MethodGetTask
                .getValue()) {
            return content;
        } else if (methodType.getValue() == SOPMethodType.MethodSetResult
                .getValue()) {
            return content;
        } else if (methodType.getValue() == SOPMethodType.MethodResult
                .getValue()) {
            // nothing to do
        }

        return null;
    }

    /**
     * Returns the reply payload as text, or null when no usable reply was read. jsonParam must be
     * non-null because it is converted to bytes directly.
     */
    private String callMethod(SOPMethodType methodType, String jsonParam) {
        String result = null;

        synchronized (this) {
            // A fresh id per request lets the authenticate reply be checked against
            // mCurrentContent.
            int messageId = nextMsgId();

            SOPLocalContent content = new SOPLocalContent(messageId, methodType,
                    jsonParam.getBytes());

            SOPLocalContent resultContent = writeContent(content);
            if (resultContent != null) {
                // Decoded with the platform default charset, like the request bytes.
                result = new String(resultContent.getBytes());
            }
        }
        return result;
    }

    /**
     * Returns the peer's reply text, for example accept, or null.
     */
    String authenticate_V1(String method) {
        return callMethod(SOPMethodType.MethodAuthenticate, method);
    }

    /**
     * The reply is discarded. internalReadMessage returns null for cancel replies anyway.
     */
    public void cancelTask(String param) {
        callMethod(SOPMethodType.MethodCancel, param);
    }

    public GetSignTaskResult getSignTask(String param) {
        SIGNificantLog.d(DEBUG_TAG, Thread.currentThread().getName()
                + ": Start getSignTask");

        String result = callMethod(SOPMethodType.MethodGetTask, param);

        SIGNificantLog.d(DEBUG_TAG, Thread.currentThread().getName()
                + ": End getSignTask");

        // The result is null when no reply arrived within the read timeout.
        return GetSignTaskResult.fromJSONString(result);
    }

    public SetSignTaskResultResult setSignTask(String param) {
        SIGNificantLog.d(DEBUG_TAG, Thread.currentThread().getName()
                + ": Start setSignTask");

        // Set for the duration of the call so that concurrent reads for other method types break
        // out of their polling loop. It is cleared once callMethod returns.
        sSetSignTaskPending = true;

        String result = callMethod(SOPMethodType.MethodSetResult, param);

        sSetSignTaskPending = false;

        SIGNificantLog.d(DEBUG_TAG, Thread.currentThread().getName()
                + ": End setSignTask");

        return SetSignTaskResultResult.fromJSONString(result);
    }

    /**
     * Forwards the refresh only when the desktop screen is current.
     */
    void updateTableViews(boolean refreshLayout) {
        if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
            ((SOPDesktopActivity) AppContext.mCurrentActivity).updateTableViews(refreshLayout);
        }
    }

    @Override
    public void disconnect() {
        // Reconnect is blocked before the disconnect request is sent, so the resulting disconnect
        // handling does not trigger a new connection.
        if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
            ((SOPDesktopActivity) AppContext.mCurrentActivity).mReconnectAllowed = false;
        }

        callMethod(SOPMethodType.MethodDisconnect, "");

        // Marked disconnected whatever the peer replied, including no reply at all.
        mConnected = false;
    }

    @Override
    protected void logNetworkMessage(String prefix,
                                     SOPMethodType methodType) {
        // Each known method type logs its own name after the prefix. A type that is not listed
        // logs nothing.
        if (methodType.getValue() == SOPMethodType.MethodAuthenticate.getValue()) {
            SIGNificantLog.d(DEBUG_TAG, prefix
                    + ": MethodAuthenticate");
        } else if (methodType.getValue() == SOPMethodType.MethodDisconnect
                .getValue()) {
            SIGNificantLog.d(DEBUG_TAG, prefix
                    + ": MethodDisconnect");
        } else if (methodType.getValue() == SOPMethodType.MethodGetTask
                .getValue()) {
            SIGNificantLog.d(DEBUG_TAG, prefix
                    + ": MethodGetTask");
        } else if (methodType.getValue() == SOPMethodType.MethodSetResult
                .getValue()) {
            SIGNificantLog.d(DEBUG_TAG, prefix
                    + ": MethodSetResult");
        } else if (methodType.getValue() == SOPMethodType.MethodCancel
                .getValue()) {
            SIGNificantLog.d(DEBUG_TAG, prefix
                    + ": MethodCancel");
        } else if (methodType.getValue() == SOPMethodType.MethodResult
                .getValue()) {
            SIGNificantLog.d(DEBUG_TAG, prefix
                    + ": MethodResult");
        }
    }
}
