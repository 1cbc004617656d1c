package live.today.app;

public final class BuildConfig {
    
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "site.tooo.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 509;
    public static final String VERSION_NAME = "0.5.9";
    
    public static final String DEFAULT_SERVER = "https://app.service.example";
    
    public static final boolean ALLOW_HTTP = false;
    
    public static final String UPDATE_URL = "https://service.example/download/android.json";
}
