package com.tencent.grobot.nb.modules;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.grobot.api.system.AppContexts;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

/**
 * Key-value store for the page's JS, kept in the host's shared preferences so it outlives the page.
 */
@HippyNativeModule(name = "XYStoreModule")
public class XYStoreModule extends HippyNativeModuleBase {
    static final String STORE = "grobot_xy_store";

    public XYStoreModule(HippyEngineContext context) {
        super(context);
    }

    private SharedPreferences store() {
        return AppContexts.host().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    @HippyMethod(name = "putString")
    public void putString(String key, String value) {
        store().edit().putString(key, value).apply();
    }

    /**
     * Resolves the stored value, or null when the key was never stored.
     */
    @HippyMethod(name = "getString")
    public void getString(String key, Promise promise) {
        promise.resolve(store().getString(key, null));
    }

    @HippyMethod(name = "remove")
    public void remove(String key) {
        store().edit().remove(key).apply();
    }

    @HippyMethod(name = "clear")
    public void clear() {
        store().edit().clear().apply();
    }
}
