/*
 * Builds and shows an alert with the given title and message; its positive button opens url with
 * an ACTION_VIEW intent, and the cancel button only closes the dialog.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import gmin.app.reservations.pht.free.R;

/**
 * Tells that a helper app is needed and offers its page at url.
 */
public class LinkDialog {

    public static void show(final Activity activity, String title, String message, final String url) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ui_get_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The url is parsed only when the button is pressed, so activity must
                        // still be able to start activities at that point.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
