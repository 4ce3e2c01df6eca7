/*
 * Picks one address for the device from its network interfaces and falls back to loopback text.
 */
package com.evberel.helper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

public class IpAddressUtils
{
    /**
     * Get device's IP address (first non-loopback address, IPv4 or IPv6).
     *
     * @return IP address or loopback "127.0.0.1".
     */
    public static String getDeviceIPAddress()
    {
        try
        {
            List<NetworkInterface> interfaces =
                    Collections.list(NetworkInterface.getNetworkInterfaces());
            // Interfaces and addresses are scanned in the order the system lists them, and the
            // first non-loopback address wins. So an IPv6 address listed before an IPv4 one is the
            // one returned.
            for(NetworkInterface intf: interfaces)
            {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for(InetAddress addr : addrs)
                {
                    if(!addr.isLoopbackAddress())
                    {
                        // Uppercasing only changes IPv6 hex letters; Locale.ENGLISH keeps the
                        // result the same whatever the device locale.
                        String sAddr = addr.getHostAddress().toUpperCase(Locale.ENGLISH);
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if(isIPv4)
                            return sAddr;
                        else
                        {
                            // An IPv6 address can carry a zone after the percent sign; for
                            // example, fe80::1%wlan0 becomes FE80::1.
                            int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                            return delim<0 ? sAddr : sAddr.substring(0, delim);
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // Any exception falls through to the loopback result, as does finding no non-loopback
            // address.
            ex.printStackTrace();
        }

        return "127.0.0.1";
    }
}
