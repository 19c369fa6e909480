package com.tencent.grobot.nb.modules;

import com.tencent.grobot.api.system.HTTPS;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP requests for the page's JS through HTTPS. The promise resolves with the response body when
 * HTTPS reports status 0 and rejects with {code, message} for any other status (302 carries the
 * redirect location, negative codes the failure kind).
 */
@HippyNativeModule(name = "XYNetWorkModule")
public class XYNetWorkModule extends HippyNativeModuleBase {
    static final String TAG = "XYNetWorkModule";

    public XYNetWorkModule(HippyEngineContext context) {
        super(context);
    }

    @HippyMethod(name = "get")
    public void get(String url, Promise promise) {
        if (!HTTPS.get(url, listener(promise))) {
            reject(promise, -100, "url is empty");
        }
    }

    /**
     * data is the JSON text of the object to send.
     */
    @HippyMethod(name = "post")
    public void post(String url, String data, Promise promise) {
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException | NullPointerException e) {
            TLog.e(TAG, "post data is not a JSON object: " + data);
            reject(promise, -104, "data is not a JSON object");
            return;
        }
        if (!HTTPS.post(url, json, listener(promise))) {
            reject(promise, -100, "url is empty");
        }
    }

    private static HTTPS.Listener listener(final Promise promise) {
        return new HTTPS.BaseListener() {
            @Override
            public void onHttpResponse(int status, String message) {
                if (status == 0) {
                    promise.resolve(message);
                } else {
                    reject(promise, status, message);
                }
            }
        };
    }

    private static void reject(Promise promise, int code, String message) {
        HippyMap error = new HippyMap();
        error.pushInt("code", code);
        error.pushString("message", message);
        promise.reject(error);
    }
}
