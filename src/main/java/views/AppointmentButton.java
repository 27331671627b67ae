package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import model.ReservationMode;
import widgets.ButtonShape;

/**
 * A reservation bar of the grid. In half-day mode each end that the visible range does not cut is
 * slanted over as many pixels as the bar is high; cut ends, and all ends in entire-day mode, are
 * straight. The bar is filled with fillColor (pressedColor while pressed) and has a centre strip
 * in centerColor.
 */
public class AppointmentButton extends View {

    public long appointmentId;
    private final ReservationMode mode;
    private final ButtonShape shape;
    private final int fillColor, pressedColor, centerColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AppointmentButton(Context context, long appointmentId, ReservationMode mode, ButtonShape shape,
                             int width, int height, float scale, int fillColor, int pressedColor, int centerColor, int drawableRes) {
        super(context);
        this.appointmentId = appointmentId;
        this.mode = mode;
        this.shape = shape;
        this.fillColor = fillColor;
        this.pressedColor = pressedColor;
        this.centerColor = centerColor;
        setMinimumWidth(width);
        setMinimumHeight(height);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        boolean halfDay = mode == ReservationMode.RESERV_MODE_FROM_HALF_DAY;
        int left = halfDay && shape != ButtonShape.SQUARE_LEFT_CUT && shape != ButtonShape.BOOTH_LR_CUT ? h : 0;
        int right = halfDay && shape != ButtonShape.SQUARE_RIGHT_CUT && shape != ButtonShape.BOOTH_LR_CUT ? h : 0;
        Path bar = new Path();
        bar.moveTo(left, 0);
        bar.lineTo(w, 0);
        bar.lineTo(w - right, h);
        bar.lineTo(0, h);
        bar.close();
        paint.setColor(isPressed() ? pressedColor : fillColor);
        canvas.drawPath(bar, paint);
        paint.setColor(centerColor);
        canvas.drawRect(left, h * 0.4f, w - right, h * 0.6f, paint);
    }
}
