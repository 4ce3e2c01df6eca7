/*
 * Provides the shared base for local transports: the static list of known servers, the connected
 * and stop flags, and a framed message writer. internalWriteContent sends a 12-byte header of
 * message id, type and body size followed by the body over the stream a subclass supplies, and
 * remembers the content sent. Subclasses supply the streams, discovery, connect, disconnect and
 * reset steps.
 */
package com.evberel.signonphone.local;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.ISOPType;
import com.evberel.signonphone.data.AbstractSOPLocalContent;
import com.evberel.signonphone.data.SOPServerIdentifier;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class SOPLocalCommunication<TContent extends AbstractSOPLocalContent<TType>, TType extends ISOPType>
{
   protected static String DEBUG_TAG = "SOPLocalCommunication";
   public static List<SOPServerIdentifier> sServerIdentifiers;
   boolean mConnected;
   static byte[] sByteBuffer;
   protected TContent mCurrentContent;
   protected static boolean sSetSignTaskPending;
   private int mNextMsgId;

   public boolean mStopConnecting;

   SOPLocalCommunication()
   {
      mStopConnecting = false;
   }

   protected int nextMsgId()
   {
      // Ids run from 1 to 999 and then wrap; starting from 0 the first id is 1, and after 999 the
      // counter reaches 1000 and is set back to 1.
      mNextMsgId++;
      if (mNextMsgId >= 1000)
      {
         mNextMsgId = 1;
      }
      return mNextMsgId;
   }

   protected boolean internalWriteContent(TContent content)
   {
      // Returns false without touching the stream while not connected, while a stop is requested,
      // when no stream exists, or when writing throws.
      if (!mConnected)
      {
         return false;
      }

      byte[] bytes = content.getBytes();
      int msgId = content.getMsgId();

      int type = content.getType().getValue();
      int size = bytes.length;

      try
      {
         if (!mStopConnecting)
         {
            OutputStream localOutputStream = getOutputStream();
            if (localOutputStream == null)
            {
               return false;
            }
            // Holding the instance lock keeps the header and body of one message from interleaving
            // with another thread's write.
            synchronized (SOPLocalCommunication.this)
            {
               OutputStream realOutputStream = new BufferedOutputStream(
                  localOutputStream);
               // Header: msgId, type and size, each as 4 little-endian bytes
               byte[] theByte = new byte[4 * 3];

               // For example, msgId 5, type 2 and a 300-byte body give 05 00 00 00, 02 00 00 00
               // and 2C 01 00 00, since 300 is 0x12C.
               for (int q = 0; q < 4; q++)
               {
                  int shiftval = 8 * q;
                  theByte[q] = (byte) (msgId >> shiftval);
                  theByte[q + 4] = (byte) (type >> shiftval);
                  theByte[q + 8] = (byte) (size >> shiftval);
               }

               realOutputStream.write(theByte);

               realOutputStream.write(bytes);
               realOutputStream.flush();
            }

            mCurrentContent = content;

            logNetworkMessage(Thread.currentThread().getName() + ": writeContent",
               content.getType());
            SIGNificantLog.d(DEBUG_TAG, Thread.currentThread().getName() + ": Start read");

            return true;
         }
      }
      catch (Exception e)
      {
         SIGNificantLog.w(DEBUG_TAG, "internalWriteContent failed", e);
         e.printStackTrace();
         return false;
      }
      return false;
   }

   /**
    * This method will log the incoming/outgoing RemoteObject
    */
   protected abstract void logNetworkMessage(String message, TType remoteObject);

   protected byte[] subArray(byte[] input, int startIndex, int length)
   {
      byte sub[] = new byte[length];

      // Positions past the end of input are skipped by the swallowed exception and stay 0; for
      // example, a 4-byte input with startIndex 2 and length 4 gives input[2], input[3], 0, 0.
      for (int i = startIndex; i < startIndex + length; i++)
      {
         try
         {
            sub[i - startIndex] = input[i];
         }
         catch (Exception e)
         {
         }
      }

      return sub;
   }

   abstract public void removeAll();

   abstract public void findServers();

   abstract public void connect(SOPServerIdentifier touchedPosition);

   protected abstract void socketDidDisconnect();

   abstract public void disconnect();

   abstract protected void resetSetup();

   public boolean isConnected()
   {
      return mConnected;
   }

   abstract protected InputStream getInputStream() throws IOException;

   abstract protected OutputStream getOutputStream() throws IOException;

}
