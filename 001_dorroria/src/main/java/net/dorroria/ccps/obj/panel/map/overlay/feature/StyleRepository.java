/*
 * Interns Style objects in one shared map keyed only by hashCode: the first style stored for a
 * hash is returned for every later style with that hash, and entries are never removed. mergeStyle
 * builds a new merged style and passes it through the same cache.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.HashMap;
import java.util.Map;

public class StyleRepository {

    private static final StyleRepository INSTANCE = new StyleRepository();
    private final Map<Integer, Style> cachedStyles;

    public static StyleRepository getInstance() {
        return INSTANCE;
    }

    /**
     * prevent class instantiation
     */
    private StyleRepository() {
        cachedStyles = new HashMap<Integer, Style>(100);
    }

    public Style provideCachedStyle(final Style in) {
        int hash = in.hashCode();
        Style found = cachedStyles.get(hash);
        if (found == null) {
            cachedStyles.put(hash, in);
            return in;
        }
        return found;
    }

    public Style mergeStyle(final Style into, final Style from) {
        Style style = new Style(into);
        style.merge(from);
        return provideCachedStyle(style);
    }

}
