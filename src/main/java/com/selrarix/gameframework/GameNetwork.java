/*
 * Looks up the device's IPv4 address on a connected Wi-Fi network. The constructor stores the
 * activity in a static field, so an instance must be constructed before the static lookup runs.
 * The last instance constructed is the one used.
 */
package com.selrarix.gameframework;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

public class GameNetwork
{
    private static Activity s_activity;

    public GameNetwork(Activity activity)
    {
        s_activity = activity;
    }

    public static String staticGetHostNetworkAddress()
    {
        Context context = s_activity.getApplicationContext();
        //get ip address of the current host connection via a wifi network
        String ipAddress = null;
        ConnectivityManager connManager = (ConnectivityManager)s_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connManager.getAllNetworks();
        // Stops at the first connected Wi-Fi network; the address then comes from WifiManager's
        // current connection, not from that network object.
        for (Network network : networks)
        {
            NetworkInfo networkInfo = connManager.getNetworkInfo(network);
            if(networkInfo != null)
            {
                if (networkInfo.isConnected())
                {
                    //only wifi connections are considered
                    if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    {
                        WifiManager wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        // formatIpAddress reads the int as little-endian IPv4, so 0x0100A8C0
                        // becomes 192.168.0.1.
                        ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
                        break;
                    }
                }
            }
        }
        // Null when no connected Wi-Fi network was found.
        return ipAddress;
    }
}
