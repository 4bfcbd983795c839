/*
 * Runs a one-screen installer that fetches release metadata, downloads and verifies an APK, and
 * hands it to PackageInstallCoordinator, keeping buttons, a status line and an error card in step.
 * Fetch, download and verification run on a single background executor, and every view change is
 * posted back with runOnUiThread. For that reason latestRelease and pendingApk are volatile, while
 * the other flags are touched only from main-thread code. Install results come back as an intent
 * with the INSTALL_STATUS action and PackageInstaller extras. When starting the install or its
 * confirmation fails, the helper button offers an ACTION_VIEW fallback. The unknown-sources
 * permission is requested through system settings and rechecked in onResume so a paused install
 * can continue, and a brand picker saves its choice in shared preferences.
 */
package com.ellalin.driverpilot.installer;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {

    private TextView installedStatus;
    private TextView availableStatus;
    private TextView statusText;
    private TextView deviceInfo;
    private TextView errorText;
    private TextView errorTitle;
    private View errorCard;
    private Button installButton;
    private Button updateButton;
    private Button helperButton;
    private Button openGuideButton;
    private View updateGlow;
    private ObjectAnimator updateGlowAnimator;
    private ProgressBar progress;

    /**
     * One worker thread runs fetches and downloads in order; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Slots line up by index with the brand keys listed in bindBrandPicker and
     * renderBrandSelection.
     */
    private final Button[] brandButtons = new Button[7];
    /**
     * Written on the worker thread and read on the main thread; null until metadata loads and
     * again after a metadata failure.
     */
    private volatile InstallerRelease latestRelease;
    /**
     * A verified APK waiting to be installed, kept so the permission-return path and the legacy
     * fallback can reuse it without downloading again.
     */
    private volatile File pendingApk;
    /**
     * True while a background job runs; it disables both action buttons and makes startInstall
     * return early.
     */
    private boolean busy;
    /**
     * Marks that the error card shows the permission message rather than an ordinary error, which
     * changes what a card tap and showError(null) do.
     */
    private boolean unknownSourcesCard;
    /**
     * Set when an install stopped for lack of the permission; onResume checks it to continue once
     * the user comes back.
     */
    private boolean waitingForUnknownSourcesPermission;
    /**
     * When true, a helper tap tries the ACTION_VIEW installer on pendingApk.
     */
    private boolean legacyFallbackAvailable;
    /**
     * Null hides the guide button.
     */
    private String selectedBrand;

    @Override
    protected void attachBaseContext(Context base) {
        // Forces Arabic resources and a layout direction taken from that locale. It must be
        // applied here, because the base context is wrapped before onCreate inflates anything.
        Locale locale = new Locale("ar");
        Locale.setDefault(locale);

        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        installedStatus = findViewById(R.id.installedStatus);
        availableStatus = findViewById(R.id.availableStatus);
        statusText = findViewById(R.id.statusText);
        deviceInfo = findViewById(R.id.deviceInfo);
        errorText = findViewById(R.id.errorText);
        errorTitle = findViewById(R.id.errorTitle);
        errorCard = findViewById(R.id.errorCard);
        installButton = findViewById(R.id.installButton);
        updateButton = findViewById(R.id.updateButton);
        helperButton = findViewById(R.id.helperButton);
        openGuideButton = findViewById(R.id.openGuideButton);
        updateGlow = findViewById(R.id.updateGlow);
        progress = findViewById(R.id.progress);

        installButton.setOnClickListener(v -> startInstall());
        updateButton.setOnClickListener(v -> startInstall());
        helperButton.setOnClickListener(v -> onHelper());
        // Card taps open settings only while the card shows the permission message; ordinary
        // errors ignore taps.
        errorCard.setOnClickListener(v -> {
            if (unknownSourcesCard) openUnknownSourcesSettings();
        });
        bindBrandPicker();

        refreshInstalledStatus();
        bindActionButtons();
        refreshUnknownSourcesUi();
        refreshDeviceInfo();
        // loadMetadata sets busy, so the buttons bound just above stay disabled until the fetch
        // returns.
        loadMetadata();
        // Covers the case where the status intent itself creates this activity rather than
        // reaching an existing instance.
        handleInstallStatus(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns this status intent instead of the launch
        // one.
        setIntent(intent);
        handleInstallStatus(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshInstalledStatus();
        // Everything is derived again on return, because the target app may have been installed or
        // removed, or the permission toggled, while this screen was hidden. An armed legacy fallback
        // keeps its failure status and helper button, so only the buttons are rebound then.
        if (legacyFallbackAvailable) bindActionButtons(); else applyReleaseToUi();
        refreshUnknownSourcesUi();
        refreshDeviceInfo();
        // If a verified APK is still on disk it goes straight to the installer; otherwise, when a
        // release is known and nothing is running, the whole download flow restarts. If the
        // permission is still missing, the flag stays set for the next resume.
        if (waitingForUnknownSourcesPermission && canInstallUnknownApps()) {
            waitingForUnknownSourcesPermission = false;
            // The volatile field is read once into a local so the checks and the launch use the
            // same file.
            File apk = pendingApk;
            if (apk != null && apk.isFile() && latestRelease != null) {
                status(getString(R.string.progress_install));
                launchSystemInstaller(apk, latestRelease);
            } else if (latestRelease != null && !busy) {
                startInstall();
            }
        }
    }

    @Override
    protected void onDestroy() {
        stopUpdateGlow();
        // shutdownNow interrupts any running fetch or download and drops queued jobs.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * The helper button's meaning depends on state, checked in this order: open settings while
     * waiting for the permission, then run the legacy installer if the fallback is armed and the
     * file still exists, and otherwise fetch the metadata again.
     */
    private void onHelper() {
        if (waitingForUnknownSourcesPermission) {
            openUnknownSourcesSettings();
            return;
        }
        if (legacyFallbackAvailable) {
            File apk = pendingApk;
            InstallerRelease release = latestRelease;
            if (apk != null && apk.isFile() && release != null) {
                // Cleared before launching, so a second tap fetches metadata instead of reopening
                // the legacy installer.
                legacyFallbackAvailable = false;
                launchLegacyInstaller(apk, release);
                return;
            }
        }
        loadMetadata();
    }

    private void loadMetadata() {
        setBusy(true);
        showError(null);
        availableStatus.setText(R.string.available_loading);
        status(getString(R.string.progress_metadata));
        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            try {
                latestRelease = InstallerMetadataClient.fetch();
                runOnUiThread(() -> {
                    setBusy(false);
                    applyReleaseToUi();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    // Cleared on the main thread before bindActionButtons below, so both buttons
                    // end up disabled.
                    latestRelease = null;
                    setBusy(false);
                    availableStatus.setText(R.string.available_unknown);
                    status(getString(R.string.empty_network_hint));
                    showError(uniqueMessage(getString(R.string.error_metadata), exception));
                    bindActionButtons();
                    showHelper(R.string.action_retry);
                });
            }
        });
    }

    /**
     * Checks the permission and the cached version on the main thread. The worker then fetches
     * metadata again, rechecks the version, downloads, verifies and passes the file to
     * requestInstallation.
     */
    private void startInstall() {
        // A local snapshot keeps the null check and the version comparison on the same release
        // even if the worker replaces the field.
        InstallerRelease releaseSnapshot = latestRelease;
        if (releaseSnapshot == null || busy) return;
        if (!canInstallUnknownApps()) {
            waitingForUnknownSourcesPermission = true;
            unknownSourcesCard = true;
            // Drops any earlier APK, so once the permission is granted onResume restarts the full
            // download.
            pendingApk = null;
            status(getString(R.string.progress_permission));
            showPermissionDenied();
            showHelper(R.string.action_open_permission);
            openUnknownSourcesSettings();
            return;
        }
        long installedVersion = installedVersionCode();
        // A negative code means the target app is absent. For example, installed 12 with release
        // 12 stops as up to date, and installed 13 with release 12 also shows the
        // downgrade-blocked message.
        if (installedVersion >= 0L && installedVersion >= releaseSnapshot.versionCode) {
            status(getString(R.string.status_up_to_date));
            if (installedVersion > releaseSnapshot.versionCode) showError(getString(R.string.status_downgrade_blocked));
            bindActionButtons();
            return;
        }
        setBusy(true);
        showError(null);
        status(getString(R.string.progress_download));
        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            try {
                // Fetches again so the download uses the newest release, and rechecks the
                // installed version because it may have changed since the tap.
                InstallerRelease freshRelease = InstallerMetadataClient.fetch();
                latestRelease = freshRelease;
                long freshInstalledVersion = installedVersionCode();
                if (freshInstalledVersion >= 0L && freshInstalledVersion >= freshRelease.versionCode) {
                    runOnUiThread(() -> {
                        setBusy(false);
                        applyReleaseToUi();
                        if (freshInstalledVersion > freshRelease.versionCode) {
                            showError(getString(R.string.status_downgrade_blocked));
                        } else {
                            status(getString(R.string.status_up_to_date));
                        }
                    });
                    return;
                }
                // Downloads into the updates folder under the cache directory; each progress
                // report is posted to the main thread.
                File apk = ApkDownloader.download(new File(getCacheDir(), "updates"), freshRelease, (done, total) ->
                        runOnUiThread(() -> {
                            // With a known total the bar becomes determinate. For example, done
                            // 2500000 of 10000000 gives 2500000*100/10000000 = 25. The 100L keeps
                            // the math in long, and min caps the value at 100. A total of zero or
                            // less shows only the byte count.
                            if (total > 0) {
                                progress.setIndeterminate(false);
                                progress.setMax(100);
                                progress.setProgress((int) Math.min(100, done * 100L / total));
                                status(getString(R.string.progress_download_bytes, done + " / " + total));
                            } else {
                                progress.setIndeterminate(true);
                                status(getString(R.string.progress_download_bytes, done + " بايت"));
                            }
                        }));
                runOnUiThread(() -> status(getString(R.string.progress_verify)));
                // Verification throws on mismatch, and the catch turns that into a retry prompt;
                // pendingApk is set only after it passes.
                ApkVerifier.verify(getPackageManager(), apk, freshRelease);
                pendingApk = apk;
                runOnUiThread(() -> {
                    setBusy(false);
                    applyReleaseToUi();
                    status(getString(R.string.progress_install));
                    requestInstallation(apk, freshRelease);
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setBusy(false);
                    status(getString(R.string.empty_retry_hint));
                    showError(uniqueMessage(getString(R.string.error_generic), exception));
                    bindActionButtons();
                    showHelper(R.string.action_retry);
                });
            }
        });
    }

    /**
     * Unlike startInstall, a missing permission here keeps pendingApk and does not open settings,
     * so after the helper tap and the return, onResume installs the file already downloaded.
     */
    private void requestInstallation(File apk, InstallerRelease release) {
        if (!canInstallUnknownApps()) {
            waitingForUnknownSourcesPermission = true;
            unknownSourcesCard = true;
            status(getString(R.string.progress_permission));
            showPermissionDenied();
            showHelper(R.string.action_open_permission);
            return;
        }
        launchSystemInstaller(apk, release);
    }

    private void openUnknownSourcesSettings() {
        startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName())
        ));
    }

    /**
     * Verifies again just before installing, since a settings round trip may come between download
     * and install. Any failure here arms the legacy fallback and offers it on the helper button.
     */
    private void launchSystemInstaller(File apk, InstallerRelease release) {
        try {
            ApkVerifier.verify(getPackageManager(), apk, release);
            legacyFallbackAvailable = false;
            status(getString(R.string.progress_session_install));
            PackageInstallCoordinator.install(this, apk, release);
        } catch (Exception exception) {
            legacyFallbackAvailable = true;
            status(getString(R.string.empty_retry_hint));
            showError(uniqueMessage(getString(R.string.error_session_start), exception));
            showHelper(R.string.action_legacy_install);
        }
    }

    /**
     * Exposes the APK through a FileProvider content URI and lets a package-archive viewer install
     * it, granting read access to that URI.
     */
    private void launchLegacyInstaller(File apk, InstallerRelease release) {
        try {
            ApkVerifier.verify(getPackageManager(), apk, release);
            // getUriForFile throws when the authority or the file path is not configured for a
            // provider; the catch then reports the error.
            Uri uri = FileProvider.getUriForFile(this,
                    "com.example.driverpilot.setup.files", apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
        } catch (Exception exception) {
            status(getString(R.string.empty_retry_hint));
            showError(uniqueMessage(getString(R.string.error_generic), exception));
        }
    }

    /**
     * Intents with any other action, including the normal launch, are ignored, and a missing
     * status extra counts as failure.
     */
    private void handleInstallStatus(Intent intent) {
        if (intent == null
                || !PackageInstallCoordinator.ACTION_INSTALL_STATUS.equals(intent.getAction())) {
            return;
        }
        int statusCode = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (statusCode == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation;
            // The typed getParcelableExtra exists from API 33; older releases use the untyped
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            } else {
                confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            if (confirmation == null) {
                showError(getString(R.string.error_missing_confirmation));
                return;
            }
            ComponentName target = confirmation.resolveActivity(getPackageManager());
            // A confirmation that resolves back into this app is refused rather than started.
            if (target != null && getPackageName().equals(target.getPackageName())) {
                showError(getString(R.string.error_missing_confirmation));
                return;
            }
            // URI grant flags are removed, so starting the confirmation passes none of this app's
            // URI access to its target.
            confirmation.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            status(getString(R.string.progress_user_confirmation));
            try {
                startActivity(confirmation);
            } catch (Throwable error) {
                // The fallback is offered only if the downloaded file still exists.
                legacyFallbackAvailable = pendingApk != null && pendingApk.isFile();
                showError(uniqueMessage(getString(R.string.error_confirmation_launch), error));
                if (legacyFallbackAvailable) showHelper(R.string.action_legacy_install);
            }
            return;
        }
        if (statusCode == PackageInstaller.STATUS_SUCCESS) {
            legacyFallbackAvailable = false;
            pendingApk = null;
            showError(null);
            status(getString(R.string.status_install_success));
            refreshInstalledStatus();
            bindActionButtons();
            return;
        }
        String systemMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // Whether the fallback is offered depends on InstallStatusText for this code and on the
        // file still being present; describe builds the message from the code and the system text.
        legacyFallbackAvailable = InstallStatusText.canTryLegacyFallback(statusCode)
                && pendingApk != null && pendingApk.isFile();
        status(getString(R.string.status_install_failed));
        showError(InstallStatusText.describe(statusCode, systemMessage));
        if (legacyFallbackAvailable) showHelper(R.string.action_legacy_install);
    }

    private void refreshDeviceInfo() {
        if (deviceInfo == null) return;
        // Null build fields become empty strings before formatting.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String permission = canInstallUnknownApps()
                ? getString(R.string.compat_permission_yes)
                : getString(R.string.compat_permission_no);
        deviceInfo.setText(getString(
                R.string.compat_summary,
                manufacturer,
                model,
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                permission
        ));
    }

    private void refreshInstalledStatus() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.example.driverpilot", 0);
            // getLongVersionCode exists from API 28; earlier releases have only the int
            // versionCode.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
            installedStatus.setText(getString(R.string.installed_version, String.valueOf(info.versionName), (int) code));
        } catch (PackageManager.NameNotFoundException e) {
            installedStatus.setText(R.string.installed_missing);
        }
    }

    /**
     * Buttons are rebound even when no release is known. The status line then follows the version
     * comparison: installed -1 gives ready, 10 against 12 gives update, 13 against 12 gives
     * downgrade blocked, and 12 against 12 gives up to date.
     */
    private void applyReleaseToUi() {
        InstallerRelease release = latestRelease;
        bindActionButtons();
        if (release == null) return;
        availableStatus.setText(getString(
                R.string.available_version,
                release.versionName,
                (int) release.versionCode
        ));
        // The helper is hidden only when it is not serving the permission flow.
        if (!waitingForUnknownSourcesPermission && !unknownSourcesCard) {
            helperButton.setVisibility(View.GONE);
        }
        long installed = installedVersionCode();
        if (installed < 0L) {
            status(getString(R.string.status_ready));
        } else if (installed < release.versionCode) {
            status(getString(R.string.status_update));
        } else if (installed > release.versionCode) {
            status(getString(R.string.status_downgrade_blocked));
        } else {
            status(getString(R.string.status_up_to_date));
        }
    }

    /**
     * Install needs the target to be absent, and update needs an installed build older than the
     * release; both also need a known release and no running job. For example, installed 10 with
     * release 12 and not busy enables only update.
     */
    private void bindActionButtons() {
        boolean isInstalled = installedVersionCode() >= 0L;
        boolean canInstall = !busy && latestRelease != null && !isInstalled;
        boolean canUpdate = !busy && latestRelease != null && isInstalled
                && latestRelease.versionCode > installedVersionCode();
        installButton.setEnabled(canInstall);
        updateButton.setEnabled(canUpdate);
        applyUpdateGlow(canUpdate);
    }

    private void applyUpdateGlow(boolean canUpdate) {
        if (canUpdate) {
            updateButton.setBackgroundResource(R.drawable.bg_button_update_glow);
            updateGlow.setVisibility(View.VISIBLE);
            startUpdateGlow();
        } else {
            stopUpdateGlow();
            updateGlow.setVisibility(View.GONE);
            updateGlow.setAlpha(1f);
            updateButton.setBackgroundResource(R.drawable.bg_button_action);
        }
    }

    private void startUpdateGlow() {
        // Returns early so repeated binds in the same state do not restart the pulse.
        if (updateGlowAnimator != null && updateGlowAnimator.isRunning()) return;
        // Fades alpha between 0.35 and 1 over 900 ms, reversing without end until stopUpdateGlow
        // cancels it.
        updateGlowAnimator = ObjectAnimator.ofFloat(updateGlow, View.ALPHA, 0.35f, 1f);
        updateGlowAnimator.setDuration(900L);
        updateGlowAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        updateGlowAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        updateGlowAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        updateGlowAnimator.start();
    }

    private void stopUpdateGlow() {
        if (updateGlowAnimator != null) {
            updateGlowAnimator.cancel();
            // Dropping the reference lets the next start build a new animator; applyUpdateGlow
            // then resets alpha to 1.
            updateGlowAnimator = null;
        }
    }

    private void showHelper(int textRes) {
        helperButton.setVisibility(View.VISIBLE);
        helperButton.setText(textRes);
    }

    /**
     * Returns -1 when the target package is not installed, and callers treat any negative value as
     * absent. It asks the package manager on every call.
     */
    private long installedVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.example.driverpilot", 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1L;
        }
    }

    /**
     * Rebinds the buttons and shows or hides the bar. Clearing busy resets the bar to
     * indeterminate so the next job does not start from an old percentage.
     */
    private void setBusy(boolean value) {
        busy = value;
        bindActionButtons();
        progress.setVisibility(value ? View.VISIBLE : View.GONE);
        if (!value) progress.setIndeterminate(true);
    }

    private void bindBrandPicker() {
        brandButtons[0] = findViewById(R.id.brandSamsung);
        brandButtons[1] = findViewById(R.id.brandOppo);
        brandButtons[2] = findViewById(R.id.brandXiaomi);
        brandButtons[3] = findViewById(R.id.brandRedmi);
        brandButtons[4] = findViewById(R.id.brandHuawei);
        brandButtons[5] = findViewById(R.id.brandHonor);
        brandButtons[6] = findViewById(R.id.brandOther);
        // Order must match the brandButtons slots filled above; renderBrandSelection repeats the
        // same list.
        String[] brands = new String[]{
                "samsung", "oppo", "xiaomi",
                "redmi", "huawei", "honor",
                "other"
        };
        for (int index = 0; index < brandButtons.length; index++) {
            // Each listener captures its own final copy of the key.
            final String brand = brands[index];
            brandButtons[index].setOnClickListener(view -> selectBrand(brand));
        }
        openGuideButton.setOnClickListener(view -> {
            if (selectedBrand == null) return;
            Intent intent = new Intent(MainActivity.this, OemGuideActivity.class);
            intent.putExtra("brand", selectedBrand);
            startActivity(intent);
        });

        selectedBrand = getSharedPreferences("installer", MODE_PRIVATE).getString("brand", null);
        // A saved key for which OemGuide has no display name is discarded; the detected brand then
        // takes its place and is saved at once.
        if (selectedBrand != null && OemGuide.displayName(selectedBrand).isEmpty()) selectedBrand = null;
        if (selectedBrand == null) {
            selectedBrand = OemGuide.detectCurrentBrand();
            getSharedPreferences("installer", MODE_PRIVATE).edit()
                    .putString("brand", selectedBrand)
                    .apply();
        }
        renderBrandSelection();
    }

    private void selectBrand(String brand) {
        selectedBrand = brand;
        // apply writes in the background, so the redraw below does not wait for storage.
        getSharedPreferences("installer", MODE_PRIVATE).edit()
                .putString("brand", brand)
                .apply();
        renderBrandSelection();
    }

    private void renderBrandSelection() {
        String[] brands = new String[]{
                "samsung", "oppo", "xiaomi",
                "redmi", "huawei", "honor",
                "other"
        };
        for (int index = 0; index < brandButtons.length; index++) {
            // Only the button whose key equals selectedBrand is marked. A detected brand outside
            // the list marks none, but the guide button still shows.
            boolean selected = brands[index].equals(selectedBrand);
            brandButtons[index].setSelected(selected);
        }
        openGuideButton.setVisibility(selectedBrand == null ? View.GONE : View.VISIBLE);
    }

    private boolean canInstallUnknownApps() {
        // canRequestPackageInstalls reports whether this app may currently request package
        // installs.
        return getPackageManager().canRequestPackageInstalls();
    }

    private void refreshUnknownSourcesUi() {
        // Redraws only when the card belongs to the permission flow, choosing the denied or
        // granted look from the live permission state.
        if (!unknownSourcesCard && !waitingForUnknownSourcesPermission) return;
        if (canInstallUnknownApps()) {
            showPermissionGranted();
        } else {
            showPermissionDenied();
        }
    }

    private void showPermissionDenied() {
        // Sets the flag so card taps open settings and showError(null) keeps the permission card.
        unknownSourcesCard = true;
        errorCard.setVisibility(View.VISIBLE);
        errorCard.setBackgroundResource(R.drawable.bg_error);
        errorTitle.setText(R.string.error_title);
        errorTitle.setTextColor(getResources().getColor(R.color.red, getTheme()));
        errorText.setText(getString(R.string.error_permission) + "\n" + getString(R.string.permission_tap_hint));
        showHelper(R.string.action_open_permission);
    }

    private void showPermissionGranted() {
        unknownSourcesCard = true;
        errorCard.setVisibility(View.VISIBLE);
        errorCard.setBackgroundResource(R.drawable.bg_success);
        errorTitle.setText(R.string.permission_granted_title);
        errorTitle.setTextColor(getResources().getColor(R.color.green, getTheme()));
        errorText.setText(R.string.permission_granted);
        // The helper is hidden because there is no longer a settings screen to open.
        helperButton.setVisibility(View.GONE);
    }

    /**
     * Non-blank text shows an ordinary error and takes the card away from the permission flow.
     * Null or blank text either restores the permission card, if that flow owns the card, or hides
     * the card and resets it to the error style.
     */
    private void showError(String message) {
        if (message != null && !message.trim().isEmpty()) {
            unknownSourcesCard = false;
            errorCard.setVisibility(View.VISIBLE);
            errorCard.setBackgroundResource(R.drawable.bg_error);
            errorTitle.setText(R.string.error_title);
            errorTitle.setTextColor(getResources().getColor(R.color.red, getTheme()));
            errorText.setText(message);
        } else if (unknownSourcesCard) {
            refreshUnknownSourcesUi();
        } else {
            errorCard.setVisibility(View.GONE);
            errorCard.setBackgroundResource(R.drawable.bg_error);
            errorTitle.setText(R.string.error_title);
            errorTitle.setTextColor(getResources().getColor(R.color.red, getTheme()));
        }
    }

    private void status(String message) {
        statusText.setText(message);
    }

    /**
     * Puts the exception detail under the prefix, omitting it when it equals the prefix. An
     * exception without a message yields the generic error text, so with the generic prefix only
     * one line shows.
     */
    private String uniqueMessage(String prefix, Throwable error) {
        String detail = safeMessage(error);
        return detail.equals(prefix) ? prefix : prefix + "\n" + detail;
    }

    private String safeMessage(Throwable error) {
        String message = error == null ? "" : error.getMessage();
        if (message == null || message.trim().isEmpty()) return getString(R.string.error_generic);
        // Messages longer than 180 characters are cut to their first 180.
        if (message.length() > 180) return message.substring(0, 180);
        return message;
    }
}
