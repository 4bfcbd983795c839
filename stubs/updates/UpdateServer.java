/*
 * Stand-in for the Driver Pilot update server (updates.example and the download hosts of
 * InstallerUrlPolicy), which can't be had here. It serves, over HTTPS on 127.0.0.1:443 with the
 * certificate of tls.p12, /v1/installer/latest (the release metadata, signed with the EC P-256 key
 * of metadata-key.p12) and /downloads/Driver-Pilot-<version>.apk, a small real APK of
 * com.example.driverpilot that Debian's aapt builds and apksigner signs with apk-signer.p12.
 * Start: java stubs/updates/UpdateServer.java <versionName> <versionCode> (as root, for port 443).
 */
package updates;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds a signed APK with aapt and apksigner, reads its bytes, and hashes both the APK and the
 * DER encoding of the signer certificate into lowercase hex; those hashes go into a JSON payload
 * that is signed with SHA256withECDSA, and the payload and signature are each base64url-encoded
 * without padding, joined by a dot, and wrapped in a JSON object. Only two exact paths are
 * answered, the metadata path and the APK path of this one version, and any other path gets 404
 * with no body. All three key stores are opened with the same password. Requests are served until
 * close stops the server without delay, and main never calls close.
 */
public final class UpdateServer implements AutoCloseable {
    /** The folder of the stand-in's files: stubs/ of the project. */
    public static final Path HOME = Path.of(System.getProperty("stand-in.home", "stubs"));
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final HttpsServer server;

    private UpdateServer(HttpsServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        start(args[0], Integer.parseInt(args[1]), metadataKey());
        System.out.println("Stand-in update server: https://updates.example/v1/installer/latest offers "
                + args[0] + " (" + args[1] + ")");
    }

    /** The stand-in's own metadata signing key. */
    public static PrivateKey metadataKey() throws Exception {
        return (PrivateKey) keyStore("metadata-key.p12").getKey("metadata", PASSWORD);
    }

    /** Serves the given release, its metadata signed with signingKey, until close. */
    public static UpdateServer start(String versionName, int versionCode, PrivateKey signingKey) throws Exception {
        byte[] apk = Files.readAllBytes(buildApk(versionName, versionCode));
        Certificate signer = keyStore("apk-signer.p12").getCertificate("driver");
        String apkPath = "/downloads/Driver-Pilot-" + versionName + ".apk";
        String payload = "{\"v\":1,\"iss\":\"driver-pilot-installer\",\"packageName\":\"com.example.driverpilot\","
                + "\"versionName\":\"" + versionName + "\",\"versionCode\":" + versionCode + ","
                + "\"downloadUrl\":\"https://downloads.example" + apkPath + "\","
                + "\"sha256\":\"" + sha256(apk) + "\",\"apkSignerSha256\":\"" + sha256(signer.getEncoded()) + "\","
                + "\"mandatory\":false}";
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(signingKey);
        signature.update(payload.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        byte[] metadata = ("{\"signature\":\"" + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(signature.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore("tls.p12"), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/v1/installer/latest") ? metadata : path.equals(apkPath) ? apk : null;
            exchange.getResponseHeaders().set("Content-Type",
                    body == apk ? "application/vnd.android.package-archive" : "application/json");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return new UpdateServer(server);
    }

    /** Builds and signs the APK of com.example.driverpilot at this version with aapt and apksigner. */
    public static Path buildApk(String versionName, int versionCode) throws Exception {
        Path folder = Files.createTempDirectory("stand-in-apk");
        Path manifest = Files.writeString(folder.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " package=\"com.example.driverpilot\">\n"
                        + "    <uses-sdk android:minSdkVersion=\"26\" android:targetSdkVersion=\"34\" />\n"
                        + "    <application android:label=\"Driver Pilot\" android:hasCode=\"false\" />\n"
                        + "</manifest>\n");
        Path unsigned = folder.resolve("unsigned.apk");
        Path signed = folder.resolve("Driver-Pilot-" + versionName + ".apk");
        run("aapt", "package", "-f", "-M", manifest.toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--version-code", String.valueOf(versionCode), "--version-name", versionName,
                "-F", unsigned.toString());
        run("apksigner", "sign", "--ks", HOME.resolve("apk-signer.p12").toString(),
                "--ks-pass", "pass:stand-in", "--out", signed.toString(), unsigned.toString());
        return signed;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + output);
    }

    private static KeyStore keyStore(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(HOME.resolve(name).toFile())) {
            store.load(input, PASSWORD);
        }
        return store;
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
