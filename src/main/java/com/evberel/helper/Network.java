/*
 * Answers connectivity questions through the ConnectivityManager reached via AppContext.mContext,
 * and can test reachability by running the system ping binary. isNetworkAvailable scans every
 * network for a connected Wi-Fi, mobile or Ethernet one. The currentlyUses methods look only at
 * the active network, while the Wi-Fi methods query Wi-Fi by type. ping wraps a PingThreadRunnable
 * in a PingThread and calls its run method directly, so the ping executes on the caller's thread
 * and blocks it until the process ends or times out.
 */
package com.evberel.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Network {

    /**
     * Ping targets; GOOGLE_COM is also the runnable's default when no target is set.
     */
    public static final String GOOGLE_COM = "www.google.com";
    public static final String GOOGLE_DNS_IP = "8.8.8.8";
    public static final String ANYCAST_IP = "4.2.2.1";


    /**
     * Returns true at the first connected Wi-Fi, mobile or Ethernet network; networks of any other
     * type are ignored.
     */
    public static boolean isNetworkAvailable() {

        boolean isNetworkAvailable = false;
        Context context = AppContext.mContext;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        List<NetworkInfo> allNetworkInfos = new ArrayList<NetworkInfo>();
        // Infos are collected first, and getNetworkInfo can return null for a network that went
        // away, which is why nulls are skipped below.
        for (android.net.Network network : connectivityManager.getAllNetworks()) {
            allNetworkInfos.add(connectivityManager.getNetworkInfo(network));
        }

        try {
            for (NetworkInfo networkInfo : allNetworkInfos) {
                if (networkInfo != null) {

                    int currNetworkType = networkInfo.getType();
                    if ((currNetworkType == ConnectivityManager.TYPE_WIFI
                            || currNetworkType == ConnectivityManager.TYPE_MOBILE || currNetworkType == ConnectivityManager.TYPE_ETHERNET)
                            && networkInfo.isConnected()) {
                        isNetworkAvailable = true;
                        break;
                    }

                }
            }
        } catch (Exception ex) {
            // Any exception leaves the result false, so the no-network warning is logged as well.
            ex.printStackTrace();
        	SIGNificantLog.w("Is network available check crashed", ex);
        }

        if(!isNetworkAvailable){
        	SIGNificantLog.w("Device is to no network connected");
        }

        return isNetworkAvailable;
    }

    public static boolean currentlyUsesWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no default network getActiveNetworkInfo returns null, which these three methods
        // report as false.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean currentlyUsesMobile() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean currentlyUsesEthernet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    public static boolean isWifiConnected() {
        Context mContext = AppContext.mContext;

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks up Wi-Fi by type, not the active network, so the answer does not depend on which
        // network is currently the default.
        NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean isWifiConnected = connectivityManager != null
                && activeNetwork != null
                && activeNetwork.isConnected();

        return isWifiConnected;
    }

    public static String getWifiName(){

        String retVal = null;

        Context mContext = AppContext.mContext;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if(activeNetwork != null){
            // The extra info carries the SSID in double quotes, which are stripped, so
            // "\"Office\"" becomes Office; null is returned when no Wi-Fi info exists.
            retVal = activeNetwork.getExtraInfo();
            if(retVal != null){
                retVal = retVal.replaceAll("\"", "");
            }
        }

        return retVal;
    }

    public static boolean ping(String pingIP) {
        PingThreadRunnable pingThreadRunnable = new PingThreadRunnable();
        PingThread pingThread = new PingThread(pingThreadRunnable);
        return pingThread.ping(pingIP);
    }

    /**
     * ping calls run() directly rather than start(), so the work happens on the calling thread.
     */
    static class PingThread extends Thread {

        private PingThreadRunnable mRunnable;

        public PingThread(PingThreadRunnable runnable) {
            super();
            mRunnable = runnable;
        }

        public boolean ping(String pingIP) {
            // Recreates the runnable if it is missing, so ping never works on a null target.
            if (mRunnable == null) {
                mRunnable = new PingThreadRunnable();
            }
            mRunnable.setPingIP(pingIP);
            run();
            return mRunnable.hasInternet();
        }

        @Override
        public void run() {
            // super.run() has no target here because the constructor passes none, so the actual
            // work is done by mRunnable.
            super.run();
            if (mRunnable != null) {
                mRunnable.run();
            }
        }
        
    }

    static class PingThreadRunnable implements Runnable {

        /**
         * Starts false and is set only by executePing.
         */
        private boolean mHasInternet = false;
        private String mPingIp = Network.GOOGLE_COM;

        @Override
        public void run() {
            executePing();
        }

        public void executePing() {
            try {
                // -c 1 sends one packet and -w 1 sets a one-second deadline, so the process
                // normally ends quickly.
                String command = "/system/bin/ping -c 1 -w 1 " + mPingIp;
                Runtime runtime = null;
                
                // if Runtime.getRuntime() fails, fall back to a ProcessBuilder
                try {
                    runtime = Runtime.getRuntime();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final Process process;
                if(runtime != null) {
                    process = runtime.exec(command);
                } else {
                    ProcessBuilder processBuilder = new ProcessBuilder().command(command).redirectErrorStream(false);
                    process = processBuilder.start();
                }
                
                // The timed waitFor returns false on timeout, which short-circuits before
                // exitValue, a call that throws while the process is still running.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                	// do not block forever: if waitFor does not end after 1500ms
                    // assume no connection
                    mHasInternet = process.waitFor(1500, TimeUnit.MILLISECONDS) && process.exitValue() == 0;
                } else {
                    // Before API 26 there is no timed wait, so this relies on ping's own -w
                    // deadline.
                    mHasInternet = process.waitFor() == 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public boolean hasInternet() {
            return mHasInternet;
        }

        public void setPingIP(String pingIP) {
            mPingIp = pingIP;
        }
        
    }
}
