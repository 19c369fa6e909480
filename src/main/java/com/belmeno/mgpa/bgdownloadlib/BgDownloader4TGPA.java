/*
 * Keeps one process-wide instance that connects a native background download engine to an optional
 * Java callback. The static block loads three native libraries and builds the instance, whose
 * mNative field loads one more library when it is constructed. onCreate passes the context to the
 * GCloud lifecycle and then gives the asset manager, external files path and name to native code,
 * while startLoad, tick and stopLoad forward to native. Native events come back through the static
 * methods of NativeBgDownloadManager into the protected on* methods here, which relay them to the
 * callback. A success or error event also calls stopLoad.
 */
package com.belmeno.mgpa.bgdownloadlib;

import android.content.Context;
import android.util.Log;

import com.tencent.gcloud.plugin.GCloudAppLifecycle;

public class BgDownloader4TGPA {

    private final static String TAG = "[BgDownloader4TGPA]";
    // 先创建一个静态成员变量
    private static final BgDownloader4TGPA sInstance;
    /**
     * Stays null until setCallback is called; each event method checks it and drops the event when
     * it is unset.
     */
    private PreDownloadCallback mCallback = null;


    /**
     * Set only after a native start succeeds and cleared by stopLoad, including the stop that
     * follows a success or error event.
     */
    private boolean bRunning = false;

    public static BgDownloader4TGPA getInstance() {
        Log.d("Soc-BGPD4TGPA", "in getInstance()");
        return sInstance;
    }

    static {
        Log.d("Soc-BGPD4TGPA", "in static block");
        System.loadLibrary("gcloudcore");
        System.loadLibrary("gcloud");
        System.loadLibrary("TDataMaster");
        // Constructing the instance runs the mNative initializer, which loads bgdownloadlib after
        // the three libraries above.
        sInstance = new BgDownloader4TGPA();
    }

    private final NativeBgDownloadManager mNative = new NativeBgDownloadManager();

    public void onCreate(Context context, String name) {
        Log.d("Soc-BGPD4TGPA", "in onCreate()");
        // A null context returns early, so no observers are added and nOnJNICreate is never
        // called.
        if (context == null) {
            return;
        }
        Log.d(TAG, "[onCreate]: " + name);

        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.GCloudAppLifecycleListener");
        GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");

        GCloudAppLifecycle.Instance.onCreate(context);
        String externalPath = context.getExternalFilesDir("").getPath();
        Log.d("Soc-BGPD4TGPA", "externalPath:" + externalPath);
        mNative.nOnJNICreate(context.getAssets(),externalPath, name);
    }

    public void onDestroy() {
        Log.d("Soc-BGPD4TGPA", "in onDestroy()");
        GCloudAppLifecycle.Instance.onDestroy();
    }

    public boolean startLoad() {
        Log.d("Soc-BGPD4TGPA", "in startLoad()");
        // A second start while running returns false without calling native code.
        if (bRunning) {
            Log.d(TAG, "PreDownloadStart is already running");
            return false;
        }

        boolean sRet = mNative.nStartLoad();
        // The flag is set only on true, so after a failed start the caller can call startLoad
        // again and reach native code.
        if (sRet) {
            Log.d(TAG, "PreDownloadStart Success");
            bRunning = true;
        } else {

            Log.d(TAG, "PreDownloadStart Failed");
        }

        return sRet;
    }

    public void tick() {
        mNative.nTick();
    }

    public void stopLoad() {
        Log.d(TAG, "PreDownloadStop");
        // The flag is cleared before the native stop, so a later startLoad reaches native code
        // again.
        bRunning = false;
        mNative.nStopLoad();
    }

    public void setCallback(PreDownloadCallback cb) {
        mCallback = cb;
    }

    /**
     * Reached from NativeBgDownloadManager.onDownloadInit; the arrays and the count are passed on
     * unchanged.
     */
    protected void onDownloadInit(String[] names, long[] sizes, int count) {
        Log.d("Soc-BGPD4TGPA", "in onDownloadInit()");
        if (mCallback != null) {
            mCallback.onDownloadInit(names, sizes, count);
        }
    }

    protected void onDownloadProgress(String name, long downloaded, long total) {
        Log.d("Soc-BGPD4TGPA", "in onDownloadProgress()");
        if (mCallback != null) {
            mCallback.onDownloadProgress(name, downloaded, total);
        }
    }

    protected void onDownloadReturn(String name, int result) {
        Log.d("Soc-BGPD4TGPA", "in onDownloadReturn()");
        if (mCallback != null) {
            mCallback.onDownloadReturn(name, result);
        }
    }

    protected void onDownloadSuccess() {
        Log.d("Soc-BGPD4TGPA", "in onDownloadSuccess()");
        if (mCallback != null) {
            mCallback.onDownloadSuccess();
        }

        // The stop runs after the callback returns, so the callback still sees bRunning as true,
        // and a new startLoad is allowed afterwards.
        this.stopLoad();
    }

    protected void onDownloadError(int error) {
        Log.d("Soc-BGPD4TGPA", "in onDownloadError()");
        if (mCallback != null) {
            mCallback.onDownloadError(error);
        }

        // As on success, the callback runs before the stop that clears the running flag.
        this.stopLoad();
    }

}
