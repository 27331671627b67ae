/*
 * Shows a themed screen that holds one ThemeFragment, with the theme applied both before and after
 * the layout is set.
 */
package gmin.app.reservations.pht.free.thm2;

import app.ui.UiUtils;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import themes.ThemeFragment;

public class ActThemes2 extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyTheme(this);
        setContentView(2131493109);
        UiUtils.applyTheme(this, 2131296308);

        // After recreation the fragment manager restores the fragment itself, and adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).add(2131296758, ThemeFragment.class, null).commit();
        }
    }

}
