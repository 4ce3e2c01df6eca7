/*
 * Opens a USB accessory through Android's UsbManager and exchanges framed messages with it over
 * the accessory's file descriptor. Outgoing data is wrapped in SOPAccessoryContent and handed to
 * internalWriteContent. That path writes through getOutputStream. Incoming bytes are collected by
 * a daemon reader thread into the shared sByteBuffer and split into frames: a 12-byte
 * little-endian header holding message id, type and payload length, followed by the payload. Each
 * parsed frame goes to the registered listeners. Signature packets are built with the instance's
 * encryption object, whose AES engines exist only after exchangePublicKeys has derived a shared
 * secret. closeAccessory undoes everything openAccessory set up.
 */
package com.evberel.signonphone.local;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.DeviceInformation;
import com.evberel.signature.Packet;
import com.evberel.signonphone.SOPAccessoryType;
import com.evberel.signonphone.data.SOPAccessoryContent;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.data.accessory.AbstractAccessoryData;
import com.evberel.signonphone.data.accessory.AccessoryClickableArea;
import com.evberel.signonphone.data.accessory.ClickableAreaClickedAccessoryData;
import com.evberel.signonphone.data.accessory.DeviceInformationAccessoryData;
import com.evberel.signonphone.data.accessory.EncryptedSignaturePacketAccessoryData;
import com.evberel.signonphone.data.accessory.ExchangeEncryptionPublicKeyAccessoryData;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class SOPAccessoryCommunication extends SOPLocalCommunication<SOPAccessoryContent, SOPAccessoryType>
{
    private static final String DEBUG_TAG = "SOPAccessoryCommunication";

    /**
     * Created lazily by sharedInstance and cleared by onDestroy; a new instance also builds a new
     * SOPAccessoryCommunicationEncryption and so a new key pair.
     */
    private static SOPAccessoryCommunication sSOPAccessoryCommunication = null;

    /**
     * Both streams below wrap the descriptor returned by UsbManager.openAccessory; closeAccessory
     * closes the streams first and then this descriptor.
     */
    private ParcelFileDescriptor mFileDescriptor;
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;

    /**
     * Started by openAccessory and interrupted by closeAccessory; a reconnect creates a new thread
     * rather than reusing this one.
     */
    private AccessoryReadTimerThread mAccessoryReadThread;

    /**
     * Read and notified on the reader thread; closeAccessory empties the list, so listeners must
     * register again after each disconnect.
     */
    final ArrayList<AccessoryCommunicationDataReadListener> mAccessoryCommunicationDataReadListeners = new ArrayList<AccessoryCommunicationDataReadListener>();

    /**
     * Holds the key pair made in its constructor; exchangePublicKeys adds the shared AES keys used
     * for signature packets.
     */
    private final SOPAccessoryCommunicationEncryption mEncryption = new SOPAccessoryCommunicationEncryption();


    /**
     * private constructor to create the singleton object
     */
    private SOPAccessoryCommunication()
    {

    }

    /**
     * gets the singleton object and creates it if not existing yet
     *
     * @return retrieves the singleton object
     */
    public static SOPAccessoryCommunication sharedInstance()
    {
        if (sSOPAccessoryCommunication == null)
        {
            sSOPAccessoryCommunication = new SOPAccessoryCommunication();
        }

        return sSOPAccessoryCommunication;
    }

    /**
     * resets the static instance to null
     */
    public static void onDestroy()
    {
        // Only the static reference is dropped; closeAccessory is not called here.
        sSOPAccessoryCommunication = null;
    }


    @Override
    public void findServers()
    {
        //noop
    }

    /**
     * Function to connects to an accessory
     */
    @Override
    public void connect(SOPServerIdentifier identifier)
    {
        // Identifiers that are null, carry no accessory, or have another type are ignored without
        // any error or log.
        if (identifier != null && identifier.mAccessory != null && identifier.getType() == SOPServerIdentifier.ServerIdentifierType.Accessory)
        {

            openAccessory(identifier.mAccessory);
        }
    }


    @Override
    public void removeAll()
    {
        // nothing to remove when using local communication

    }


    @Override
    protected InputStream getInputStream()
    {
        return mInputStream;
    }

    @Override
    protected OutputStream getOutputStream()
    {
        return mOutputStream;
    }

    @Override
    protected void socketDidDisconnect()
    {
        // resetSetup is empty in this class, so a socket disconnect only leads to closeAccessory
        // through disconnect.
        resetSetup();

        disconnect();
    }


    @Override
    protected void logNetworkMessage(String description, SOPAccessoryType type)
    {
        // Types are compared by numeric value; a type not listed here produces no log line.
        if (type.getValue() == SOPAccessoryType.DeviceInformationAccessoryData.getValue())
        {
            SIGNificantLog.d(DEBUG_TAG, description + ": DeviceInformationAccessoryData");
        }
        else if (type.getValue() == SOPAccessoryType.ExchangeEncryptionPublicKeyAccessoryData.getValue())
        {
            SIGNificantLog.d(DEBUG_TAG, description + ": ExchangeEncryptionPublicKeyAccessoryData");
        }
        else if (type.getValue() == SOPAccessoryType.EncryptedSignaturePacketAccessoryData.getValue())
        {
            SIGNificantLog.d(DEBUG_TAG, description + ": EncryptedSignaturePacketAccessoryData");
        }
        else if (type.getValue() == SOPAccessoryType.ClickableAreaClickedAccessoryData.getValue())
        {
            SIGNificantLog.d(DEBUG_TAG, description + ": ClickableAreaClickedAccessoryData");
        }
    }

    /**
     * Function to disconnect the client from the current accessory
     */
    @Override
    public void disconnect()
    {
        closeAccessory();
    }

    @Override
    protected void resetSetup() {
    }


    /**
     * The caller supplies the message id, whereas the signature and clickable-area messages take a
     * fresh one from nextMsgId. Any failure is only logged, so callers are never told that a send
     * failed.
     */
    public void forwardDeviceInformation(int msgID, DeviceInformation deviceInformation)
    {
        if (deviceInformation != null)
        {
            try
            {
                internalWriteContent(new SOPAccessoryContent(msgID, SOPAccessoryType.DeviceInformationAccessoryData, new DeviceInformationAccessoryData(deviceInformation)));
            }
            catch (Throwable exception)
            {
                SIGNificantLog.w(DEBUG_TAG, "Failed to forward device information to accessory:", exception);
            }

        }
    }

    public void forwardSignaturePacket(Packet packet)
    {
        if (packet != null)
        {
            try
            {
                // The packet data is built with mEncryption, so exchangePublicKeys must have
                // completed first for the shared AES keys to exist.
                internalWriteContent(new SOPAccessoryContent(nextMsgId(), SOPAccessoryType.EncryptedSignaturePacketAccessoryData, new EncryptedSignaturePacketAccessoryData(packet, mEncryption)));
            }
            catch (Throwable exception)
            {
                SIGNificantLog.w(DEBUG_TAG, "Failed to forward encrypted signature packet to accessory:", exception);
            }

        }
    }

    public void forwardClickableAreaClicked(AccessoryClickableArea clickableArea)
    {
        if (clickableArea != null)
        {
            try
            {
                internalWriteContent(new SOPAccessoryContent(nextMsgId(), SOPAccessoryType.ClickableAreaClickedAccessoryData, new ClickableAreaClickedAccessoryData(clickableArea)));
            }
            catch (Throwable exception)
            {
                SIGNificantLog.w(DEBUG_TAG, "Failed to forward clickable area to accessory:", exception);
            }

        }
    }

    /**
     * x and y are the peer's public-key coordinates as unsigned big-endian bytes. The reply
     * carrying our own key reuses the incoming msgID.
     */
    public void exchangePublicKeys(int msgID, byte[] x, byte[] y)
    {
        if (mEncryption != null)
        {
            try
            {
                // exchangePublicKey logs and swallows its own errors, so the reply below is still
                // sent when no shared secret could be derived.
                mEncryption.exchangePublicKey(x, y);

                // Holds empty arrays if key generation failed in the encryption constructor.
                Pair<byte[], byte[]> keys = mEncryption.getPublicKey();
                internalWriteContent(new SOPAccessoryContent(msgID, SOPAccessoryType.ExchangeEncryptionPublicKeyAccessoryData, new ExchangeEncryptionPublicKeyAccessoryData(keys.first, keys.second)));
            }
            catch (Throwable exception)
            {
                SIGNificantLog.w(DEBUG_TAG, "Failed to exchange public keys with accessory:", exception);
            }
        }
    }


    /**
     * Function to open the accessory object
     *
     * @param accessory The accessory object, which is selected
     */
    private void openAccessory(UsbAccessory accessory)
    {
        try
        {

            if (accessory != null)
            {
                // Relies on AppContext.mContext already being set.
                final UsbManager usbManager = (UsbManager) AppContext.mContext.getSystemService(Context.USB_SERVICE);

                // A null result means the accessory could not be opened, for example when
                // permission is missing; the else branch then resets all state.
                mFileDescriptor = usbManager.openAccessory(accessory);

                if (mFileDescriptor != null)
                {

                    final FileDescriptor fileDescriptor = mFileDescriptor.getFileDescriptor();

                    mInputStream = new FileInputStream(fileDescriptor);
                    mOutputStream = new FileOutputStream(fileDescriptor);

                    // Must be set before the thread starts, because run checks mConnected only
                    // once, on entry.
                    mConnected = true;
                    mStopConnecting = false;

                    // Names the thread after the accessory model; the thread is a daemon, so it
                    // does not keep the process alive.
                    mAccessoryReadThread = new AccessoryReadTimerThread(accessory.getModel());
                    mAccessoryReadThread.start();
                }
                else
                {

                    closeAccessory();
                }

            }
        }
        catch (Exception e)
        {
            // Any exception during opening, such as a missing USB service, resets all state, so no
            // half-open streams remain.
            closeAccessory();
        }

    }

    /**
     * Function to close the connection
     */
    private void closeAccessory()
    {
        //restore accessory to new state
        if (mInputStream != null)
        {
            try
            {
                // Close errors are ignored so the remaining resources are still released.
                mInputStream.close();
            }
            catch (IOException e)
            {
                /* noop */
            }

            mInputStream = null;
        }

        if (mOutputStream != null)
        {
            try
            {
                mOutputStream.close();
            }
            catch (IOException e)
            {
                /* noop */
            }

            mOutputStream = null;
        }

        if (mFileDescriptor != null)
        {
            try
            {
                mFileDescriptor.close();
            }
            catch (IOException e)
            {
                /* noop */
            }

            mFileDescriptor = null;
        }

        if (mAccessoryReadThread != null)
        {
            // The reader checks its interrupt flag only after a read returns, or after a read
            // throws and sets bytesRead to -1.
            mAccessoryReadThread.interrupt();
        }

        mConnected = false;
        mStopConnecting = true;
        // Dropping buffered bytes means the next connection starts parsing at a header boundary
        // and not in the middle of an old frame.
        sByteBuffer = null;

        if (mAccessoryCommunicationDataReadListeners != null)
        {
            mAccessoryCommunicationDataReadListeners.clear();
        }
    }

    /**
     * Null and already-registered listeners are ignored, so each listener is called at most once
     * per message.
     */
    public void addAccessoryCommunicationDataReadListener(AccessoryCommunicationDataReadListener accessoryCommunicationDataReadListener)
    {
        if (mAccessoryCommunicationDataReadListeners != null && accessoryCommunicationDataReadListener != null)
        {
            if (!mAccessoryCommunicationDataReadListeners.contains(accessoryCommunicationDataReadListener))
            {
                mAccessoryCommunicationDataReadListeners.add(accessoryCommunicationDataReadListener);
            }
        }
    }

    /**
     * Returns true only if the listener was registered and has now been removed.
     */
    public boolean removeAccessoryCommunicationDataReadListener(AccessoryCommunicationDataReadListener accessoryCommunicationDataReadListener)
    {
        if (mAccessoryCommunicationDataReadListeners != null && accessoryCommunicationDataReadListener != null)
        {
            return mAccessoryCommunicationDataReadListeners.remove(accessoryCommunicationDataReadListener);
        }

        return false;
    }

    public interface AccessoryCommunicationDataReadListener
    {
        /**
         * Receives the frame's message id and the payload already parsed by
         * SOPAccessoryContent.toAccessoryData.
         */
        public abstract <TAccessoryData extends AbstractAccessoryData> void onAccessoryCommunicationDataRead(int msgId, TAccessoryData accessoryData);
    }


    /**
     * worker thread for reading the incoming accessory data
     */
    class AccessoryReadTimerThread extends Thread
    {

        AccessoryReadTimerThread(String threadName)
        {
            super(AccessoryReadTimerThread.class.getName() + "_" + threadName);
            setDaemon(true);
        }

        @Override
        public void run()
        {
            // If not connected at start, the thread ends at once without reading.
            if (mConnected == true)
            {
                // A single read returns at most 16384 bytes; larger frames arrive over several
                // reads and are joined in sByteBuffer.
                byte[] readBytes = new byte[16384];
                int bytesRead = 0;

                do
                {
                    try
                    {
                        // read returns -1 at end of stream, which ends the loop.
                        bytesRead = getInputStream().read(readBytes);
                    }
                    catch (InterruptedIOException readTimeout)
                    {
                        // In a do-while, continue jumps to the loop condition, so a timeout just
                        // retries while bytesRead keeps its last value.
                        continue;
                    }
                    catch (Exception exception)
                    {
                        SIGNificantLog.w(DEBUG_TAG, "Failed to read data from accessory:", exception);

                        // Forces the loop condition to fail, so the thread ends after any other
                        // read error.
                        bytesRead = -1;
                        continue;
                    }

                    SIGNificantLog.d(DEBUG_TAG, Thread.currentThread().getName() + ": Read size available: " + bytesRead);

                    // Appends the new chunk; for example, 10 buffered bytes plus a 6-byte read
                    // give a new 16-byte buffer.
                    if (bytesRead > 0)
                    {
                        if (SOPAccessoryCommunication.this.sByteBuffer == null)
                        {
                            SOPAccessoryCommunication.this.sByteBuffer = new byte[bytesRead]; /* increase the array to the amount of data */
                            System.arraycopy(readBytes, 0, SOPAccessoryCommunication.this.sByteBuffer, 0, bytesRead);
                        }
                        else
                        {
                            byte[] newByteBuffer = new byte[SOPAccessoryCommunication.this.sByteBuffer.length + bytesRead]; /* increase the array to the previous length and the amount of data */

                            /* copy the old data */
                            System.arraycopy(SOPAccessoryCommunication.this.sByteBuffer, 0, newByteBuffer, 0, SOPAccessoryCommunication.this.sByteBuffer.length);
                            /* copy the new data */
                            System.arraycopy(readBytes, 0, newByteBuffer, SOPAccessoryCommunication.this.sByteBuffer.length, bytesRead);

                            SOPAccessoryCommunication.this.sByteBuffer = newByteBuffer;
                        }
                    }

                    //determine how much data we need to read now
                    while (SOPAccessoryCommunication.this.sByteBuffer != null && SOPAccessoryCommunication.this.sByteBuffer.length >= 12)
                    {
                        // Bytes 0-3 hold the message id, 4-7 the type and 8-11 the payload length,
                        // all little-endian; the enclosing loop extracts every complete frame
                        // already buffered.
                        final ByteBuffer wrapped = ByteBuffer.wrap(SOPAccessoryCommunication.this.sByteBuffer, 0, SOPAccessoryCommunication.this.sByteBuffer.length);
                        wrapped.order(ByteOrder.LITTLE_ENDIAN);

                        final int payloadLength = wrapped.getInt(8);

                        // A negative length cannot be resynchronised, so all buffered bytes are
                        // dropped.
                        if (payloadLength < 0)
                        {
                            SOPAccessoryCommunication.this.sByteBuffer = null;
                            break; /* invalid header, discard the buffered data */
                        }

                        // Example: with 30 buffered bytes and payloadLength 16, 18 payload bytes
                        // are present, so one 28-byte frame is taken and 2 bytes remain; with
                        // payloadLength 20 the loop breaks to wait for more data.
                        if (SOPAccessoryCommunication.this.sByteBuffer.length - 12 >= payloadLength)
                        {
                            final int msgId = wrapped.getInt(0);
                            final int accessoryType = wrapped.getInt(4);

                            // The payload is the payloadLength bytes that follow the 12-byte
                            // header.
                            byte[] payload = ByteBuffer.wrap(subArray(SOPAccessoryCommunication.this.sByteBuffer, 12, payloadLength)).array();

                            if (SOPAccessoryCommunication.this.sByteBuffer.length - (12 + payloadLength) == 0)
                            {
                                SOPAccessoryCommunication.this.sByteBuffer = null;
                            }
                            else
                            {
                                // Leftover bytes are kept as the start of the next frame.
                                SOPAccessoryCommunication.this.sByteBuffer = ByteBuffer.wrap(subArray(SOPAccessoryCommunication.this.sByteBuffer, 12 + payloadLength, SOPAccessoryCommunication.this.sByteBuffer.length - (12 + payloadLength))).array();
                            }

                            // An unknown type value yields null and the frame is discarded, since
                            // its bytes were already removed from the buffer.
                            SOPAccessoryType mediaBrowserServiceType = SOPAccessoryType.fromValue(accessoryType);

                            if (mediaBrowserServiceType != null)
                            {
                                SOPAccessoryContent mediaBrowserServiceContent = new SOPAccessoryContent(msgId, mediaBrowserServiceType, payload);

                                if (SOPAccessoryCommunication.this.mAccessoryCommunicationDataReadListeners != null)
                                {
                                    try
                                    {
                                        // Parse errors, and also exceptions thrown by a listener,
                                        // are caught below; in the listener case the remaining
                                        // listeners miss this frame, but the reader keeps running.
                                        AbstractAccessoryData accessoryData = mediaBrowserServiceContent.toAccessoryData();

                                        if (accessoryData != null)
                                        {
                                            for (AccessoryCommunicationDataReadListener currentAccessoryCommunicationDataReadListener : SOPAccessoryCommunication.this.mAccessoryCommunicationDataReadListeners)
                                            {
                                                if (currentAccessoryCommunicationDataReadListener != null)
                                                {
                                                    currentAccessoryCommunicationDataReadListener.onAccessoryCommunicationDataRead(msgId, accessoryData);
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        SIGNificantLog.e(DEBUG_TAG, Thread.currentThread().getName() + ": Read accessory data (msgID: '" + msgId + "'), but failed to parse: ", e);
                                    }
                                }
                            }
                        }
                        else
                        {
                            break; /* wait until the rest of data arrived */
                        }
                    }
                }
                while (bytesRead != -1 && !this.isInterrupted());
            }
        }
    }
}
