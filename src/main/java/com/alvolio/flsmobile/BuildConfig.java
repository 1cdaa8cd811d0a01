package com.alvolio.flsmobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.alvolio.flsmobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flsmobile";
  public static final int VERSION_CODE = 44297;
  public static final String VERSION_NAME = "7030.1010.1000.6369";
}
