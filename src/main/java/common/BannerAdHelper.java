package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import gmin.app.reservations.pht.free.R;

/**
 * The house ad on the settings screen: a line of text, and a dialog that tells more. No ad SDK.
 */
public class BannerAdHelper {

    public void bind(Context context, TextView view) {
        view.setText(context.getString(R.string.house_ad));
    }

    public void showDialog(Activity activity, String title, boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(R.string.house_ad_details)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
