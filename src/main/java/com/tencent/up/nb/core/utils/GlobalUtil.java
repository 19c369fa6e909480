/*
 * Holds one process-wide set of core settings in an eagerly created singleton. init stores the
 * debug flag, default module id, package type, sd-card directory and Hippy API providers, and
 * setLogInterface stores the log prefix and sink that TLog reads on every log call. Until init
 * runs, readers see false, null and 0.
 */
package com.tencent.up.nb.core.utils;

import com.tencent.mtt.hippy.HippyAPIProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the NB core, filled by NBCoreInit.initSDK.
 */
public class GlobalUtil {

    private static final GlobalUtil sInstance = new GlobalUtil();

    private boolean debug;
    private String defaultModuleID;
    private int packageType;
    private String packageSDDir;
    private List<HippyAPIProvider> hippyPackages = new ArrayList<>();
    private String logPrefix = "";
    private LogInterface logInterface;

    public static GlobalUtil getInstance() {
        return sInstance;
    }

    public void init(boolean debug, String defaultModuleID, int packageType, String packageSDDir, List<HippyAPIProvider> hippyPackages) {
        this.debug = debug;
        this.defaultModuleID = defaultModuleID;
        this.packageType = packageType;
        this.packageSDDir = packageSDDir;
        // A null list becomes an empty one, so getHippyPackages never returns null; a non-null
        // list is kept as given, so later changes by the caller show through.
        this.hippyPackages = hippyPackages != null ? hippyPackages : new ArrayList<>();
    }

    public boolean isDebug() {
        return debug;
    }

    public String defaultModuleID() {
        return defaultModuleID;
    }

    /**
     * 2: bundles preset on the sd card (defaultPackageSDDir), else in the assets.
     */
    public int defaultPackageType() {
        return packageType;
    }

    public String defaultPackageSDDir() {
        return packageSDDir;
    }

    public List<HippyAPIProvider> getHippyPackages() {
        return hippyPackages;
    }

    public void setLogInterface(String prefix, LogInterface logInterface) {
        // Null becomes the empty prefix, so TLog's prefix + tag never puts a literal "null" in
        // front of the tag.
        this.logPrefix = prefix != null ? prefix : "";
        this.logInterface = logInterface;
    }

    public String getLogPrefix() {
        return logPrefix;
    }

    public LogInterface getLogInterface() {
        return logInterface;
    }
}
