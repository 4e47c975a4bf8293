/*
 * Describes a video placed in the style by a list of URLs and its corner points, read from one
 * source JSON object. Construction runs parse directly, which requires both keys to be present and
 * throws MapBoxStyleException naming the first one missing.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.source;

import java.util.List;

import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

import org.json.JSONObject;

/**
 * video to display as part of the style
 */
public class VideoSource implements MapBoxSource {

    /**
     * Required. URLs to a video in multiple formats
     */
    private List<String> urls;

    /**
     * Required. Corners of image specified in longitude, latitude pairs.
     */
    private List<Point> coordinates;

    /**
     * If parse throws, the exception escapes the constructor and no instance is created.
     */
    public VideoSource(JSONObject source) throws MapBoxStyleException {
        parse(source);
    }

    @Override
    public void parse(JSONObject source) throws MapBoxStyleException {
        // urls is checked before coordinates, so a source lacking both reports only urls.
        if (!source.has("urls")) {
            throw new MapBoxStyleException("Invalid MapBox Video Source. Missing required 'urls' parameter.");
        }

        if (!source.has("coordinates")) {
            throw new MapBoxStyleException("Invalid MapBox Video Source. Missing required 'coordinates' parameter.");
        }

        // getJSONArray throws a JSONException when the value is not an array, so a single string
        // URL is rejected rather than wrapped in a list.
        setUrls(JsonHelper.getStringArray(source.getJSONArray("urls")));
        setCoordinates(MapBoxStyleParser.getCoordinates(source.getJSONArray("coordinates")));
    }

    public List<Point> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<Point> coordinates) {
        this.coordinates = coordinates;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

}
