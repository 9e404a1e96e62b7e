package com.qualetra.olympusrising;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.qualetra.olympusrising";
  public static final String BUILD_TYPE = "master_obb";
  public static final String VERSION_NAME = "6.1.15";
  public static final int VERSION_CODE = 101;
  public static final boolean USE_OBB = true;
}
