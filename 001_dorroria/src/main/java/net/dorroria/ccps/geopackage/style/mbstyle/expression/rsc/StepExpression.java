/*
 * Chooses one of several output expressions from where a numeric input falls among ordered stop
 * values. parse reads the input expression, a default output and the stop/output pairs into an
 * insertion-ordered map. evaluate walks those stops and evaluates only the chosen output.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.rsc;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;

public class StepExpression extends AbstractMapBoxExpression {

    private VectorStyleExpression input;
    private VectorStyleExpression output0;
    /**
     * Stops are kept in JSON order, and evaluate relies on that order being ascending. A repeated
     * stop number keeps its first position but takes the later output.
     */
    private LinkedHashMap<Double, VectorStyleExpression> outputMap = new LinkedHashMap<>();

    public StepExpression(JSONArray expressionArray) throws MapBoxStyleException {
        parse(expressionArray);
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        Object expressionValue = input.evaluate(zoomLevel, feature);
        if ( expressionValue == null ) {
            throw new MapBoxStyleException("Empty step input value");
        }
        try {
            // The input is parsed from its string form, so a Number or a numeric string works. A
            // null input was already rejected above.
            Double outputStep = Double.valueOf(expressionValue.toString());
            Map.Entry<Double, VectorStyleExpression> lastEntry = null;
            for ( Map.Entry<Double, VectorStyleExpression> stepEntry : outputMap.entrySet() ) {
                // The first stop above the input selects the output of the stop before it, or the
                // default when none came before. Example: with default "d" and stops 10→"x" and
                // 20→"y", input 5 gives "d", 10 and 15 give "x", and 25 gives "y".
                if (outputStep < stepEntry.getKey()) {
                    if ( lastEntry != null ) {
                        return lastEntry.getValue().evaluate(zoomLevel, feature);
                    } else {
                        return output0.evaluate(zoomLevel, feature);
                    }
                }
                lastEntry = stepEntry;
            }
            return lastEntry.getValue().evaluate(zoomLevel, feature);
        } catch (Exception e) {
            throw new MapBoxStyleException("Invalid step input value : " + expressionValue, e);
        }
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
        // Index 1 must be a JSON array, since it is read with getJSONArray, while the default
        // output at index 2 may be any value the parser accepts.
        input = MapBoxStyleParser.getExpression(expressionArray.getJSONArray(1));
        output0 = MapBoxStyleParser.getExpression(expressionArray.get(2));
        Double stopInput = null;
        VectorStyleExpression stopOutput = null;
        for( int i=3; i<expressionArray.length(); i++) {
            if ( stopInput == null ) {
                stopInput = Double.valueOf(expressionArray.get(i).toString());
            } else if ( stopOutput == null) {
                stopOutput = MapBoxStyleParser.getExpression(expressionArray.get(i));
            }
            // A stop is stored only once both halves of a pair have been read, so a trailing stop
            // with no output is dropped.
            if ( stopInput != null && stopOutput != null) {
                outputMap.put(stopInput, stopOutput);
                stopInput = null;
                stopOutput = null;
            }
        }
    }
}
