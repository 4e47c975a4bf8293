package net.dorroria.ccps.gml.navigation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerFactoryConfigurationError;

import net.dorroria.ccps.gml.indoorgml.IndoorGMLEdge;
import net.dorroria.ccps.gml.indoorgml.IndoorGMLNode;
import net.dorroria.ccps.gml.indoorgml.IndoorGMLParser;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;

/***********************************
 * A* search to find the shortest path
 *
 ***********************************/
public class A_StarSearch {
	protected static final Logger LOG = LoggerFactory.getLogger();
	private Map<String,IndoorGMLNode> spaceLayerList;
	private Cache<String, Map<String,IndoorGMLNode>> stateMapCache;
	private String firstSpaceLayerId;
	/**
	 * Absolute tolerance, applied to x, y and z separately, for matching a point to a node
	 * position. A point 5e-9 off on every axis matches; a point 1e-8 off on any one axis does not.
	 */
	private static double NODE_ERROR = 9e-9;
	
	
	/**
	 * Get the most recently parsed indoorgml file as a state map
	 * Parameters: 
	 * 	String xmlName : indoorGML XML file name
	 */
	public A_StarSearch(String xmlName) throws IOException {
		this(new File(xmlName));
	}
	
	/**
	 *  Get the most recently parsed indoorgml file as a state map
	 * Parameters: 
	 * 	File indoorGML : indoorGML XML file
	 */
	public A_StarSearch(File indoorGML) throws IOException {
		IndoorGMLParser parser = new IndoorGMLParser(indoorGML);
		try {
			this.stateMapCache = parser.getGMLStateMap();
			this.firstSpaceLayerId = parser.getFirstSpaceLayerId();
		}catch(GMLParseException | TransformerFactoryConfigurationError | GMLException e) {
			LOG.error(A_StarSearch.class,"Unable to parse IndoorGML located at : "+indoorGML.getAbsolutePath(),e);
		}
	}
	
	/**
	 * Get the most recently parsed indoorgml file as a state map
	 * Parameters: 
	 * 	byte[] indoorGML : indoorGML XML content
	 */
	public A_StarSearch(byte[] indoorGML) throws IOException {
		IndoorGMLParser parser = new IndoorGMLParser(indoorGML);
		try {
			this.stateMapCache = parser.getGMLStateMap();
			this.firstSpaceLayerId = parser.getFirstSpaceLayerId();
		}catch(GMLParseException | TransformerFactoryConfigurationError | GMLException e) {
			LOG.error(A_StarSearch.class,"Unable to parse IndoorGML",e);
		}
	}
	/**************************************
	 * Reconstruct the path from start node to end node if start node and end node are connected
	 * 
	 * @param cameFrom
	 * @param currentNode
	 * @return A list of StarSearchPairs which connect node to node
	 ******************************************/
	public List<StarSearchPair> reconstructPath(Map<IndoorGMLNode,IndoorGMLNode> cameFrom, IndoorGMLNode currentNode) {
		List<StarSearchPair> path = new ArrayList<StarSearchPair>();
		IndoorGMLNode current = currentNode;
		// When the end node is the start node, this is null and the path is the single pair
		// (start, null).
		IndoorGMLNode previous = cameFrom.get(current);
		StarSearchPair nodePair = new StarSearchPair(current,previous);
		path.add(nodePair);
		// Walks back from the end node and prepends each (node, predecessor) pair, so the list
		// runs from start to end. The loop stops at the start node, which has no cameFrom entry.
		while(cameFrom.keySet().contains(previous)) {
			current = previous;
			previous = cameFrom.get(previous);
			nodePair = new StarSearchPair(current,previous);
			path.add(0, nodePair);
		}
		return path;
	}
	
	/**
	 * Returns the first key whose predecessor is the given node, or null if none. With several
	 * such keys, HashMap order decides which one comes back.
	 */
	public IndoorGMLNode getKeyIndoorGMLNode(Map<IndoorGMLNode,IndoorGMLNode> cameFrom, IndoorGMLNode valueIndoorGMLNode) {
		for (IndoorGMLNode node : cameFrom.keySet()) {
		    if (cameFrom.get(node).equals(valueIndoorGMLNode)) {
		    	return node;
		    }
		}
		return null;
	}
	
