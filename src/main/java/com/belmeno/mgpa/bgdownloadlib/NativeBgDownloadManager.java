/*
 * Declares the JNI methods of the background download engine and the static methods that native
 * code calls back into. Its static block loads bgdownloadlib when the class is first initialized,
 * which happens when BgDownloader4TGPA constructs its mNative field. Each callback logs a message
 * and passes its arguments to the singleton returned by BgDownloader4TGPA.getInstance().
 */
package com.belmeno.mgpa.bgdownloadlib;

import android.content.res.AssetManager;
import android.util.Log;

public class NativeBgDownloadManager {
    public static final String TAG = "[NativeBgDownloadMgr]";
    static {
        Log.d("Soc-NBDM", "成功进入了static");
        System.loadLibrary("bgdownloadlib");
    }

    public native void nOnJNICreate( AssetManager assets,String ExternalStoragePath,String name);

    public native void nStopLoad();
    public native boolean nStartLoad();

    public native void nTick();

    public static void onDownloadInit(String[] names, long[] sizes, int count) {
        Log.d("Soc-NBDM", "成功进入了onDownloadInit");
        BgDownloader4TGPA.getInstance().onDownloadInit(names,sizes,count);
    }


    /**
     * This method is private, yet native code can still call it, because JNI lookups ignore Java
     * access modifiers.
     */
    private static void onDownloadProgress(String name, long downloaded, long total)
    {
        Log.d("Soc-NBDM", "成功进入了onDownloadProgress");
        BgDownloader4TGPA.getInstance().onDownloadProgress(name,downloaded,total);

    }

    private static void onDownloadReturn(String name, int result)
    {
        Log.d("Soc-NBDM", "成功进入了onDownloadReturn");
        BgDownloader4TGPA.getInstance().onDownloadReturn(name,result);

    }

    private static void onDownloadSuccess()
    {
        Log.d("Soc-NBDM", "成功进入了onDownloadSuccess");
        BgDownloader4TGPA.getInstance().onDownloadSuccess();

    }

    private static void onDownloadError(int error)
    {
        Log.d("Soc-NBDM", "成功进入了onDownloadError");
        BgDownloader4TGPA.getInstance().onDownloadError(error);

    }

}
