// Stand-in for the JS UI engine (an AAR with a native JS engine): runs no JS; makes the providers' modules and controllers, checks the JS files, hands out root views, destroys the modules with the engine, sends back presses to the page as events.
package com.tencent.mtt.hippy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.mtt.hippy.adapter.HippyLogAdapter;
import com.tencent.mtt.hippy.adapter.exception.HippyExceptionHandlerAdapter;
import com.tencent.mtt.hippy.adapter.font.HippyFontScaleAdapter;
import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.Callback;
import com.tencent.mtt.hippy.common.HippyJsException;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.common.Provider;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class HippyEngine {
    public enum EngineInitStatus { STATUS_OK, STATUS_ERROR }

    public enum ModuleLoadStatus { STATUS_OK, STATUS_ERROR }

    public static class EngineInitParams {
        public Context context;
        public HippyLogAdapter logAdapter;
        public HippyFontScaleAdapter fontScaleAdapter;
        public boolean debugMode;
        public boolean enableLog;
        public String coreJSAssetsPath;
        public String coreJSFilePath;
        public HippyExceptionHandlerAdapter exceptionHandler;
        public List<HippyAPIProvider> providers;
    }

    public static class ModuleLoadParams {
        public Context context;
        public String componentName;
        public String jsFilePath;
        public HippyMap jsParams;
    }

    public interface EngineListener {
        void onInitialized(EngineInitStatus statusCode, String msg);
    }

    public interface ModuleListener {
        void onLoadCompleted(ModuleLoadStatus statusCode, String msg);

        boolean onJsException(HippyJsException exception);

        void onFirstViewAdded();

        void onFirstContentfulPaint();
    }

    public interface BackPressHandler {
        void handleBackPress();
    }

    private final EngineInitParams params;
    private final HippyEngineContext engineContext = new HippyEngineContext();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean listenBackPress;
    private BackPressHandler backPressHandler;
    public boolean paused;
    public boolean destroyed;

    private HippyEngine(EngineInitParams params) {
        this.params = params;
    }

    public static HippyEngine create(EngineInitParams params) {
        return new HippyEngine(params);
    }

    public HippyEngineContext getEngineContext() {
        return engineContext;
    }

    private void log(String msg) {
        if (params.enableLog && params.logAdapter != null) {
            params.logAdapter.onReceiveLogMessage(Log.INFO, "HippyEngine", msg);
        }
    }

    public void initEngine(EngineListener listener) {
        mainHandler.post(() -> {
            try {
                for (HippyAPIProvider provider : params.providers) {
                    for (Map.Entry<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> e
                            : provider.getNativeModules(engineContext).entrySet()) {
                        HippyNativeModule a = e.getKey().getAnnotation(HippyNativeModule.class);
                        engineContext.nativeModules.put(a != null ? a.name() : e.getKey().getSimpleName(), e.getValue().get());
                    }
                    for (Class<? extends HippyViewController> c : provider.getControllers()) {
                        HippyController a = c.getAnnotation(HippyController.class);
                        engineContext.controllers.put(a != null ? a.name() : c.getSimpleName(), c.getDeclaredConstructor().newInstance());
                    }
                }
            } catch (ReflectiveOperationException e) {
                if (params.exceptionHandler != null) {
                    params.exceptionHandler.handleNativeException(e, true);
                }
                // A reflection failure ends init with STATUS_ERROR, and the modules and
                // controllers made before it stay registered.
                listener.onInitialized(EngineInitStatus.STATUS_ERROR, e.toString());
                return;
            }
            // A set coreJSFilePath wins, and the assets path is checked only when it is null; init
            // succeeds only if that one file is found.
            boolean coreJs = params.coreJSFilePath != null ? new File(params.coreJSFilePath).isFile() : assetExists(params.coreJSAssetsPath);
            log("initEngine, core js found: " + coreJs);
            listener.onInitialized(coreJs ? EngineInitStatus.STATUS_OK : EngineInitStatus.STATUS_ERROR,
                    coreJs ? "" : "core js not found: " + params.coreJSFilePath + ", " + params.coreJSAssetsPath);
        });
    }

    private boolean assetExists(String path) {
        try (InputStream in = params.context.getAssets().open(String.valueOf(path))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public ViewGroup loadModule(ModuleLoadParams loadParams, ModuleListener listener) {
        FrameLayout rootView = new FrameLayout(loadParams.context);
        rootView.setTag(loadParams.componentName);
        engineContext.rootViews.add(rootView);
        // The root view comes back at once and stays an empty FrameLayout, since no JS renders
        // into it; the load result follows later on the main thread.
        mainHandler.post(() -> {
            boolean js = new File(loadParams.jsFilePath).isFile();
            log("loadModule " + loadParams.componentName + ", js found: " + js);
            listener.onLoadCompleted(js ? ModuleLoadStatus.STATUS_OK : ModuleLoadStatus.STATUS_ERROR,
                    js ? "" : "js not found: " + loadParams.jsFilePath);
        });
        return rootView;
    }

    public void destroyModule(ViewGroup rootView, Callback<Boolean> callback) {
        // Reports success at once and does nothing else, so the root view stays in the context's
        // rootViews.
        callback.callback(true, null);
    }

    public void destroyEngine() {
        // Only the native modules are destroyed and both maps cleared; the root views and the
        // recorded events stay.
        destroyed = true;
        for (HippyNativeModuleBase module : engineContext.nativeModules.values()) {
            module.destroy();
        }
        engineContext.nativeModules.clear();
        engineContext.controllers.clear();
    }

    public void onEnginePause() {
        paused = true;
    }

    public void onEngineResume() {
        paused = false;
    }

    /** Sends the back press to the page; false when the page does not listen for it. */
    public boolean onBackPressed(BackPressHandler handler) {
        if (!listenBackPress) {
            return false;
        }
        backPressHandler = handler;
        engineContext.eventsToJs.add(new Object[] {"hardwareBackPress", null});
        return true;
    }

    /** What the page's JS calls to listen for back presses. */
    public void setListenBackPress(boolean listen) {
        listenBackPress = listen;
    }

    /** What the page's JS calls to hand a back press back to the native side. */
    public void invokeDefaultBackPressHandler() {
        if (backPressHandler != null) {
            backPressHandler.handleBackPress();
        }
    }
}
