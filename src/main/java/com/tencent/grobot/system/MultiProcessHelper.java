/*
 * Sends this process's log lines to the main process through a bound MultiProcessService, and
 * falls back to local logcat when that service is not connected. A lazily created singleton binds
 * the service in its constructor and registers a LogInterface with GlobalUtil that funnels every
 * level into logToMainProcess. Binding is asynchronous, so lines logged before onServiceConnected,
 * or after a disconnect, are printed locally. destroyInstance unbinds and drops the singleton so
 * the next getInstance binds again.
 */
package com.tencent.grobot.system;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.tencent.grobot.api.service.IMultiProcessService;
import com.tencent.grobot.api.service.MultiProcessService;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.up.nb.core.utils.GlobalUtil;
import com.tencent.up.nb.core.utils.LogInterface;
import com.tencent.up.nb.core.utils.TLog;

import java.lang.ref.WeakReference;

public class MultiProcessHelper {
    private static final String TAG = "MultiProcessProvider";

    /**
     * Volatile so the double-checked locking in getInstance and destroyInstance sees a fully built
     * instance.
     */
    private volatile static MultiProcessHelper instance;

    public static MultiProcessHelper getInstance() {
        if (instance == null) {
            synchronized (MultiProcessHelper.class) {
                if (instance == null) {
                    instance = new MultiProcessHelper();
                }
            }
        }
        return instance;
    }

    /**
     * If the registered LogInterface is still used afterwards, mService is already null and its
     * lines go to local logcat.
     */
    public static void destroyInstance() {
        if (instance == null) {
            return;
        }
        synchronized (MultiProcessHelper.class) {
            if (instance == null) {
                return;
            }
            instance.unbindService();
            instance = null;
        }
    }

    private IMultiProcessService mService;
    private ServiceConnection mServiceConnection;
    /**
     * Held weakly; once the host context is collected, binding fails and unbinding only clears the
     * fields.
     */
    private WeakReference<Context> mContext = new WeakReference<>(null);

    public void logToMainProcess(int level, String tag, String log) {
        // Copied to a local so a disconnect that nulls mService between the check and the call
        // cannot cause a null dereference.
        IMultiProcessService service = mService;
        if (service != null) {
            try {
                service.printLog(level, tag, log);
            } catch (RemoteException e) {
                // A failed remote call still keeps the line by printing it in this process.
                Log.println(level, tag, log);
            }
        } else {
            Log.println(level, tag, log);
        }
    }

    private MultiProcessHelper() {
        Log.i(TAG, "constructor, start log servic");
        mContext = new WeakReference<>(AppContexts.host());
        startService();
        GlobalUtil.getInstance().setLogInterface("", new LogInterface()
        {
            @Override
            public void v(String tag, String msg)
            {
                logToMainProcess(Log.VERBOSE, tag, msg);
            }

            @Override
            public void i(String tag, String msg)
            {
                logToMainProcess(Log.INFO, tag, msg);
            }

            @Override
            public void d(String tag, String msg)
            {
                logToMainProcess(Log.DEBUG, tag, msg);
            }

            @Override
            public void w(String tag, String msg)
            {
                logToMainProcess(Log.WARN, tag, msg);
            }

            @Override
            public void e(String tag, String msg)
            {
                logToMainProcess(Log.ERROR, tag, msg);
            }
        });
    }

    private boolean startService() {
        TLog.d(TAG, "tryGetPatchPath");
        Context context = mContext.get();
        if (context == null) {
            TLog.e(TAG, "tryGetPatchPath with null context");
            return false;
        }
        Intent intent = new Intent(context, MultiProcessService.class);
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface returns null for a null binder; logging then keeps its local
                // fallback.
                mService = IMultiProcessService.Stub.asInterface(service);
                if (mService == null) {
                    TLog.e(TAG, "service is null");
                }
                TLog.i(TAG, "service connected");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                TLog.e(TAG, "service disconnected");
            }
        };
        // The binder arrives later in onServiceConnected; until then mService is null and
        // logToMainProcess prints locally.
        return context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        if (mServiceConnection != null) {
            Context context = mContext.get();
            if (context != null) {
                try {
                    context.unbindService(mServiceConnection);
                    Log.d(TAG, "Service unbound successfully");
                } catch (Exception e) {
                    Log.e(TAG, "Error unbinding service", e);
                } finally {
                    mServiceConnection = null;
                    mService = null;
                }
            } else {
                mServiceConnection = null;
                mService = null;
            }
        }
    }
}
