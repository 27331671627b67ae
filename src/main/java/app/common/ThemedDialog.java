package app.common;

import android.app.Dialog;
import android.content.Context;

/**
 * A Dialog in the given style over the caller's theme.
 */
public class ThemedDialog extends Dialog {

    public ThemedDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
