package app.elmenix.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.elmenix.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.7";
  public static final int VERSION_CODE = 9;
}
