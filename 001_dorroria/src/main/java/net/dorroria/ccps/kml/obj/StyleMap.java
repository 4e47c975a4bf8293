/*
 * Holds a KML StyleMap: a fixed id and its pairs stored by key, each pair naming a style by URL or
 * holding one inline.
 */
package net.dorroria.ccps.kml.obj;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * KML StyleMap: pairs keyed by their key ("normal", "highlight"), in document order.
 */
public class StyleMap {

    private final String id;
    /**
     * LinkedHashMap keeps first-insertion order; adding a second pair with the same key replaces
     * the earlier pair but keeps its original position.
     */
    private final Map<String, Pair> pairs = new LinkedHashMap<>();

    public StyleMap(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void addPair(Pair pair) {
        // The key is read when the pair is added, so a null key is stored under null, and changing
        // the pair's key afterwards does not move it in the map.
        pairs.put(pair.getKey(), pair);
    }

    public Pair getPair(String key) {
        return pairs.get(key);
    }

    public Map<String, Pair> getPairs() {
        // Returns the live map, so callers can change the pairs.
        return pairs;
    }

    /**
     * One key with either a style reference or an inline style.
     */
    public static class Pair {

        private String key;
        private String styleUrl;
        private Style style;

        public Pair() {
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getStyleUrl() {
            return styleUrl;
        }

        public void setStyleUrl(String styleUrl) {
            this.styleUrl = styleUrl;
        }

        public Style getStyle() {
            return style;
        }

        public void setStyle(Style style) {
            this.style = style;
        }
    }
}
