// Stand-in for the JS UI engine's module manager: hands out the JS modules native code calls; events go to the context's eventsToJs.
package com.tencent.mtt.hippy.modules;

import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.mtt.hippy.modules.javascriptmodules.HippyJavaScriptModule;

import java.util.List;

public class HippyModuleManager {
    private final List<Object[]> eventsToJs;

    public HippyModuleManager(List<Object[]> eventsToJs) {
        this.eventsToJs = eventsToJs;
    }

    @SuppressWarnings("unchecked")
    public <T extends HippyJavaScriptModule> T getJavaScriptModule(Class<T> type) {
        if (type != EventDispatcher.class) {
            return null;
        }
        EventDispatcher dispatcher = (eventName, params) -> {
            synchronized (eventsToJs) {
                eventsToJs.add(new Object[] {eventName, params});
            }
        };
        return (T) dispatcher;
    }
}
