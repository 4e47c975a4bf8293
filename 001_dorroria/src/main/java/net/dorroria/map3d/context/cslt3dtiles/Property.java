package net.dorroria.map3d.context.cslt3dtiles;

/**
 * Generic class for min/max properties parsed from tilesets.
 */
public class Property {
    double minimum;
    double maximum;

    /**
     * Stores the pair as given; nothing checks that minimum is at most maximum.
     */
    public Property(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }
}
