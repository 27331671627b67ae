package gmin.app.reservations.pht.free;

import app.ui.SettingsDatabase;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import java.util.Locale;

/**
 * The launcher; notifications open it too (extras "tt", "bd"). It creates and seeds the database
 * on the first run, then hands over to the main grid and finishes.
 */
public class CsAppStartActivity extends ComponentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tables that already exist are skipped, so this only seeds a fresh install.
        String language = Locale.getDefault().getLanguage();
        new SettingsDatabase(getApplicationContext()).initDatabase(language);

        Intent intent = new Intent(this, CsAppMl24Activity.class);
        intent.putExtra("start_lang", language);
        startActivity(intent);
        finish();
    }
}
