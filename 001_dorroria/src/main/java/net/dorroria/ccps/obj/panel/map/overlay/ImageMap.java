package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;

/**
 * An HTML client-side image map (as WMS GetMap returns with text/html): named areas in pixel
 * space, used to find the feature under a tap.
 */
public class ImageMap {

    private final String name;
    private final List<Area> areas = new ArrayList<Area>();

    public ImageMap(String name) {
        this.name = name;
    }

    public List<Area> getAreas() {
        return areas;
    }

    /**
     * One area element. Its text (the title attribute, lines split at &lt;br&gt;) gives a title,
     * the first line, and a description, the lines after it.
     */
    public static class Area {

        private String id;
        private Geometry geometry;
        private String href;
        private String text;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Geometry getGeometry() {
            return geometry;
        }

        public void setGeometry(Geometry geometry) {
            this.geometry = geometry;
        }

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getTitle() {
            if (text == null) {
                return null;
            }
            int newline = text.indexOf('\n');
            return newline == -1 ? text : text.substring(0, newline);
        }

        public String getDescription() {
            if (text == null) {
                return null;
            }
            int newline = text.indexOf('\n');
            return newline == -1 ? "" : text.substring(newline + 1);
        }
    }
}
