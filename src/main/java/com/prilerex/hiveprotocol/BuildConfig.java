package com.prilerex.hiveprotocol;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 150400;

  public static final String VERSION_NAME = "15.4.0";

  @Deprecated
  public static final String APPLICATION_ID = "com.prilerex.hiveprotocol";

  public static final String BUILD_TYPE = "release";

  public static final String LIBRARY_PACKAGE_NAME = "com.prilerex.hiveprotocol";

  public static final int LIBRARY_VERSION_CODE = 150400;

  public static final String LIBRARY_VERSION_NAME = "15.4.0";

  public static final String FLAVOR = "";
}
