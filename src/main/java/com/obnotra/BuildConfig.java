package com.obnotra;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obnotra";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Dermapen";
  public static final int VERSION_CODE = 102000;
  public static final String VERSION_NAME = "1.2.0";
}
