package com.garnoria.android.sdk.positioning;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.garnoria.android.sdk.positioning";
  public static final String BUILD_TYPE = "release";

  public static final long VERSION_CODE = 2603091024L;

  public static final String VERSION_NAME = "1.2.8";

  public static final String FLAVOR = "prodDuo";
public static final String FLAVOR_environment = "prod";
public static final String Environment = "Prod";
public static final String FLAVOR_sdkType = "duo";
public static final boolean HAS_IA_ENGINE = true;
}
