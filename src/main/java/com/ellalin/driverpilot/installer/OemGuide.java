/*
 * Builds the per-brand Settings cards that the guide screen shows, and starts the screen behind a
 * card. A brand key, either picked or produced by detectCurrentBrand from the Build values,
 * selects a display name and a note about the brand's system interface. Through autostartScreen it
 * also decides whether an autostart card is inserted after the battery card. Each Step carries a
 * ready Intent or null, and open resolves that Intent against the package manager before starting
 * it, falling back to the driver app's details screen. No state is kept: every call builds fresh
 * Step and Intent objects.
 */
package com.ellalin.driverpilot.installer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * The maker-specific Settings steps that keep Driver Pilot running in the background, keyed by
 * the brand keys of MainActivity's picker: samsung, oppo, xiaomi, redmi, huawei, honor, other.
 */
final class OemGuide {

    /** One guide card; screen is the Settings intent that "open setting" starts, or null. */
    static final class Step {
        final String title;
        final String detail;
        /**
         * A drawable resource id from R.drawable.
         */
        final int icon;
        /**
         * Set for the battery, autostart and accessibility cards, whose Settings screens list many
         * apps and leave the user to find the driver app among them.
         */
        final boolean needsAppPick;
        final Intent screen;

        Step(String title, String detail, int icon, boolean needsAppPick, Intent screen) {
            this.title = title;
            this.detail = detail;
            this.icon = icon;
            this.needsAppPick = needsAppPick;
            this.screen = screen;
        }

        /**
         * False only for the lock card, which is done in the recent-apps list rather than in
         * Settings; OemGuideTest expects that card's open button to be hidden.
         */
        boolean hasScreen() {
            return screen != null;
        }
    }

    private OemGuide() {
    }

    /** The maker's name for a key, or "" for a key this guide does not know. */
    static String displayName(String brand) {
        // A null key gets the same empty name as an unknown key, and OemGuideTest checks both
        // cases.
        if (brand == null) return "";
        switch (brand) {
            case "samsung": return "سامسونج";
            case "oppo": return "أوبو";
            case "xiaomi": return "شاومي";
            case "redmi": return "ريدمي";
            case "huawei": return "هواوي";
            case "honor": return "هونر";
            case "other": return "هواتف أندرويد الأخرى";
            default: return "";
        }
    }

