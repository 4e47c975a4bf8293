/*
 * Abstract combo box that holds a list of text and value options and the index of the selected
 * one. The selection is kept only as that index, which starts at 0. The getters guard the index
 * against a null list or a position outside the list.
 */
package net.dorroria.ccps.obj.widget;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public abstract class ComboBox extends Widget implements CCPSLoadable {

	private List<ComboBoxValue> values;
	protected int selectedIndex = 0;

	public ComboBox() {
		values = new ArrayList<ComboBoxValue>();
	}

	public void setValues(List<ComboBoxValue> values) {
		this.values = values;
	}

	public List<ComboBoxValue> getValues() {
		return values;
	}

	@ScriptCallable
	public void addComboOption(String text, String value) {
		// setValues may have stored null, so the list is recreated before adding.
		if (values == null)
			values = new ArrayList<ComboBoxValue>();

		values.add(new ComboBoxValue(text, value));
	}

	@ScriptCallable
	public String getSelectedText() {
		// With no options, or an index out of range, the text is "-", while getSelectedValue
		// returns null.
		String returnValue = "-";
		if (selectedIndex > -1 && values != null && selectedIndex < values.size()) {
			ComboBoxValue comboBoxValue = values.get(selectedIndex);
			returnValue = comboBoxValue.toString();
		}

		return returnValue;
	}

	@ScriptCallable
	public String getSelectedValue() {
		String returnValue = null;
		if (selectedIndex > -1 && values != null && selectedIndex < values.size()) {
			ComboBoxValue comboBoxValue = values.get(selectedIndex);
			returnValue = comboBoxValue.getValue();
		}
		return returnValue;
	}

	@ScriptCallable
	public void setSelectedValue(String value) {
		// This is a linear search for the first option whose value equals the argument. With
		// values a and b, "b" selects index 1, while "c" or null falls back to 0.
		int newIndex = -1;
		if (values != null && value != null) {
			int index = 0;
			for (ComboBoxValue comboBoxValue : values) {
				if (comboBoxValue.getValue() != null
						&& comboBoxValue.getValue().equals(value)) {
					newIndex = index;
					break;
				}
				index++;
			}
		}

		if (newIndex == -1) {
			selectedIndex = 0;
		} else {
			selectedIndex = newIndex;
		}
	}

	@ScriptCallable
	public void resetSelection() {
		this.selectedIndex = 0;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		ComboBox comboBox = WidgetFactory.getComboBox();
		clonePopulate(comboBox);
		return comboBox;
	}

	/**
	 * Adds nothing to Widget's clonePopulate; clone calls this ComboBox-typed step.
	 */
	protected void clonePopulate(ComboBox comboBox) {
		super.clonePopulate(comboBox);
	}
}
