/*
 * Stages a downloaded APK file in a PackageInstaller session and commits it, so the result comes
 * back to MainActivity as an intent with the INSTALL_STATUS action. install creates a session,
 * streams the file into it, fsyncs and commits with a PendingIntent. The finally block closes the
 * session, and abandons it if commit was never reached. Errors from creating, writing or
 * committing propagate to the caller.
 */
package com.ellalin.driverpilot.installer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

final class PackageInstallCoordinator {
    static final String ACTION_INSTALL_STATUS = "com.ellalin.driverpilot.setup.INSTALL_STATUS";

    private PackageInstallCoordinator() {
    }

    static void install(Activity activity, File apk, InstallerRelease release) throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(release.packageName);
        params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, this asks the system to always show the user confirmation
            // step rather than allow a silent update.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = null;
        boolean committed = false;
        try {
            session = installer.openSession(sessionId);
            try (InputStream input = new FileInputStream(apk);
                    OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                // Forces the copied bytes to storage before commit reads them.
                session.fsync(output);
            }
            Intent intent = new Intent(activity, MainActivity.class)
                    .setAction(ACTION_INSTALL_STATUS)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The system adds the install result as extras to this intent, so it must be mutable
            // on Android 12 and later.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // The session id as request code gives each install its own PendingIntent, so
            // FLAG_UPDATE_CURRENT never rewrites another session's intent.
            PendingIntent status = PendingIntent.getActivity(activity, sessionId, intent, flags);
            session.commit(status.getIntentSender());
            // Set only after commit returns, so a throwing commit still leads to abandonSession
            // below.
            committed = true;
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Throwable ignored) {
                }
            }
            // A session that was never committed is abandoned so its staged data is dropped.
            if (!committed) {
                try {
                    installer.abandonSession(sessionId);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
