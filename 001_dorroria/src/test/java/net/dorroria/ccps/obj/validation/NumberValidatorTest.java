/*
 * Configures a NumberValidator with a range of 1 to 10 and a message for each failure. An empty
 * value passes and the bound 10 passes. 10.5 fails the range check and text fails the type check,
 * each with its own message.
 */
package net.dorroria.ccps.obj.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.dorroria.ccps.obj.Text;

class NumberValidatorTest {

    private static Text text(String value) {
        Text text = new Text();
        text.setValueInDefaultLocal(value);
        return text;
    }

    @Test
    void valuesAreCheckedForTypeThenRange() {
        NumberValidator validator = new NumberValidator();
        validator.setMin("1");
        validator.setMax("10");
        validator.setInvalidTypeMessage("not a number");
        validator.setInvalidRangeMessage(text("out of range"));
        validator.init(null);

        // Empty input counts as valid and does not reach the type check.
        assertTrue(validator.validate("").isValid());
        // The maximum is inclusive.
        assertTrue(validator.validate("10").isValid());
        ValidatorResult result = validator.validate("10.5");
        assertFalse(result.isValid());
        assertEquals("out of range", result.getMessage());
        result = validator.validate("abc");
        assertFalse(result.isValid());
        assertEquals("not a number", result.getMessage());
    }
}
