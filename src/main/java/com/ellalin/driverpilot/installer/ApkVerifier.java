/*
 * Checks a downloaded APK against a signed InstallerRelease in three stages, each of which deletes
 * the file and throws SecurityException on mismatch: the whole-file SHA-256, then the package
 * name, version code and version name read from the archive, then the SHA-256 of a signing
 * certificate. verify runs them in that order, so a file with the wrong hash is rejected before
 * PackageManager parses it. packageInfo and matchesSigner pick between the signing-certificate and
 * legacy signature APIs by SDK level.
 */
package com.ellalin.driverpilot.installer;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

final class ApkVerifier {
    private ApkVerifier() {
    }

    static void verify(PackageManager pm, File file, InstallerRelease release) throws Exception {
        verifySha256(file, release.sha256);
        PackageInfo info = packageInfo(pm, file);
        if (info == null) {
            file.delete();
            throw new SecurityException("الملف ليس APK صالحًا.");
        }
        if (info.applicationInfo != null) {
            info.applicationInfo.sourceDir = file.getAbsolutePath();
            info.applicationInfo.publicSourceDir = file.getAbsolutePath();
        }
        // From API 28 the long version code includes the major part; earlier levels only expose
        // the int field. The match is exact, so an APK newer than the metadata is also rejected.
        long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode()
            : info.versionCode;
        // All three identity fields must match exactly; versionName is compared case-sensitively.
        if (!release.packageName.equals(info.packageName) || code != release.versionCode || !release.versionName.equals(info.versionName)) {
            file.delete();
            throw new SecurityException("بيانات التطبيق لا تطابق Driver Pilot المعتمد.");
        }
        if (!matchesSigner(pm, file, info, release.apkSignerSha256)) {
            file.delete();
            throw new SecurityException("شهادة توقيع APK لا تطابق شهادة Driver Pilot.");
        }
    }

    /**
     * Hashes in 32 KB chunks so the APK is never held in memory whole, then compares
     * case-insensitively with the lowercase hex from Hex.of.
     */
    static void verifySha256(File file, String expectedSha256) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32_768];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (!expectedSha256.equalsIgnoreCase(Hex.of(digest.digest()))) {
            file.delete();
            throw new SecurityException("بصمة الملف لا تطابق البيانات المعتمدة.");
        }
    }

    /**
     * Requests signing certificates on API 28+ and legacy signatures below it, then points
     * sourceDir and publicSourceDir at the archive path so the returned ApplicationInfo refers to
     * the file.
     */
    private static PackageInfo packageInfo(PackageManager pm, File file) {
        String path = file.getAbsolutePath();
        PackageInfo info;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info = pm.getPackageArchiveInfo(
                path,
                PackageManager.GET_SIGNING_CERTIFICATES);
        } else {
            info = pm.getPackageArchiveInfo(
                path,
                PackageManager.GET_SIGNATURES);
        }
        if (info != null && info.applicationInfo != null) {
            info.applicationInfo.sourceDir = path;
            info.applicationInfo.publicSourceDir = path;
        }
        return info;
    }

    @SuppressWarnings("deprecation")
    private static boolean matchesSigner(PackageManager pm, File file, PackageInfo info, String expectedSha256) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signing = info.signingInfo;
            // When signingInfo is absent on API 28+, the archive is parsed again with the legacy
            // flag as a fallback.
            if (signing == null) {
                PackageInfo legacy = pm.getPackageArchiveInfo(
                    file.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
                signatures = legacy == null ? null : legacy.signatures;
            } else {
                // With several signers only the current content signers are checked; with one
                // signer the whole rotation history is, so a match on any certificate in the
                // lineage is accepted.
                signatures = signing.hasMultipleSigners()
                    ? signing.getApkContentsSigners()
                    : signing.getSigningCertificateHistory();
            }
        } else {
            signatures = info.signatures;
        }
        // No signature data at all counts as a mismatch.
        if (signatures == null) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // One certificate whose encoded bytes hash to expectedSha256 is enough; case is ignored.
        for (Signature signature : signatures) {
            if (expectedSha256.equalsIgnoreCase(Hex.of(digest.digest(signature.toByteArray())))) return true;
            digest.reset();
        }
        return false;
    }

}
