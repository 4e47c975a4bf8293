/*
 * Computes summary values over a list of Float, each in one pass; median also sorts a copy first.
 * A null element fails when it is unboxed.
 */
package net.dorroria.ccps.math;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Statistics {
    public static float minimum(final List<Float> values) {
        // For an empty list the loop never runs, and Float.MAX_VALUE is returned.
        float minValue = Float.MAX_VALUE;
        for(float value : values) {
            if (value < minValue) minValue  = value;
        }
        
        return minValue;
    }
    
    public static float maximum(final List<Float> values) {
        // The start is -Float.MAX_VALUE, the lowest finite float, and an empty list returns it.
        float maxValue = -Float.MAX_VALUE;
        for(float value : values) {
            if (value > maxValue) maxValue  = value;
        }
        
        return maxValue;
    }
    
    public static float median(final List<Float> values) {
        float medianValue = 0;
        
        // Sorting a copy leaves the caller's list in its own order.
        final ArrayList<Float> orderedValues = new ArrayList<Float>();
        for(float value : values) orderedValues.add(value);
        Collections.sort(orderedValues);
        
        // For [1,2,3,4], index is 2, giving (3+2)/2 = 2.5. For [1,3,5], index is 1, giving 3. An
        // empty list gets index 0, and get throws.
        int index = (int) orderedValues.size() / 2;
        if (orderedValues.size() % 2 == 0) {
            medianValue = (orderedValues.get(index) + orderedValues.get(index - 1)) / 2F;
        }
        else medianValue = orderedValues.get(index);
        
        return medianValue;
    }
    
    public static float average(final List<Float> values) {
        float averageValue = 0F;
        for(float value : values) averageValue = averageValue + value;
        // An empty list divides 0 by 0 and yields NaN.
        averageValue = averageValue / ((float) values.size());
        
        return averageValue;
    }
}
