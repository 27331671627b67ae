// Stand-in for the maker's own library gmin.app.lib.modcsappcommon (not published): the colour
// picker. Extra "thx" = theme index (above 4 = dark). A tap on a colour returns it as extra
// "cb" (ARGB int) with RESULT_OK; Back returns nothing.
package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

public class ColorPickerActCL extends Activity {
    private static final int COLUMNS = 6;
    private static final int HUES = 12;
    private static final int SHADES = 3 * HUES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(getIntent().getIntExtra("thx", 0) > 4
                ? android.R.style.Theme_Material_Dialog : android.R.style.Theme_Material_Light_Dialog);
        super.onCreate(savedInstanceState);
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(COLUMNS);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        // Rows of 12 hues at three brightnesses, then a row of greys from white to black.
        for (int i = 0; i < SHADES + COLUMNS; i++) {
            int color = i < SHADES
                    ? Color.HSVToColor(new float[] {(i % HUES) * 360f / HUES, 0.8f, 1f - (i / HUES) * 0.3f})
                    : Color.HSVToColor(new float[] {0f, 0f, 1f - (i - SHADES) / (COLUMNS - 1f)});
            View swatch = new View(this);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(v -> {
                setResult(RESULT_OK, new Intent().putExtra("cb", color));
                finish();
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(2, 2, 2, 2);
            grid.addView(swatch, params);
        }
        setContentView(grid);
    }
}
