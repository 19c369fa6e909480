package com.tencent.grobot;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean IS_GCLOUD = true;
    public static final String FLAVOR = "gcloud";
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_PACKAGE_NAME = "com.tencent.grobot";
    public static final String VERSION_NAME = "5.0.6";
    public static final String BUILD_TIME = "2025/09/25 11:03";
    public static final String FULL_VERSION_NAME = "5.0.6.94";
}
