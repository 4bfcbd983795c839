/*
 * Checks MainActivity's first screen when no driver is installed: the not-installed line, the
 * device summary and the brand picker's labels.
 */
package com.ellalin.driverpilot.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsInstalledStatusDeviceSummaryAndBrandPicker() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertEquals("Driver Pilot غير مثبّت على هذا الهاتف.",
                    ((TextView) activity.findViewById(R.id.installedStatus)).getText().toString());
            // The device text is also the assertion message, so a failure prints the whole
            // summary.
            String device = ((TextView) activity.findViewById(R.id.deviceInfo)).getText().toString();
            assertTrue(device, device.contains("الطراز:") && device.contains("أندرويد 15") && device.contains("غير مسموح"));
            assertEquals("سامسونج", ((TextView) activity.findViewById(R.id.brandSamsung)).getText().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.openGuideButton).getVisibility());
        }
    }
}
