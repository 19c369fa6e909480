// Stand-in for the JS UI engine's context: the modules and controllers the engine made, and the events sent to JS ({name, params}) kept for tests.
package com.tencent.mtt.hippy;

import android.view.View;

import com.tencent.mtt.hippy.modules.HippyModuleManager;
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
    /** The pages' root views; a node's view is found below them by its id. */
    public final List<View> rootViews = new ArrayList<>();
    private final HippyModuleManager moduleManager = new HippyModuleManager(eventsToJs);

    public View findViewById(int id) {
        for (View root : rootViews) {
            View view = root.findViewById(id);
            if (view != null) return view;
        }
        return null;
    }

    public HippyModuleManager getModuleManager() {
        return moduleManager;
    }
}
