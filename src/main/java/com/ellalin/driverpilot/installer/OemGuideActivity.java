package com.ellalin.driverpilot.installer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the manual Settings steps for the phone's maker, one card per step, each with an
 * optional button that opens the matching Settings screen. The step list comes from
 * {@link OemGuide}; this class only handles layout and text.
 *
 * <p>The whole UI is forced to Arabic ({@link #attachBaseContext}), including the layout direction.
 */
public final class OemGuideActivity extends Activity {

    /** Intent extra naming the device brand. */
    static final String EXTRA_BRAND = "brand";

    /**
     * Runs before onCreate, so every string and layout loaded in onCreate resolves against the
     * Arabic configuration.
     */
    @Override
    protected void attachBaseContext(Context base) {
        Locale arabic = new Locale("ar");
        // This changes the process-wide default locale, not just this activity.
        Locale.setDefault(arabic);
        // Copies the configuration so the base context's own configuration is left unchanged.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(arabic);
        // Deriving the direction from the locale makes the layouts right-to-left.
        config.setLayoutDirection(arabic);
        super.attachBaseContext(base.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oem_guide);

        String brand = getIntent().getStringExtra(EXTRA_BRAND);
        String makerName = OemGuide.displayName(brand);
        if (makerName.isEmpty()) {
            // No maker to explain: close instead of showing a guide with a blank title.
            finish();
            return;
        }

        TextView title = findViewById(R.id.guideTitle);
        TextView intro = findViewById(R.id.guideIntro);
        TextView family = findViewById(R.id.guideFamily);
        LinearLayout list = findViewById(R.id.guideSteps);
        Button back = findViewById(R.id.guideBack);

        title.setText(getString(R.string.guide_title, makerName));
        intro.setText(R.string.guide_intro);
        family.setText(OemGuide.familyNote(brand));

        back.setOnClickListener(view -> finish());

        LayoutInflater inflater = LayoutInflater.from(this);
        OemGuide.Step[] steps = OemGuide.stepsFor(brand);
        for (int i = 0; i < steps.length; i++) {
            // Card numbers start at 1: steps[0] is shown as "1" and steps[2] as "3".
            list.addView(buildStep(inflater, list, i + 1, steps[i]));
        }
    }

    /** Builds one card: number, title, detail, icon, and an "open setting" button. */
    private View buildStep(LayoutInflater inflater, LinearLayout parent, int number, OemGuide.Step step) {
        // attachToRoot is false because the caller adds the card itself. Passing the parent still
        // applies its layout params.
        View card = inflater.inflate(R.layout.item_oem_step, parent, false);

        TextView numberView = card.findViewById(R.id.stepNumber);
        numberView.setText(String.valueOf(number));

        ((TextView) card.findViewById(R.id.stepTitle)).setText(step.title);
        ((TextView) card.findViewById(R.id.stepDetail)).setText(step.detail);

        ((ImageView) card.findViewById(R.id.stepIcon)).setImageResource(step.icon);

        Button open = card.findViewById(R.id.stepOpen);

        TextView pickHint = card.findViewById(R.id.stepPickHint);
        // GONE, not INVISIBLE, so a card without the hint leaves no empty gap.
        pickHint.setVisibility(step.needsAppPick ? View.VISIBLE : View.GONE);

        if (step.hasScreen()) {
            open.setVisibility(View.VISIBLE);
            open.setOnClickListener(view -> OemGuide.open(this, step));
        } else {
            open.setVisibility(View.GONE);
        }

        return card;
    }
}
