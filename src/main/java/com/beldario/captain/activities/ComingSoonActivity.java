package com.beldario.captain.activities;

import app.shared.common.utils.AppUtils;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.screens.BaseActivity;

import com.beldario.captain.R;

import java.util.Locale;

/**
 * Opened by the splash screen on code -36, while the service has not started yet: shows the
 * server's message in the app's language and its count.
 */
public class ComingSoonActivity extends BaseActivity {

    public TextView messageText, countText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coming_soon);

        // Cache views
        messageText = findViewById(R.id.coming_soon_message_text_view);
        countText = findViewById(R.id.coming_soon_count_text_view);

        Intent intent = getIntent();
        messageText.setText(intent.getStringExtra(AppUtils.isArabic() ? "ComingSoonArabicMessage" : "ComingSoonEnglishMessage"));
        countText.setText(String.format(Locale.US, "%d", intent.getLongExtra("ComingSoonCount", 0)));
    }
}
