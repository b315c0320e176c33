/*
 * Stand-in for SmileRating (com.hsalf.smilerating), which is not served here: a small working view
 * of five smiles, 0 (terrible) to 4 (great), side by side; a tap chooses the smile under the
 * finger. getSelectedSmile is -1 until one is chosen. See the README.
 */
package com.hsalf.smilerating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SmileRating extends View {
    private static final int[] COLORS = {0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF7CB342, 0xFF43A047};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selected = -1;

    public SmileRating(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getSelectedSmile() {
        return selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getWidth() / 5f;
        float radius = Math.min(cell, getHeight()) / 2f * 0.8f;
        for (int i = 0; i < 5; i++) {
            paint.setColor(i == selected || selected == -1 ? COLORS[i] : Color.LTGRAY);
            canvas.drawCircle(cell * i + cell / 2, getHeight() / 2f, radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && getWidth() > 0) {
            selected = Math.max(0, Math.min(4, (int) (event.getX() * 5 / getWidth())));
            invalidate();
        }
        return true;
    }
}
