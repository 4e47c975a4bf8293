package net.dorroria.ccps.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Regex utility class to be used in user scripts
 *
 */
public class RegexUtils implements CCPSLoadable {

	/**
	 * The pattern is compiled on every call, and an invalid regex throws PatternSyntaxException.
	 * Call find() or matches() before reading groups.
	 */
	@ScriptCallable
	public Matcher getMatcher(String regex, String string){
		//create a pattern from your regex expression
		Pattern p = Pattern.compile(regex);
		 
		//create matcher from p and the string to search through
		return p.matcher(string);
	}
}
