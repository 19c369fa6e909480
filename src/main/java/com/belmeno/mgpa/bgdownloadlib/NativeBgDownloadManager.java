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

    /**
     * These bridges forward to the singleton. The private ones have no Java caller here, so their
     * names and parameter types must stay unchanged.
     */
    public static void onDownloadInit(String[] ab, long[] names, int count) {
        Log.d("Soc-NBDM", "成功进入了onDownloadInit");
        BgDownloader4TGPA.getInstance().onDownloadInit(ab,names,count);
    }


    private static void onDownloadProgress(String ab, long names, long count)
    {
        Log.d("Soc-NBDM", "成功进入了onDownloadProgress");
        BgDownloader4TGPA.getInstance().onDownloadProgress(ab,names,count);

    }

    private static void onDownloadReturn(String ab, int names)
    {
        Log.d("Soc-NBDM", "成功进入了onDownloadReturn");
        BgDownloader4TGPA.getInstance().onDownloadReturn(ab,names);

    }

    private static void onDownloadSuccess()
    {
        Log.d("Soc-NBDM", "成功进入了onDownloadSuccess");
        BgDownloader4TGPA.getInstance().onDownloadSuccess();

    }

    private static void onDownloadError(int names)
    {
        Log.d("Soc-NBDM", "成功进入了onDownloadError");
        BgDownloader4TGPA.getInstance().onDownloadError(names);

    }

}
