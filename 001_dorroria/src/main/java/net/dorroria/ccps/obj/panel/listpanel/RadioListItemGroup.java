/*
 * Holds the radio items that check exclusively against each other; RadioListItem reads and edits
 * this live list directly when an item is checked or cloned.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import java.util.LinkedList;
import java.util.List;

/**
 * This class encapsulates a radio button list.
 */
public class RadioListItemGroup  {

	private List<RadioListItem> groupItems;

	public RadioListItemGroup() {
		this.groupItems = new LinkedList<>();
	}

	public void addRadioListItem(RadioListItem radioListItem) {
		groupItems.add(radioListItem);
	}

	public List<RadioListItem> getGroupItems() {
		return this.groupItems;
	}
}
