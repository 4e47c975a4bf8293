package net.dorroria.map3d.util.regex;

/**
 * Expects a matcher on which find has succeeded; start and group throw otherwise.
 */
class JavaUtilMatcher implements Matcher {
	
	private java.util.regex.Matcher m;
	
	JavaUtilMatcher(java.util.regex.Matcher m) {
		this.m = m;
	}
	
	/**
	 * @return an index of the beginning of the matched sequence.
	 */
	@Override
	public int getIndex() {
		return m.start();
	}
	
	/**
	 * @return the number of groups in the pattern.
	 */
	@Override
	public int getGroupCount() {
		return m.groupCount();
	}
	
	/**
	 * @param index
	 * 		The group to return.  Group 0 is the entire match.
	 * @return the matching text for the given group.
	 */
	@Override
	public String getGroup(int index) {
		return m.group(index);
	}
}
