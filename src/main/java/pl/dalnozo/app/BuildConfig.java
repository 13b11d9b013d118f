package pl.dalnozo.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "pl.dalnozo.app.admin";
  public static final String BUILD_TYPE = "admin";
  public static final String VERSION_NAME = "0.3.49";
  public static final int VERSION_CODE = 50;
  // Fields from build type: admin
  public static final boolean ADMIN_APP = true;
}
