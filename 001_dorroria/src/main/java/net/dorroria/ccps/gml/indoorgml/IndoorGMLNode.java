/*
 * Represents a navigation graph node with an id, the id of its dual cell space, a position, its
 * incident edges and two scores that callers can store. The node never computes those scores
 * itself.
 */
package net.dorroria.ccps.gml.indoorgml;

import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

public class IndoorGMLNode {

    private String _id;
    private String _dualityCellSpaceId;
    private Point _geometryPosition;
    private List<IndoorGMLEdge> _connections;
    /**
     * Both scores start at 0 and change only through their setters.
     */
    private double heuristic_Score = 0;
    private double travel_Score = 0;

    public IndoorGMLNode(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    public String getDualityCellSpaceId() {
        return _dualityCellSpaceId;
    }

    public void setDualityCellSpaceId(String dualityCellSpaceId) {
        _dualityCellSpaceId = dualityCellSpaceId;
    }

    public Point getGeometryPosition() {
        return _geometryPosition;
    }

    public void setGeometryPosition(Point geometryPosition) {
        _geometryPosition = geometryPosition;
    }

    /**
     * Returns the list passed to setConnections, or null before that call.
     */
    public List<IndoorGMLEdge> getConnections() {
        return _connections;
    }

    public IndoorGMLEdge getConnectionByName(String secondNodeId) {
        // Edges match in either direction: from node A, searching for B finds an edge stored as
        // A-B or as B-A. Null connections or no match yield null.
        if (_connections != null) {
            for (IndoorGMLEdge connection : _connections) {
                if (connection.getFirstNodeId().equals(_id) && connection.getSecondNodeId().equals
                        (secondNodeId)) {
                    return connection;
                } else if (connection.getFirstNodeId().equals(secondNodeId)
                        && connection.getSecondNodeId().equals(_id)) {
                    return connection;
                }
            }
        }
        return null;
    }

    /**
     * Stores the given list itself, so later changes by the caller show through getConnections.
     */
    public void setConnections(List<IndoorGMLEdge> connections) {
        _connections = connections;
    }

    public double getHeuristic_score() {
        return heuristic_Score;
    }

    public void setHeuristic_score(double heuristic_Score) {
        this.heuristic_Score = heuristic_Score;
    }

    public double getTravelScore() {
        return travel_Score;
    }

    public void setTravelScore(double travel_Score) {
        this.travel_Score = travel_Score;
    }
}
