package net.dorroria.ccps.geopackage.style.mbstyle.layer;

import java.util.Map;

import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;

import org.json.JSONObject;

/**
 * Interface for an individual MapBox layer
 */
public interface MapBoxLayer {

    /**
     * The name of the layer. This name is used to reference the layer in the <tt>layers</tt> property of a VectorStylePackage.
     *
     * @return The name of the layer.
     */
    String getId();

    /**
     * Name of a source description to be used for this layer.
     *
     * @return Name of a source description to be used for this layer.
     */
    String getSource();


    /**
     * Layer to use from a vector tile source. Required for vector tile sources; prohibited for all other source types, including GeoJSON sources.
     *
     * @return Layer to use from a vector tile source. Required for vector tile sources; prohibited for all other source types, including GeoJSON sources.
     */
    String getSourceLayer();

    /**
     * Arbitrary properties useful to track with the layer, but do not influence rendering. Properties should represent things like: maintainer, source, and so on.
     *
     * @return Arbitrary properties useful to track with the layer.
     */
    Map<String, Object> getMetadata();

    /**
     * Expressions defined for parameters of this layer
     *
     * @return Expressions defined for parameters of this layer
     */
    Map<String, VectorStyleExpression> getParameterExpressions();

    /**
     * Load the layer from its JSON source
     *
     * @param jsonObj the JSON source
     * @throws MapBoxStyleException if there's an error parsing the JSON source
     */
    void parse(JSONObject jsonObj) throws MapBoxStyleException;

    /**
     * Load the subset of the layer defined in the JSON <tt>layout</tt>
     *
     * @param layout the JSON source
     * @throws MapBoxStyleException if there's an error parsing the JSON source
     */
    void parseLayout(JSONObject layout) throws MapBoxStyleException;

    /**
     * Load the subset of the layer defined in the JSON <tt>paint</tt>
     *
     * @param paint the JSON source
     * @throws MapBoxStyleException if there's an error parsing the JSON source
     */
    void parsePaint(JSONObject paint) throws MapBoxStyleException;

}
