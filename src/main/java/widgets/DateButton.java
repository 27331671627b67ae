package widgets;

import android.content.Context;
import android.widget.Button;

/**
 * A day header of the grid; selected is set for today.
 */
public class DateButton extends Button {

    public boolean selected;

    public DateButton(Context context, boolean selected) {
        super(context);
        this.selected = selected;
    }
}
