package com.ixlalor.mobile.android.sharebox;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixlalor.picsbox";
  public static final String BUILD_TYPE = "prod";
  public static final String FLAVOR = "picsbox";
  public static final int VERSION_CODE = 2019040213;
  public static final String VERSION_NAME = "3.2.2";
  // Fields from build type: prod
  public static final String debug_login_normal_email = "debug";
  public static final String debug_login_normal_password = "debug";
  public static final String debug_login_withcryptokey_email = "debug";
  public static final String debug_login_withcryptokey_password = "debug";
  public static final String signUpLink = "/comment-lutiliser/";
  public static final boolean debug_show_developer_settings = false;
  // Fields from product flavor: picsbox
  public static final boolean useOAuth = false;
}
