package net.dorroria.ccps.script;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class UnitUtils implements CCPSLoadable {
	
	/* This class contains definitions for common units and static methods for unit conversion */

	public static final String METERS = "meters";
	public static final String MILES = "miles";
	public static final String KILOMETERS = "kilometers";
	
	/* If we're converting unit x to unit y, conversionMap will contain a definition for the concatenated key xy or yx */
	private static Map<String, Double> conversionMap = new HashMap<String, Double>(); 
	
	static {
		// Each factor is how many of the second unit make one of the first. For example, 2 miles
		// to meters is 2 × 1609.344 = 3218.688.
		conversionMap.put("milesmeters", 1609.344);
		conversionMap.put("kilometersmeters", 1000.0);
		conversionMap.put("mileskilometers", 1.609344);
	}
	
	public static Double convertUnit(String fromUnits, String toUnits, Double value) throws CCPSConversionException {
		// Lowercasing lets "Miles" match the keys. A null unit throws here, before the null-value
		// check.
		fromUnits = fromUnits.toLowerCase();
		toUnits = toUnits.toLowerCase();
		if(value != null) {
			if(toUnits.equalsIgnoreCase(fromUnits)) return value;
			if(conversionMap.containsKey(fromUnits + toUnits)) {
				return value * conversionMap.get(fromUnits + toUnits);
			} else if(conversionMap.containsKey(toUnits + fromUnits)) {
				// The reverse direction divides. For example, 5 kilometers to miles is 5 /
				// 1.609344 ≈ 3.107.
				return value / conversionMap.get(toUnits + fromUnits);
			} else {
				throw new CCPSConversionException("Conversion from " + fromUnits + " to " + toUnits + " is undefined", 
					null);
			}
		} else {
			throw new CCPSConversionException("Value must not be null", null);
		}
	}
}
