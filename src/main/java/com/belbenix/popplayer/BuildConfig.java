package com.belbenix.popplayer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.belbenix.popplayer";
  public static final String BUILD_TYPE = "debug";
  public static final String TMDB_API_KEY = "YOUR_TMDB_API_KEY";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String PANEL_API_KEY = "aHZ1ySL8Wc7pk2RuDPftik30FSBjDLgoxEMpGhLav6Wk";
}
