package com.tencent.grobot.nb.modules;

import android.content.Context;

import com.solrenix.Salmons;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

/**
 * Brings the network library (Salmons) up and down for the page. initSDK takes the options
 * timeout, poolSize, loggable, proxyAllowed and httpHeaders (a map) and resolves true when this
 * call started the library, false when it was already running. The library is released with the
 * module when this module started it.
 */
@HippyNativeModule(name = "SalmonSocketModule")
public class SalmonSocketModule extends HippyNativeModuleBase {
    private boolean started;

    public SalmonSocketModule(HippyEngineContext context) {
        super(context);
    }

    private static Context app() {
        return AppContexts.host().getApplicationContext();
    }

    @HippyMethod(name = "initSDK")
    public void initSDK(HippyMap options, Promise promise) {
        Salmons.Config config = new Salmons.Config();
        if (options != null) {
            if (options.get("timeout") instanceof Number) {
                config.timeout = ((Number) options.get("timeout")).longValue();
            }
            if (options.get("poolSize") instanceof Number) {
                config.poolSize = options.getInt("poolSize");
            }
            config.loggable = Boolean.TRUE.equals(options.get("loggable"));
            config.proxyAllowed = Boolean.TRUE.equals(options.get("proxyAllowed"));
            HippyMap headers = options.getMap("httpHeaders");
            if (headers != null) {
                for (String key : headers.keySet()) {
                    config.httpHeaders.put(key, String.valueOf(headers.get(key)));
                }
            }
        }
        Salmons.attachContext(app());
        boolean result = Salmons.initSDK(app(), config);
        started |= result;
        promise.resolve(result);
    }

    @HippyMethod(name = "releaseSDK")
    public void releaseSDK() {
        Salmons.releaseSDK(app());
        started = false;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (started) {
            releaseSDK();
        }
    }
}
