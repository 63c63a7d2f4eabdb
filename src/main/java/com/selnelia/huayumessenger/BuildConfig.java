package com.selnelia.huayumessenger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selnelia.huayumessenger";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm7";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.9";
    public static final int VALUE = 1;
}
