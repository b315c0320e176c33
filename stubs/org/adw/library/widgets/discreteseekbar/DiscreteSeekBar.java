/*
 * Stand-in for DiscreteSeekBar (org.adw.library.widgets.discreteseekbar), which is not served
 * here: a small working seek bar from 0 to 100 whose thumb follows the finger and which reports
 * every change of its progress to its listener. See the README.
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch and setProgress both change the progress through one private setter, which clamps it to
 * 0..100 and notifies the listener only when the value changes.
 */
public class DiscreteSeekBar extends View {
    private static final int MAX = 100;
    private final Paint scrubberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;
    private NumericTransformer numericTransformer;
    private OnProgressChangeListener listener;

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrubberPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        setMinimumHeight((int) (32 * getResources().getDisplayMetrics().density));
    }

    public abstract static class NumericTransformer {
        public abstract int transform(int value);
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int value, boolean fromUser) {
        value = Math.max(0, Math.min(MAX, value));
        if (value != progress) {
            progress = value;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, value, fromUser);
            }
        }
    }

    public void setScrubberColor(int color) {
        scrubberPaint.setColor(color);
    }

    public void setThumbColor(int color, int pressedColor) {
        // pressedColor is ignored, whereas the library draws the thumb in it while pressed.
        thumbPaint.setColor(color);
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        numericTransformer = transformer;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        float x = getWidth() * progress / (float) MAX;
        canvas.drawLine(0, y, x, y, scrubberPaint);
        canvas.drawCircle(x, y, getHeight() / 4f, thumbPaint);
        if (numericTransformer != null) {
            // The value is drawn above the thumb at all times, while the library shows it in a
            // floating indicator during a drag.
            canvas.drawText(String.valueOf(numericTransformer.transform(progress)), x, getHeight() / 4f, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onStartTrackingTouch(this);
        }
        setProgress(Math.round(event.getX() * MAX / getWidth()), true);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            listener.onStopTrackingTouch(this);
        }
        return true;
    }
}
