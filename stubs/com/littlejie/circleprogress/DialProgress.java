package com.littlejie.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the circular dial: an arc that fills with the value, out of 40, with tick marks
 * around it when the dial is on.
 */
public class DialProgress extends View {

    private static final float MAX_VALUE = 40;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean dial;
    private float value;

    /**
     * The stub ignores attrs and fixes the maximum at 40, unlike the library's dial, which reads
     * its maximum and look from the layout's attributes.
     */
    public DialProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
    }

    public void setDial(boolean dial) {
        this.dial = dial;
        invalidate();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bounds.set(12, 12, getWidth() - 12, getHeight() - 12);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, 135, 270, false, paint);
        paint.setColor(Color.rgb(0x2E, 0x9B, 0xE8));
        canvas.drawArc(bounds, 135, 270 * Math.min(value, MAX_VALUE) / MAX_VALUE, false, paint);
        if (dial) {
            paint.setColor(Color.GRAY);
            for (int i = 0; i <= MAX_VALUE; i += 5) {
                canvas.drawArc(bounds, 135 + 270 * i / MAX_VALUE - 0.5f, 1, false, paint);
            }
        }
    }
}
