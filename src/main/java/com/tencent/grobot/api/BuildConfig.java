package com.tencent.grobot.api;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.tencent.grobot.api";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gcloud";
  public static final String VERSION_NAME = "5.0.6";
  public static final String BUILD_TIME = "2025/09/25 11:03";
  public static final String FULL_VERSION_NAME = "5.0.6.94";
  public static final boolean IS_GCLOUD = Boolean.parseBoolean("true");
}
