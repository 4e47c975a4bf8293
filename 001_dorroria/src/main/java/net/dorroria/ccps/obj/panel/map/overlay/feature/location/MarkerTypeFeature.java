/*
 * Sets out how a map feature reads and writes its marker metadata by field key, along with
 * per-field validation, edit rights and its MarkerType.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature.location;

import java.util.Map;

public interface MarkerTypeFeature {

    MarkerType getMarkerType();

    boolean hasMetadata();

    void setMetadataForKey(Object value, String key);

    String getRegexForField(String key);

    String getValidationMessageForField(String key);

    String getMetadataForKey(String key);

    boolean isFieldEditable(String key);

    Map<String, String> getMetadataMap();

    boolean hasEditPermission();
}
