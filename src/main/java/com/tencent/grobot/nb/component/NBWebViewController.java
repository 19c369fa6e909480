/*
 * Hippy view controller that backs the script-side "NBWebView" element with a web view made by
 * WebViewFactory. Each prop arrives as its own setter call: pageUrl loads a page, bgColor parses a
 * colour string, and jumpList registers prefix and error-URL pairs on the view. Script calls reach
 * dispatchFunction, where "loadPage" loads the first array argument before the call is also handed
 * to the base controller.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.tencent.grobot.webview.NBWebViewBase;
import com.tencent.grobot.webview.WebViewFactory;
import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@HippyController(name = "NBWebView")
public class NBWebViewController extends HippyViewController<NBWebViewBase> {

    private static final String TAG = "NBWebViewController";


    @Override
    protected NBWebViewBase createViewImpl(Context context) {

        return WebViewFactory.createInstance(context);
    }

    @Override
    public void dispatchFunction(NBWebViewBase node, String functionName, HippyArray array) {

        // Only "loadPage" is handled here, and every name, handled or not, still falls through to
        // super.dispatchFunction below.
        switch (functionName) {
            case "loadPage":
                node.loadUrl(array.getString(0));
                break;

        }

        super.dispatchFunction(node, functionName, array);
    }


    @HippyControllerProps(name = "pageUrl", defaultType = HippyControllerProps.STRING, defaultString = "")
    public void setUrl(NBWebViewBase view, String url) {
        // A null or empty url is ignored, so the view keeps whatever it already shows.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        view.loadUrl(url);

    }

    @HippyControllerProps(name = "bgColor", defaultType = HippyControllerProps.STRING, defaultString = "")
    public void bgColor(NBWebViewBase view, String bgColorStr) {
        try {
            // A string that Color.parseColor rejects throws IllegalArgumentException, which is
            // only logged, and the view's background is left as it was.
            int color = Color.parseColor(bgColorStr);
            view.bgColor(color);
        } catch (IllegalArgumentException ex) {

            TLog.d(TAG, "bgColor failed, ex=" + ex.getMessage());
        }
    }

    @HippyControllerProps(name = "jumpList", defaultType = HippyControllerProps.STRING, defaultString = "")
    public void jumplist(NBWebViewBase view, String jumplist) {
        try {
            // Expects a JSON array of objects such as [{"prefix":"...","errUrl":"..."}]; text that
            // does not parse as an array ends in the catch below, and no items are added.
            JSONArray jsonArray = new JSONArray(jumplist);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                if (obj != null) {
                    String jumpPrefix = obj.optString("prefix", null);
                    // Entries with a missing or empty prefix are skipped, and a missing errUrl is
                    // passed on as "".
                    if (TextUtils.isEmpty(jumpPrefix)) {
                        continue;
                    }
                    String errUrl = obj.optString("errUrl", "");
                    view.addJumpItem(jumpPrefix, errUrl);
                }
            }
        } catch (JSONException e) {
            TLog.d(TAG, "jumplist parsed json failed." + e.getMessage());
        }
    }
}
