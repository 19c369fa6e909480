/*
 * Registers this app's additions with a Hippy engine: one native module and one image view
 * controller, with no JavaScript modules. The native module's provider holds the engine context
 * that was passed to getNativeModules and uses it when it builds the module.
 */
package com.tencent.up.nb.core.hippyext;

import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.common.Provider;
import com.tencent.mtt.hippy.modules.javascriptmodules.HippyJavaScriptModule;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.up.nb.core.hippyext.module.JsCommonCoreModule;
import com.tencent.up.nb.core.hippyext.view.HippyImageViewControllerEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtendPackages implements HippyAPIProvider {
    @Override
    public Map<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> getNativeModules(
            final HippyEngineContext context) {
        Map<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> nativeModules = new HashMap<>();
        // Keyed by the module class; the provider builds the module on request rather than at
        // registration time.
        nativeModules.put(JsCommonCoreModule.class, new Provider<HippyNativeModuleBase>() {
            @Override
            public HippyNativeModuleBase get() {
                // Each get() call returns a new module instance bound to the captured engine
                // context.
                return new JsCommonCoreModule(context);
            }
        });
        return nativeModules;
    }

    @Override
    public List<Class<? extends HippyViewController>> getControllers() {
        List<Class<? extends HippyViewController>> controllers = new ArrayList<>();
        // The controller is registered by class; its Image tag name comes from its own annotation.
        controllers.add(HippyImageViewControllerEx.class);
        return controllers;
    }

    @Override
    public List<Class<? extends HippyJavaScriptModule>> getJavaScriptModules() {
        // Returns null instead of an empty list, so this provider adds no JavaScript modules.
        return null;
    }
}
