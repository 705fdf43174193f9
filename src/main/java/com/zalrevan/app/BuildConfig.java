package com.zalrevan.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalrevan.tv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 262;
  public static final String VERSION_NAME = "4.1.66-TV";
  public static final String CUSTOMER_API_BASE_URL = "https://backend.example/zalrevan-admin-api/";
  public static final String SCREEN_API_BASE_URL = "https://backend.example/zalrevan-api/";
  public static final String UPDATE_MANIFEST_URL = "https://backend.example/zalrevan-updates/tv.json";
  public static final boolean SHOW_SERIES_HOME_TAB = true;
}
