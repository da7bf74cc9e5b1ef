package cl.dalbelor.till;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cl.dalbelor.till";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "till";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.1.2";
  public static final String DALBELOR_ORIGIN = "https://pos.till-vendor.example";
  public static final boolean ALLOW_LOCAL_ORIGIN = false;
  public static final String UPDATE_MANIFEST_URL = "https://www.till-vendor.example/downloads/updates/production/android-till.json";
  public static final boolean SCANNER = false;
  public static final String UPDATE_CHANNEL = "production";
  public static final String UPDATE_PRODUCT = "android-till";
}
