/*
 * Fetches the installer's release descriptor and accepts it only after an EC signature check
 * against the public key in BuildConfig. fetch repeats readBody plus parseAndVerify up to three
 * times, so a bad signature or invalid field is retried just like a network error. readBody
 * performs a non-redirecting GET capped at 32 KB; parseAndVerify checks the signature, then the
 * payload's header fields, then every release field, before building an InstallerRelease.
 */
package com.ellalin.driverpilot.installer;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

final class InstallerMetadataClient {
    private static final int MAX_ATTEMPTS = 3;

    private InstallerMetadataClient() {
    }

    static InstallerRelease fetch() throws Exception {
        Exception last = null;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; ++attempt) {
            try {
                return parseAndVerify(readBody(BuildConfig.INSTALLER_METADATA_URL));
            } catch (Exception error) {
                last = error;
                // Waits 500 ms and then 1000 ms between attempts; the last failure is rethrown
                // unchanged.
                if (attempt < MAX_ATTEMPTS) Thread.sleep(attempt * 500L);
            }
        }
        throw last == null ? new IllegalStateException("metadata_failed") : last;
    }

    /**
     * The body is a JSON object whose "signature" field holds two base64url segments joined by a
     * dot: the signed payload bytes and the signature over them. Only the payload's fields are
     * used; other top-level fields are ignored.
     */
    static InstallerRelease parseAndVerify(String body) throws Exception {
        JSONObject root = new JSONObject(body);
        String signature = root.optString("signature", "");
        // Splits at the first dot only; a value without a dot yields one part and is rejected.
        String[] parts = signature.split("\\.", 2);
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            throw new SecurityException("توقيع بيانات الخادم غير صالح.");
        }
        byte[] payloadBytes = decode(parts[0]);
        byte[] signatureBytes = decode(parts[1]);
        // The key is decoded from BuildConfig on every call as an X.509 encoded EC public key.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(Base64.decode(BuildConfig.METADATA_PUBLIC_KEY_B64, Base64.DEFAULT)));
        // SHA256withECDSA expects the signature in DER-encoded form.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(payloadBytes);
        if (!verifier.verify(signatureBytes)) {
            throw new SecurityException("توقيع بيانات الخادم غير صالح.");
        }
        // The payload is parsed only after verification, so every field read below comes from
        // signed bytes.
        JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        // optInt returns 0 when "v" is absent, so a missing version is rejected like a wrong one.
        if (payload.optInt("v") != 1 || !"driver-pilot-installer".equals(payload.optString("iss"))) {
            throw new SecurityException("توقيع بيانات الخادم غير صالح.");
        }
        String packageName = payload.optString("packageName", "");
        String versionName = payload.optString("versionName", "").trim();
        long versionCode = payload.optLong("versionCode", 0L);
        String url = payload.optString("downloadUrl", "").trim();
        // Both hashes are trimmed and lowercased, so the signer hash must equal the build constant
        // exactly in lowercase form.
        String sha = Hex.normalizeSha256(payload.optString("sha256", ""));
        String signerSha = Hex.normalizeSha256(payload.optString("apkSignerSha256", ""));
        // The package must equal the configured driver package, versionCode must be positive,
        // sha256 must be 64 hex digits, the signer hash must match the build constant, and the URL
        // must pass InstallerUrlPolicy.
        if (!BuildConfig.DRIVER_PACKAGE.equals(packageName)
            || versionName.isEmpty()
            || versionCode <= 0
            || !Hex.isSha256(sha)
            || !BuildConfig.DRIVER_SIGNER_CERT_SHA256.equals(signerSha)
            || !InstallerUrlPolicy.isAllowedApkUrl(url)) {
            throw new SecurityException("بيانات الإصدار من الخادم غير مكتملة أو غير موثوقة.");
        }
        // "mandatory" defaults to false when the payload omits it.
        return new InstallerRelease(
            packageName,
            versionName,
            versionCode,
            url,
            sha,
            signerSha,
            payload.optBoolean("mandatory", false)
        );
    }

    /**
     * Decodes base64url without padding or line breaks, the form both signature segments use.
     */
    private static byte[] decode(String value) {
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String readBody(String rawUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(rawUrl).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(false);
        // Caches are disabled so a stored earlier response is not returned instead of the current
        // descriptor.
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "DriverPilotInstaller/" + BuildConfig.VERSION_NAME);
        int status = connection.getResponseCode();
        InputStream stream = status >= 200 && status < 300
            ? connection.getInputStream()
            : connection.getErrorStream();
        try {
            // Non-2xx responses are rejected before any body is read; the error stream is still
            // closed in finally.
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("تعذر قراءة بيانات الإصدار من الخادم.");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            int total = 0;
            // Fails once more than 32768 bytes arrive: with full 4096-byte reads, the ninth read
            // brings the total to 36864 and throws.
            while (stream != null && (read = stream.read(buffer)) != -1) {
                total += read;
                if (total > 32_768) throw new IllegalStateException("بيانات الخادم أكبر من المتوقع.");
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        } finally {
            if (stream != null) stream.close();
            connection.disconnect();
        }
    }
}
