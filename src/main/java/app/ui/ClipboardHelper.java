/*
 * Copies text to the system clipboard, and checks for a clipboard service and for an installed
 * package whose name is R.string.pname_posit.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class ClipboardHelper {

    public static void copyToClipboard(Context context, String text, String label) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // newPlainText takes the label first and the text second; the label describes the clip.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * Whether the device has a clipboard to copy to.
     */
    public static boolean isEnabled(Context context) {
        return context.getSystemService(Context.CLIPBOARD_SERVICE) != null;
    }

    /**
     * Whether the app photos are shared with (R.string.pname_posit) is installed.
     */
    public static boolean isShareAvailable(Context context) {
        try {
            // Flags 0 asks for no extra package details; only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(context.getString(R.string.pname_posit), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which maps to false.
            return false;
        }
    }
}
