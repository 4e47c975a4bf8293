/*
 * Holds one data-column constraint: its name, its type, a single value, a numeric min/max range
 * with inclusivity flags, and a description. From these, two script-callable methods build a
 * validation regex and a matching message.
 */
package net.dorroria.ccps.geopackage.columns;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class GeoPackageDataColumnConstraint implements CCPSLoadable {
    private String constraintName;
    private GeoPackageDataColumns.ColumnConstraintType constraintType;
    private String value;
    private double min;
    /**
     * Both bounds default to inclusive, so a range is closed unless a setter changes it.
     */
    private boolean isMinInclusive = true;
    private double max;
    private boolean isMaxInclusive = true;
    private String description;

    public GeoPackageDataColumnConstraint(String constraintName) {
        super();
        this.constraintName = constraintName;
    }

    public String getConstraintName() {
        return constraintName;
    }

    public void setConstraintName(String constraintName) {
        this.constraintName = constraintName;
    }

    public GeoPackageDataColumns.ColumnConstraintType getConstraintType() {
        return constraintType;
    }

    public void setConstraintType(GeoPackageDataColumns.ColumnConstraintType constraintType) {
        this.constraintType = constraintType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public boolean isMinInclusive() {
        return isMinInclusive;
    }

    public void setMinInclusive(boolean isMinInclusive) {
        this.isMinInclusive = isMinInclusive;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public boolean isMaxInclusive() {
        return isMaxInclusive;
    }

    public void setMaxInclusive(boolean isMaxInclusive) {
        this.isMaxInclusive = isMaxInclusive;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @ScriptCallable
    public String getRegEx() {
        // Only the string-length type gives a length-bounded pattern. Exclusive bounds are moved
        // inward by one, and then the fractional part is dropped. For example, min 2 (exclusive)
        // and max 10 (inclusive) give "^[\w|\W]{3,10}$".
        if ("cslt_string_length".equalsIgnoreCase(constraintType.name().toLowerCase())) {
            return "^[\\w|\\W]{" + Double.valueOf(isMinInclusive ? min : min + 1).intValue() + "," +
                    Double.valueOf(isMaxInclusive ? max : max - 1).intValue() + "}$";
        }
        // Every other type gets a pattern that matches any string of one or more characters, since
        // \w and \W together cover all characters.
        return "[\\w|\\W]+";
    }

    @ScriptCallable
    public String getValidationMessage() {
        // Works out the bounds the same way as getRegEx, so the message quotes the same limits the
        // pattern enforces, such as "between 3 and 10".
        if ("cslt_string_length".equalsIgnoreCase(constraintType.name().toLowerCase())) {
            return "String value must be between " + Double.valueOf(isMinInclusive ? min : min + 1).intValue() + " and " +
                    Double.valueOf(isMaxInclusive ? max : max - 1).intValue() + " characters long.";
        }
        return "Invalid value";
    }

}
