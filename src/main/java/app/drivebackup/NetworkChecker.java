/*
 * Decides whether a backup step may go ahead by checking the active network's internet capability,
 * with the telephony data state as a fallback.
 */
package app.drivebackup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

public class NetworkChecker {
    /**
     * Any failure reading the data state, including a missing telephony service, counts as no
     * mobile data.
     */
    private boolean hasMobileData(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);

            int dataState = telephonyManager.getDataState();

            // Only a connected data state counts.
            return dataState == TelephonyManager.DATA_CONNECTED;

        } catch (Exception ignored) {
            // Data state cannot be read, so treat mobile data as unavailable
            return false;
        }
    }

    public boolean hasNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Network activeNetwork = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);

        // With no active network the capabilities are null, which counts as no internet.
        boolean hasInternet = caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        // Either signal alone is enough to return true.
        return hasInternet || hasMobileData(context);
    }
}
