package lib.forms.validator.rules;

import lib.forms.validator.core.Rule;

/**
 * Fails on a value shorter than minLength. An empty value passes only when the field is not
 * required.
 */
public class LengthRule implements Rule {
    public boolean required;
    public int messageRes;
    public int minLength;

    public LengthRule(boolean required, int messageRes, int minLength) {
        this.required = required;
        this.messageRes = messageRes;
        this.minLength = minLength;
    }

    @Override
    public boolean isValid(String value) {
        if (value.isEmpty()) {
            return !required;
        }
        return value.length() >= minLength;
    }

    @Override
    public int getErrorMessageRes() {
        return messageRes;
    }
}
