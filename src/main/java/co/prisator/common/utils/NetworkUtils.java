/*
 * Checks connectivity and finds the device's first non-loopback IP address, caching it in a
 * volatile field so later calls skip the interface search.
 */
package co.prisator.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtils {

    private static final Logger Log = LoggerFactory.getLogger(NetworkUtils.class);

    /**
     * True only when an active network exists and is both available and connected; no active
     * network gives false.
     */
    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }

    private static volatile String _ipAddress = null;

    /**
     * Returns the first non-loopback address in enumeration order, which may be IPv4 or IPv6. The
     * cached value is kept for the rest of the process, so later network changes are not
     * reflected; two threads on the first call may both search, and the last write stays.
     */
    public static String getIPAddress() {
        if (_ipAddress == null) {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            _ipAddress = inetAddress.getHostAddress();
                            Log.debug("***** IP=" + _ipAddress);
                            return _ipAddress;
                        }
                    }
                }
            } catch (Throwable t) {
                Log.warn("Failed to obtain ip address", t);
            }
            // Set after the search, so a concurrent first caller never reads it as the result of
            // a search still running; a failure or no match leaves "<Unknown>" cached and the
            // search is never repeated.
            _ipAddress = "<Unknown>";
            Log.debug("***** IP=" + _ipAddress);
        }
        return _ipAddress;
    }
}
