/*
 * Gives Hippy pages two methods under the module name JsCommonCoreModule, and both delegate to the
 * shared ResManager. One answers through a promise whether a bundle is already present, and the
 * other starts a bundle download without reporting back.
 */
package com.tencent.up.nb.core.hippyext.module;

import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.core.resdownload.ResManager;

/**
 * Lets a page check for and preload other JS bundles.
 */
@HippyNativeModule(name = JsCommonCoreModule.CLASSNAME)
public class JsCommonCoreModule extends HippyNativeModuleBase {

    static final String CLASSNAME = "JsCommonCoreModule";

    public JsCommonCoreModule(HippyEngineContext context) {
        super(context);
    }

    @HippyMethod(name = "checkResExists")
    public void checkResExists(String downloadUrl, String md5, String moduleId, Promise promise) {
        // The promise resolves with whatever ResManager.checkResExists returns for this url, md5
        // and module. It is never rejected here.
        promise.resolve(ResManager.getInstance().checkResExists(downloadUrl, md5, moduleId));
    }

    @HippyMethod(name = "downloadJsBundle")
    public void downloadJsBundle(String downloadUrl, String md5, String moduleId) {
        // No promise is taken, so the page hears nothing about progress or failure of the
        // download.
        ResManager.getInstance().downloadJsBundle(downloadUrl, md5, moduleId, true);
    }
}
