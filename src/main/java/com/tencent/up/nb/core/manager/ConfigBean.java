package com.tencent.up.nb.core.manager;

/**
 * A bundle's config. path is the unpacked folder, ending in "/"; entries are relative to it.
 */
public class ConfigBean {
    public String moduleId;
    public String path;
    public String webUrl;
    public String baseEntry;
    public String businessEntry;
    public int miniSdkVersion;
    public int errorCode;
    /**
     * Whether the bundle is still to be downloaded; cleared once a bundle is ready.
     */
    public boolean requireDownload = true;
}
