/*
 * Builds an XYEditText for each JS instance and copies each prop onto it through a setter.
 * dispatchFunction hands every call to the base controller first, then acts on the three known
 * names and ignores any other.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

/**
 * The "XYEditText" component: a text input whose focus drives the soft keyboard. JS calls
 * focusTextInput, blurTextInput and clear on it.
 */
@HippyController(name = "XYEditText")
public class XYEditTextController extends HippyViewController<XYEditText> {

    @Override
    protected View createViewImpl(Context context) {
        return new XYEditText(context);
    }

    @HippyControllerProps(name = "value", defaultType = HippyControllerProps.STRING, defaultString = "")
    public void setValue(XYEditText view, String value) {
        view.setValue(value);
    }

    @HippyControllerProps(name = "placeholder", defaultType = HippyControllerProps.STRING, defaultString = "")
    public void setPlaceholder(XYEditText view, String placeholder) {
        view.setHint(placeholder);
    }

    @HippyControllerProps(name = "maxLength", defaultType = HippyControllerProps.NUMBER, defaultNumber = Integer.MAX_VALUE)
    public void setMaxLength(XYEditText view, int maxLength) {
        // The filter array passed here holds only the length filter. With the default
        // Integer.MAX_VALUE, length is in practice unbounded.
        view.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    }

    @HippyControllerProps(name = "fontSize", defaultType = HippyControllerProps.NUMBER, defaultNumber = 14)
    public void setFontSize(XYEditText view, float fontSize) {
        // The size is read in dp, not sp, so it does not follow the system font scale. The default
        // 14 gives 14dp text.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    }

    @HippyControllerProps(name = "color", defaultType = HippyControllerProps.NUMBER)
    public void setColor(XYEditText view, int color) {
        view.setTextColor(color);
    }

    @Override
    public void dispatchFunction(XYEditText view, String functionName, HippyArray params) {
        // The base class runs before the switch for every call, including the three names handled
        // below.
        super.dispatchFunction(view, functionName, params);
        switch (functionName) {
            case "focusTextInput":
                view.focus();
                break;
            case "blurTextInput":
                view.blur();
                break;
            case "clear":
                // clear only sets empty text and leaves focus as it is.
                view.setText("");
                break;
            default:
                break;
        }
    }
}
