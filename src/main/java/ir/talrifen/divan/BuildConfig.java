package ir.talrifen.divan;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ir.talrifen.divan";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.0";
  public static final int VERSION_CODE = 4;
  public static final String API_BASE = "https://poetry-site.example/divan/api";
  public static final String SITE_BASE = "https://poetry-site.example";
  public static final String PRIVACY_URL = "https://poetry-site.example/app/privacy.html";
  public static final String UPDATE_JSON = "https://poetry-site.example/app/version.json";
}
