/*
 * Covers the brand guide from two sides. One side is MainActivity's picker, which stores the
 * chosen key under "brand" in the "installer" preferences and passes it to OemGuideActivity as
 * EXTRA_BRAND. The other is OemGuide's detection, step list and open fallback, as seen through the
 * step cards OemGuideActivity inflates. Build values are changed with ShadowBuild, and extra
 * Settings activities are registered on the shadow PackageManager.
 */
package com.ellalin.driverpilot.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class OemGuideTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * setup runs the activity through create, start and resume, so the cards are already inflated
     * when the activity is returned.
     */
    private static OemGuideActivity guide(String brand) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OemGuideActivity.class)
                .putExtra(OemGuideActivity.EXTRA_BRAND, brand);
        return Robolectric.buildActivity(OemGuideActivity.class, intent).setup().get();
    }

    @Test
    public void brandTapIsMarkedSavedRestoredAndOpensGuide() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        first.findViewById(R.id.brandXiaomi).performClick();
        assertTrue(first.findViewById(R.id.brandXiaomi).isSelected());
        assertFalse(first.findViewById(R.id.brandOther).isSelected());
        // The tap marks the chosen button, unmarks the others and saves the key at once.
        assertEquals("xiaomi", RuntimeEnvironment.getApplication()
                .getSharedPreferences("installer", Context.MODE_PRIVATE).getString("brand", null));

        // A second activity reads the saved key back, selects the same button and passes it on
        // when the guide is opened.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(next.findViewById(R.id.brandXiaomi).isSelected());
        next.findViewById(R.id.openGuideButton).performClick();
        Intent started = shadowOf(next).getNextStartedActivity();
        assertEquals(OemGuideActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("xiaomi", started.getStringExtra(OemGuideActivity.EXTRA_BRAND));
    }

    @Test
    public void unknownSavedBrandIsReplacedByDetectedOne() {
        // A saved key that OemGuide does not know is not kept; the detected key is selected
        // instead and written back to the preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("installer", Context.MODE_PRIVATE)
                .edit().putString("brand", "nokia").commit();
        // BRAND is checked before MANUFACTURER, so this pair gives the sub-brand key rather than
        // the parent's key.
        ShadowBuild.setBrand("Redmi");
        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.brandRedmi).isSelected());
        assertEquals("redmi", activity.getSharedPreferences("installer", Context.MODE_PRIVATE).getString("brand", null));
    }

    @Test
    public void detectionMapsMakersAndFallsBackToOther() {
        // The maker holds a key from the loop, but the sub-brand check runs first, so the
        // sub-brand key wins.
        ShadowBuild.setBrand("HONOR");
        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals("honor", OemGuide.detectCurrentBrand());
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setManufacturer("samsung");
        assertEquals("samsung", OemGuide.detectCurrentBrand());
        // Neither value contains a listed key, so the result is "other".
        ShadowBuild.setBrand("google");
        ShadowBuild.setManufacturer("Google");
        assertEquals("other", OemGuide.detectCurrentBrand());
        assertEquals("", OemGuide.displayName("nokia"));
        assertEquals("", OemGuide.displayName(null));
    }

    @Test
    public void guideShowsTitleIntroFamilyAndNumberedSteps() {
        OemGuideActivity activity = guide("samsung");
        View root = activity.getWindow().getDecorView();
        assertEquals("دليل إعدادات سامسونج", text(root, R.id.guideTitle));
        assertEquals(activity.getString(R.string.guide_intro), text(root, R.id.guideIntro));
        assertTrue(text(root, R.id.guideFamily).contains("One UI"));
        ViewGroup steps = activity.findViewById(R.id.guideSteps);
        // There is one inflated card per Step; this key has an autostart manager, so there are six
        // cards.
        assertEquals(OemGuide.stepsFor("samsung").length, steps.getChildCount());
        View firstCard = steps.getChildAt(0);
        assertEquals("1", text(firstCard, R.id.stepNumber));
        assertEquals("إيقاف تحسين البطارية", text(firstCard, R.id.stepTitle));
        // The first card is the battery step, whose needsAppPick flag shows the pick hint.
        assertEquals(View.VISIBLE, firstCard.findViewById(R.id.stepPickHint).getVisibility());
        View lastCard = steps.getChildAt(steps.getChildCount() - 1);
        assertEquals(String.valueOf(steps.getChildCount()), text(lastCard, R.id.stepNumber));
        // The last card is the lock step, which has no screen, so its open button is gone.
        assertEquals(View.GONE, lastCard.findViewById(R.id.stepOpen).getVisibility());
    }

    @Test
    public void openSettingStartsItsScreenOrFallsBackToAppDetails() {
        ComponentName battery = new ComponentName("com.android.settings", "com.android.settings.BatterySettings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // resolveActivity with MATCH_DEFAULT_ONLY only finds activities whose filter includes
        // CATEGORY_DEFAULT, so the category is what makes the battery screen resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(battery);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(battery, filter);
        // This key has an autostart manager, so card 1 is the autostart card, while card 0 is the
        // battery card registered above.
        OemGuideActivity activity = guide("oppo");
        ViewGroup steps = activity.findViewById(R.id.guideSteps);
        steps.getChildAt(0).findViewById(R.id.stepOpen).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // The ColorOS autostart manager is not on this phone: the app's details screen opens.
        steps.getChildAt(1).findViewById(R.id.stepOpen).performClick();
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fallback.getAction());
        // The fallback targets the driver package, not the installer's ".setup" package.
        assertEquals("package:com.example.driverpilot", fallback.getDataString());
    }

    @Test
    public void unknownBrandClosesGuide() {
        // A key without a display name makes the guide finish at once.
        assertTrue(guide("nokia").isFinishing());
    }
}
