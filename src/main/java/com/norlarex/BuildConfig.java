package com.norlarex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norlarex.xiongmao.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xiongmao";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "2.5";
}
