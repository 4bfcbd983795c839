package com.ellalin.driverpilot.installer;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.driverpilot.setup";
    public static final String BUILD_TYPE = "release";
    public static final String DRIVER_PACKAGE = "com.example.driverpilot";
    public static final String INSTALLER_METADATA_URL = "https://updates.example/v1/installer/latest";
    public static final String DRIVER_SIGNER_CERT_SHA256 = "${driver.signer.sha256}";
    public static final String METADATA_PUBLIC_KEY_B64 = "${metadata.public.key}";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "1.3";
    public static final boolean DEBUG = false;
}