    /** Maps Build.BRAND / Build.MANUFACTURER to a brand key; an unlisted maker gives "other". */
    static String detectCurrentBrand() {
        // Both values are lower-cased with Locale.US so that matching does not depend on the
        // phone's language. A null value becomes "" so that contains below never throws.
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.US);
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        // Redmi and Honor phones name their parent maker (Xiaomi, Huawei) as manufacturer, so the
        // brand is checked first.
        if (brand.contains("redmi")) return "redmi";
        // The sub-brand may show in either value. A phone whose BRAND holds it and whose
        // MANUFACTURER holds the parent's key still gets the sub-brand key, because this test runs
        // before the loop.
        if (brand.contains("honor") || maker.contains("honor")) return "honor";
        // This is a substring match in array order, and the first key found in either value wins.
        // If BRAND holds one listed key and MANUFACTURER holds a later one, the earlier key is
        // returned.
        for (String key : new String[]{"samsung", "oppo", "xiaomi", "huawei"}) {
            if (brand.contains(key) || maker.contains(key)) return key;
        }
        // Any unlisted maker ends up here, and so do an empty BRAND and MANUFACTURER; stepsFor
        // then returns the five generic cards for this key.
        return "other";
    }

    /**
     * The two keys that share a parent maker fall through to one shared note. A null key or any
     * unknown key gets the generic note.
     */
    static String familyNote(String brand) {
        switch (brand == null ? "" : brand) {
            case "samsung": return "هواتف سامسونج تعمل بواجهة One UI.";
            case "oppo": return "هواتف أوبو تعمل بواجهة ColorOS.";
            case "xiaomi":
            case "redmi": return "هواتف شاومي وريدمي تعمل بواجهة MIUI أو HyperOS.";
            case "huawei": return "هواتف هواوي تعمل بواجهة EMUI.";
            case "honor": return "هواتف هونر تعمل بواجهة MagicOS.";
            default: return "قد تختلف أسماء الإعدادات قليلًا حسب الشركة المصنّعة.";
        }
    }

    /**
     * Always builds the battery, notifications, overlay, accessibility and lock cards. The
     * autostart card is added in second place only when autostartScreen knows a manager for the
     * key, so the six named maker keys get six cards while "other", null and unknown keys get
     * five.
     */
    static Step[] stepsFor(String brand) {
        // Null is turned into "" because autostartScreen switches on the string, and a switch on a
        // null String throws NullPointerException.
        String autostart = autostartScreen(brand == null ? "" : brand);
        Step battery = new Step("إيقاف تحسين البطارية",
            "اختر «كل التطبيقات» ثم اجعل Driver Pilot «غير محسَّن» حتى لا يوقفه النظام.",
            R.drawable.ic_guide_battery, true,
            new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        // EXTRA_APP_PACKAGE points the per-app notification screen at the driver package, not at
        // this installer.
        Step notifications = new Step("السماح بالإشعارات",
            "فعّل إشعارات Driver Pilot حتى تصلك الطلبات والتنبيهات.",
            R.drawable.ic_guide_notifications, false,
            new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, BuildConfig.DRIVER_PACKAGE));
        // The "package:" data URI narrows the overlay screen to the driver package's own toggle.
        Step overlay = new Step("الظهور فوق التطبيقات الأخرى",
            "اسمح لـ Driver Pilot بالظهور فوق التطبيقات لعرض الطلبات أثناء القيادة.",
            R.drawable.ic_guide_overlay, false,
            new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + BuildConfig.DRIVER_PACKAGE)));
        Step accessibility = new Step("تفعيل خدمة إمكانية الوصول",
            "افتح «التطبيقات المثبّتة» أو «الخدمات المنزّلة» ثم فعّل خدمة Driver Pilot.",
            R.drawable.ic_guide_accessibility, true,
            new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        // Locking is done in the recent-apps list, so this card has no screen; if open were called
        // with it, it would go straight to the app details screen.
        Step lock = new Step("قفل التطبيق في التطبيقات الأخيرة",
            "افتح قائمة التطبيقات الأخيرة واضغط مطولًا على Driver Pilot ثم اختر «قفل» حتى لا يُغلق عند التنظيف.",
            R.drawable.ic_guide_lock, false, null);
        // This is the five-card list for keys without a known autostart manager.
        if (autostart == null) return new Step[]{battery, notifications, overlay, accessibility, lock};
        Step start = new Step("السماح بالتشغيل التلقائي",
            "فعّل التشغيل التلقائي أو التشغيل في الخلفية لـ Driver Pilot.",
            R.drawable.ic_guide_autostart, true,
            new Intent().setComponent(ComponentName.unflattenFromString(autostart)));
        return new Step[]{battery, start, notifications, overlay, accessibility, lock};
    }

    /** The maker's own autostart manager, or null where the system has none. */
    private static String autostartScreen(String brand) {
        // Each value is a flattened ComponentName, "package/class", in which a class starting with
        // "." is relative to the package.
        switch (brand) {
            case "samsung": return "com.samsung.android.lool/com.samsung.android.sm.battery.ui.BatteryActivity";
            case "oppo": return "com.coloros.safecenter/.startupapp.StartupAppListActivity";
            case "xiaomi":
            case "redmi": return "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity";
            case "huawei": return "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity";
            case "honor": return "com.hihonor.systemmanager/.startupmgr.ui.StartupNormalAppListActivity";
            default: return null;
        }
    }

    /**
     * Starts the step's Settings screen, or Driver Pilot's app details screen when that screen
     * resolves nowhere on this phone.
     */
    static void open(Activity activity, Step step) {
        // The details intent is built first because it serves two cases: the screen that does not
        // resolve, and the start that fails.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + BuildConfig.DRIVER_PACKAGE));
        // With MATCH_DEFAULT_ONLY, resolveActivity returns null unless the matching activity
        // accepts CATEGORY_DEFAULT. That covers a maker manager that is missing on this phone. A
        // copy of the screen intent is started, so the Step's own Intent is never handed to
        // startActivity.
        Intent intent = step.screen == null || activity.getPackageManager().resolveActivity(step.screen, PackageManager.MATCH_DEFAULT_ONLY) == null
            ? details
            : new Intent(step.screen);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException error) {
            // A screen can resolve and still refuse to start, for example when it is not exported.
            // Then details is tried once, and an exception from that second start is not caught.
            // If details itself was the intent that failed, the error is swallowed and nothing
            // opens.
            if (intent != details) activity.startActivity(details);
        }
    }
}
