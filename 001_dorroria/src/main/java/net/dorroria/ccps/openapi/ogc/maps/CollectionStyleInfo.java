/*
 * Parses a JSON object's "styles" array into MapStyle objects, then derives two lookups from that
 * list: display name to style id, and the set of link media types. The constructor calls parse,
 * which must fill mapStyles before populateStyles and populateFormats run, because both iterate
 * it. When "styles" is absent or not an array, all three fields stay null.
 */
package net.dorroria.ccps.openapi.ogc.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.openapi.ogc.common.Link;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionStyleInfo {
    
    private List<MapStyle> mapStyles;
    private Map<String, String> styles;
    private Collection<String> formats;

    public CollectionStyleInfo(String json) {
        parse(new JSONObject(json));
    }
    
    private void parse(JSONObject jsonObject) {
        JSONArray styleArray = jsonObject.optJSONArray("styles");
        if (styleArray != null) {
            mapStyles = new ArrayList<>();
            for (int i = 0; i < styleArray.length(); i++) {
                // A non-object element comes back from optJSONObject as null and is handed to
                // MapStyle as is.
                mapStyles.add(new MapStyle(styleArray.optJSONObject(i)));
            }
            populateStyles();
            populateFormats();
        }
    }
    
    private void populateFormats() {
        // The LinkedHashSet drops repeated types but keeps first-seen order. For example, two
        // styles that both link image/png and image/jpeg give [image/png, image/jpeg].
        formats = new LinkedHashSet<>();
        for (MapStyle style : mapStyles) {
            if (style.getLinks() != null) {
                for (Link formatLink : style.getLinks()) {
                    formats.add(formatLink.getType());
                }
            }
        }
    }
    
    private void populateStyles() {
        styles = new LinkedHashMap<>();
        for (MapStyle style : mapStyles) {
            // The key is the title, or the id when the title is null. A later style with the same
            // key overwrites the value but keeps the key's first position in the LinkedHashMap.
            styles.put(style.getTitle() != null ? style.getTitle() : style.getId(), style.getId());
        }
    }

    public List<MapStyle> getMapStyles() {
        return mapStyles;
    }

    public void setMapStyles(List<MapStyle> mapStyles) {
        this.mapStyles = mapStyles;
    }

    public Map<String, String> getStyles() {
        return styles;
    }

    public void setStyles(Map<String, String> styles) {
        this.styles = styles;
    }

    public Collection<String> getFormats() {
        return formats;
    }

    public void setFormats(Collection<String> formats) {
        this.formats = formats;
    }
    
}
