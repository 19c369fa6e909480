/*
 * Starts and stops a native networking SDK as a single shared instance. initSDK loads the native
 * library, then, only on the first call since startup or since the last release, fills the
 * Config's derived fields, passes the Config to native init and listens for doze changes.
 * releaseSDK undoes this under the same lock. Native code calls back into the private static
 * methods for DNS lookups, the system DNS list and proxy and network setup. The methods that need
 * a context get it from the weak reference stored by attachContext.
 */
package com.solrenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class Salmons {
    private static final String TAG = "Salmons";

    /**
     * Read without the lock as a fast path and checked again inside it. It is set only after
     * nativeInit returns, so an exception from nativeInit leaves it false.
     */
    private final AtomicBoolean hasInited = new AtomicBoolean(false);

    /**
     * Guards the init and release transitions and every read or write of appCtxPtr except the one
     * in initJNIComponents.
     */
    private final Object lock = new Object();

    /**
     * Copied from the Config at init and consulted by onJniDnsIpLookup only while hasInited is
     * true.
     */
    private DnsLookup userDnsLookup = null;

    private final DozeBroadcastReceiver dozeBr = new DozeBroadcastReceiver();

    /**
     * A weak reference, so the stored context can be collected. The callbacks then see null:
     * getDNS passes null on, and initJNIComponents throws.
     */
    private WeakReference<Context> appCtxPtr = null;

    public static boolean initSDK(Context ctx, Config config) {
        return initSDK(ctx, config, null);
    }

    /**
     * config must be non-null. The library is loaded on every call, even when the SDK is already
     * initialised. Only the call that performs the init returns true.
     */
    public static boolean initSDK(Context ctx, Config config, ISoLoader soLoader) {
        if (ctx == null) {
            throw new IllegalArgumentException("ctx can not be null.");
        }

        if (soLoader == null) {
            soLoader = new ISoLoader() {
                @Override
                public void loadSalmonLibrary() {
                    System.loadLibrary("salmon");
                }
            };
        }
        soLoader.loadSalmonLibrary();

        if (!Holder.INSTANCE.hasInited.get()) {
            synchronized (Holder.INSTANCE.lock) {
                if (!Holder.INSTANCE.hasInited.get()) {
                    // A null or empty caPath is replaced by a copy of the bundled CA file. If the
                    // copy fails, loadCA returns "" and native init gets an empty path.
                    if (TextUtils.isEmpty(config.caPath)) {
                        config.caPath = loadCA(ctx);
                    }

                    Holder.INSTANCE.userDnsLookup = config.userDnsLookup;
                    // Derived fields are written into the caller's Config, for example timeout
                    // 3000 becomes timeoutStr "3000".
                    config.timeoutStr = String.valueOf(config.timeout);
                    config.hasUserDnsLookup = config.userDnsLookup != null;
                    TLog.logcatEnable = config.loggable;

                    // Native init runs before the flag is set and before the doze receiver is
                    // registered, so a failing init registers nothing.
                    Holder.INSTANCE.nativeInit(config);
                    Holder.INSTANCE.hasInited.set(true);

                    IntentFilter intentFilter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
                    // Registered on the application context, the same context releaseSDK
                    // unregisters from.
                    ctx.getApplicationContext().registerReceiver(Holder.INSTANCE.dozeBr, intentFilter);
                    return true;
                }
            }
        }

        return false;
    }

    public static void releaseSDK(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("ctx can not be null.");
        }

        // Does nothing when the SDK is not initialised. Receivers are removed before
        // nativeRelease, so no callback reaches native code after release.
        if (Holder.INSTANCE.hasInited.get()) {
            synchronized (Holder.INSTANCE.lock) {
                if (Holder.INSTANCE.hasInited.get()) {
                    SystemProxy.unregister(ctx);
                    SystemNetwork.unregister(ctx);
                    ctx.getApplicationContext().unregisterReceiver(Holder.INSTANCE.dozeBr);

                    Holder.INSTANCE.nativeRelease();
                    Holder.INSTANCE.hasInited.set(false);
                }
            }
        }
    }

    /**
     * Stores the given object itself, not its application context, so callers should pass a
     * long-lived context.
     */
    public static void attachContext(Context context) {
        synchronized (Holder.INSTANCE.lock) {
            Holder.INSTANCE.appCtxPtr = new WeakReference<>(context);
        }
    }

    /**
     * Copies the bundled salmons/ca.pem asset into the app data dir. It returns the absolute path
     * only when the copy exists and is non-empty, otherwise "".
     */
    private static String loadCA(Context context) {
        final String salmonDir = "salmons";
        final String caAssets = salmonDir + File.separator + "ca.pem";
        final String caPath = Utils.getDataDir(context, salmonDir) + File.separator + "ca.pem";

        File caFile = Utils.copyAssetsFiles2SD(context, caAssets, caPath);
        if (caFile != null && caFile.exists() && caFile.length() > 0) {
            return caFile.getAbsolutePath();
        }
        return "";
    }

    /**
     * DNS Lookup through the user's implementation, called from native code
     */
    private static String onJniDnsIpLookup(String domain) {
        // Returns "" when the SDK is not initialised or no user lookup was set. Otherwise the
        // user's result is returned unchanged.
        if (Holder.INSTANCE.hasInited.get()) {
            DnsLookup dnsLookup = Holder.INSTANCE.userDnsLookup;
            if (dnsLookup != null) {
                return dnsLookup.lookup(domain);
            }
        }
        return "";
    }

    /**
     * Called from native code
     */
    private static SystemDNS.Info[] getDNS() {
        Context tCtx;
        // The reference is read under the lock, but the DNS query runs without holding it.
        synchronized (Holder.INSTANCE.lock) {
            tCtx = Holder.INSTANCE.appCtxPtr != null ? Holder.INSTANCE.appCtxPtr.get() : null;
        }

        return new SystemDNS().get(tCtx);
    }

    /**
     * Called from native code
     */
    private static void initJNIComponents() {
        Context jniCtx;
        if (Holder.INSTANCE.appCtxPtr != null) {
            jniCtx = Holder.INSTANCE.appCtxPtr.get();
        } else {
            jniCtx = null;
        }

        // Fails when attachContext was never called or its context was collected, so attachContext
        // must come before native init triggers this.
        if (jniCtx == null) {
            throw new IllegalStateException("Has no context");
        }

        // Each component first loads the current state and then registers for changes.
        SystemProxy.loadFromSystem(jniCtx);
        SystemProxy.register(jniCtx);

        SystemNetwork.loadNetworkInfo(jniCtx);
        SystemNetwork.register(jniCtx);
    }


    private static String dnsLookup(String domain) {
        // Empty or null input returns "" without a lookup. getByName blocks on resolution, and an
        // unknown host also yields "".
        if (TextUtils.isEmpty(domain)) {
            return "";
        }

        try {
            InetAddress inetAddress = InetAddress.getByName(domain);
            String hostIp = inetAddress.getHostAddress();
            return !TextUtils.isEmpty(hostIp) ? hostIp : "";
        } catch (UnknownHostException e) {
            TLog.d(TAG, "DNS Lookup failed, ex=" + e);
        }
        return "";
    }

    private Salmons() {}

    private native void nativeInit(Config config);

    private native void nativeOnDoze();

    private native void nativeRelease();

    /**
     * The caller sets the public fields before initSDK. initSDK then overwrites caPath when empty
     * and sets the private fields, so one object should not be shared across inits with different
     * settings.
     */
    public static final class Config {
        /** 是否使能logcat日志 */
        public boolean loggable = false;

        /** Thread pool size */
        public int poolSize = 4;

        /** Timeout, handed to native code as a string */
        public long timeout = 0;

        /* path to ca.pem, copied from assets when empty */
        public String caPath = "";

        /* enable http proxy query */
        public boolean proxyAllowed = false;

        /* global http headers */
        public final HashMap<String, String> httpHeaders;

        /* user's dns impl */
        public DnsLookup userDnsLookup = null;

        /**
         * Both are filled by initSDK just before the object goes to nativeInit.
         */
        private String timeoutStr = "";

        private boolean hasUserDnsLookup = false;

        public Config() {
            httpHeaders = new HashMap<>();

            // A User-Agent header is added only when the http.agent property is set and non-empty.
            String userAgent = System.getProperty("http.agent");
            if (!TextUtils.isEmpty(userAgent)) {
                httpHeaders.put("User-Agent", userAgent);
            }
        }
    }

    /**
     * 单例的持有者类（JVM保证它的线程安全性）
     */
    private static final class Holder {
        private static final Salmons INSTANCE = new Salmons();
    }

    public interface DnsLookup {
        /**
         * dns lookup
         *
         * @param domain domain
         * @return ip or empty("")
         */
        String lookup(String domain);
    }

    ///////////////////////////////
    // Doze
    ///////////////////////////////
    private class DozeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            TLog.d(TAG, "The BR of Doze is onReceive");
            // Only the switch into idle mode reaches native code; leaving idle mode is logged and
            // dropped.
            if (intent == null || context == null) {
                return;
            }

            if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(intent.getAction())) {
                Object tPowerService = context.getSystemService(Context.POWER_SERVICE);
                if (tPowerService instanceof PowerManager) {
                    boolean hasDoze = ((PowerManager) tPowerService).isDeviceIdleMode();
                    TLog.d(TAG, "The BR of Doze hasDoze=" + hasDoze);
                    if (hasDoze) {
                        nativeOnDoze();
                    }
                }
            }
        }
    }
}
