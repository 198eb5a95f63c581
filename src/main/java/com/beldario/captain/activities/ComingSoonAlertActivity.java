package com.beldario.captain.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import app.screens.BaseActivity;

import com.beldario.captain.R;

/**
 * Opened by push operation 15: tells the driver the service is coming soon (ComingSoonAlert true)
 * or open now (false). Closing it when open reloads the driver through the splash screen.
 */
public class ComingSoonAlertActivity extends BaseActivity {

    /**
     * True while the alert is shown. NotificationHandler opens no second one meanwhile.
     */
    public static boolean isShowing = false;

    public boolean isComingSoon;
    public TextView messageText;
    public Button closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coming_soon_alert);

        // Cache views
        messageText = findViewById(R.id.coming_soon_alert_text_view);
        closeButton = findViewById(R.id.close_button);

        isComingSoon = getIntent().getBooleanExtra("ComingSoonAlert", true);
        messageText.setText(isComingSoon ? R.string.coming_soon_alert : R.string.service_open_alert);
        closeButton.setOnClickListener(v -> close());
    }

    @Override
    public void onStart() {
        super.onStart();
        isShowing = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isShowing = false;
    }

    @Override
    public void onBackPressed() {
        close();
    }

    public void close() {
        // The service is open: the splash screen loads the driver again
        if (!isComingSoon) {
            Intent intent = new Intent(this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }
}
