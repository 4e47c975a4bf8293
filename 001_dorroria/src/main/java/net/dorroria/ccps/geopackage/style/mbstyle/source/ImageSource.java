/*
 * Describes an image placed in the style by a URL and its corner points, filled from one source
 * JSON object. The constructor hands straight to parse, which rejects input lacking either
 * required key before storing anything, so a built instance always went through both checks.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.source;

import java.util.List;

import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

import org.json.JSONObject;

/**
 * image to display as part of the style
 */
public class ImageSource implements MapBoxSource {

    /**
     * Required. URL that points to an image.
     */
    private String url;

    /**
     * Required. Corners of image specified in longitude, latitude pairs.
     */
    private List<Point> coordinates;

    public ImageSource(JSONObject source) throws MapBoxStyleException {
        parse(source);
    }

    @Override
    public void parse(JSONObject source) throws MapBoxStyleException {
        // Both checks run before any setter, so a failure leaves url and coordinates unset instead
        // of half-filled.
        if (!source.has("url")) {
            throw new MapBoxStyleException("Invalid MapBox Image Source. Missing required 'url' parameter.");
        }
        if (!source.has("coordinates")) {
            throw new MapBoxStyleException("Invalid MapBox Image Source. Missing required 'coordinates' parameter.");
        }

        // The key is known to exist here, so the null default only applies when the value is JSON
        // null.
        setUrl(source.optString("url", null));
        // getJSONArray throws a JSONException if the value is not an array, which is not wrapped
        // in MapBoxStyleException.
        setCoordinates(MapBoxStyleParser.getCoordinates(source.getJSONArray("coordinates")));
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<Point> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<Point> coordinates) {
        this.coordinates = coordinates;
    }

}
