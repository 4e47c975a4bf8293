/*
 * Builds file names from templates like "{structure}_{floor}_{++}". getParameters lists the
 * placeholders for the caller to fill, and getName substitutes their values and replaces the {++}
 * counter with one more than the highest number already used by matching names. The folder variant
 * of getName finds that number by scanning file names, while the FilePatternCounter variant lets a
 * caller supply it.
 */
package net.dorroria.ccps.script;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileRenamer {

	private static final String INCREMENT_KEY = "++";
	/**
	 * Captures the text between unescaped braces, lazily, so "{a}_{b}" yields "a" and "b" rather
	 * than one match.
	 */
	private static final Pattern PARAM_PATTERN = Pattern.compile("(?<!\\\\)\\{(.*?)(?<!\\\\)\\}");
	
	public static class RenameParameter {
		private String key;
		private String value;
		
		public RenameParameter(String key) {
			this.key = key;
		}
		
		public String getKey() {
			return key;
		}
		
		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Equality and hash use only the key, so the parameter set holds one entry per key
		 * whatever its value.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			RenameParameter other = (RenameParameter) obj;
			if (key == null) {
				if (other.key != null)
					return false;
			} else if (!key.equals(other.key))
				return false;
			return true;
		}
	}

	public static interface FilePatternCounter {
		long countFilesThatMatch(Pattern pattern);
	}

	public static class Increment {
		public long maxIncrement;
	}
	
	public static void main(String [] args) throws Throwable {
		String template = "{structure}_{floor}_{++}";
		Set<RenameParameter> params = getParameters(template);
		for(RenameParameter param : params) {
			if(param.key.equals("structure")) {
				param.value = "Compound";
			}
		}
		
		System.out.println(getName(template, params, new File("/tmp")));
	}

	public static Set<RenameParameter> getParameters(String template) {
		Matcher matcher = PARAM_PATTERN.matcher(template);
		// Insertion order is kept and repeated keys collapse into the first entry; the counter key
		// is left out because getName fills it.
		Set<RenameParameter> params = new LinkedHashSet<>();
		while(matcher.find()) {
			final String key = matcher.group(1);
			if(!INCREMENT_KEY.equals(key)) {
				params.add(new RenameParameter(key));
			}
		}
		return params;
	}
	
	public static String getName(String template, Set<RenameParameter> params, final File parentFolder) {
		return getName(template, params, new FilePatternCounter() {
			public long countFilesThatMatch(final Pattern pattern) {
				final Increment inc = new Increment();
				parentFolder.list(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						Matcher matcher = pattern.matcher(name);
						if(matcher.matches()) {
							String curNumStr = matcher.group(1);
							inc.maxIncrement = Math.max(inc.maxIncrement, Long.parseLong(curNumStr));
						}
						//only the highest counter is tracked, so nothing is added to the list
						return false;
					}
					
				});
				return inc.maxIncrement;
			}
		});
	}
	
	public static String getName(String template, Set<RenameParameter> params, FilePatternCounter counter) {
		// Every backslash is dropped before substitution, so escaped braces end up as plain braces
		// in the name.
		String name = template.replace("\\", "");
		for(RenameParameter param : params) {
			name = name.replace("{" + param.getKey() + "}", param.getValue() == null ? "" : param.getValue());
		}
		
		if(counter != null) {
			final String incrementKeyStr = "{" + INCREMENT_KEY + "}";		
			String counterPattern = name;
			if(!counterPattern.contains(incrementKeyStr)) {
				//we don't have the increment key inside of the name, so let's insert it
				int endIndex = counterPattern.lastIndexOf('.');
				if(endIndex < 0) {
					endIndex = counterPattern.length();
				}
				// With no {++}, one is inserted before the last dot, so "photo.jpg" becomes
				// "photo_{++}.jpg"; a name without a dot gets "_{++}" at the end.
				counterPattern = counterPattern.substring(0,endIndex) + "_" + incrementKeyStr + counterPattern.substring(endIndex);
			}
			
			String [] splitStrs = counterPattern.split(Pattern.quote(incrementKeyStr));
			StringBuilder regExBuilder = new StringBuilder();
			for(String part : splitStrs) {
				if(regExBuilder.length() > 0) { regExBuilder.append("(\\d+)?"); }
				regExBuilder.append(Pattern.quote(part));
			}
			// split drops trailing empty strings, so with a single {++} at the end, as in
			// "photo_{++}", only one piece remains and its digit group is added here.
			if(splitStrs.length == 1) {
				//this increment key was at the end of the file
				regExBuilder.append("(\\d+)?");
			}
			//now let's append on the extension
			regExBuilder.append("(\\..*)?");
			Pattern pattern = Pattern.compile(regExBuilder.toString());
			long count = counter.countFilesThatMatch(pattern);
			// Example: if "photo_2.jpg" is the highest match, count is 2 and the name becomes
			// "photo_3.jpg"; a template that already had {++} gets 1 even when nothing matches.
			if(count > 0 || name.contains(incrementKeyStr)) {
				name = counterPattern.replace(incrementKeyStr, Long.toString(count + 1));			
			} else {
				//this is the first file of it's kind, so we should remove the increment key
				name = counterPattern.replace(incrementKeyStr, "");
			}
		}	
		
		return name;
	}
}
