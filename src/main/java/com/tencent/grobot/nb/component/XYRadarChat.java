/*
 * Draws a radar chart on a plain View. onDraw first strokes RINGS closed grid polygons and one
 * spoke per axis with the grid paint, then fills the value polygon with the fill paint. point maps
 * an axis index and a share of the radius to canvas coordinates, and polygon applies it to each
 * value divided by maxValue. The setters only replace state and invalidate, so values and maxValue
 * are read at draw time; the gesture dispatcher is held for Hippy.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;

import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;

/**
 * A radar chart: one axis per value, the first pointing up and the rest clockwise, RINGS grid rings,
 * and the values (of maxValue, clamped to 0..maxValue) as a filled polygon.
 */
public class XYRadarChat extends View implements HippyViewBase {
    static final int RINGS = 4;

    private double[] values = new double[0];
    private double maxValue = 100;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private NativeGestureDispatcher gestureDispatcher;

    public XYRadarChat(Context context) {
        super(context);
        fill.setColor(0x8033AAFF);
        grid.setColor(Color.LTGRAY);
        grid.setStyle(Paint.Style.STROKE);
    }

    public void setValues(double[] values) {
        this.values = values;
        invalidate();
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setFillColor(int color) {
        fill.setColor(color);
        invalidate();
    }

    public void setLineColor(int color) {
        grid.setColor(color);
        invalidate();
    }

    /** Point of axis i at the given share (0..1) of the radius, for a view of the given size. */
    PointF point(int i, double share, int width, int height) {
        // Axis 0 sits at -π/2, which is straight up because screen y grows downward. With 4
        // values, axis 1 is at 0 (right) and axis 2 at π/2 (down). The division needs a non-empty
        // values array.
        double angle = -Math.PI / 2 + 2 * Math.PI * i / values.length;
        // The radius is half the shorter side, so the chart fits a non-square view. For example,
        // 300x200 gives radius 100 centred at (150,100).
        float radius = Math.min(width, height) / 2f;
        return new PointF((float) (width / 2f + radius * share * Math.cos(angle)),
                (float) (height / 2f + radius * share * Math.sin(angle)));
    }

    /** The value polygon's corners. */
    PointF[] polygon(int width, int height) {
        PointF[] points = new PointF[values.length];
        for (int i = 0; i < values.length; i++) {
            // A value of 150 with maxValue 100 gives share 1, and -20 gives 0. A maxValue of 0 or
            // less puts every corner at the centre.
            double share = maxValue > 0 ? Math.max(0, Math.min(1, values[i] / maxValue)) : 0;
            points[i] = point(i, share, width, height);
        }
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fewer than three axes cannot form a polygon, so nothing is drawn. This also keeps the
        // points[0] read below from failing on an empty array.
        if (values.length < 3) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        // Ring k sits at share k/RINGS, so with 4 rings the grid lies at 25%, 50%, 75% and 100% of
        // the radius.
        for (int ring = 1; ring <= RINGS; ring++) {
            // The one Path is reused, so it is reset each time; otherwise every ring would redraw
            // the earlier contours.
            path.reset();
            for (int i = 0; i < values.length; i++) {
                PointF p = point(i, (double) ring / RINGS, w, h);
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            path.close();
            canvas.drawPath(path, grid);
        }
        for (int i = 0; i < values.length; i++) {
            // Share 1 puts each spoke's end on the outermost ring.
            PointF p = point(i, 1, w, h);
            canvas.drawLine(w / 2f, h / 2f, p.x, p.y, grid);
        }
        path.reset();
        PointF[] points = polygon(w, h);
        path.moveTo(points[0].x, points[0].y);
        for (int i = 1; i < points.length; i++) {
            path.lineTo(points[i].x, points[i].y);
        }
        path.close();
        canvas.drawPath(path, fill);
    }

    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return gestureDispatcher;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher dispatcher) {
        gestureDispatcher = dispatcher;
    }
}
