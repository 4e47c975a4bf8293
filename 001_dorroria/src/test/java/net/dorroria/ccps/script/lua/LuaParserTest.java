/*
 * Runs Lua-like scripts through ScriptRunner. One script exercises block and line comments,
 * escaped and empty strings, a negative number, an exponent and an ipairs loop, and returns a
 * three-element array. Scripts that no rule can consume must return null within a time limit
 * instead of running on.
 */
package net.dorroria.ccps.script.lua;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.dorroria.ccps.log.Log4JLogger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.ScriptRunner;

class LuaParserTest {

	@BeforeAll
	static void logger() {
		LoggerFactory.IMPL = new Log4JLogger();
	}

	@Test
	void runsScriptThroughLexerAndParser() {
		// -2 plus 1.5e1, which is 15, gives the 13.0 expected below.
		String script = "--[[ a block\n comment ]]\n"
				+ "local list = ArrayUtils.createNewList(); -- a line comment\n"
				+ "ArrayUtils.add(list, \"say \\\"hi\\\"\");\n"
				+ "ArrayUtils.add(list, '');\n"
				+ "local out = ArrayUtils.createNewList();\n"
				+ "local sum = NumberUtils.add(-2, 1.5e1);\n"
				+ "for i, v in ipairs(list) do\n"
				+ "  if (NumberUtils.lessThan(i, 1)) then\n"
				+ "    ArrayUtils.add(out, v);\n"
				+ "  end\n"
				+ "end\n"
				+ "return {sum, ArrayUtils.size(out), ArrayUtils.getFirst(out)};";

		Object result = ScriptRunner.runScript(new CacheableScript(script), null, false);

		// strings stay whole with their escapes; numbers are one token, minus apart
		assertArrayEquals(new Object[] { 13.0, 1, "say \\\"hi\\\"" }, (Object[]) result);
	}

	@Test
	void unparsableScriptFailsInsteadOfHanging() {
		// a bare call and an unclosed argument list: tokens no rule consumes
		for (String script : new String[] { "foo(1);", "local x = NumberUtils.add(1, 2" }) {
			// assertTimeoutPreemptively aborts the call after 10 seconds, so a parser loop that
			// never ends fails the test instead of blocking the build.
			assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> ScriptRunner.runScript(new CacheableScript(script), null, false)));
		}
	}
}
