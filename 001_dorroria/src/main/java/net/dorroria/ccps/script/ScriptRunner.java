/*
 * Runs scripts parsed by LuaParser and expands script expressions embedded in text. Each
 * CacheableScript is parsed on first use and keeps its statement list, which later runs execute
 * against a map of local variables, either on the calling thread or on a new one. Inline snippets
 * found in text are cached by their exact text, and runFunction runs a Function's script with the
 * Function itself as self.
 */
package net.dorroria.ccps.script;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.ccps.script.lua.LuaParser;
import net.dorroria.ccps.script.lua.ReturnValue;
import net.dorroria.ccps.script.lua.Statement;

public class ScriptRunner {
	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Keyed by the exact text inside the outer braces; entries are only added, never removed.
	 */
	private static HashMap<String, CacheableScript> INLINE_SCRIPT_CACHE = new HashMap<String, CacheableScript>();
	
	public static Object runScript(CacheableScript script, Object self, boolean asynchronous) {
		return runScript(script, self, asynchronous, new HashMap<String, Object>(), null);
	}

	public static Object runScript(CacheableScript script, Object self, boolean asynchronous, final ScriptCallback callback) {
		return runScript(script, self, asynchronous, new HashMap<String, Object>(), callback);
	}

	/**
	 * Asynchronous runs start a thread named "Script Thread" and return null at once, so the
	 * script's result is lost and the callback is the only sign of completion.
	 */
	public static Object runScript(final CacheableScript script, final Object self, boolean asynchronous, final HashMap<String, Object> localVariables, final ScriptCallback callback) {
		if (asynchronous) {
			Thread scriptThread = new Thread(new Runnable() {
				@Override
				public void run() {
					runScript(script, localVariables, self, callback);
				}
			}, "Script Thread");
			scriptThread.start();
			return null;
		} else {
			return runScript(script, localVariables, self, callback);
		}
	}

	/**
	 * Stops at the first statement whose result is a ReturnValue and unwraps it. Exceptions are
	 * logged with an alert and give null, and the callback runs in finally, so it fires once on
	 * every path.
	 */
	private static Object runScript(CacheableScript script, HashMap<String, Object> localVariables, Object self, ScriptCallback callback) {
		try {
			cacheScriptsIfRequired(script, localVariables, self);
			// actually run script
			List<Statement> statements = script.getCachedStatements();
			if (statements != null) {
				for(Statement statement : statements) {
					Object returnObj = statement.execute(self, localVariables);
					if (returnObj != null && returnObj instanceof ReturnValue) {
						// break out once we hit a return statement
						return ((ReturnValue)returnObj).getValue();
					}
				}
			}
			return null;
		} catch (Exception e) {
			LOG.errorShowAlert(ScriptRunner.class, "Failed to run script: " + script.getScript(), e);
			return null;
		} finally {
			if (callback != null) {
				callback.done();
			}
		}
	}
	
	private static void cacheScriptsIfRequired(CacheableScript script, HashMap<String, Object> localVariables, Object self) {
		// A parse that yields no statements is not stored, so that script is parsed again on each
		// run.
		if (script.getCachedStatements() == null) {
			HashSet<String> localVariableNames = null;
			if (localVariables != null) {
				localVariableNames = new HashSet<String>(localVariables.keySet());
			} else {
				localVariableNames = new HashSet<String>();
			}
			List<Statement> statements = LuaParser.parse(script.getScript(), self, localVariableNames);
			if (statements != null && statements.size() > 0) {
				script.setCachedStatements(statements);
			}
		}
	}
	
	public static Object runReturnableScript(CacheableScript script, Object self) {
		// Parses with no local variable names, then runs only the first statement with a fresh
		// empty map and returns its raw result; nothing here catches exceptions.
		cacheScriptsIfRequired(script, null, self);
		List<Statement> statements = script.getCachedStatements();
		if (statements != null && statements.size() > 0) {
			return statements.get(0).execute(self, new HashMap<String, Object>());
		}
		return null;
	}
	
    public static interface ScriptCallback {
        public void done();
    }

    /**
     * Null or brace-free input comes back unchanged. Otherwise each unescaped outermost {...} is
     * replaced by the toString of its script's result, or by nothing when the result is null, so
     * "Total: {x}" becomes "Total: " followed by what script x returns.
     */
    public static String getPossibleScriptStringValue(Object self, String input) {
    	if (input != null) {
    		if (input.contains("{")) {
    			// we have scripting to consider
    			input = input.replace("\\\\n", "\n");	// escape newlines
    			// With the line above, a doubled backslash before n or t becomes a real newline or
    			// tab before scanning.
    			input = input.replace("\\\\t", "\t");	// escape tabs
    			char previousChar = 'A';
    			int charCount = 0;
    			StringBuilder funcBuilder = null;
    			StringBuilder stringBuilder = new StringBuilder(input.length());
    			for (int i = 0; i < input.length(); i++) {
    				char curChar = input.charAt(i);
    				if (curChar == '{' && previousChar != '\\') {
    					charCount++;
    					// Only the outermost unescaped brace opens a script and is dropped; nested
    					// braces fall through and stay in the script text while charCount tracks
    					// the depth.
    					if (charCount == 1) {
    						// starting script
    						funcBuilder = new StringBuilder();
    						previousChar = curChar;
    						continue;
    					}
    				} else if (curChar == '}' && previousChar != '\\') {
    					charCount--;
    					if (charCount == 0 && funcBuilder != null) {
    						String inlineScript = funcBuilder.toString();
    						CacheableScript cachedScript = INLINE_SCRIPT_CACHE.get(inlineScript);
    						if (cachedScript == null) {
    							cachedScript = new CacheableScript(inlineScript);
    							INLINE_SCRIPT_CACHE.put(inlineScript, cachedScript);
    						}
    						Object returnObj = ScriptRunner.runReturnableScript(cachedScript, self);
    						if (returnObj != null) {
    							// returning null will add empty string
    							stringBuilder.append(returnObj.toString());
    						}
    					} else {
    						if (funcBuilder != null) {
    							funcBuilder.append(curChar);
    						}
    					}
    					previousChar = curChar;
    					continue;
    				}
    				// see if we are in the inside of a script or the outside
    				if (charCount > 0 && funcBuilder != null) {
    					funcBuilder.append(curChar);
    				} else {
    					stringBuilder.append(curChar);
    				}
    				previousChar = curChar;
    			}
    			// Text after a '{' that is never closed stays in funcBuilder and is dropped.
    			// Backslashes kept before escaped braces are removed next, so "\{a\}" gives "{a}".
    			input = stringBuilder.toString();
    			// cleanup escapings of remaining escaped brackets
    			input = input.replace("\\{", "{").replace("\\}", "}");
    		}
    	}
    	return input;
    }

	public static Object runFunction(Function function, HashMap<String, Object> args) {
		return runFunction(function, args, false);
	}

	public static Object runFunction(Function function, HashMap<String, Object> args, boolean asynchronous) {
		// A synchronized function holds the Function's monitor during the call; when asynchronous,
		// that lasts only until the thread has started.
		if (function.isSynchronized()) {
			synchronized (function) {
				return runScript(function.getScript(), function, asynchronous, args, null);
			}
		} else {
			return runScript(function.getScript(), function, asynchronous, args, null);
		}
	}
}
