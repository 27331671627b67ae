/*
 * A plain Button that carries three public integers, group, row and column, set once by the
 * constructor for callers to read.
 */
package app.ui;

import android.content.Context;
import android.widget.Button;

public class TaggedButton extends Button {

    public int tagGroup;
    public int tagRow;
    public int tagColumn;

    public TaggedButton(Context cx, int tagGroup, int tagRow, int tagColumn) {
        super(cx);
        this.tagGroup = tagGroup;
        this.tagRow = tagRow;
        this.tagColumn = tagColumn;
    }
}
