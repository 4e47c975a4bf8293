/*
 * A list item shown as a radio button that can share a RadioListItemGroup with other items.
 * Checking one item through handleOnChange unchecks every other member of its group before the
 * change script runs, and setChecked mirrors the state onto the radio renderable. Cloning moves
 * group membership from the original to the copy.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.action.OnEdit;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.script.ScriptRunner;

/**
 * This class encapsulates a radio button list item and its attributes.
 */
public class RadioListItem extends ListItem {
	private RadioListItemGroup radioGroup;
	private String radioGroupId;
	private Boolean checked;
	private boolean allowUnselect;

	/**
	 * Called from the ListItem constructor before this class's field initializers run, so it must
	 * not read radioGroup, checked or the other fields.
	 */
	@Override
	protected RadioListItemRenderable createListItemRenderable() {
		return ListPanelFactory.createRadioListItemRenderable(this);
	}

	public String getRadioGroupId() {
		return radioGroupId;
	}

	public void setRadioGroupId(String radioGroupId) {
		this.radioGroupId = radioGroupId;
	}

	public void setRadioListItemGroup(RadioListItemGroup radioGroup) {
		this.radioGroup = radioGroup;
	}

	public RadioListItemGroup getRadioListItemGroup() {
		return this.radioGroup;
	}

	@ScriptCallable
	public Boolean isChecked() {
		// A never-set (null) state reads as unchecked.
		return checked == null ? false : checked;
	}
	public void setChecked(Boolean checked, Boolean ignore) {
		setChecked(checked);
	}

	@ScriptCallable
	public void setChecked(Boolean checked) {
		// A null argument leaves the stored value as it was but still shows the renderable as
		// unchecked.
		if (checked != null) {
			this.checked = checked;
			((RadioListItemRenderable) getRenderable()).setChecked(checked);
		} else
			((RadioListItemRenderable) getRenderable()).setChecked(false);
	}

	public void setAllowUnselect(boolean allowUnselect) {
		this.allowUnselect = allowUnselect;
	}

	public boolean isAllowUnselect() {
		return this.allowUnselect;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		RadioListItem radioListItem = new RadioListItem();
		radioListItem.setChecked(this.isChecked());
		radioListItem.setRadioGroupId(this.getRadioGroupId());
		radioListItem.setAllowUnselect(this.isAllowUnselect());
		RadioListItemGroup radioListItemGroup = getRadioListItemGroup();
		// The copy takes the original's place in the group: the original is removed and the copy
		// appended, so the group holds the copy, not both.
		if (radioListItemGroup != null) {
			List<RadioListItem> radioListItems = radioListItemGroup.getGroupItems();
			if (radioListItems != null)
				radioListItems.remove(this);
			radioListItemGroup.addRadioListItem(radioListItem);
		}
		radioListItem.setRadioListItemGroup(getRadioListItemGroup());
		clonePopulate(radioListItem);
		return radioListItem;
	}

	public void handleOnChange(boolean isChecked, OnChange onChangeAction) {
		setChecked(isChecked);

		// Only checking clears the others; unchecking an item leaves the rest alone. equals skips
		// this item itself.
		if (isChecked && getRadioListItemGroup() != null) {
			List<RadioListItem> groupItems = getRadioListItemGroup().getGroupItems();
			for (RadioListItem radioListItem : groupItems)
				if (!radioListItem.equals(this))
					radioListItem.setChecked(false);
		}
		ScriptRunner.runScript(onChangeAction.getScript(), this, onChangeAction.isAsynchronous());
	}

	public void handleOnEdit(OnEdit onEdit) {
		ScriptRunner.runScript(onEdit.getScript(), this, onEdit.isAsynchronous());
	}

	public void handleOnPress(OnPress onPress) {
		ScriptRunner.runScript(onPress.getScript(), this, onPress.isAsynchronous());
	}
}
