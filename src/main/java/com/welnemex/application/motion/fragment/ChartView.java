/*
 * Keeps the last 100 x, y and z samples in a ring buffer and redraws them as three polylines
 * scaled to ±range. add stores one sample and asks for a redraw. onDraw walks the buffer from
 * oldest to newest across the view width, and setRange changes the scale and the label drawn at
 * the top left.
 */
package com.welnemex.application.motion.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plots the latest x, y and z values as three polylines (red, green, blue) over a fixed range of
 * -range to +range; values outside it are clipped at the edges.
 */
public class ChartView extends View {
    private static final int SAMPLES = 100;
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    private final float[][] values = new float[3][SAMPLES];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int next;
    private float range = 1;
    private String label = "";

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setRange(float range, String label) {
        this.range = range;
        this.label = label;
        invalidate();
    }

    public void add(double x, double y, double z) {
        values[0][next] = (float) x;
        values[1][next] = (float) y;
        values[2][next] = (float) z;
        // next wraps at SAMPLES, so once the buffer is full each new sample overwrites the oldest;
        // count stops at SAMPLES and tells onDraw how many slots hold data.
        next = (next + 1) % SAMPLES;
        count = Math.min(count + 1, SAMPLES);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float mid = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        canvas.drawLine(0, mid, w, mid, paint);
        canvas.drawText(label, 8, paint.getTextSize(), paint);
        float step = w / (SAMPLES - 1);
        for (int axis = 0; axis < 3; axis++) {
            paint.setColor(COLORS[axis]);
            // The oldest kept sample sits at index (next - count); i counts from there.
            for (int i = 1; i < count; i++) {
                // Adding SAMPLES keeps the modulo argument non-negative: with next 3, count 100
                // and i 1, previous is index 3, the oldest sample.
                float previous = values[axis][(next - count + i - 1 + SAMPLES) % SAMPLES];
                float current = values[axis][(next - count + i + SAMPLES) % SAMPLES];
                canvas.drawLine((i - 1) * step, toY(previous, mid), i * step, toY(current, mid), paint);
            }
        }
    }

    private float toY(float v, float mid) {
        // Scales v by range, clamps it to -1..1 and measures up from the middle: with range 8 and
        // height 200, v 4 gives y 50 and v 20 clips to y 0.
        return mid - Math.max(-1, Math.min(1, v / range)) * mid;
    }
}
