/*
 * Broadcast receiver that acts only on Wi-Fi network-state changes. When the reported network is
 * Wi-Fi and connected or connecting, it asks WifiManager for the current connection, reads its
 * SSID and logs both the raw value and the value with its surrounding quotes removed.
 */
package eu.syderio.blelayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import eu.syderio.general.L;

public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        L.log(getClass(), "onReceive");

        // A null intent or null action becomes an empty action that matches no branch, so nothing
        // further happens.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            boolean isConnected = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnectedOrConnecting();
            if (isConnected) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String rawSsid = wifiInfo.getSSID();

                Log.d("WifiReceiver", "rawSsid: " + rawSsid);

                // The system reports the SSID wrapped in double quotes
                if (!TextUtils.isEmpty(rawSsid) && rawSsid.length() > 2 && rawSsid.startsWith("\"") && rawSsid.endsWith("\"")) {
                    // Strips one character from each end: a raw value of six characters, a quote,
                    // home, and a quote, becomes home after substring(0, 5) and then substring(1).
                    // The length test skips a value made of only the two quotes.
                    String ssid = rawSsid.substring(0, rawSsid.length() - 1).substring(1);

                    Log.d("WifiReceiver", "ssid: " + ssid);
                }
            }
        }
    }
}
