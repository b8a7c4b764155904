package ro.dorsaren.micropos;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dorsaren.micropos";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 4017;
    public static final String VERSION_NAME = "4.0.17";

    public static final boolean PLAY_UPDATES_ONLY = false;
}
