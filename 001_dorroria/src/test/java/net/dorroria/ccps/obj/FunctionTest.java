package net.dorroria.ccps.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class FunctionTest {

    @Test
    void argumentsAreBoundToDeclaredNamesByPosition() {
        Function function = new Function();
        function.addArgName("first");
        function.addArgName("second");

        HashMap<String, Object> args = function.getArgs(new Object[] { "x", 2, "dropped" });
        assertEquals(2, args.size());
        assertEquals("x", args.get("first"));
        assertEquals(2, args.get("second"));

        // Every declared name stays a local of the script, even without a value.
        args = function.getArgs(null);
        assertTrue(args.containsKey("first") && args.containsKey("second"));
        assertNull(args.get("first"));
    }
}
