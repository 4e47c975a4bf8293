/*
 * Parses table-of-contents filter expressions with bracketed field names into a Condition. Each
 * Condition is checked both as SQL text and by evaluating it against a map of field values.
 */
package net.dorroria.ccps.geopackage.toc.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.dorroria.ccps.log.Log4JLogger;
import net.dorroria.ccps.log.LoggerFactory;

class FilterParserImplTest {

    @BeforeAll
    static void setUp() {
        LoggerFactory.IMPL = new Log4JLogger();
    }

    /**
     * Builds the field values for one evaluation, keyed PWC and WLE.
     */
    private static Map<String, Object> props(Object pwc, Object wle) {
        Map<String, Object> props = new HashMap<>();
        props.put("PWC", pwc);
        props.put("WLE", wle);
        return props;
    }

    @Test
    void parsesTocFilterWithAndBindingTighterThanOr() {
        // AND binds tighter than OR, so this reads as PWC=0 or PWC='' or (PWC=1 and WLE=8).
        Condition condition = new FilterParserImpl().parseCondition("([PWC]=0 or [PWC]='' or [PWC]=1 and [WLE]=8)");

        // A comparison with '' becomes a test for null or blank text.
        assertEquals("((PWC = 0 OR (PWC is null or length(trim(PWC)) = 0)) OR (PWC = 1 AND WLE = 8))", condition.toSQL());
        // (1, 8) matches through the AND branch; (1, 7) fails every branch; (0, 7) matches the
        // first comparison.
        assertTrue(condition.evaluate(props(1, 8)));
        assertFalse(condition.evaluate(props(1, 7)));
        assertTrue(condition.evaluate(props(0, 7)));
    }

    @Test
    void keywordsIgnoreCaseAndNotNegatesComparison() {
        // NOT covers only the first comparison: (not PWC >= 2) and WLE < -1.5.
        Condition condition = new FilterParserImpl().parseCondition("NOT [PWC] >= 2 AnD [WLE] < -1.5");

        // 1 is not at least 2 and -2.0 < -1.5, so this holds; PWC 2 or WLE 0.0 each make it false.
        assertTrue(condition.evaluate(props(1, -2.0)));
        assertFalse(condition.evaluate(props(2, -2.0)));
        assertFalse(condition.evaluate(props(1, 0.0)));
    }

    @Test
    void syntaxErrorsReachTheCaller() {
        FilterParserImpl parser = new FilterParserImpl();
        // An unfinished comparison and a trailing unknown character both throw.
        assertThrows(RuntimeException.class, () -> parser.parseCondition("[PWC] ="));
        assertThrows(RuntimeException.class, () -> parser.parseCondition("[PWC] = 1 #"));
    }
}
