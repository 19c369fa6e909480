/*
 * Tracks the system's default HTTP proxy in one shared Info object and pushes it to native code on
 * each reload. loadFromSystem reads the proxy from ConnectivityManager, stores it and calls the
 * native setter. register installs a receiver that reloads on every proxy-change broadcast, and
 * unregister removes it. State lives in the single Holder instance, with no locking.
 */
package com.solrenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.text.TextUtils;

class SystemProxy {
    private static final String TAG = "SystemProxy";

    /**
     * Reacts only to the proxy-change action. The reload runs on the context delivered with the
     * broadcast.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) return;

            if (android.net.Proxy.PROXY_CHANGE_ACTION.equals(intent.getAction())) {
                TLog.d(TAG, "proxy changed");
                loadFromSystem(context);
            }
        }
    };

    /**
     * Updated in place, so the object returned by get reflects later reloads. Readers may see host
     * and port from different updates.
     */
    private final Info proxy = new Info();

    public static Info get() {
        return Holder.INSTANCE.proxy;
    }

    public static Info loadFromSystem(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ProxyInfo proxyInfo = cm.getDefaultProxy();

        int proxyPort = 0;
        String proxyHost = "";
        if (proxyInfo != null) {
            proxyHost = proxyInfo.getHost();
            proxyPort = proxyInfo.getPort();
        }

        if (!TextUtils.isEmpty(proxyHost) && proxyPort > 0) {
            Holder.INSTANCE.proxy.host = proxyHost;
            Holder.INSTANCE.proxy.port = proxyPort;
        } else {
            Holder.INSTANCE.proxy.host = "";
            Holder.INSTANCE.proxy.port = 0;
        }

        // Native code is notified on every reload, even when nothing changed.
        Holder.INSTANCE.nativeSetProxy(Holder.INSTANCE.proxy);
        return Holder.INSTANCE.proxy;
    }

    public static void register(Context context) {
        // Falls back to the given context when there is no application context. unregister
        // resolves the context the same way so it removes the receiver from the same place.
        Context application = context.getApplicationContext();

        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.Proxy.PROXY_CHANGE_ACTION);
        if (application != null) {
            application.registerReceiver(Holder.INSTANCE.receiver, filter);
        } else {
            context.registerReceiver(Holder.INSTANCE.receiver, filter);
        }
    }

    public static void unregister(Context context) {
        Context application = context.getApplicationContext();
        if (application != null) {
            application.unregisterReceiver(Holder.INSTANCE.receiver);
        } else {
            context.unregisterReceiver(Holder.INSTANCE.receiver);
        }
    }

    private SystemProxy() {}

    private native void nativeSetProxy(Info proxyInfo);

    private static final class Holder {
        private static final SystemProxy INSTANCE = new SystemProxy();
    }

    public static final class Info {
        public String host = "";
        public int port = 0;

        @Override
        public String toString() {
            return "Info{" +
                    "host='" + host + '\'' +
                    ", port=" + port +
                    '}';
        }
    }
}
