// Stand-in for the android-gauge library (org.codeandmagic.android.gauge): a small dial View.
// setTargetValue stores the speed (the app passes 0 or more) and redraws: a scale arc, an arc up
// to the value, a needle pointing at it and the value as a whole number in the middle.
package org.codeandmagic.android.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GaugeView extends View {
    /** Full scale of the dial (km/h). */
    private static final float FULL_SCALE = 240f;
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private float targetValue = 0f;

    private final Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public GaugeView(Context context) {
        this(context, null);
    }

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scalePaint.setStyle(Paint.Style.STROKE);
        scalePaint.setColor(Color.DKGRAY);
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTargetValue(float value) {
        // The value is stored unclamped and drawn at once, so 300 sweeps 337.5°, past the 270°
        // scale; android-gauge clamps it and moves the needle gradually.
        targetValue = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float stroke = size / 16f;
        float radius = size / 2f - stroke;

        scalePaint.setStrokeWidth(stroke);
        valuePaint.setStrokeWidth(stroke);
        needlePaint.setStrokeWidth(stroke / 2f);
        textPaint.setTextSize(size / 5f);

        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float valueSweep = SWEEP_ANGLE * targetValue / FULL_SCALE;
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, scalePaint);
        canvas.drawArc(oval, START_ANGLE, valueSweep, false, valuePaint);

        double angle = Math.toRadians(START_ANGLE + valueSweep);
        float needle = radius * 0.85f;
        canvas.drawLine(cx, cy, cx + (float) (needle * Math.cos(angle)),
                cy + (float) (needle * Math.sin(angle)), needlePaint);

        float textY = cy + radius / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(String.valueOf(Math.round(targetValue)), cx, textY, textPaint);
    }
}
