package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Theme and styling helpers. The chosen theme index is kept in the app's preferences under "idx",
 * the extra the theme screen returns; an index above 4 is a dark theme.
 */
public class ThemeUtils {

    /** The selectable themes and the names the theme list shows for them. */
    public static final int[] THEME_INDICES = {0, 5};
    public static final int[] THEME_NAMES = {R.string.ui_theme_light, R.string.ui_theme_dark};
    public static final String THEME_KEY = "idx";

    public static int getThemeIndex(Context context) {
        return context.getSharedPreferences(context.getPackageName(), 0).getInt(THEME_KEY, 0);
    }

    /**
     * Must come before setContentView.
     */
    public static void applyTheme(Activity activity) {
        activity.setTheme(getThemeIndex(activity) > 4 ? R.style.AppTheme_Dark : R.style.AppTheme);
    }

    public static void applyTheme(Dialog dialog) {
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(resolveColor(dialog.getContext(), android.R.attr.colorBackground)));
    }

    /**
     * After setContentView and again after each configuration change: the status bar takes the
     * theme's primary colour and the view with this id, if present, the theme's background.
     */
    public static void applyTheme(Activity activity, int viewId) {
        activity.getWindow().setStatusBarColor(resolveColor(activity, R.attr.colorPrimary));
        View view = activity.findViewById(viewId);
        if (view != null) {
            view.setBackgroundColor(resolveColor(activity, android.R.attr.colorBackground));
        }
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /**
     * The resource (drawable, style ...) the theme attribute points at, 0 when unset.
     */
    public static int resolveDrawable(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    public static void applyTextStyle(Context context, TextView view, int style) {
        view.setTextAppearance(context, style);
    }

    /**
     * The theme button shows the name of the current theme.
     */
    public static void styleButton(Activity activity, Button button) {
        for (int i = 0; i < THEME_INDICES.length; i++) {
            if (THEME_INDICES[i] == getThemeIndex(activity)) {
                button.setText(THEME_NAMES[i]);
            }
        }
    }

    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * The message with its optional detail; OK queues an empty message to callback.
     */
    public static void showMessage(Activity activity, String title, String detail, final Handler.Callback callback) {
        new AlertDialog.Builder(activity)
                .setMessage(detail == null ? title : title + "\n\n" + detail)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Handler(callback).sendEmptyMessage(0);
                    }
                })
                .show();
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
