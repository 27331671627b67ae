/*
 * Builds a vertical list with one button per theme. A tap saves the chosen theme index to the
 * app's preferences, hands it back to the calling activity as a result, and closes that activity.
 */
package themes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.ui.ThemeUtils;

/**
 * The theme list. A tap stores the theme's index where ThemeUtils reads it and returns it to the
 * settings screen as "idx".
 */
public class ThemeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // THEME_NAMES is read at the same position i as THEME_INDICES, so it must hold at least as
        // many entries.
        for (int i = 0; i < ThemeUtils.THEME_INDICES.length; i++) {
            // Copied into a final local so each listener captures its own button's index.
            final int index = ThemeUtils.THEME_INDICES[i];
            Button button = new Button(getContext());
            button.setText(ThemeUtils.THEME_NAMES[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(index);
                }
            });
            list.addView(button);
        }
        return list;
    }

    private void choose(int index) {
        Activity activity = requireActivity();
        // commit() writes synchronously, so the preference is stored before finish() runs.
        activity.getSharedPreferences(activity.getPackageName(), 0).edit().putInt(ThemeUtils.THEME_KEY, index).commit();
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("idx", index));
        activity.finish();
    }
}
