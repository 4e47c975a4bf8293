/*
 * Reads the allowedInterpolation array into a list of strings through JSONConverter.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

import java.util.List;

import net.dorroria.ccps.json.JSONConverter;

import org.json.JSONObject;

/**
 * The interpolation methods (URIs) allowed on a coverage's range.
 */
public class InterpolationRestriction {
    private List<String> allowedInterpolations;

    public InterpolationRestriction(JSONObject json) {
        // The JSON key is singular while the field is plural. An absent key passes null to the
        // converter.
        allowedInterpolations = JSONConverter.toStringArray(json.optJSONArray("allowedInterpolation"));
    }

    public List<String> getAllowedInterpolations() {
        return allowedInterpolations;
    }
}
