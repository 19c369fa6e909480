/*
 * Tracks the connected network's type and pushes it to native code. register attaches one
 * connectivity broadcast receiver, preferring the application context. Each connectivity
 * broadcast, and each direct call of loadNetworkInfo, re-reads the active network into the shared
 * Info and hands it to nativeSetNetwork. The holder class creates the singleton on first use, so
 * all callers see and change the same Info.
 */
package com.solrenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Singleton holding the current network state. Every load pushes it to native code.
 */
class SystemNetwork {
    private static final String TAG = "SystemNetwork";

    /**
     * Reacts only to CONNECTIVITY_ACTION, the one action in the filter that register uses.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) return;

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                TLog.d(TAG, "network changed");
                loadNetworkInfo(context);
            }
        }
    };

    private final Info network = new Info();

    public static Info loadNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active. A network that exists but is
        // not connected also counts as none below.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // No active connected network gives type -1.
        if (networkInfo != null && networkInfo.isConnected()) {
            Holder.INSTANCE.network.type = networkInfo.getType();
        } else {
            Holder.INSTANCE.network.type = -1;
        }

        // The same Info object is passed and returned every time, so a held reference reflects
        // later updates.
        Holder.INSTANCE.nativeSetNetwork(Holder.INSTANCE.network);
        return Holder.INSTANCE.network;
    }

    public static void register(Context context) {
        // Registering on the application context keeps the receiver tied to the application rather
        // than to the caller; the given context is used only when that is null.
        Context application = context.getApplicationContext();

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (application != null) {
            application.registerReceiver(Holder.INSTANCE.receiver, filter);
        } else {
            context.registerReceiver(Holder.INSTANCE.receiver, filter);
        }
    }

    /**
     * Makes the same context choice as register. Unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    public static void unregister(Context context) {
        Context application = context.getApplicationContext();
        if (application != null) {
            application.unregisterReceiver(Holder.INSTANCE.receiver);
        } else {
            context.unregisterReceiver(Holder.INSTANCE.receiver);
        }
    }

    private SystemNetwork() {}

    private native void nativeSetNetwork(Info networkInfo);

    private static final class Holder {
        /**
         * Holder idiom: class initialization builds the instance once, on first use.
         */
        private static final SystemNetwork INSTANCE = new SystemNetwork();
    }

    public static final class Info {
        /** ConnectivityManager.TYPE_* of the active network, or -1 */
        public int type = -1;
    }
}
