// Stand-in for ClickNumberPickerView (pl.polak:click-number-picker): a number the user steps down
// and up by one with two buttons, kept between a minimum and a maximum. The layout may set
// app:min_value, app:max_value and app:value (integers); without a maximum, none cuts the value.
package pl.polak.clicknumberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class ClickNumberPickerView extends LinearLayout {

    public static final String APP_NAMESPACE = "http://schemas.android.com/apk/res-auto";

    public float minValue;
    public float maxValue;
    public float value;
    public Button decreaseButton;
    public Button increaseButton;
    public TextView valueText;

    public ClickNumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        minValue = attrs == null ? 0 : attrs.getAttributeIntValue(APP_NAMESPACE, "min_value", 0);
        maxValue = attrs == null ? Integer.MAX_VALUE : attrs.getAttributeIntValue(APP_NAMESPACE, "max_value", Integer.MAX_VALUE);
        value = attrs == null ? minValue : attrs.getAttributeIntValue(APP_NAMESPACE, "value", (int) minValue);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        decreaseButton = new Button(context);
        decreaseButton.setText("-");
        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER);
        valueText.setMinEms(3);
        increaseButton = new Button(context);
        increaseButton.setText("+");
        addView(decreaseButton);
        addView(valueText);
        addView(increaseButton);

        decreaseButton.setOnClickListener(v -> setValue(value - 1));
        increaseButton.setOnClickListener(v -> setValue(value + 1));
        setValue(value);
    }

    public float getValue() {
        return value;
    }

    // Values outside the bounds are moved to the nearest bound.
    public void setValue(float newValue) {
        value = Math.max(minValue, Math.min(maxValue, newValue));
        valueText.setText(String.format(Locale.US, "%d", (int) value));
    }

    public void setMaxValue(int max) {
        maxValue = max;
        setValue(value);
    }
}
