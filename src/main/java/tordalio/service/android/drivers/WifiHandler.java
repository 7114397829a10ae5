/*
 * Answers questions about the current Wi-Fi link through the system connectivity and Wi-Fi
 * services. Access point addresses are compared without regard to case.
 */
package tordalio.service.android.drivers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi access point the phone is connected to.
 */
public class WifiHandler {
    private final Context context;

    public WifiHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isConnectedOnWifiNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network, when it is not connected, or when it is not
        // Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public String getNetworkMAC() {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return manager.getConnectionInfo().getBSSID();
    }

    public boolean isOnSameMac(String mac) {
        String current = getNetworkMAC();
        // False when no BSSID is known or when mac is null.
        return current != null && current.equalsIgnoreCase(mac);
    }
}
