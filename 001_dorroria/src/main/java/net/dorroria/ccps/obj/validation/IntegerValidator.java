/*
 * Checks that a text value parses as a decimal number within optional lower and upper bounds, and
 * reports any failure through a ValidatorResult. Bounds come from one of two sources. setMin and
 * setMax only store strings, which take effect once init resolves and parses them. A range-type
 * column constraint instead sets the parsed BigDecimal bounds directly. validate reads only the
 * parsed bounds.
 */
package net.dorroria.ccps.obj.validation;

import java.math.BigDecimal;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumnConstraint;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.script.ScriptRunner;

public class IntegerValidator extends Validator {
	
	private String minString;
	private String maxString;
	/**
	 * These are the effective bounds used by validate; null means that side is unbounded.
	 */
	private BigDecimal minValue;
	private BigDecimal maxValue;
	private Text invalidRangeMessage;
	
	public void setMin(String min) {
		this.minString = min;
	}
	
	public void setMax(String max) {
		this.maxString = max;
	}
	
	public Text getInvalidRangeMessage() {
		return invalidRangeMessage;
	}

	public void setInvalidRangeMessage(Text invalidRangeMessage) {
		this.invalidRangeMessage = invalidRangeMessage;
	}

	@Override
	public ValidatorResult validate(String value) {
		ValidatorResult validatorResult = new ValidatorResult();
		
		// An empty value returns the default result, which is valid with a null message.
		if ("".equals(value)) {
		  return validatorResult;
		}
		try {
			final BigDecimal compareValue = new BigDecimal(value);
			// compareTo ignores scale, so "2.00" equals a bound of 2. Both checks can run, but
			// they set the same message, so the outcome matches a single failure.
			if(minValue != null && compareValue.compareTo(minValue) == -1) {
				validatorResult.setValid(false);
				validatorResult.setMessage(invalidRangeMessage == null ? "" : invalidRangeMessage.getValue());
			}
			if (maxValue != null && compareValue.compareTo(maxValue) == 1) {
				validatorResult.setValid(false);
				validatorResult.setMessage(invalidRangeMessage == null ? "" : invalidRangeMessage.getValue());
			}
		} catch (NumberFormatException e) {
			validatorResult.setValid(false);
			validatorResult.setMessage(getInvalidTypeMessage() == null ? "" : getInvalidTypeMessage().getValue());
		}

		
		return validatorResult;
	}
	
	@ScriptCallable
	public void populateFromRangeConstraint(GeoPackageDataColumnConstraint constraint) {
		if(constraint == null) {
			return;
		}
		if(!"range".equalsIgnoreCase(constraint.getConstraintType().name().toLowerCase())) {
			return;
		}
		// Clearing the strings keeps a later init from replacing the bounds set below, because
		// init only reparses non-null strings.
		this.minString = null;
		this.maxString = null;
		minValue = new BigDecimal(constraint.getMin());
		if(!constraint.isMinInclusive()) {
			// An exclusive bound is tightened by one unit in the last place: a minimum of 5 at
			// scale 0 becomes 6, and 2.50 becomes 2.51.
			minValue = minValue.add(minValue.ulp());
		}
		maxValue = new BigDecimal(constraint.getMax());
		if(!constraint.isMaxInclusive()) {
			maxValue = maxValue.subtract(maxValue.ulp());
		}
	}
	
	public String getMinString() {
		return minString;
	}

	public String getMaxString() {
		return maxString;
	}
	
	@Override
	public void init(Object self) {
		minString = ScriptRunner.getPossibleScriptStringValue(self, minString);
		maxString = ScriptRunner.getPossibleScriptStringValue(self, maxString);
		// A bound string that is not numeric makes the BigDecimal constructor throw
		// NumberFormatException here, not in validate.
		minValue = (minString == null) ? minValue : new BigDecimal(minString);
		maxValue = (maxString == null) ? maxValue : new BigDecimal(maxString);
	}

}
