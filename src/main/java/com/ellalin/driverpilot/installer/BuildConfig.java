package com.ellalin.driverpilot.installer;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.driverpilot.setup";
    public static final String BUILD_TYPE = "release";
    public static final String DRIVER_PACKAGE = "com.example.driverpilot";
    public static final String INSTALLER_METADATA_URL = "https://updates.example/v1/installer/latest";
    public static final String DRIVER_SIGNER_CERT_SHA256 = "51b65f6e52b01fe4e22e36cc124d1d62f317dfe9fe28ac61c3d14260defa566c";
    public static final String METADATA_PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEql98YA5Mvs6zKb4vhF/jgyvXuLQyVSqk0AodNGi5HyJ6vZ9wDKKp9FzB+vOp4drEmI0wXg5xF79xABK69h4o8A==";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "1.3";
    public static final boolean DEBUG = false;
}
