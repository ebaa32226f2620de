package com.galvivik.pro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galvivik.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 80;
  public static final String VERSION_NAME = "2.28";
  public static final String BASE_URL = "https://en.media-portal.example/";
  public static final String LOCALHOST_URL = "http://localhost:8080/android_asset/mobile_script.html";
  public static final String BASE_URL_DOWNLOAD_HELPER = "https://billing-service.example/api/payment/";
  public static final String ENV = "prod";
  public static final String CACHE_DIR = "responses";
  public static final int CURRENT_APP_NAME = -1;
  public static final boolean IS_NEW_APP = false;
  public static final boolean IS_NO_YOUTUBE = false;
  public static final boolean isProVersion = false;
}
