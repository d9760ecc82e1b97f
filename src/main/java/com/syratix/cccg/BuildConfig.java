package com.syratix.cccg;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.syratix.cccg";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 998974;
    public static final String VERSION_NAME = "29.00.00.21833";
}
