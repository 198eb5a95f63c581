package lib.forms.validator.core;

import com.bluebox.validator.components.BlueBoxEditText;

/**
 * The first rule a field failed, as the string resource to show on it.
 */
public class ValidationError {
    public int messageRes;

    public ValidationError(BlueBoxEditText field, int messageRes) {
        this.messageRes = messageRes;
    }
}
