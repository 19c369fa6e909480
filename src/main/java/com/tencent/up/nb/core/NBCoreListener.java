package com.tencent.up.nb.core;

public interface NBCoreListener {
    /**
     * Called once the page's module has loaded; backUrl is the bundle config's webUrl.
     */
    void afterLoaded(boolean success, String backUrl);
}