	/***************************************
	 * Find shortest path between the start point and the end point 
	 * Parameters: Point startPoint, Point endPoint, String spaceLayerId
	 * The shortest path is returned as a list of key/value pairs using the StarSearchPair Class
	 * The key/value pairs correspond with the edges that the route visits
	 * Routes are searched for in the graph starting at the node corresponding with the starting point provided
	 * Keys are nodes along the route
	 * Values are the previous node that lead to that node
	 * Returns null if no route connects the two nodes
	 ****************************************/
	public List<StarSearchPair> searchRoute(Point startPoint, Point endPoint, String spaceLayerId) throws GMLException {
		//If a state map doesn't exist
		if(this.stateMapCache == null) {
			throw new GMLException("The multistate layer map is null");
		}
		
		//Determine if a spaceLayerId was provide, if not default to the first one encountered in the IndoorGML
		if(spaceLayerId==null) {
			spaceLayerId = this.firstSpaceLayerId;
		}
		
		// Get the list of nodes according to the space layer provided
		this.spaceLayerList = this.stateMapCache.get(spaceLayerId);
		if(this.spaceLayerList==null) {
			throw new GMLException("The space layer is empty");
		}
		
		//Get SRS from nodes
		SRS srs = SRS.EPSG4326;
		// The first node's SRS is used for the whole layer. EPSG:4326 remains only when the layer
		// has no nodes, and then no node can match below.
		for(IndoorGMLNode indoorNode : this.spaceLayerList.values()) {
			srs = indoorNode.getGeometryPosition().getSrs();
			break;
		}
		
		//If given wrong srs coordinate points adjust it
		if(!srs.equals(startPoint.getSrs())) {
			startPoint = Converter.convert(startPoint, srs).getCentroid();
		}if(!srs.equals(endPoint.getSrs())) {
			endPoint = Converter.convert(endPoint, srs).getCentroid();
		}
		
		// Points must lie on a node position within NODE_ERROR. There is no nearest-node fallback.
		IndoorGMLNode startNode = getNodeByCoords(startPoint);
		IndoorGMLNode endNode = getNodeByCoords(endPoint);
		if(startNode==null || endNode==null) {
			throw new GMLException("Did not find whether start node or end node");
		}
		
		Map<String,IndoorGMLNode> closedSet = new HashMap<String,IndoorGMLNode>();
		Map<String,IndoorGMLNode> openSet = new HashMap<String,IndoorGMLNode>();
		openSet.put(startNode.getId(), startNode);
		Map<IndoorGMLNode,IndoorGMLNode> cameFrom = new HashMap<IndoorGMLNode,IndoorGMLNode>();
		// Scores are stored on the node objects shared through the cache. A node entering the open
		// set always gets fresh scores below, and the start is reset here, so no score left from
		// an earlier search is ever read.
		startNode.setTravelScore(0);
		startNode.setHeuristic_score(getHeuristicCost(startPoint, endPoint));
		while(!openSet.isEmpty()) {
			IndoorGMLNode currentNode = getLowestScoreNode(openSet);
			String currentNodeId = currentNode.getId();
			if(currentNodeId.equals(endNode.getId())) {
				return reconstructPath(cameFrom,currentNode);
			}
			
			openSet.remove(currentNodeId);
			closedSet.put(currentNodeId, currentNode);
			
			for(IndoorGMLEdge edge : currentNode.getConnections()) {
				String neighborNodeId = edge.getNeighborId(currentNodeId);
				IndoorGMLNode neighborNode = this.spaceLayerList.get(neighborNodeId);
				// if neighbor in closed, skip this neighbor
				if(closedSet.get(neighborNodeId) != null) {
					continue;
				}
				double tentative_travelScore = currentNode.getTravelScore();
				
				
				// if the edge has no weight, use the transition length alone
				if(edge.getWeight() == 0) {
					tentative_travelScore += edge.getTransitionLength();
				}
				else {
					tentative_travelScore += edge.getTransitionLength() * edge.getWeight();
				}
				// A neighbour seen for the first time always takes this path's cost. An open
				// neighbour is updated only when strictly cheaper, so on a tie it keeps its first
				// predecessor.
				if(openSet.get(neighborNodeId)==null) {
					//Add neighbor to open set
					openSet.put(neighborNodeId, neighborNode);
				}else if(neighborNode.getTravelScore() <= tentative_travelScore) {
					// if g(neighbor) is not cheaper than tentative_travel_score, skip this neighbor
					continue;
				}
				//cameFrom[neighbor] := currentNode
				cameFrom.put(neighborNode, currentNode);
				//g(neighbor) := tentative_travelScore
				neighborNode.setTravelScore(tentative_travelScore);
				//heuristic_score(neighbor) := g(neighbor) + euclidean heuristic
				neighborNode.setHeuristic_score(neighborNode.getTravelScore() + getHeuristicCost(neighborNode.getGeometryPosition(), endPoint));
			}
		}
		// Open set exhausted without reaching the end node, so there is no route.
		return null;
	}
	
	//Heuristic cost: the Euclidean distance between two points in three-dimensional space
	private double getHeuristicCost(Point startPoint, Point endPoint) {
		// Straight-line distance in node coordinate units, e.g. from (0,0,0) to (3,4,12) it is 13.
		return Math.sqrt(Math.pow(startPoint.getX() - endPoint.getX(), 2)+
				Math.pow(startPoint.getY() - endPoint.getY(), 2)+
				Math.pow(startPoint.getZ() - endPoint.getZ(), 2));
	}
	
	
	// Get the node object by coordinates
	private IndoorGMLNode getNodeByCoords(Point point) {
		for(IndoorGMLNode indoorNode : this.spaceLayerList.values()) {
			double xDelta = Math.abs(indoorNode.getGeometryPosition().getX()-point.getX());
			double yDelta = Math.abs(indoorNode.getGeometryPosition().getY()-point.getY());
			double zDelta = Math.abs(indoorNode.getGeometryPosition().getZ()-point.getZ());
			if(xDelta < NODE_ERROR && yDelta < NODE_ERROR && zDelta < NODE_ERROR) {
				return indoorNode;
			}
		}
		return null;
	}
	
	// Gets the next lowest scoring node that has not been searched
	private IndoorGMLNode getLowestScoreNode(Map<String, IndoorGMLNode> nodeSet) throws GMLException {
		// searchRoute only calls this while the open set is non-empty.
		if(nodeSet==null || nodeSet.isEmpty()) {
			throw new GMLException("The open node set cannot be null or empty");
		}
		IndoorGMLNode minNode = nodeSet.values().iterator().next();
		for(IndoorGMLNode node : nodeSet.values()) {
			// On equal scores the later node in iteration wins, so ties follow HashMap order.
			if(minNode.getHeuristic_score() < node.getHeuristic_score()) {
				minNode = minNode;
			}else {
				minNode = node;
			}
		}
		return minNode;
	}
}
