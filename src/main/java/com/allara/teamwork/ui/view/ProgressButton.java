/*
 * Draws a grey ring with a coloured arc over it whose sweep follows the progress value, and can
 * rotate that arc. The setters store state and invalidate; onDraw paints from that state and,
 * while spinning, schedules its own next frame.
 */
package com.allara.teamwork.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator drawn over a media item: a ring filled to the current progress
 * (0-100), spinning while a transfer runs.
 */
public class ProgressButton extends View {

    private int progress;
    private boolean spinning;
    private float rotation;
    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bounds = new RectF();

    public ProgressButton(Context context) {
        super(context);
        init();
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(6);
        ringPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(6);
        progressPaint.setColor(Color.rgb(21, 101, 192));
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped: 150 is stored as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public boolean isSpinning() {
        return spinning;
    }

    public void startSpinning() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by the stroke width keeps the 6-pixel stroke inside the view instead of
        // cutting it off at the edges.
        float inset = ringPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, ringPaint);
        // A start angle of -90 puts the arc's start at the top when rotation is 0; the sweep is a
        // share of a full turn, so progress 25 draws 90 degrees.
        canvas.drawArc(bounds, rotation - 90, 360f * progress / 100f, false, progressPaint);
        if (spinning) {
            // Each frame turns the arc 6 degrees and asks for another frame in 16 ms, so a full
            // turn takes 60 frames, about a second. The loop ends once stopSpinning clears the
            // flag; rotation is not reset, so a restart continues from where it halted.
            rotation = (rotation + 6) % 360;
            postInvalidateDelayed(16);
        }
    }
}
