/*
 * Finds sign-on-phone servers on the local network and opens a TCP connection to a chosen one.
 * findServers runs two searches at once: one thread listens on a multicast UDP group for
 * announcement datagrams, another browses DNS-SD through NsdManager, and both add valid results to
 * the shared sServerIdentifiers list through addServerIdentifier. connect clears the WLAN entries,
 * starts a search, polls the list until the requested identifier appears and hands it to
 * doConnect, which opens the socket and repeats authentication while the server answers
 * "Reconnect". One shared instance holds the sockets, and socketDidDisconnect and resetSetup tear
 * them down, after which a new connect may start.
 */
package com.evberel.signonphone.local;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.ui.SOPCaptureSignature;
import com.evberel.ui.SOPDesktopActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class SOPLanCommunication extends SOPSocketCommunication
{
	static String DEBUG_TAG = "SOPLanCommunication";

   private static final String SOP_SERVICE_TYPE = "_sop._tcp.";
   private static final String SOP_MULTICAST_IP = "224.5.6.7"; // D-Class
                                                               // multicast
                                                               // 224.0.0.0-
                                                               // 239.255.255.255
   private static final int SOP_UDP_PORT = 5042;

   /**
    * Replaced on each findServers call, so stopServiceDiscovery must run before it is replaced,
    * while it still holds the listener that started the running discovery.
    */
   NsdManager.DiscoveryListener mDiscoveryListener;
   /**
    * Open only while findServers listens; closeUdpConnection and resetSetup close it and set it
    * back to null.
    */
   MulticastSocket mClientSocket = null;
   /**
    * Created by doConnect; getInputStream and getOutputStream read from it, so doConnect must run
    * before any stream is requested.
    */
   private Socket mTCPSocket;
   NsdManager mNsdManager = null;

   

   
   private static SOPLanCommunication sSOPLanCommunication;

   private SOPLanCommunication()
   {
      super();

   }

   /**
    * Creates the instance on the first call; after onDestroy clears it, the next call builds a
    * fresh instance with its own sockets and flags.
    */
   public static SOPLanCommunication sharedInstance()
   {
      if (sSOPLanCommunication == null)
      {
         sSOPLanCommunication = new SOPLanCommunication();
      }
      return sSOPLanCommunication;
   }

   public static void onDestroy()
   {
      sSOPLanCommunication = null;
   }

   @Override
   public void findServers()
   {
      new Thread(new Runnable() {

         @Override
         public void run()
         {
        	SIGNificantLog.d(DEBUG_TAG, "findServers: start");
            // The flag stays set until closeUdpConnection or resetSetup clears it, so a second
            // call during a running UDP search returns here and the listener thread is not started
            // twice.
            if (mFindServerPending)
            {
            	SIGNificantLog.d(DEBUG_TAG, "findServers: already started");
               return;
            }
            mFindServerPending = true;
            if (sServerIdentifiers == null)
            {
               sServerIdentifiers = new ArrayList<SOPServerIdentifier>();
            }
            WifiManager.MulticastLock lock = null;
            try
            {
               // Keep a socket open to listen to all the UDP trafic that is
               // destined for this port
               mClientSocket = new MulticastSocket(SOP_UDP_PORT);
               // receive blocks for at most SOP_CONNECT_TIMEOUT seconds; when no datagram arrives
               // in that time it throws, the empty catch swallows it, and the finally releases the
               // lock and closes the socket, ending the UDP search early.
               mClientSocket.setSoTimeout(SOP_CONNECT_TIMEOUT * 1000);

               mClientSocket.joinGroup(InetAddress.getByName(SOP_MULTICAST_IP));

               final WifiManager manager = (WifiManager) AppContext.mCurrentActivity
                      .getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
               if (manager != null)
               {
                  lock = manager.createMulticastLock("multicastlock");
                  if (lock != null)
                  {
                     // Acquired once here and released once in the finally, so reference counting
                     // leaves the lock balanced.
                     lock.setReferenceCounted(true);

                     SIGNificantLog.d(DEBUG_TAG, "findServers: Lock multicast");
                     lock.acquire();
                  }
                  else
                  {
                	  SIGNificantLog.e(DEBUG_TAG, "MulticastLock is null!", null);
                  }
               }
               else
               {
            	   SIGNificantLog.e(DEBUG_TAG, "WifiManager is null!", null);
               }

               long curTimeInMs = System.currentTimeMillis();
               long afterAddingTenSecs = curTimeInMs + SOPSocketCommunication.SOP_CONNECT_TIMEOUT * 1000;

               // Keeps receiving until SOP_CONNECT_TIMEOUT seconds after the start, adding every
               // valid announcement found in that time.
               while (System.currentTimeMillis() < afterAddingTenSecs)
               {
                  // A new zero-filled buffer each time means any bytes past the datagram's end are
                  // 0x00, which the scan below treats as the end of the text.
                  byte[] buffer = new byte[128];
                  DatagramPacket incoming = new DatagramPacket(buffer,
                     buffer.length);
                  mClientSocket.receive(incoming);
                  int validBytes = 0;
                  // Counts bytes up to the first zero, so the message is cut at the first NUL or
                  // at 128 bytes; for example, a 5-byte payload followed by zeros gives validBytes
                  // 5.
                  for (int i = 0; i < buffer.length; i++)
                  {
                     if (buffer[i] != 0x00)
                     {
                        validBytes++;
                     }
                     else
                        break;
                  }
                  String msg = new String(buffer, 0, validBytes);
                  SIGNificantLog.d(DEBUG_TAG, "findServers: Receive data: " + msg);
                  if (msg.length() != 0)
                  {
                     // The sender's IP address and the payload text form the identifier; only
                     // identifiers that mark themselves valid reach the shared list.
                     SOPServerIdentifier currentIdentifier = new SOPServerIdentifier(
                        incoming.getAddress().getHostAddress(), msg);
                     if (currentIdentifier.mValidServiceIdentifier)
                     {
                        addServerIdentifier(currentIdentifier, false);
                     }
                  }
                  else
                  {
                	  SIGNificantLog.e(DEBUG_TAG, "findServers: No message received from UDP", null);
                  }
               }
            }
            catch (Exception e)
            {
            }
            finally
            {
               if (lock != null)
               {
                  lock.release();
               }
               closeUdpConnection();
            }
         }
      }).start();

      new Thread(new Runnable() {

         @Override
         public void run()
         {
            try
            {
               // Stops a discovery left over from an earlier call while mDiscoveryListener still
               // refers to the listener that started it; initializeDiscoveryListener then replaces
               // it.
               stopServiceDiscovery();
               mNsdManager = (NsdManager) AppContext.mCurrentActivity
                  .getSystemService(Context.NSD_SERVICE);
               initializeDiscoveryListener();

               try
               {
                  mNsdManager.discoverServices(SOP_SERVICE_TYPE,
                     NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }
            }
            catch (Exception e)
            {

            }

         }
      }).start();

      // The Handler is built on the UI thread so it posts to the main looper; after
      // SOP_SEARCH_SERVICE_TIMEOUT seconds the DNS-SD browse is stopped whether or not a server
      // was found.
      AppContext.mCurrentActivity.runOnUiThread(new Runnable() {

         @Override
         public void run()
         {
            // Create a new Handler
            Handler h = new Handler();
            // Create a Runnable to execute after the specified number of
            // seconds
            Runnable r = new Runnable() {
               public void run()
               {
                  // When the service is not found, stop the discovery process
                  // again
            	   SOPLanCommunication.this.stopServiceDiscovery();
               }
            };

            h.postDelayed(r, SOPSocketCommunication.SOP_SEARCH_SERVICE_TIMEOUT * 1000);
         }
      });

   }

   void initializeDiscoveryListener()
   {
      mDiscoveryListener = new NsdManager.DiscoveryListener() {

         @Override
         public void onDiscoveryStarted(String serviceType)
         {
            SIGNificantLog.d(DEBUG_TAG, "Service discovery started");

         }

         @Override
         public void onServiceFound(NsdServiceInfo service)
         {
            SIGNificantLog.d(DEBUG_TAG, "Service discovery success" + service);
            // A mismatched service type is only logged; the service is still resolved below.
            if (!service.getServiceType().equals(SOP_SERVICE_TYPE))
            {
               SIGNificantLog.d(DEBUG_TAG, "Unknown Service Type: " + service.getServiceType());
            }

            // Each found service gets its own resolve listener, which adds the resolved address to
            // the server list.
            mNsdManager.resolveService(service, new MyResolveListener());
         }

         @Override
         public void onServiceLost(NsdServiceInfo service)
         {
            SIGNificantLog.d(DEBUG_TAG, "service lost" + service);
         }

         @Override
         public void onDiscoveryStopped(String serviceType)
         {
            SIGNificantLog.d(DEBUG_TAG, "Discovery stopped: " + serviceType);
         }

         @Override
         public void onStartDiscoveryFailed(String serviceType, int errorCode)
         {
            SIGNificantLog.e(DEBUG_TAG, "Discovery failed: Error code:" + errorCode, null);

         }

         @Override
         public void onStopDiscoveryFailed(String serviceType, int errorCode)
         {
            SIGNificantLog.e(DEBUG_TAG, "Discovery failed: Error code:" + errorCode, null);
         }
      };
   }

   public void stopServiceDiscovery()
   {
      // Does nothing before the first findServers has set mNsdManager; any failure to stop, such
      // as a listener that is not registered, is ignored.
      if (mNsdManager != null)
      {
         try
         {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
         }
         catch (Exception e)
         {
         }
      }
   }

   @Override
   public void disconnect()
   {
      super.disconnect();
      // Closes the multicast listener as well, so disconnecting also ends a UDP search that is
      // still running.
      closeUdpConnection();
   }

   public void closeUdpConnection()
   {
      try
      {
         if (mClientSocket != null)
         {
            // The pending flag is cleared only when a socket exists, which lets the next
            // findServers start listening again.
            mFindServerPending = false;
            mClientSocket.leaveGroup(InetAddress.getByName(SOP_MULTICAST_IP));
            mClientSocket.close();
            mClientSocket = null;
         }
      }
      catch (Exception e)
      {

      }
      finally
      {
         // Runs even when no socket was open or leaving the group failed, so the server list views
         // are refreshed after every call.
         updateTableViews(true);
      }
   }

   @Override
   protected void resetSetup()
   {
      mFindServerPending = false;
      mConnected = false;
      if (mClientSocket != null)
      {
         // Closed without leaving the multicast group, unlike closeUdpConnection.
         mClientSocket.close();
      }
      mClientSocket = null;
      sByteBuffer = null;
      if (AppContext.mCurrentActivity instanceof SOPCaptureSignature)
      {
         ((SOPCaptureSignature) AppContext.mCurrentActivity).closeSignatureView();
      }
   }

   @Override
   public void removeAll()
   {
      if (sServerIdentifiers == null)
      {
         return;
      }
      List<SOPServerIdentifier> remainingServerIdentifiers = new ArrayList<SOPServerIdentifier>();
      for (int i = 0; i < sServerIdentifiers.size(); i++)
      {
         if (sServerIdentifiers.get(i).getType() != SOPServerIdentifier.ServerIdentifierType.WLAN)
         {
            remainingServerIdentifiers.add(sServerIdentifiers.get(i));
         }
      }
      sServerIdentifiers = remainingServerIdentifiers;
   }

   @Override
   public void connect(final SOPServerIdentifier currentIdentifier)
   {
      new Thread(new Runnable() {
         public void run()
         {
            // Being connected is only logged; the search and connect steps still run.
            if (mConnected)
            {
               SIGNificantLog.e(DEBUG_TAG, "connect: Already connected", null);
            }
            removeAll();

            findServers();

            // The search polls the list amountOfIntervals times, sleeping an equal share of the
            // timeout between polls; for example, a timeout of 10 seconds gives 5 polls, each
            // followed by a 10 * 1000 / 5 = 2000 ms sleep.
            float amountOfIntervals = SOP_CONNECT_TIMEOUT * 0.5f;
            float iSearches = amountOfIntervals;

            while (iSearches != 0 && !mStopConnecting)
            {
               SIGNificantLog.d(DEBUG_TAG, "Searching clients...");
               if (sServerIdentifiers != null)
               {
                  for (int i = 0; i < sServerIdentifiers.size(); i++)
                  {
                     SOPServerIdentifier identifier = sServerIdentifiers.get(i);
                     // On a match both searches are shut down before connecting, the identifier is
                     // saved to file, and doConnect runs on this same thread.
                     if (identifier.equals(currentIdentifier))
                     {
                        stopServiceDiscovery();
                        closeUdpConnection();
                        SOPFileHandler.saveServiceIdentifierToFile(identifier);
                        doConnect(identifier);
                        return;
                     }
                  }
               }
               try
               {
                  Thread.sleep((int) (SOP_CONNECT_TIMEOUT * 1000 / amountOfIntervals));
               }
               catch (InterruptedException e)
               {
                  e.printStackTrace();
               }
               iSearches--;
            }
            // Reached only when the wanted server was not found in time or connecting was stopped.
            if (AppContext.mCurrentActivity instanceof SOPDesktopActivity)
            {
               ((SOPDesktopActivity) AppContext.mCurrentActivity).showProblemSolver(true);
            }
            mConnected = false;
            // Without a stop request it resets and calls connect again, which starts a new thread
            // and search, so retries continue until mStopConnecting is set.
            if (!mStopConnecting)
            {
               resetSetup();
               connect(currentIdentifier);
            }
            else
            {
               disconnect();
            }
         }
      }).start();
   }

   void doConnect(final SOPServerIdentifier currentIdentifier)
   {
      // A stop requested between finding the server and connecting resets the state instead of
      // opening a socket.
      if (mStopConnecting)
      {
         resetSetup();
         return;
      }
      try
      {

         String host = currentIdentifier.getHostName();
         // The identifier's service text must be a decimal port; a non-numeric value throws here
         // and leads to the retry in the catch.
         int port = Integer.parseInt(currentIdentifier.getService());

         SIGNificantLog.d(DEBUG_TAG, "Connect to host: " + host + " and port: " + port);

         InetSocketAddress socketAddress = new InetSocketAddress(host, port);

         mTCPSocket = new Socket();

         String result = null;
         // Repeats until authenticate_V1 returns a non-null answer other than "Reconnect", or
         // until a stop is requested.
         do
         {
            if (mStopConnecting)
            {
               break;
            }
            if ((result == null) || (result.equals("Reconnect")))
            {
               // A closed Socket cannot be connected again, so a "Reconnect" answer shuts down and
               // closes the old socket and replaces it with a new one.
               if (result != null)
               {
            	   SIGNificantLog.e(DEBUG_TAG, "DoConnect again by reopening socket", null);
                  mTCPSocket.shutdownInput();
                  mTCPSocket.shutdownOutput();
                  mTCPSocket.close();
                  mTCPSocket = new Socket();
               }

               if (!mTCPSocket.isConnected())
               {
                  mTCPSocket.connect(socketAddress, SOP_CONNECT_TIMEOUT * 1000);
               }

               SIGNificantLog.d(DEBUG_TAG, "isConnected: " + mTCPSocket.isConnected());
               // mConnected must be true before authenticating, since writes through
               // internalWriteContent are refused while it is false.
               mConnected = mTCPSocket.isConnected();

               result = authenticate_V1(getHostName());
            }
         } while (result == null || result.equals("Reconnect"));
      }
      catch (Exception e)
      {
         // Any failure, such as a refused connection, timeout or bad port, starts a fresh
         // search-and-connect cycle on a new thread and shows the problem solver.
         connect(currentIdentifier);
         if (AppContext.mCurrentActivity instanceof SOPDesktopActivity)
         {
            ((SOPDesktopActivity) AppContext.mCurrentActivity).showProblemSolver(true);
         }
         return;
      }
   }

   class MyResolveListener implements NsdManager.ResolveListener
   {

      @Override
      public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
      {
    	  SIGNificantLog.e(DEBUG_TAG, "Resolve failed" + errorCode, null);
      }

      @Override
      public void onServiceResolved(NsdServiceInfo serviceInfo)
      {
    	  SIGNificantLog.d(DEBUG_TAG, "Resolve Succeeded. " + serviceInfo);

         // Unlike the UDP path, the second value here is the service name joined with the service
         // type, not a received payload.
         SOPServerIdentifier identifier = new SOPServerIdentifier(serviceInfo
            .getHost().getHostAddress(), (serviceInfo.getServiceName() + serviceInfo
               .getServiceType()));
         if (identifier.mValidServiceIdentifier)
         {
            addServerIdentifier(identifier, false);
         }
      }
   }

   @Override
   protected void socketDidDisconnect()
   {
      // Clears the flags and multicast socket first, then stops the connecting indicator before
      // the TCP socket itself is closed.
      resetSetup();
      stopUIRepresentationConnectingTo();
      try
      {
         mConnected = false;
         // Only a still-connected socket has its streams and itself closed; an IOException while
         // closing is printed and the reconnect check below still runs.
         if (mTCPSocket != null && mTCPSocket.isConnected())
         {
            mTCPSocket.getInputStream().close();
            mTCPSocket.getOutputStream().close();
            mTCPSocket.close();
         }

      }
      catch (IOException e)
      {
         e.printStackTrace();
      }

      if (AppContext.mCurrentActivity instanceof SOPDesktopActivity)
      {

         // When the desktop screen allows it, a lost connection triggers its connect action again.
         if (((SOPDesktopActivity) AppContext.mCurrentActivity).mReconnectAllowed)
         {
            ((SOPDesktopActivity) AppContext.mCurrentActivity).onConnectClicked();
         }
      }
   }

   @Override
   protected InputStream getInputStream() throws IOException
   {
      return mTCPSocket.getInputStream();
   }

   @Override
   protected OutputStream getOutputStream() throws IOException
   {
      return mTCPSocket.getOutputStream();
   }
}
