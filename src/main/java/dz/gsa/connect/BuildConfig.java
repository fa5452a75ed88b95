package dz.gsa.connect;

public final class BuildConfig {
    public static final String APPLICATION_ID = "dz.gsa.connect";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "0.1.9";
    public static final String API_BASE = "https://service.example";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
