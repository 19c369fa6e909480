/*
 * Drives an XYWaver from JS props. Each level set is appended as the newest bar, color recolors
 * the bars, and waving false flattens them.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

/**
 * The "XYWaver" component: JS sets each polled voice level (0..1) as "level"; "waving" false
 * flattens the wave.
 */
@HippyController(name = "XYWaver")
public class XYWaverController extends HippyViewController<XYWaver> {

    @Override
    protected View createViewImpl(Context context) {
        return new XYWaver(context);
    }

    @HippyControllerProps(name = "level", defaultType = HippyControllerProps.NUMBER, defaultNumber = 0)
    public void setLevel(XYWaver view, double level) {
        // The view clamps the level to 0..1 and shifts the older bars one slot left.
        view.addLevel(level);
    }

    @HippyControllerProps(name = "color", defaultType = HippyControllerProps.NUMBER, defaultNumber = Color.WHITE)
    public void setColor(XYWaver view, int color) {
        view.setColor(color);
    }

    @HippyControllerProps(name = "waving", defaultType = HippyControllerProps.BOOLEAN, defaultBoolean = true)
    public void setWaving(XYWaver view, boolean waving) {
        // true does nothing here; the wave only rises again as new levels arrive.
        if (!waving) {
            view.reset();
        }
    }
}
