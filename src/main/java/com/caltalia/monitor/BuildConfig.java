package com.caltalia.monitor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.caltalia.monitor";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.8.1";
  public static final int VERSION_CODE = 75;
}
