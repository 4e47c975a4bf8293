/*
 * Validates that a text value is a decimal number within optional minimum and maximum bounds, and
 * returns at the first failure. Bound strings set by scripts are only stored; init runs them
 * through ScriptRunner and parses them into BigDecimal. A range constraint can instead set the
 * parsed bounds directly. Bounds given as strings have no effect on validate until init has run.
 */
package net.dorroria.ccps.obj.validation;

import java.math.BigDecimal;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumnConstraint;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.script.ScriptRunner;

public class NumberValidator extends Validator {
	
	private String minString;
	private String maxString;
	private BigDecimal minValue;
	private BigDecimal maxValue;
	private Text invalidRangeMessage;
	
	@ScriptCallable
	public void setMax(String max) {
		this.maxString = max;
	}
	
	@ScriptCallable
	public void setMin(String min) {
		this.minString = min;
	}
	
	public Text getInvalidRangeMessage() {
		return invalidRangeMessage;
	}
	
	public void setInvalidRangeMessage(Text invalidRangeMessage) {
		this.invalidRangeMessage = invalidRangeMessage;
	}
	
	public String getMaxString() {
		return maxString;
	}
	
	public String getMinString() {
		return minString;
	}

	@Override
	public ValidatorResult validate(String value) {
		ValidatorResult validatorResult = new ValidatorResult();
		
		// Empty input skips all checks and stays valid.
		if ("".equals(value)) {
		  return validatorResult;
		}
		
		try {
			// Example with min 0 and max 10: "-1" fails the first check, "10.0" passes because
			// compareTo treats 10.0 and 10 as equal, and "abc" falls to the catch.
			final BigDecimal compareValue = new BigDecimal(value);
			if(minValue != null && compareValue.compareTo(minValue) == -1) {
				validatorResult.setValid(false);
				validatorResult.setMessage(invalidRangeMessage == null ? "" : invalidRangeMessage.getValue());
				return validatorResult;
			}
			if (maxValue != null && compareValue.compareTo(maxValue) == 1) {
				validatorResult.setValid(false);
				validatorResult.setMessage(invalidRangeMessage == null ? "" : invalidRangeMessage.getValue());
				return validatorResult;
			}
		} catch (NumberFormatException e) {
			validatorResult.setValid(false);
			validatorResult.setMessage(getInvalidTypeMessage() == null ? "" : getInvalidTypeMessage().getValue());
			return validatorResult;
		}
		
		return validatorResult;
	}
	
	@ScriptCallable
	public void populateFromRangeConstraint(GeoPackageDataColumnConstraint constraint) {
		if(constraint == null) {
			return;
		}
		// The enum name is lower-cased and then compared without case, so any spelling of range
		// qualifies; other constraint types leave the bounds untouched.
		if(!"range".equalsIgnoreCase(constraint.getConstraintType().name().toLowerCase())) {
			return;
		}
		this.minString = null;
		this.maxString = null;
		// An exclusive bound moves inward by its ulp, which depends on scale: an exclusive maximum
		// of 10 becomes 9, and one of 10.0 becomes 9.9.
		minValue = new BigDecimal(constraint.getMin());
		if(!constraint.isMinInclusive()) {
			minValue = minValue.add(minValue.ulp());
		}
		maxValue = new BigDecimal(constraint.getMax());
		if(!constraint.isMaxInclusive()) {
			maxValue = maxValue.subtract(maxValue.ulp());
		}
	}
	
	@Override
	public void init(Object self) {
		// Each string is resolved against self before parsing. A null string keeps whatever bound
		// populateFromRangeConstraint set.
		minString = ScriptRunner.getPossibleScriptStringValue(self, minString);
		maxString = ScriptRunner.getPossibleScriptStringValue(self, maxString);
		minValue = (minString == null) ? minValue : new BigDecimal(minString);
		maxValue = (maxString == null) ? maxValue : new BigDecimal(maxString);
	}
}
