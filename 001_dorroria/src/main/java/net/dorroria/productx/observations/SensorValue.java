package net.dorroria.productx.observations;

/**
 * One reading of a sensor. Readings are compared by the Euclidean distance of their values, so
 * an observer records only readings that changed enough.
 */
public abstract class SensorValue {

    /**
     * @return the distance to another reading; a reading with nothing to compare against (no
     *         other reading, or values on one side only or of another size) is as far as can be
     */
    public float distance(SensorValue other) {
        if (other == null) {
            return Float.MAX_VALUE;
        }
        float[] values = getValuesForDistanceCalculation();
        float[] otherValues = other.getValuesForDistanceCalculation();
        if (values == null || otherValues == null) {
            return values == otherValues ? 0f : Float.MAX_VALUE;
        }
        if (values.length != otherValues.length) {
            return Float.MAX_VALUE;
        }
        double sum = 0;
        for (int i = 0; i < values.length; i++) {
            double delta = values[i] - otherValues[i];
            sum += delta * delta;
        }
        return (float) Math.sqrt(sum);
    }

    /**
     * @return the values the distance is measured on, or null when the reading has none
     */
    public abstract float[] getValuesForDistanceCalculation();
}
