package gr.lanvatix.tordalio.com;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "gr.lanvatix.tordalio.com";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 300027;
  public static final String VERSION_NAME = "2.1.8";
}
