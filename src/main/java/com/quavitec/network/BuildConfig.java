package com.quavitec.network;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.quavitec.network";
  public static final String BUILD_TYPE = "release";
}
