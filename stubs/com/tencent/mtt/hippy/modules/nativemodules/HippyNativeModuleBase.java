// Stand-in for the JS UI engine's base of native modules that JS calls.
package com.tencent.mtt.hippy.modules.nativemodules;

import com.tencent.mtt.hippy.HippyEngineContext;

public class HippyNativeModuleBase {
    public HippyNativeModuleBase(HippyEngineContext context) {
    }
}
