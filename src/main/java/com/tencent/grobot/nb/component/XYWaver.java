package com.tencent.grobot.nb.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;

import java.util.Arrays;

/**
 * The voice-level wave shown while recording: a row of bars, the newest level on the right, older
 * ones moving left. Levels are 0..1; a bar never shrinks below MIN_BAR of the height.
 */
public class XYWaver extends View implements HippyViewBase {
    static final int BARS = 24;
    static final float MIN_BAR = 0.1f;

    final float[] levels = new float[BARS];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private NativeGestureDispatcher gestureDispatcher;

    public XYWaver(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** Adds the latest level; values outside 0..1 are clamped. */
    public void addLevel(double level) {
        System.arraycopy(levels, 1, levels, 0, BARS - 1);
        levels[BARS - 1] = (float) Math.max(0, Math.min(1, level));
        invalidate();
    }

    /** Back to a flat wave, as when recording stops. */
    public void reset() {
        Arrays.fill(levels, 0);
        invalidate();
    }

    /** Bar i for a view of the given size: centred vertically, half a slot wide. */
    RectF bar(int i, int width, int height) {
        float slot = (float) width / BARS;
        float h = height * Math.max(MIN_BAR, levels[i]);
        bar.set(i * slot + slot / 4, (height - h) / 2, i * slot + slot * 3 / 4, (height + h) / 2);
        return bar;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < BARS; i++) {
            RectF r = bar(i, getWidth(), getHeight());
            canvas.drawRoundRect(r, r.width() / 2, r.width() / 2, paint);
        }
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
