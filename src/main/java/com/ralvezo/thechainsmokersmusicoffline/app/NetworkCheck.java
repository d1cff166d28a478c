package com.ralvezo.thechainsmokersmusicoffline.app;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network is there, without a context.
 */
public class NetworkCheck {
    /// True when a network interface other than loopback is up
    public static boolean isAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while ( null != interfaces && interfaces.hasMoreElements() ) {
                final NetworkInterface networkInterface = interfaces.nextElement();

                if ( networkInterface.isUp() && !networkInterface.isLoopback() )
                    return true;
            }
        } catch (SocketException se) {
        }
        return false;
    }
}
