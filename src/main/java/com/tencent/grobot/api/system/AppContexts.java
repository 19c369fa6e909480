/*
 * Keeps a process-wide table of Contexts keyed by small integer types, held through weak
 * references so storing one never keeps it alive. host and hostActivity resolve a usable Context
 * by trying stored entries in a fixed order. When nothing is stored, they look up the current
 * activity of a Unity or Unreal game engine by reflection.
 */
package com.tencent.grobot.api.system;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AppContexts {

    /**
     * Holder is loaded on first use, so the singleton is created lazily, and JVM class
     * initialisation makes that creation happen once.
     */
    private static final class Holder {

        static final AppContexts INSTANCE = new AppContexts();
    }

    private final SparseArray<WeakReference<Context>> ctxs = new SparseArray<>();

    /**
     * 保存 Context
     *
     * @param type Context 类型
     * @param ctx  Context
     */
    public static void put(int type, Context ctx) {
        // Replaces any earlier entry for the same type; once the Context is garbage collected, get
        // returns null for it even though the entry remains.
        Holder.INSTANCE.ctxs.put(type, new WeakReference<Context>(ctx));
    }

    /**
     * 获取 Context
     *
     * @param type Context 类型
     */
    public static Context get(int type) {
        WeakReference<Context> ref = Holder.INSTANCE.ctxs.get(type);
        return ref == null ? null : ref.get();
    }

    public static void delete(int type) {
        Holder.INSTANCE.ctxs.remove(type);
    }

    public static void cleanup() {
        Holder.INSTANCE.ctxs.clear();
    }

    /**
     * host context
     *
     * @return host context
     */
    public static Context host() {
        // Fallback order is TYPE_HOST, then TYPE_APP, then the engine activity; a null result
        // means none of them was available.
        Context ctx = get(AppContexts.TYPE_HOST);
        if (ctx != null) {
            return ctx;
        }

        ctx = get(AppContexts.TYPE_APP);
        if (ctx != null) {
            return ctx;
        }

        return getGameEngineActivity();
    }

    /**
     * Same as host but skips TYPE_APP, so it yields only the stored host or an engine activity.
     */
    public static Context hostActivity() {
        Context ctx = get(AppContexts.TYPE_HOST);
        if (ctx != null) {
            return ctx;
        }

        return getGameEngineActivity();
    }

    private static Context getGameEngineActivity() {
        Context ctx = getUnityPlayerActivity();
        if (ctx != null) {
            return ctx;
        }

        ctx = getUEGameActivity();
        if (ctx != null) {
            return ctx;
        }

        return null;
    }

    private static Context getUnityPlayerActivity() {
        try {
            // Reads the public static field currentActivity; if the class is absent or the value
            // is not a Context, the exception is caught and logged, and null is returned.
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Field currentActivity = unityPlayer.getField("currentActivity");
            Object activity = currentActivity.get(null);
            if (activity != null) {
                return (Context) activity;
            }
            return null;
        } catch (Exception e) {
            Log.i("AppContexts", "find UnityPlayer fail");
        }
        return null;
    }

    /**
     * 兼容虚幻引擎获取主Activity引用
     *
     * @return GameActivity对象
     */
    private static Context getUEGameActivity() {
        Context context = null;
        try {

            Class<?> ueClazz = Class.forName("com.epicgames.unreal.GameActivity");
            Method getActivityMethod = ueClazz.getMethod("Get");
            Object targetObject = getActivityMethod.invoke(null);
            if (targetObject instanceof Context) {
                context = (Context) targetObject;
            }
        } catch (Exception e) {
            Log.i("AppContexts", "find GameActivity for unreal fail");
        }
        return context;
    }

    /**
     * 宿主
     */
    public static final int TYPE_HOST = 0;
    /**
     * 应用
     */
    public static final int TYPE_APP = 1;
    /**
     * 内核
     */
    public static final int TYPE_CORE = 2;

    private AppContexts() {
    }
}
