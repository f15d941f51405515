package com.syritia.morsera;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.syritia.morsera";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 3543393;
  public static final String VERSION_NAME = "2026-09-26 19:33";
  public static final String UPDATE_MANIFEST_URL = "https://updates.example/latest.json";
}
