package com.dalmevo.pomodoro;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dalmevo.pomodoro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 155;
  public static final String VERSION_NAME = "3.0.9";
  public static final String ENV = "production";
  public static final String REALM_APP_ID = "<REALM_APP_ID>";
  public static final String BASE_URL = "https://services.cloud.mongodb.com";
  public static final String GOOGLE_SIGNIN_WEB_CLIENT_ID = "<GOOGLE_SIGNIN_WEB_CLIENT_ID>.apps.googleusercontent.com";
  public static final String GOOGLE_SIGNIN_IOS_CLIENT_ID = "<GOOGLE_SIGNIN_IOS_CLIENT_ID>.apps.googleusercontent.com";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = Boolean.parseBoolean("false");
  public static final boolean IS_HERMES_ENABLED = Boolean.parseBoolean("true");
}
