/*
 * Stand-in for the device's package parser, which Robolectric lacks (its getPackageArchiveInfo
 * can't parse an APK file). It reads the package, version and signing certificates from the real
 * archive with apksig, verifying its APK signatures as the device does. robolectric.properties
 * registers it.
 */
package updates;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.internal.apk.AndroidBinXmlParser;
import com.android.apksig.util.DataSources;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        try (RandomAccessFile apk = new RandomAccessFile(archiveFilePath, "r")) {
            ByteBuffer manifest = ApkUtils.getAndroidManifest(DataSources.asDataSource(apk));
            PackageInfo info = new PackageInfo();
            info.packageName = ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.duplicate());
            info.setLongVersionCode(ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest.duplicate()));
            info.versionName = versionName(manifest.duplicate());
            // Only the package name, version code, version name and signers are filled in. Flags
            // such as GET_ACTIVITIES or GET_META_DATA are ignored here, unlike Android, which adds
            // the components and metadata those flags ask for.
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            if ((flags & (PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES)) != 0) {
                ApkVerifier.Result result = new ApkVerifier.Builder(new File(archiveFilePath)).build().verify();
                if (!result.isVerified()) return null;
                List<Signature> signers = new ArrayList<>();
                for (X509Certificate certificate : result.getSignerCertificates()) {
                    signers.add(new Signature(certificate.getEncoded()));
                }
                if ((flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers.toArray(new Signature[0]);
                if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
                    info.signingInfo = new SigningInfo();
                    Shadows.shadowOf(info.signingInfo).setSignatures(signers.toArray(new Signature[0]));
                }
            }
            return info;
        } catch (Exception notAnApk) {
            return null;
        }
    }

    private static String versionName(ByteBuffer manifest) throws Exception {
        AndroidBinXmlParser parser = new AndroidBinXmlParser(manifest);
        while (parser.next() != AndroidBinXmlParser.EVENT_END_DOCUMENT) {
            if (parser.getEventType() == AndroidBinXmlParser.EVENT_START_ELEMENT && parser.getDepth() == 1) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    // android:versionName
                    if (parser.getAttributeNameResourceId(i) == 0x0101021c) return parser.getAttributeStringValue(i);
                }
                return null;
            }
        }
        return null;
    }
}
