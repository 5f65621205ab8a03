package com.elrotro.mgarden;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.elrotro.story.huawei";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "huaweiSt";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "2.7.8";
  public static final String PAYDOMAIN = "pay.kidsapp.example";
  public static final String PORT = "80";
  public static final String DB_AUTHORITY_SUFFIX = ".provider";
  public static final boolean isOpenWXLogin = false;
  public static final boolean isFourInOne = true;
  public static final boolean isH5Login = false;
  public static final String DOMAIN = "www.kidsapp.example";
  public static final String SCHEME = "http://";
  public static final String channel = "huawei";
  public static final String accountType = "50";

  public static final boolean huaWeiLoginToggle = true;
}
