/*
 * Represents a graph edge between two node ids, with optional line geometry, a weight and
 * free-form attributes. Path code can ask for the node on the far side through getNeighborId and
 * for the edge's length from its geometry through getTransitionLength.
 */
package net.dorroria.ccps.gml.indoorgml;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.gml.navigation.GMLException;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

public class IndoorGMLEdge {

    private String _id;
    private String _firstNodeId;
    private String _secondNodeId;
    private LineString _geometry;
    /**
     * Defaults to 0.0 until setWeight is called.
     */
    private double _weight;
    private Map<String, Object> _attributes;

    public IndoorGMLEdge(String id, String firstNodeId, String secondNodeId) {
        _id = id;
        _firstNodeId = firstNodeId;
        _secondNodeId = secondNodeId;
    }

    /**
     * Leaves the id and both node ids null, so they must be set through the setters before
     * IndoorGMLNode.getConnectionByName inspects this edge.
     */
    public IndoorGMLEdge(LineString geometry) {
        _geometry = geometry;
    }

    public String getId() {
        return _id;
    }

    public String getFirstNodeId() {
        return _firstNodeId;
    }

    public String getSecondNodeId() {
        return _secondNodeId;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setFirstNodeId(String firstNodeId) {
        _firstNodeId = firstNodeId;
    }

    public void setSecondNodeId(String secondNodeId) {
        _secondNodeId = secondNodeId;
    }

    public void setGeometryPos(List<Point> points) {
        // A null or empty list leaves the current geometry unchanged; otherwise the SRS is taken
        // from the first point.
        if (points != null && !points.isEmpty()) {
            LineString geometry = new LineString(points.get(0).getSrs(), points);
            _geometry = geometry;
        }
    }

    public LineString getGeometryPos() {
        return _geometry;
    }

    public void setWeight(double weight) {
        this._weight = weight;
    }

    public double getWeight() {
        return _weight;
    }

    public void addAttribute(String key, Object value) {
        if (_attributes == null) {
            _attributes = new HashMap<>();
        }
        _attributes.put(key, value);
    }

    public Object getAttribute(String key) throws GMLException {
        // Throws until addAttribute has been called at least once; after that, a missing key
        // returns null.
        if (_attributes == null) {
            throw new GMLException("No attribute is in the edge");
        }
        if (_attributes.get(key) == null) {
            return null;
        }
        return _attributes.get(key);
    }

    public String getNeighborId(String currentNodeId) {
        // Returns the endpoint opposite currentNodeId: for an edge A-B, A gives B and B gives A,
        // while an id matching neither gives A.
        return currentNodeId.equals(_firstNodeId) ? _secondNodeId : _firstNodeId;
    }

    public double getTransitionLength() throws GMLException {
        if (_geometry == null) {
            throw new GMLException("Edge's geometry is null");
        }
        return _geometry.getPerimeterLength3D();
    }
}
