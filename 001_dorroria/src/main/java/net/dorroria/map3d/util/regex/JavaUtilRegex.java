/*
 * Backs the Regex abstraction with java.util.regex; init must run to install its factory before
 * Regex.compile is used.
 */
package net.dorroria.map3d.util.regex;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class JavaUtilRegex extends Regex {

	private Pattern pattern;
	
	public static void init() {
		Regex.FACTORY = new Factory() {
			@Override
			public Regex compile(String regex) {
				try {
					// MULTILINE lets ^ and $ match at each line break, not only at the ends of the
					// input.
					Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
					return new JavaUtilRegex(p);
				} catch (PatternSyntaxException e) {
					throw new RegexSyntaxException(e.getMessage(), e);
				}
			}
		};
	}
	
	private JavaUtilRegex(Pattern pattern) {
		this.pattern = pattern;
	}
	
	@Override
	public boolean matches(String input) {
		return pattern.matcher(input).matches();
	}
	
	@Override
	public Matcher matcher(String input) {
		java.util.regex.Matcher m = pattern.matcher(input);
		// find searches anywhere in the input, unlike matches; null means there is no match.
		if (!m.find())
			return null;
		return new JavaUtilMatcher(m);
	}
}
