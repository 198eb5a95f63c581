package lib.forms.validator.core;

/**
 * One check on a field's value, with the string resource shown when the check fails.
 */
public interface Rule {

    boolean isValid(String value);

    int getErrorMessageRes();
}
