/*
 * Accepts an APK download URL only if it uses HTTPS, names a host from a fixed list
 * (case-insensitive), uses the default port or 443, has a path that names one APK under
 * /downloads, and has no query string.
 */
package com.ellalin.driverpilot.installer;

import java.net.URL;

final class InstallerUrlPolicy {

    static final String[] ALLOWED_HOSTS = new String[]{
            "downloads.example",
            "mirror-one.example",
            "mirror-two.example"
    };

    private InstallerUrlPolicy() {
    }

    static boolean isAllowedHost(String host) {
        if (host == null) return false;
        for (String allowed : ALLOWED_HOSTS) {
            if (allowed.equalsIgnoreCase(host)) return true;
        }
        return false;
    }

    static boolean isAllowedApkUrl(String apkUrl) {
        try {
            URL url = new URL(apkUrl);
            String path = url.getPath() == null ? "" : url.getPath();
            return "https".equalsIgnoreCase(url.getProtocol())
                    && isAllowedHost(url.getHost())
                    && (url.getPort() == -1 || url.getPort() == 443)
                    && path.matches("/downloads/Driver-Pilot-[A-Za-z0-9._-]+\\.apk")
                    && ((url.getQuery() == null) || url.getQuery().isEmpty());
        } catch (Exception ignored) {
            // Any exception from parsing, including for null or malformed input, counts as not
            // allowed.
            return false;
        }
    }
}
