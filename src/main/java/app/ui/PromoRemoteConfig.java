/*
 * Fetches promotion settings from Firebase Remote Config, stores them in the app's
 * SharedPreferences and tells a delegate whether the promotion applies now. fetchRemoteConfig
 * applies the fetch settings and defaults. On a successful fetch it hands the five values to
 * saveConfig, which commits them and reports through isPromoActive. isPromoActive reads only the
 * stored values, so it works without a fresh fetch and reports false until a save has happened.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Locale;

import app.R;

public class PromoRemoteConfig {

    /**
     * commit writes synchronously, so the isPromoActive call right after it reads the values just
     * stored. The result is posted, not called directly: arg1 is 1 when the promo is active and 0
     * otherwise. A null delegate skips the report.
     */
    private void saveConfig(Context context, Handler.Callback delegate, String langs, long until, long expiry, long start, long short_date) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(context.getString(R.string.rc_languages), langs);
        editor.putLong(context.getString(R.string.rc_until), until);
        editor.putLong(context.getString(R.string.rc_expiry), expiry);
        editor.putLong(context.getString(R.string.rc_start), start);
        editor.putLong(context.getString(R.string.rc_short_date), short_date);
        editor.commit();
        // report back
        if (delegate != null) {
            Handler delegationHandler = new Handler(delegate);
            Message m = new Message();
            if (!isPromoActive(context)) {
                m.arg1 = 0;
            } else {
                m.arg1 = 1;
            }
            delegationHandler.sendMessage(m);
        }

    }

    public boolean isPromoActive(Context context) {

        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), 0);
        String langs = settings.getString(context.getString(R.string.rc_languages), null);
        long until = settings.getLong(context.getString(R.string.rc_until), -1);
        long expiry = settings.getLong(context.getString(R.string.rc_expiry), -1);
        long start = settings.getLong(context.getString(R.string.rc_start), 1);

        // invalid if not configured
        if (langs == null) {
            return false;
        }

        // promo is not active if not available in current locale
        String[] languages = langs.split(",");
        for (int i = 0; i < languages.length; ++i) {
            if (languages[i].toLowerCase().equals(Locale.getDefault().getLanguage().toLowerCase())) {
                // Active only strictly between until and expiry. For example, until 1000 and
                // expiry 2000 give true at a current time of 1500 and false at exactly 2000.
                return (System.currentTimeMillis() > until && System.currentTimeMillis() < expiry);
            }
        }
        // Also reached when no entry matches the current language.
        return false;
    }

    public void fetchRemoteConfig(Activity activity, Handler.Callback delegate) {
        // The final copy lets the anonymous listener use the activity.
        final Activity activity2 = activity;
        final FirebaseRemoteConfig
                config = FirebaseRemoteConfig.getInstance();
        // With a 60-second minimum interval, a new fetch reaches the server at most once a minute.
        // Calls within that window are served from cached values.
        config.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(60L)
                .build());
        // Defaults from the rc XML resource apply to any keys the server does not supply.
        config.setDefaultsAsync(R.xml.rc);
        // Registering with the activity makes the listener activity-scoped. It is removed when the
        // activity stops, and a later result is then dropped.
        config.fetchAndActivate().addOnCompleteListener(activity,  new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // Values are read and stored only when task.isSuccessful() is true. Otherwise nothing is
                // saved and the delegate hears nothing.
                if (task.isSuccessful()) {
                    String langs = config.getString(activity2.getString(R.string.rc_languages));
                    long until = config.getLong(activity2.getString(R.string.rc_until));
                    long expiry = config.getLong(activity2.getString(R.string.rc_expiry));
                    long start = config.getLong(activity2.getString(R.string.rc_start));
                    long short_date = config.getLong(activity2.getString(R.string.rc_short_date));
                    saveConfig(activity2, delegate, langs, until, expiry, start, short_date);
                }
            }
        });
    }
}
