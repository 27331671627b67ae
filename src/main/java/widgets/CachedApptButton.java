package widgets;

import android.content.Context;
import android.widget.Button;

/**
 * A reservation in the strip of cached reservations; selected marks the one tapped last.
 */
public class CachedApptButton extends Button {

    public long reservationId;
    public boolean selected;

    public CachedApptButton(Context context, long reservationId) {
        super(context);
        this.reservationId = reservationId;
    }
}
