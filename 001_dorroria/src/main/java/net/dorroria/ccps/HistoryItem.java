package net.dorroria.ccps;

import java.io.Serializable;

/**
 * Represents an entry in the history stack 
 *
 */
public class HistoryItem implements Serializable {

	/**
	 * A fixed serialVersionUID keeps saved history readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 8172798331382154758L;

	/**
	 * Enums are serialized by name, so renaming a constant breaks stored items. Reordering the
	 * constants does not.
	 */
	public enum HistoryLocation { main, popup, modal };
	
	private String          screenId;
	private HistoryLocation historyLocation;
	
	/**
	 * Construct a new history item
	 * 
	 * @param screenId the screen identifier
	 * @param historyLocation the location of the screen for this item
	 */
	public HistoryItem(String screenId, HistoryLocation historyLocation) {
		this.screenId = screenId;
		this.historyLocation = historyLocation;
	}

	/**
	 * Get the screen identifier for this history item
	 * 
	 * @return the screen identifier for this history item
	 */
	public String getScreenId() {
		return screenId;
	}

	/**
	 * Get the location of the screen for this history item
	 * 
	 * @return the location of the screen for this history item
	 */
	public HistoryLocation getHistoryLocation() {
		return historyLocation;
	}
	
	
}
