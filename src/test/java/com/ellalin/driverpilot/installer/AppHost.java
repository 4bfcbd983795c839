package com.ellalin.driverpilot.installer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import updates.UpdateServer;

/**
 * Starts the stand-in update server (stubs/updates, offering 1.4) and the app in its host,
 * Robolectric, as the launcher starts it, waits for the release check
 * and prints every shown text of the main screen (README: "Start"; surefire runs it only when named with -Dtest).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        try (UpdateServer server = UpdateServer.start("1.4", 14, UpdateServer.metadataKey());
                ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            View progress = activity.findViewById(R.id.progress);
            for (int wait = 0; wait < 300 && progress.getVisibility() == View.VISIBLE; wait++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            print(activity.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof Button
                    ? (view.isEnabled() ? "[" : "[off: ") + (view.isSelected() ? "* " : "") : "";
            System.out.println(indent + kind + ((TextView) view).getText() + (kind.isEmpty() ? "" : "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
