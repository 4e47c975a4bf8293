package net.dorroria.ccps.obj;

/**
 * Represents an external URL, which can be a normal URL or a script
 */
public class ExternalUrl {
	
	/**
	 * Stored URL
	 */
	private String value;
	
	/**
	 * Whether the URL may be a script
	 */
	private boolean possibleScript;
	
	/**
	 * Constructor, defaults possibleScript to true
	 */
	public ExternalUrl(){
		// The value starts null, so toString returns null until one is set.
		this(null, true);
	}
	
	/**
	 * Constructor, defaults possibleScript to true
	 * 
	 * @param value
	 *            URL to store
	 */
	public ExternalUrl(String value){
		this(value, true);
	}
	
	/**
	 * Full constructor with all URL details
	 * 
	 * @param value
	 *            URL to store
	 * @param possibleScript
	 *            whether the URL may be a script
	 */
	public ExternalUrl(String value, boolean possibleScript){
		this.value = value;
		this.possibleScript = possibleScript;
	}
	
	/**
	 * @return the stored URL
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * @param value
	 *            URL to store
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * @return whether this URL may be a script
	 */
	public boolean isPossibleScript() {
		return possibleScript;
	}
	
	@Override
	public String toString(){
		return value;
	}
}
