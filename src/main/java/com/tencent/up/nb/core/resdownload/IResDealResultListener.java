package com.tencent.up.nb.core.resdownload;

public interface IResDealResultListener {
    void onResDownloadProgress(String url, long progress, long total);

    /**
     * @param state a ResDownloadTask state; non-negative means the bundle is unpacked in path
     */
    void onResDownloadFinish(String url, int state, String path);
}
