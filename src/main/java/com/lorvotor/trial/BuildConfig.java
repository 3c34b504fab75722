package com.lorvotor.trial;

/**
 * 自动生成的配置类，不允许修改。
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APP_ID = "com.lorvotor.trial";
  public static final String BUILD_TYPE = "release";
  public static final String CHANNEL = "chl20005";
  public static final int VERSION_CODE = 3001;
  public static final String VERSION_NAME = "3.01";
}
