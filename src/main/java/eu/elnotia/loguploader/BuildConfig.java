package eu.elnotia.loguploader;

/** Build constants, as the Android build would generate them for the debug build. */
public final class BuildConfig {
  private BuildConfig() {}

  public static final boolean DEBUG = true;
  public static final String FLAVOR = "";
  public static final String BASE_URL = "https://uploads.example";
  public static final String APP_ID = "eu.elnotia.loguploader";
}
