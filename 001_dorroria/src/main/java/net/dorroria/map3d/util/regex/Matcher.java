package net.dorroria.map3d.util.regex;

/**
 * Result of a successful search; Regex.matcher returns null when there is no match.
 */
public interface Matcher {

	/**
	 * @return an index of the beginning of the matched sequence.
	 */
	public int getIndex();
	
	/**
	 * @return the number of groups in the pattern.
	 */
	public int getGroupCount();
	
	/**
	 * @param index
	 * 		The group to return.  Group 0 is the entire match.
	 * @return the matching text for the given group.
	 */
	public String getGroup(int index);
	
}
