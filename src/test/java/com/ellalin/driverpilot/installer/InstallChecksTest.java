/*
 * Checks three building blocks of the install flow under Robolectric. ApkVerifier is tried against
 * a real APK built by UpdateServer, InstallerUrlPolicy against lists of accepted and refused URLs,
 * and ApkDownloader against a loopback HttpServer whose replies are scripted per request. Files
 * live in a per-test TemporaryFolder, and the HTTP server is stopped in finally even when an
 * assertion fails.
 */
package com.ellalin.driverpilot.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updates.UpdateServer;

/** The checks the install flow rests on: APK verification, the download URL policy and download retries. */
@RunWith(RobolectricTestRunner.class)
public class InstallChecksTest {

    /**
     * Each test gets a fresh directory that is removed afterwards, so files written by one check
     * never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The package and version name are fixed; only the URL, the two hashes and the version code
     * vary between checks.
     */
    private static InstallerRelease release(String url, String sha256, String signerSha256, long versionCode) {
        return new InstallerRelease("com.example.driverpilot", "1.4", versionCode, url, sha256, signerSha256, false);
    }

    private static String sha256(byte[] data) throws Exception {
        // The hash is lower-case hex from Hex.of. The good-APK check passes it upper-cased, so
        // verify has to accept either case.
        return Hex.of(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Test
    public void apkVerifierAcceptsOnlyTheReleasedApkAndDeletesARejectedOne() throws Exception {
        byte[] apk = Files.readAllBytes(UpdateServer.buildApk("1.4", 14));
        String hash = sha256(apk);
        String url = "https://downloads.example/downloads/Driver-Pilot-1.4.apk";
        // Each row holds the expected file hash, the expected signer hash, the version code, and a
        // non-empty fourth field that asks for one byte to be flipped. Row two claims code 15 for
        // an APK built as 14. Row three expects the SHA-256 of zero bytes as the signer hash.
        String[][] rejected = {
                // tampered file, wrong version, wrong signer
                {hash, BuildConfig.DRIVER_SIGNER_CERT_SHA256, "14", "tamper"},
                {hash, BuildConfig.DRIVER_SIGNER_CERT_SHA256, "15", ""},
                {hash, sha256(new byte[0]), "14", ""},
        };
        for (String[] check : rejected) {
            File file = folder.newFile();
            Files.write(file.toPath(), apk);
            if (!check[3].isEmpty()) {
                try (RandomAccessFile tamper = new RandomAccessFile(file, "rw")) {
                    // XOR with 1 flips the lowest bit of the last byte. The length stays the same,
                    // but the file no longer matches hash.
                    tamper.seek(apk.length - 1);
                    tamper.write(apk[apk.length - 1] ^ 1);
                }
            }
            InstallerRelease release = release(url, check[0], check[1], Long.parseLong(check[2]));
            assertThrows(SecurityException.class,
                    () -> ApkVerifier.verify(RuntimeEnvironment.getApplication().getPackageManager(), file, release));
            // verify must delete a rejected file itself, not only throw.
            assertFalse(file.exists());
        }
        File good = folder.newFile();
        Files.write(good.toPath(), apk);
        ApkVerifier.verify(RuntimeEnvironment.getApplication().getPackageManager(), good,
                release(url, hash.toUpperCase(), BuildConfig.DRIVER_SIGNER_CERT_SHA256, 14));
        assertTrue(good.exists());
    }

    @Test
    public void urlPolicyAllowsOnlyHttpsApksUnderDownloadsOnListedHosts() {
        assertTrue(InstallerUrlPolicy.isAllowedApkUrl("https://downloads.example/downloads/Driver-Pilot-1.4.apk"));
        // This case shows that the host is matched without regard to case, that an explicit :443
        // counts as the default port, and that file names may contain dots and underscores.
        assertTrue(InstallerUrlPolicy.isAllowedApkUrl("https://MIRROR-TWO.example:443/downloads/Driver-Pilot-2.0_b.apk"));
        // The refused URLs are, in order: plain http, an unlisted host, a non-default port, a path
        // outside /downloads, a query string, a ".." segment, text that is not a URL, and null.
        for (String url : new String[]{
                "http://downloads.example/downloads/Driver-Pilot-1.4.apk",
                "https://evil.example/downloads/Driver-Pilot-1.4.apk",
                "https://downloads.example:8443/downloads/Driver-Pilot-1.4.apk",
                "https://downloads.example/other/Driver-Pilot-1.4.apk",
                "https://downloads.example/downloads/Driver-Pilot-1.4.apk?x=1",
                "https://downloads.example/downloads/../Driver-Pilot-1.4.apk",
                "not a url", null}) {
            // The URL doubles as the assertion message, so a failure names the case.
            assertFalse(url, InstallerUrlPolicy.isAllowedApkUrl(url));
        }
    }

    @Test
    public void downloaderRetriesHttpErrorsAndEmptyBodiesThenGivesUp() throws Exception {
        byte[] body = {1, 2, 3};
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            int request = requests.incrementAndGet();
            // 1: HTTP 500, 2: empty body, 3: the file; then always empty.
            int status = request == 1 ? 500 : 200;
            byte[] reply = request == 3 ? body : new byte[0];
            // A length of -1 tells HttpServer that there is no body, so the empty replies really
            // have zero length, and the following write of an empty array sends nothing.
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/downloads/Driver-Pilot-1.4.apk";
            File directory = new File(folder.getRoot(), "updates");
            // The first download needs three requests: the 500 reply and the empty body are both
            // retried, and the third request returns the three bytes.
            File apk = ApkDownloader.download(directory, release(url, "", "", 14), null);
            assertEquals(3, requests.get());
            assertArrayEquals(body, Files.readAllBytes(apk.toPath()));

            // Requests 4 to 6 all return empty bodies, so the second download makes three attempts
            // and then throws. The error is recognised by the Arabic word in its message.
            Exception error = assertThrows(IllegalStateException.class,
                    () -> ApkDownloader.download(directory, release(url, "", "", 14), null));
            assertTrue(error.getMessage().contains("فارغ"));
            assertEquals(6, requests.get());
            // After giving up, the temporary ".part" file must not be left in the download
            // directory.
            assertFalse(new File(directory, "Driver-Pilot-1.4.apk.part").exists());
        } finally {
            server.stop(0);
        }
    }
}
