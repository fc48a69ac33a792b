package com.rendaren.ipc;

import com.talranex.common.tools.ETVersion;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.rendaren.kopa_wifi_edu";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "KopaWiFiEDU";
    public static final int VERSION_CODE = 196;
    public static final String VERSION_NAME = "4.6";
    public static final ETVersion.OEM OEM_CODE = ETVersion.OEM.kopa_wifi_edu;
}
