package cn.evmeza.logpark;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.evmeza.logpark";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "localhost";
  public static final int VERSION_CODE = 2026111701;
  public static final String VERSION_NAME = "1.0.0";
  public static final String API_HOST = "http://www.host.example:10000";
  public static final String H5_HOST = "http://www.host.example:8080/";
}
