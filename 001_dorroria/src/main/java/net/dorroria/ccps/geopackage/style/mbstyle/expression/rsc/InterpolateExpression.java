package net.dorroria.ccps.geopackage.style.mbstyle.expression.rsc;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;
import net.dorroria.ccps.graphics.Color;

import org.json.JSONArray;

public class InterpolateExpression extends AbstractMapBoxExpression {

    private JSONArray interpolation;
    private VectorStyleExpression interpolateValue;
    private LinkedHashMap<VectorStyleExpression, VectorStyleExpression> cases = new LinkedHashMap<>();

    public InterpolateExpression(JSONArray expression) throws MapBoxStyleException {
        parse(expression);
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        // Index 0 of the interpolation array names the curve, either "linear" or "exponential";
        // any other name throws at the switch below.
        String interpolationType = interpolation.getString(0);
        Object value = interpolateValue.evaluate(zoomLevel, feature);
        // The input must evaluate to a Number, otherwise this cast throws ClassCastException.
        Number featureValue = (Number) value;
        Number step1 = null;
        Number step2 = null;
        Object stepValue1 = null;
        Object stepValue2 = null;
        int stopIndex = 0;
        Map.Entry<VectorStyleExpression, VectorStyleExpression> previousEntry = null;


        // Stops are walked in their JSON order, stopping at the first stop whose key is at least
        // the input. That stop becomes the upper bound and the one before it the lower bound.
        // Example: with stops 10→1 and 20→5 and an input of 15, step1=10, step2=20, stepValue1=1
        // and stepValue2=5.
        for ( Map.Entry<VectorStyleExpression, VectorStyleExpression> stepExpression : cases.entrySet() ) {
            step2 = (Number) stepExpression.getKey().evaluate(zoomLevel, feature);
            stopIndex++;
            // Stops below the input are remembered in previousEntry, so after the loop it holds
            // the last stop passed.
            if ( !(featureValue.doubleValue() <= step2.doubleValue()) ) {
                previousEntry = stepExpression;
                continue;
            }
            stepValue2 = stepExpression.getValue().evaluate(zoomLevel, feature);
            if ( previousEntry != null ) {
                step1 = (Number) previousEntry.getKey().evaluate(zoomLevel, feature);
                stepValue1 = previousEntry.getValue().evaluate(zoomLevel, feature);
            } else {
                // When the input is at or below the first stop, that stop becomes the lower bound
                // and the upper bound is cleared, to be filled from the following stop.
                step1 = step2;
                step2 = null;
                stepValue1 = stepValue2;
                stepValue2 = null;
            }
            break;
        }
        if ( step1 != null && step2 == null ) {
            // stopIndex is 1 here, so getEntry returns the second stop. Example: stops 10→1 and
            // 20→5 with input 5 give bounds 10 and 20.
            Map.Entry<VectorStyleExpression, VectorStyleExpression> nextEntry = getEntry(stopIndex);
            step2 = (Number) nextEntry.getKey().evaluate(zoomLevel, feature);
            stepValue2 = nextEntry.getValue().evaluate(zoomLevel, feature);
        }

        // When the input is above every stop, no lower bound was found. The last stop is then used
        // as the upper value, and getInterpolationValue returns it unchanged because stepValue1 is
        // null.
        if ( step1 == null && step2 != null && previousEntry != null ) {
            step2 = (Number) previousEntry.getKey().evaluate(zoomLevel, feature);
            stepValue2 = previousEntry.getValue().evaluate(zoomLevel, feature);
        }

        switch (interpolationType) {
            case "linear":
                // Only linear mode clamps: an input below the lower stop returns that stop's
                // value, so input 5 with a first stop of 10→1 yields 1.
                if ( featureValue != null && step1 != null && featureValue.doubleValue() < step1.doubleValue() ) {
                    return stepValue1;
                }
                return getInterpolationValue(featureValue, step1, step2, stepValue1, stepValue2, 1.0);
            case "exponential":
                // Index 1 of the interpolation array supplies the exponential base, for example
                // ["exponential", 2].
                return getInterpolationValue(featureValue, step1, step2, stepValue1, stepValue2, interpolation.getDouble(1));
            default:
                throw new MapBoxStyleException("Unhandled interpolation type : " + interpolationType);
        }
    }

