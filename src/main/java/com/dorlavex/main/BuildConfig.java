package com.dorlavex.main;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorlavex.roosevelt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "roosevelt";
  public static final int VERSION_CODE = 20210314;
  public static final String VERSION_NAME = "20210314_roosevelt";
}
