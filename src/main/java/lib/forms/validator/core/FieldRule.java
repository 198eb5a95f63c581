package lib.forms.validator.core;

import com.bluebox.validator.components.BlueBoxEditText;

/**
 * A field with the rules its value must pass, checked in order.
 */
public class FieldRule {
    public BlueBoxEditText field;
    public Rule[] rules;

    public FieldRule(BlueBoxEditText field, Rule[] rules) {
        this.field = field;
        this.rules = rules;
    }
}
