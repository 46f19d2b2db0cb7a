package org.obvivio.field;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.voeux.obvivio.upbocw";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "upbocw";
    public static final int VERSION_CODE = 34;
    public static final String VERSION_NAME = "0.4.7-beta";
    public static final boolean IS_UPBOCW = true;
}
