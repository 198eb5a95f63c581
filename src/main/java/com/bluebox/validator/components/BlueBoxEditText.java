package com.bluebox.validator.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A text field the form validator checks. Its value is the typed text without surrounding
 * spaces.
 */
public class BlueBoxEditText extends AppCompatEditText {

    public BlueBoxEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getValue() {
        return getText().toString().trim();
    }
}
