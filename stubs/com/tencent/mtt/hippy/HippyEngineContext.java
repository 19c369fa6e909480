// Stand-in for the JS UI engine's context: holds the modules and controllers the engine created and
// keeps the events sent to JS ({name, params}) where a test can read them.
package com.tencent.mtt.hippy;

import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HippyEngineContext {
    public final Map<String, HippyNativeModuleBase> nativeModules = new HashMap<>();
    public final Map<String, HippyViewController> controllers = new HashMap<>();
    public final List<Object[]> eventsToJs = new ArrayList<>();
}
