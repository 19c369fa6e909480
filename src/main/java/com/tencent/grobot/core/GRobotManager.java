/*
 * Keeps one process-wide manager that caches service objects by key and, for the two registered
 * keys, creates them by reflection on first lookup. getInstance builds it lazily under the class
 * lock, and onDestroy empties the cache and drops the instance. The cache is a plain HashMap, and
 * every access to it happens while holding the manager's own monitor.
 */
package com.tencent.grobot.core;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Grobot实例管理器
 */
public class GRobotManager {
    /**
     * volatile, so a thread that passes the unsynchronized null check sees a fully built manager.
     */
    private static volatile GRobotManager instance;
    private HashMap<String, Object> services;
    /**
     * Maps a lookup key to the class name that getServices instantiates when nothing is cached for
     * that key yet.
     */
    private Map<String, String> serviceNameMap;

    private GRobotManager() {
        services = new HashMap<>();

        /**
         * 记录有哪些Service,方便查询
         */
        serviceNameMap = new ConcurrentHashMap<>();
        serviceNameMap.put("ImageService", "com.tencent.grobot.image.ImageService");
        serviceNameMap.put("VoiceService", "com.tencent.grobot.voice.VoiceService");
    }

    public static GRobotManager getInstance() {
        if (instance == null) {
            synchronized (GRobotManager.class) {
                if (instance == null) {
                    instance = new GRobotManager();
                }
            }
        }
        return instance;
    }

    /**
     * This locks the class, and the instance while its services are cleared. After it runs, the
     * next getInstance builds a fresh manager with no cached services.
     */
    public static synchronized void onDestroy() {
        if (instance != null) {
            synchronized (instance) {
                instance.services.clear();
            }
            instance = null;
        }
    }

    public synchronized void addServices(String key, Object object) {
        // Empty keys and null objects are dropped. A failed reflective creation therefore leaves
        // no cache entry, and the next lookup tries again.
        if (TextUtils.isEmpty(key) || object == null) return;
        services.put(key, object);
    }

    public Object getServices(String key) {
        synchronized (this) {
            if (TextUtils.isEmpty(key)) return null;
            /**
             * 使用时按需动态创建。
             */
            if (!services.keySet().contains(key)) {
                if (serviceNameMap.keySet().contains(key)) {
                    // addServices is synchronized on this same manager, so this nested call
                    // re-enters the lock already held here.
                    addServices(key, createServiceObj(serviceNameMap.get(key)));
                }
            }
            return services.get(key);
        }
    }

    /**
     * 动态创建对象,通过反射创建。
     */
    private Object createServiceObj(String serviceName) {
        if (TextUtils.isEmpty(serviceName)) return null;
        IService service = null;
        try {
            // Needs a public no-arg constructor. A missing class, a failed construction or a class
            // that is not an IService is caught below, and null is returned.
            service = (IService) Class.forName(serviceName).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return service;
    }
}
