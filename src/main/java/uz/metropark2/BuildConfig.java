package uz.metropark2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "uz.metropark2";
    public static final String BUILD_TYPE = "release";
    public static final String APP_URL = "https://parking-app.example/";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.3";
}
