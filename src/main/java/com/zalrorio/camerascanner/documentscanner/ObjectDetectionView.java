/*
 * Holds four corners in bitmap coordinates and shifts them by the padding only when drawing,
 * undoing that shift on touch. setPoints copies the caller's points; getPoints returns the live
 * map, which a drag changes in place, so callers read the user's edits from it. getOrderedPoints
 * turns four unordered points into the keyed layout, and isValidShape checks a keyed map before it
 * is used. A touch-down picks the nearest corner within three paddings, each move clamps it into
 * the bitmap area, and any other action releases it.
 */
package com.zalrorio.camerascanner.documentscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The document outline over the scan preview. The view is the preview bitmap plus scanPadding on
 * every side; points are in bitmap pixels, keyed 0 top-left, 1 top-right, 2 bottom-left and
 * 3 bottom-right. A corner follows the finger that drags it.
 */
public class ObjectDetectionView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * scanPadding in pixels; it is both the border around the bitmap and the base of the corner
     * radius and grab distance.
     */
    private final float padding;
    private Map<Integer, PointF> points = new HashMap<>();
    /**
     * -1 means no corner is held.
     */
    private int dragged = -1;

    public ObjectDetectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        padding = getResources().getDimension(R.dimen.scanPadding);
        linePaint.setColor(getResources().getColor(R.color.colorAccent));
        linePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        cornerPaint.setColor(Color.WHITE);
    }

    public void setPoints(Map<Integer, PointF> points) {
        // New PointF objects, so dragging never moves the caller's points and later changes to
        // them do not reach the view.
        this.points = new HashMap<>();
        for (Map.Entry<Integer, PointF> entry : points.entrySet()) {
            this.points.put(entry.getKey(), new PointF(entry.getValue().x, entry.getValue().y));
        }
        invalidate();
    }

    public Map<Integer, PointF> getPoints() {
        return points;
    }

    /**
     * Orders four points by position: the smallest x + y is top-left, the largest bottom-right,
     * and of the other two the one further right than down is top-right.
     */
    public Map<Integer, PointF> getOrderedPoints(List<PointF> list) {
        List<PointF> sorted = new ArrayList<>(list);
        // x + y grows towards the bottom right, so the first of the sorted list is top-left and
        // the last is bottom-right.
        Collections.sort(sorted, (a, b) -> Float.compare(a.x + a.y, b.x + b.y));
        Map<Integer, PointF> ordered = new HashMap<>();
        // Any count other than four yields an empty map, which isValidShape and onDraw both
        // reject.
        if (sorted.size() != 4) {
            return ordered;
        }
        PointF first = sorted.get(1);
        PointF second = sorted.get(2);
        // For (10,5), (90,10), (5,90), (95,80) the middle two by x + y are (5,90) and (90,10); x -
        // y is -85 and 80, so (90,10) becomes top-right.
        boolean firstIsTopRight = first.x - first.y > second.x - second.y;
        ordered.put(0, sorted.get(0));
        ordered.put(1, firstIsTopRight ? first : second);
        ordered.put(2, firstIsTopRight ? second : first);
        ordered.put(3, sorted.get(3));
        return ordered;
    }

    /**
     * True for four corners that go round clockwise, top-left, top-right, bottom-right,
     * bottom-left, as a convex quadrilateral of some area: not crossed, turned over or flat.
     */
    public boolean isValidShape(Map<Integer, PointF> map) {
        if (map.size() != 4) {
            return false;
        }
        // Keys 0, 1, 3, 2 walk round the outline, since 2 is bottom-left and 3 bottom-right.
        PointF[] ring = {map.get(0), map.get(1), map.get(3), map.get(2)};
        for (PointF p : ring) {
            if (p == null) {
                return false;
            }
        }
        for (int i = 0; i < 4; i++) {
            PointF a = ring[i];
            PointF b = ring[(i + 1) % 4];
            PointF c = ring[(i + 2) % 4];
            // Cross product of two consecutive edges; with y pointing down a positive value is a
            // clockwise turn. For (0,0), (10,0), (10,10) it is 10 * 10 - 0 * 0 = 100, so that
            // corner passes.
            if ((b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x) <= 1e-3f) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a full set of four corners exists.
        if (points.size() != 4) {
            return;
        }
        int[] ring = {0, 1, 3, 2};
        for (int i = 0; i < 4; i++) {
            PointF a = points.get(ring[i]);
            PointF b = points.get(ring[(i + 1) % 4]);
            canvas.drawLine(a.x + padding, a.y + padding, b.x + padding, b.y + padding, linePaint);
        }
        for (PointF p : points.values()) {
            canvas.drawCircle(p.x + padding, p.y + padding, padding * 0.75f, cornerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - padding;
        float y = event.getY() - padding;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = -1;
                // A finger further than three paddings from every corner grabs nothing.
                float nearest = padding * 3;
                for (Map.Entry<Integer, PointF> entry : points.entrySet()) {
                    float d = (float) Math.hypot(entry.getValue().x - x, entry.getValue().y - y);
                    if (d < nearest) {
                        nearest = d;
                        dragged = entry.getKey();
                    }
                }
                // Returning false on the down event means this view receives no further events for
                // the gesture.
                return dragged != -1;
            case MotionEvent.ACTION_MOVE:
                if (dragged != -1) {
                    // The bitmap area is the view less padding on both sides, floored at 0 for a
                    // view smaller than its padding.
                    float maxX = Math.max(0, getWidth() - 2 * padding);
                    float maxY = Math.max(0, getHeight() - 2 * padding);
                    points.get(dragged).set(Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y)));
                    invalidate();
                }
                return true;
            default:
                // Up, cancel and any other action release the corner, so the next gesture has to
                // grab one again.
                dragged = -1;
                return true;
        }
    }
}