    /**
     * Returns the entry at the given zero-based position in insertion order, or null when the
     * position is past the end.
     */
    private Map.Entry<VectorStyleExpression, VectorStyleExpression> getEntry(int stopIndex) {
        int currentIndex = 0;
        for ( Map.Entry<VectorStyleExpression, VectorStyleExpression> stepExpression : cases.entrySet() ) {
            if ( stopIndex == currentIndex ) {
                return stepExpression;
            }
            currentIndex++;
        }
        return null;
    }

    /**
     * Returns how far the input lies between the two stops, from 0 at the lower stop to 1 at the
     * upper stop. Equal stops give 0 instead of dividing by zero. A base of 1 gives the plain
     * linear fraction. Any other base uses the exponential curve, so base 2 with stops 0 and 2 and
     * input 1 gives (2-1)/(4-1) = 1/3.
     */
    private double getExponentialFactor(Double input, Double base, Double lowerValue, Double upperValue) {
        double difference = upperValue - lowerValue;
        double progress = input - lowerValue;
        if ( difference == 0 ) {
            return 0;
        } else if ( base == 1.0 ) {
            return progress / difference;
        } else {
            return (Math.pow(base, progress) - 1) / (Math.pow(base, difference) - 1);
        }
    }

    private Object getInterpolationValue(Number featureValue, Number step1, Number step2, Object stepValue1, Object stepValue2, double base) {
        // A missing lower value means the input lies beyond the stops, so the upper value is
        // returned as is.
        if (stepValue1 == null || step2 == featureValue) {
            return stepValue2;
        }

        try {
            double factor = getExponentialFactor(featureValue.doubleValue(), base, step1.doubleValue(), step2.doubleValue());
            if (stepValue1 instanceof Number) {
                double difference = ((Number) stepValue2).doubleValue() - ((Number) stepValue1).doubleValue();
                // Numeric outputs are blended by the factor. Example: values 1 and 5 with factor
                // 0.5 give 1 + 4×0.5 = 3.0.
                return ((Number) stepValue1).doubleValue() + (difference * factor);
            } else if (stepValue1 instanceof String) {
                String color1 = (String) stepValue1;
                String color2 = (String) stepValue2;
                // Colour strings are interpolated only when the lower value starts with "rgb";
                // other strings and other value types yield null.
                if (!color1.startsWith("rgb")) {
                    return null; // only support interpolation of rgb values for now
                }

                int c1 = Color.parseColor(color1);
                int c2 = Color.parseColor(color2);

                double r1 = Color.red(c1);
                double g1 = Color.green(c1);
                double b1 = Color.blue(c1);
                double a1 = Color.alpha(c1);
                double r2 = Color.red(c2);
                double g2 = Color.green(c2);
                double b2 = Color.blue(c2);
                double a2 = Color.alpha(c2);

                // Each of the four channels is blended separately and rounded to an int before the
                // colour is rebuilt and returned as a hex string.
                int red = (int) Math.round(r1 + (factor * (r2 - r1)));
                int green = (int) Math.round(g1 + (factor * (g2 - g1)));
                int blue = (int) Math.round(b1 + (factor * (b2 - b1)));
                int alpha = (int) Math.round(a1 + (factor * (a2 - a1)));

                int nc = Color.argb(alpha, red, green, blue);
                return Color.getHexColorString(nc);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println();
            return null;
        }
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
        // The array is laid out as the interpolation spec at index 1, the input expression at
        // index 2, and then alternating stop and output pairs.
        interpolation = expressionArray.getJSONArray(1);
        interpolateValue = MapBoxStyleParser.getExpression(expressionArray.get(2));
        for(int i=3; i<expressionArray.length(); i++) {
            // The inner i++ reads the stop, and the loop's own increment moves past its output, so
            // each iteration consumes one pair. A repeated stop expression that is equal as a map
            // key keeps its first position but takes the later output.
            cases.put(MapBoxStyleParser.getExpression(expressionArray.get(i++)), MapBoxStyleParser.getExpression(expressionArray.get(i)));
        }
    }
}
