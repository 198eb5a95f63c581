/*
 * Passes any non-empty string, even one made only of spaces, and reports the message resource
 * fixed at construction.
 */
package lib.forms.validator.rules;

import lib.forms.validator.core.Rule;

/**
 * Fails on an empty value.
 */
public class RequiredRule implements Rule {
    public int messageRes;

    public RequiredRule(int messageRes) {
        this.messageRes = messageRes;
    }

    @Override
    public boolean isValid(String value) {
        return !value.isEmpty();
    }

    @Override
    public int getErrorMessageRes() {
        return messageRes;
    }
}
