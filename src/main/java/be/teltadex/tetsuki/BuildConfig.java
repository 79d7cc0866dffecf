package be.teltadex.tetsuki;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "be.teltadex.tetsuki";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 8301;
  public static final String VERSION_NAME = "8.3";
}
