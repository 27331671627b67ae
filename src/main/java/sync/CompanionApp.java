package sync;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import dialogs.LinkDialog;

import gmin.app.reservations.pht.free.R;

/**
 * The companion app (package R.string.packagenamesettings), another program that sends the second
 * reminder to the customer as a text message.
 */
public class CompanionApp {

    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(context.getString(R.string.packagenamesettings), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void promptInstall(Activity activity) {
        LinkDialog.show(activity, "!", activity.getString(R.string.companion_get_app),
                "market://details?id=" + activity.getString(R.string.packagenamesettings));
    }

    /** The companion may send the messages once the user has granted it SMS in its own screen. */
    public static boolean hasAccess(Context context) {
        return context.getPackageManager().checkPermission(Manifest.permission.SEND_SMS,
                context.getString(R.string.packagenamesettings)) == PackageManager.PERMISSION_GRANTED;
    }
}
