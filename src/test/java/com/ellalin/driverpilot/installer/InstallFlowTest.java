/*
 * Drives MainActivity end to end under Robolectric. Tests that need a release start an
 * UpdateServer offering 1.4 with code 14, and each screen is built through start, which polls the
 * main looper until the release check hides the progress view. The installed driver version and
 * the unknown-sources grant are set on the shadow PackageManager. Install results reach the
 * activity as ACTION_INSTALL_STATUS intents passed to onNewIntent, and the activities it starts
 * are read back with getNextStartedActivity. stopServer clears both the server and the grant after
 * each test, so neither reaches the next test.
 */
package com.ellalin.driverpilot.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.security.KeyPairGenerator;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import updates.UpdateServer;

/**
 * Release check, install, install result and legacy install against the stand-in update server
 * of stubs/ (run with -Pstand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class InstallFlowTest {

    /**
     * Null in a test that checks a failed release check before it starts a server.
     */
    private UpdateServer server;

    @After
    public void stopServer() {
        if (server != null) server.close();
        // Robolectric keeps this grant across tests.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /**
     * Polls up to 300 times with a 50 ms sleep, about 15 seconds in all, and idles the main looper
     * each round so that UI updates posted by background work run. On timeout it returns without
     * error, and the assertions that follow report the failure.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; wait < 300 && !done.getAsBoolean(); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static ActivityController<MainActivity> start() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The progress view stays visible while the release check runs. Once it is not VISIBLE,
        // the check has finished, whether it succeeded or failed.
        waitFor(() -> controller.get().findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        return controller;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Registers a fake installed driver package with the given version code. The version name
     * "old" lets a later assertion find that package in the installed-status text.
     */
    private static void installDriver(long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.driverpilot";
        info.versionName = "old";
        info.setLongVersionCode(versionCode);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Taps Install with the permission granted and waits for the committed session. */
    private static ActivityController<MainActivity> installThroughSession() throws Exception {
        // The grant is set before the activity starts, so tapping Install goes straight to
        // download and session commit instead of opening Settings.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.installButton).performClick();
        waitFor(() -> text(activity, R.id.statusText).equals(activity.getString(R.string.progress_session_install)));
        return controller;
    }

    @Test
    public void releaseCheckShowsVersionAndEnablesInstallOrUpdate() throws Exception {
        server = UpdateServer.start("1.4", 14, UpdateServer.metadataKey());
        MainActivity fresh = start().get();
        assertTrue(text(fresh, R.id.availableStatus).contains("1.4"));
        assertEquals(fresh.getString(R.string.status_ready), text(fresh, R.id.statusText));
        assertTrue(fresh.findViewById(R.id.installButton).isEnabled());
        assertFalse(fresh.findViewById(R.id.updateButton).isEnabled());

        // 13 is below the offered 14, so a newly started screen offers Update and disables
        // Install.
        installDriver(13);
        // Each call to start builds a new activity, so the release check runs again against the
        // package just installed.
        MainActivity older = start().get();
        assertEquals(older.getString(R.string.status_update), text(older, R.id.statusText));
        assertFalse(older.findViewById(R.id.installButton).isEnabled());
        assertTrue(older.findViewById(R.id.updateButton).isEnabled());

        // 15 is above 14, so installing the release would be a downgrade and Update stays
        // disabled.
        installDriver(15);
        MainActivity newer = start().get();
        assertEquals(newer.getString(R.string.status_downgrade_blocked), text(newer, R.id.statusText));
        assertFalse(newer.findViewById(R.id.updateButton).isEnabled());
    }

    @Test
    public void failedReleaseCheckShowsErrorAndRetryFetchesAgain() throws Exception {
        // No server is running yet, so the release check fails, the error card shows, and the
        // helper button reads Retry.
        MainActivity activity = start().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorCard).getVisibility());
        assertEquals(activity.getString(R.string.action_retry), text(activity, R.id.helperButton));

        // A new 256-bit EC key differs from UpdateServer.metadataKey(), so the served metadata
        // fails signature checking and the error text names the signature problem.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        server = UpdateServer.start("1.4", 14, generator.generateKeyPair().getPrivate());
        activity.findViewById(R.id.helperButton).performClick();
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        assertTrue(text(activity, R.id.errorText).contains(activity.getString(R.string.error_signature)));
        assertFalse(activity.findViewById(R.id.installButton).isEnabled());

        // The server is restarted with the correct key, so the next Retry succeeds and hides the
        // error card.
        server.close();
        server = UpdateServer.start("1.4", 14, UpdateServer.metadataKey());
        activity.findViewById(R.id.helperButton).performClick();
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.errorCard).getVisibility());
        assertTrue(activity.findViewById(R.id.installButton).isEnabled());
    }

    @Test
    public void installAsksForPermissionThenDownloadsVerifiesAndCommitsSession() throws Exception {
        server = UpdateServer.start("1.4", 14, UpdateServer.metadataKey());
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.installButton).performClick();
        // Without the grant, Install opens the unknown-sources screen for the installer's own
        // package (the ".setup" one), not for the driver.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.example.driverpilot.setup", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming stands for the return from Settings; the resumed activity sees the
        // grant and carries on with download, verification and session commit.
        controller.pause().resume();
        waitFor(() -> text(activity, R.id.statusText).equals(activity.getString(R.string.progress_session_install)));
        assertEquals(activity.getString(R.string.progress_session_install), text(activity, R.id.statusText));
        // The verified APK is cached under cacheDir/updates with a name that follows the release
        // version.
        assertTrue(new File(activity.getCacheDir(), "updates/Driver-Pilot-1.4.apk").isFile());
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void installResultsUpdateTheScreen() throws Exception {
        server = UpdateServer.start("1.4", 14, UpdateServer.metadataKey());
        ActivityController<MainActivity> controller = installThroughSession();
        MainActivity activity = controller.get();
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // The only session is the one the Install tap committed.
        int session = installer.getAllSessions().get(0).getSessionId();

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // STATUS_PENDING_USER_ACTION carries the system confirm intent in EXTRA_INTENT. The
        // activity must start that intent and show the confirmation progress text.
        activity.onNewIntent(new Intent(activity, MainActivity.class)
                .setAction(PackageInstallCoordinator.ACTION_INSTALL_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(activity.getString(R.string.progress_user_confirmation), text(activity, R.id.statusText));

        // The shadow installer fails this session, and idling delivers the result. The result
        // arrives as an intent started at MainActivity, which the test takes from the
        // started-activity queue and passes to onNewIntent itself.
        shadowOf(installer).setSessionFails(session);
        shadowOf(Looper.getMainLooper()).idle();
        // The failure arrives while the system installer covers the screen, before onResume.
        controller.pause();
        activity.onNewIntent(shadowOf(activity).getNextStartedActivity());
        controller.resume();
        // A failure shows the install-failed status and InstallStatusText's text for a plain
        // STATUS_FAILURE without a message, and it turns the helper button into the legacy install
        // action.
        assertEquals(activity.getString(R.string.status_install_failed), text(activity, R.id.statusText));
        assertEquals(InstallStatusText.describe(PackageInstaller.STATUS_FAILURE, null), text(activity, R.id.errorText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.helperButton).getVisibility());
        assertEquals(activity.getString(R.string.action_legacy_install), text(activity, R.id.helperButton));

        // The driver is now installed at code 14, so after STATUS_SUCCESS the installed-status
        // line shows its version name.
        installDriver(14);
        activity.onNewIntent(new Intent(activity, MainActivity.class)
                .setAction(PackageInstallCoordinator.ACTION_INSTALL_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals(activity.getString(R.string.status_install_success), text(activity, R.id.statusText));
        assertTrue(text(activity, R.id.installedStatus).contains("old"));
    }

    @Test
    public void legacyInstallViewsTheVerifiedApkThroughFileProvider() throws Exception {
        server = UpdateServer.start("1.4", 14, UpdateServer.metadataKey());
        MainActivity activity = installThroughSession().get();
        // STATUS_FAILURE_BLOCKED also offers the legacy install, which the helper button click
        // triggers.
        activity.onNewIntent(new Intent(activity, MainActivity.class)
                .setAction(PackageInstallCoordinator.ACTION_INSTALL_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_BLOCKED));
        activity.findViewById(R.id.helperButton).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The cached APK is shared as a content URI under the installer's FileProvider authority,
        // with the package-archive MIME type and a read grant so that the receiving installer can
        // open it.
        assertEquals("content://com.example.driverpilot.setup.files/updates/Driver-Pilot-1.4.apk", view.getDataString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
