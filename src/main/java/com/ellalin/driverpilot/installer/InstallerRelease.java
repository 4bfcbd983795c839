/*
 * Holds one validated release descriptor, built by InstallerMetadataClient and read by
 * ApkDownloader and ApkVerifier; all fields are final.
 */
package com.ellalin.driverpilot.installer;

final class InstallerRelease {
    final String packageName;
    final String versionName;
    final long versionCode;
    final String downloadUrl;
    final String sha256;
    final String apkSignerSha256;
    final boolean mandatory;

    InstallerRelease(
        String packageName,
        String versionName,
        long versionCode,
        String downloadUrl,
        String sha256,
        String apkSignerSha256,
        boolean mandatory)
    {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.downloadUrl = downloadUrl;
        this.sha256 = sha256;
        this.apkSignerSha256 = apkSignerSha256;
        this.mandatory = mandatory;
    }

    /**
     * Keeps the text after the last slash only if it ends with ".apk" (case-sensitive):
     * ".../app-1.3.apk" gives "app-1.3.apk", while a URL ending in "/" or with a query string
     * falls back to the fixed default name.
     */
    String fileName() {
        int slash = downloadUrl.lastIndexOf('/');
        String name = slash >= 0 ? downloadUrl.substring(slash + 1) : "Driver-Pilot.apk";
        return name.endsWith(".apk") ? name : "Driver-Pilot.apk";
    }
}
