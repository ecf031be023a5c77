package co.uk.synedex.android.phonetrack;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.uk.synedex.android.phonetrack";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.28";
  public static final int VERSION_CODE = 48;
}
