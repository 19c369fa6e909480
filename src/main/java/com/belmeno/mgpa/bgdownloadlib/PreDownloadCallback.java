package com.belmeno.mgpa.bgdownloadlib;

/**
 * The game's listener for background pre-download events, set with BgDownloader4TGPA.setCallback.
 */
public interface PreDownloadCallback {
    void onDownloadInit(String[] names, long[] sizes, int count);

    void onDownloadProgress(String name, long downloaded, long total);

    void onDownloadReturn(String name, int result);

    void onDownloadSuccess();

    void onDownloadError(int error);
}
