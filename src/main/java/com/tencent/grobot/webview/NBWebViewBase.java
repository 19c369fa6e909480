/*
 * Abstract FrameLayout base for a Hippy-managed web view that leaves the web engine to subclasses
 * through a small contract: load a URL, run JavaScript, expose Java objects to scripts, register
 * jump items and set a background color. The four constructors mirror FrameLayout's, so subclasses
 * can be inflated from XML or built in code.
 */
package com.tencent.grobot.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mtt.hippy.uimanager.HippyViewBase;

public abstract class NBWebViewBase extends FrameLayout implements HippyViewBase {

    public NBWebViewBase(@NonNull Context context) {
        super(context);
    }

    public NBWebViewBase(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NBWebViewBase(@NonNull Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NBWebViewBase(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        // The four-argument FrameLayout constructor needs API 21.
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract void addJumpItem(String url, String value);

    public abstract void addJavascriptInterface(Object object, String objectName);

    public abstract void callJs(String js);

    //  简单配置加载 url
    public abstract void loadUrl(String url);

    // 背景颜色
    public abstract void bgColor(int color);
}
