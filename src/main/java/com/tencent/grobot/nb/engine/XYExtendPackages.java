/*
 * Supplies the Hippy engine with this SDK's native module factories and view controller classes,
 * and relays host pause, resume and permission callbacks to modules it keeps. getNativeModules
 * builds a map from module class to Provider; most providers build a new module on every get(),
 * but the permission and voice providers cache their first instance in fields of this object.
 * onPause, onResume and onRequestPermissionsResult reach only those cached instances, so they do
 * nothing until the engine has asked the matching provider for a module. getJavaScriptModules
 * contributes nothing and returns null.
 */
package com.tencent.grobot.nb.engine;

import com.tencent.grobot.nb.component.NBWebViewController;
import com.tencent.grobot.nb.component.XYAnimatedImageViewController;
import com.tencent.grobot.nb.component.XYAnimatedTextViewController;
import com.tencent.grobot.nb.component.XYEditTextController;
import com.tencent.grobot.nb.component.XYRadarChatController;
import com.tencent.grobot.nb.component.XYWaverController;
import com.tencent.grobot.nb.modules.JsCommonModule;
import com.tencent.grobot.nb.modules.SSENetModule;
import com.tencent.grobot.nb.modules.SalmonSocketModule;
import com.tencent.grobot.nb.modules.XYCommonModule;
import com.tencent.grobot.nb.modules.XYDeviceModule;
import com.tencent.grobot.nb.modules.XYNetWorkModule;
import com.tencent.grobot.nb.modules.XYPermissionModule;
import com.tencent.grobot.nb.modules.XYStoreModule;
import com.tencent.grobot.nb.modules.XYVoiceModule;
import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.common.Provider;
import com.tencent.mtt.hippy.modules.javascriptmodules.HippyJavaScriptModule;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XYExtendPackages implements HippyAPIProvider {

    /**
     * Filled lazily by the voice provider's get() and read by onPause and onResume; it stays null
     * until that provider has been called.
     */
    private XYVoiceModule voiceModule;
    /**
     * Filled lazily by the permission provider's get() so onRequestPermissionsResult can reach the
     * exact instance the engine is using.
     */
    private XYPermissionModule permissionModule;

    @Override
    public Map<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> getNativeModules(final HippyEngineContext context) {
        // Keyed by module class, so each class has one provider; putting the same class again
        // would replace the earlier provider.
        Map<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> nativeModules = new HashMap<>();
        nativeModules.put(XYCommonModule.class, new Provider<HippyNativeModuleBase>() {
            @Override
            public HippyNativeModuleBase get() {
                // A new module on each call, with no reference kept here, so the lifecycle
                // forwarding methods below cannot reach it.
                return new XYCommonModule(context);
            }
        });

        nativeModules.put(XYPermissionModule.class, new Provider<HippyNativeModuleBase>() {
            @Override
            public HippyNativeModuleBase get() {
                // First call creates the module and every later call returns the same object;
                // without this cache, permission results would have no instance to go to.
                if (permissionModule == null) {
                    permissionModule = new XYPermissionModule(context);
                }
                return permissionModule;
            }
        });

        nativeModules.put(XYStoreModule.class, new Provider<HippyNativeModuleBase>() {
            @Override
            public HippyNativeModuleBase get() {
                return new XYStoreModule(context);
            }
        });
        
        nativeModules.put(XYVoiceModule.class, new Provider<HippyNativeModuleBase>() {
            @Override
            public HippyNativeModuleBase get() {
                // Same caching as the permission provider, so pause and resume are delivered to
                // the voice module the engine actually holds.
                if (null == voiceModule) {
                    voiceModule = new XYVoiceModule(context);
                }
                return voiceModule;
            }
        });

        nativeModules.put(XYDeviceModule.class, new Provider<HippyNativeModuleBase>() {
            @Override
            public HippyNativeModuleBase get() {
                return new XYDeviceModule(context);
            }
        });

        nativeModules.put(XYNetWorkModule.class, new Provider<HippyNativeModuleBase>() {
            @Override
            public HippyNativeModuleBase get() {
                return new XYNetWorkModule(context);
            }
        });

        nativeModules.put(JsCommonModule.class, new Provider<HippyNativeModuleBase>() {
            @Override
            public HippyNativeModuleBase get() {
                return new JsCommonModule(context);
            }
        });
        
        nativeModules.put(SalmonSocketModule.class, new Provider<HippyNativeModuleBase>() {
            @Override
            public HippyNativeModuleBase get() {
                return new SalmonSocketModule(context);
            }
        });
        
        nativeModules.put(SSENetModule.class, new Provider<HippyNativeModuleBase>() {
            @Override
            public HippyNativeModuleBase get() {
                return new SSENetModule(context);
            }
        });

        return nativeModules;
    }

    @Override
    public List<Class<? extends HippyViewController>> getControllers() {
        // Only classes are listed here; this method creates no controller instances.
        List<Class<? extends HippyViewController>> controllers = new ArrayList<>();
        controllers.add(XYEditTextController.class);
        controllers.add(NBWebViewController.class);
        controllers.add(XYWaverController.class);
        controllers.add(XYAnimatedImageViewController.class);
        controllers.add(XYRadarChatController.class);
        controllers.add(XYAnimatedTextViewController.class);
        
        return controllers;
    }

    @Override
    public List<Class<? extends HippyJavaScriptModule>> getJavaScriptModules() {
        // Null rather than an empty list, so this provider supplies no JavaScript module classes.
        return null;
    }

    public void onPause() {

        // Skipped when the voice provider has never run, since no voice module exists to pause.
        if (null != voiceModule) {
            voiceModule.onPause();
        }
    }

    public void onResume() {

        if (null != voiceModule) {
            voiceModule.onResume();
        }
    }

    /**
     * Arguments pass through unchanged; the result is dropped if the permission provider has not
     * yet created its module.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (null != permissionModule) {
            permissionModule.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
