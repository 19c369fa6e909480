package com.tencent.grobot.pack;

/**
 * Asks a pack server which bundle to use; the answer goes to the listener.
 */
public abstract class IPackLoader {
    protected final String gameId;
    protected final String openId;
    /** true: the test environment's server */
    protected final boolean isDebug;
    private PackListener listener;

    protected IPackLoader(String gameId, String openId, boolean isDebug) {
        this.gameId = gameId;
        this.openId = openId;
        this.isDebug = isDebug;
    }

    public abstract void request();

    public void listener(PackListener listener) {
        this.listener = listener;
    }

    /**
     * @param code 0 with the pack info, else the error code and no info
     */
    protected void callListener(int code, PackageInfo packageInfo, boolean isForce) {
        PackListener l = listener;
        if (l != null) {
            l.onReceivePackInfo(this, code, packageInfo, isForce);
        }
    }
}
