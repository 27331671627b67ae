package widgets;

import android.content.Context;
import android.widget.TextView;

/**
 * A list row that carries the id of its record.
 */
public class CustomerTextView extends TextView {

    public long customerId;

    public CustomerTextView(Context context, long customerId) {
        super(context);
        this.customerId = customerId;
    }
}
