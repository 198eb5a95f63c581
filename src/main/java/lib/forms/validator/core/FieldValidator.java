package lib.forms.validator.core;

import com.bluebox.validator.components.BlueBoxEditText;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds each field's rules, in the order they were added, and the errors of the last check.
 */
public class FieldValidator {
    public Map<BlueBoxEditText, FieldRule> fieldRules = new LinkedHashMap<>();
    public Map<BlueBoxEditText, ValidationError> errors;

    // Adding rules for a field again replaces its earlier ones.
    public void addRules(BlueBoxEditText field, Rule[] rules) {
        fieldRules.put(field, new FieldRule(field, rules));
    }
}
