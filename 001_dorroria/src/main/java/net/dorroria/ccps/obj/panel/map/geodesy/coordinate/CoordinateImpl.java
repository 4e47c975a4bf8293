package net.dorroria.ccps.obj.panel.map.geodesy.coordinate;

import net.dorroria.ccps.obj.panel.map.geodesy.Datum;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonDatums;

/**
 * Abstract superclass for all types of coordinates.
 */
public abstract class CoordinateImpl implements Coordinate {

    private static final long serialVersionUID = 4385056035694451703L;

    /**
     * Value used to configure the coordinate to describe itself without applying precision when returning its string
     * value
     */
    protected static final int DEFAULT_PRECISION = -1;

    /**
     * Digits past the decimal place applied when formatting values.
     */
    protected int precision;

    /**
     * Bias applied to coordinate values. Equals this when no separate bias is set.
     */
    protected Coordinate bias;

    /**
     * Coordinate system
     */
    protected Datum model;

    /**
     * No-arg coordinates start unformatted (precision -1), unbiased and on WGS84.
     */
    public CoordinateImpl() {
        this.precision = DEFAULT_PRECISION;
        // bias == this means no separate bias; clone and hashCode test this by identity.
        this.bias = this;
        this.model = CommonDatums.WGS84;
    }

    public CoordinateImpl(int precision, Datum model) {
        this.precision = precision;
        this.bias = this;
        this.model = model;
    }

    /**
     * Returns the currently set coordinate precision
     * 
     * @return currently set precision
     */
    public int getPrecision() {
        return this.precision;
    }

    @Override
    public void setPrecision(int decimalPlaces) {
        this.precision = decimalPlaces;
    }

    @Override
    public Coordinate getBias() {
        return this.bias;
    }

    @Override
    public void setBias(Coordinate coord) {
        this.bias = coord;
    }

    /**
     * Returns the value with precision applied
     * 
     * @param src value to format
     * @return value
     */
    public String applyPrecision(double src) {
        // -1 is DEFAULT_PRECISION
        if (this.precision == DEFAULT_PRECISION) {

            // This applies only with precision -1. Double.toString switches to E notation below
            // 0.001 in magnitude, so such values, negative ones included, print as "0.0".
            if (String.valueOf(src).contains("E-")) {
                // return zero. ex: 7.0E-5
                return "0.0";
            }

            return String.valueOf(src);
        }

        if (this.precision == 0) {
            // Rounds half up to a whole number with no decimal point, so 2.5 gives "3".
            return String.valueOf((int) Math.round(src));
        }

        // This is 10^precision as an int, so precision above 9 does not fit. A negative precision
        // other than -1 skips the loop and rounds to a whole number printed as, for example,
        // "4.0".
        int multiplier = 1;
        for (int i = 0; i < this.precision; i++) {
            multiplier *= 10;
        }

        // Example with precision 2: 12.3456 becomes 1234.56, rounds to 1235, then gives 12.35.
        // Trailing zeros are not padded, so 12.5 at precision 3 prints "12.5".
        src *= multiplier;
        src = Math.round(src);
        src /= multiplier;

        return String.valueOf(src);
    }

    // used to enforce that children are cloneable

    @Override
    public abstract Object clone();

    @Override
    public abstract String toString();

    @Override
    public abstract String toHtml();
}
