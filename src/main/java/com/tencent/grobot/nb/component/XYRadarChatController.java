/*
 * Turns JS props into XYRadarChat state: the values array becomes a double[], and the numbers go
 * to the view's setters, each of which redraws. The defaults equal the colors and maxValue the
 * view sets in its constructor, so an absent prop leaves the chart as built.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

/**
 * The "XYRadarChat" component: "values" (numbers, one per axis), "maxValue", "fillColor",
 * "lineColor".
 */
@HippyController(name = "XYRadarChat")
public class XYRadarChatController extends HippyViewController<XYRadarChat> {

    @Override
    protected View createViewImpl(Context context) {
        return new XYRadarChat(context);
    }

    @HippyControllerProps(name = "values", defaultType = HippyControllerProps.ARRAY)
    public void setValues(XYRadarChat view, HippyArray values) {
        // A null array gives an empty double[], which the view draws as nothing because it needs
        // at least three values.
        double[] v = new double[values == null ? 0 : values.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = values.getDouble(i);
        }
        view.setValues(v);
    }

    @HippyControllerProps(name = "maxValue", defaultType = HippyControllerProps.NUMBER, defaultNumber = 100)
    public void setMaxValue(XYRadarChat view, double maxValue) {
        view.setMaxValue(maxValue);
    }

    @HippyControllerProps(name = "fillColor", defaultType = HippyControllerProps.NUMBER, defaultNumber = 0x8033AAFF)
    public void setFillColor(XYRadarChat view, int color) {
        view.setFillColor(color);
    }

    @HippyControllerProps(name = "lineColor", defaultType = HippyControllerProps.NUMBER, defaultNumber = Color.LTGRAY)
    public void setLineColor(XYRadarChat view, int color) {
        view.setLineColor(color);
    }
}
