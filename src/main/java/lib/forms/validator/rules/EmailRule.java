package lib.forms.validator.rules;

import android.util.Patterns;

import lib.forms.validator.core.Rule;

/**
 * Fails on a value that is not an e-mail address. An empty value passes only when the field is
 * not required.
 */
public class EmailRule implements Rule {
    public boolean required;
    public int messageRes;

    public EmailRule(boolean required, int messageRes) {
        this.required = required;
        this.messageRes = messageRes;
    }

    @Override
    public boolean isValid(String value) {
        if (value.isEmpty()) {
            return !required;
        }
        return Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    @Override
    public int getErrorMessageRes() {
        return messageRes;
    }
}
