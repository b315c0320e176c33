/*
 * Draws a stroked arc that starts at twelve o'clock and sweeps clockwise in proportion to
 * progress, with the number itself centred inside. Each setter stores its value and calls
 * invalidate, so onDraw repaints with the latest progress, colour and width in whatever order they
 * were set.
 */
package com.zalrorio.camerascanner.documentscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress indicator with its percentage written in the middle.
 */
public class NumericCircleProgress extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public NumericCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 11 sp in pixels, using scaledDensity so the number follows the user's font size setting.
        textPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Takes a colour resource id.
     */
    public void setProgressColor(int colorRes) {
        // The text takes the arc's colour, so both always match after this call.
        arcPaint.setColor(getResources().getColor(colorRes));
        textPaint.setColor(arcPaint.getColor());
        invalidate();
    }

    public void setProgressWidth(int width) {
        // Width is in dp; at density 3.0 a width of 2 gives a 6 px stroke.
        arcPaint.setStrokeWidth(width * getResources().getDisplayMetrics().density);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the oval is pulled in by half the stroke width to
        // keep the outer edge inside the view.
        float inset = arcPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // -90 degrees is the top; progress 25 sweeps 360 * 25 / 100 = 90 degrees, ending at three
        // o'clock.
        canvas.drawArc(bounds, -90, 360f * progress / 100, false, arcPaint);
        // Ascent is negative, so this puts the text's middle at the view's middle: height 100,
        // ascent -10, descent 3 gives a baseline at 53.5.
        canvas.drawText(progress + "", getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
    }
}
