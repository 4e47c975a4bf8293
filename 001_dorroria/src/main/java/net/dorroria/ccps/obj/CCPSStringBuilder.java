/*
 * Builds text for scripts in one mutable StringBuilder: each append method adds to it, clear
 * starts over, and toString or toText reads the result. append, appendLong, appendNumber and
 * appendList add nothing when given null.
 */
package net.dorroria.ccps.obj;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.I18N;

public class CCPSStringBuilder {
	private StringBuilder builder = new StringBuilder();

	@ScriptCallable
	public void append(Object object) {
		if(object != null) {
			builder.append(object.toString());
		}
	}

	@ScriptCallable
	public void appendLong(Long longVal) {
		if(longVal != null) {
			builder.append(longVal.toString());
		}
	}
	
	@ScriptCallable
	public void appendNumber(Double number, int decimalPlaces) {
		if(number != null) {
			// First convert the double, without concern for its number of decimal places
			BigDecimal decimal = new BigDecimal(number);
			// Set the desired number of decimal places
			decimal = decimal.setScale(decimalPlaces, RoundingMode.HALF_EVEN);
			// Append the string representation to the string builder
			builder.append(decimal.toString());
		}
	}
	
	@ScriptCallable
	public void clear() {
		// Swaps in a new builder rather than emptying the old one.
		builder = new StringBuilder();
	}
	
	@ScriptCallable
	public void appendBoolean(Boolean bool, String trueValue, String falseValue) {
		if (bool) {
			builder.append(trueValue);
		} else {
			builder.append(falseValue);
		}
	}
	
	@ScriptCallable
	public void appendList(List<String> list) {
		// Joins with a comma and space: ["a", "b", "c"] gives "a, b, c", one element gets no
		// separator, and an empty list adds nothing.
		if(list != null && list.size() > 0) {
			builder.append(list.get(0).toString());
			if(list.size() > 1) {
				for(int i = 1; i < list.size(); i++) {
					builder.append(", ");
					builder.append(list.get(i).toString());
				}
			}
		}
	}
	
	@ScriptCallable
	public void appendDoubleQuote() {
		builder.append("\"");
	}
	
	@ScriptCallable
	public void appendNewLine() {
		builder.append("\n");
	}
	
	@ScriptCallable
	public void appendNewLine(Integer numberOfNewLines) {
		// A count of zero or less appends nothing.
		for (int i = 0; i < numberOfNewLines; i++) {
			builder.append("\n");
		}
	}
	
	@ScriptCallable
	public void appendTab(Integer numberOfTabs) {
		for (int i = 0; i < numberOfTabs ; i++) {
			builder.append("\t");
		}
	}

	@Override
	@ScriptCallable
	public String toString() {
		return builder.toString();
	}
	
	@ScriptCallable
	public void appendI18N(String key) {
		builder.append(I18N.getString(key));
	}
	
	@ScriptCallable
	public Text toText() {
		// Empty content gives null rather than an empty Text; otherwise a new Text holds the
		// content in the default locale.
		if(builder == null || builder.toString().equals("")) {
			return null;
		} else {
			Text text = new Text();
			text.setValueInDefaultLocal(builder.toString());
			return text;
		}
	}
}
