/*
 * Extends the feature OpenAPI client with the OGC Tiles operations. execute matches an operation's
 * path template and HTTP method against a fixed set of tile routes, runs it against the given
 * server, and turns JSON payloads into CollectionInfo, Collections, StyleMetadata,
 * FeatureCollection or TileMatrixSet objects, handing any unmatched operation to FeatureAPI. The
 * public helpers look up a path in the loaded document, fill its parameters with setParameter and
 * execute it against the selected server. Tile matrix sets fetched by identifier or through
 * tiling-scheme links go into one map that the getTileMatrixSets overloads share, so later lookups
 * reuse them.
 */
package net.dorroria.ccps.openapi.ogc.tiles;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpContent;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.ccps.openapi.OperationResponse;
import net.dorroria.ccps.openapi.ogc.common.Collections;
import net.dorroria.ccps.openapi.ogc.common.FeatureCollection;
import net.dorroria.ccps.openapi.ogc.common.Link;
import net.dorroria.ccps.openapi.ogc.feature.FeatureAPI;
import net.dorroria.ccps.openapi.ogc.style.StyleMetadata;
import net.dorroria.ccps.openapi.v3.OperationObject;
import net.dorroria.ccps.openapi.v3.PathItemObject;
import net.dorroria.ccps.openapi.v3.ServerObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class encapsulates the OpenAPI definitions required to implement the
 * OGC Tiles services.
 */
public class TilesAPI extends FeatureAPI {
	private static final Logger LOG = LoggerFactory.getLogger();
	/**
	 * Cache of tile matrix sets shared by the getTileMatrixSets overloads. The tiling-scheme link
	 * overload keys entries by the set's own identifier, while the link-list overload keys them by
	 * the link's tile matrix set string. Nothing shown here removes entries.
	 */
	private Map<String, TileMatrixSet> globalMatrixSets = new HashMap<String, TileMatrixSet>();

	/**
	 * Public constructor.
	 * 
	 * @param api A JSONObject containing the JSON OpenAPI Document
	 */
	public TilesAPI(JSONObject api) {
		super(api);
	}

	@Override
	public OperationResponse execute(OperationObject operation, ServerObject server) {
		// Each test compares the operation's path template with a literal, ignoring case, so the
		// operation must carry the template from the document, placeholders included, not a
		// filled-in URL. A matching path with a method other than GET skips the remaining
		// branches.
		if (operation.getPathItem().getPath().equalsIgnoreCase("/collections")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getCollections(operation, server);
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getCollection(operation, server);
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/tileMatrixSets")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getTileMatrixSets(operation, server);
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/tileMatrixSets/{tileMatrixSetId}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getTileMatrixSet(operation, server);
			}
		} else if (operation.getPathItem().getPath()
				.equalsIgnoreCase("/tiles/{tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getTile(operation, server);
			}
		} else if (operation.getPathItem().getPath()
				.equalsIgnoreCase("/collections/{collectionId}/tiles/{tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getCollectionTile(operation, server);
			}
		} else if (operation.getPathItem().getPath()
				.equalsIgnoreCase("/collections/{collectionId}/map/{styleId}/tiles/{tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getStyledCollectionTile(operation, server);
			}
		} else if (operation.getPathItem().getPath()
				.equalsIgnoreCase("/tiles/{tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol}/info")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getTileInfo(operation, server);
			}
		} else if (operation.getPathItem().getPath()
				.equalsIgnoreCase("/collections/{collectionId}/tiles/{tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol}/info")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getCollectionTileInfo(operation, server);
			}
		} else if (operation.getPathItem().getPath()
				.equalsIgnoreCase("/collections/{collectionId}/map/{styleId}/tiles/{tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol}/info")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getStyledCollectionTileInfo(operation, server);
			}
		}else if (operation.getPathItem().getPath()
				.equalsIgnoreCase("/map/info")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getFeatureInfo(operation, server);
			}
		}else if (operation.getPathItem().getPath()
				.equalsIgnoreCase("/collections/{collectionId}/map/{styleId}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getCollectionMap(operation, server);
			}
		}else if (operation.getPathItem().getPath()
				.equalsIgnoreCase("/tiles/{tileMatrixSetId}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getMultiTiles(operation, server);
			}
		}else if (operation.getPathItem().getPath()
				.equalsIgnoreCase("/collections/{collectionId}/tiles/{styleId}{tileMatrixSetId}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getCollectionMultiTiles(operation, server);
			}
		}

		// Reached for every path not listed above and for non-GET methods on the listed paths, so
		// FeatureAPI handles them.
		return super.execute(operation, server);
	}

	/**
	 * Return the collection information for an available map layer.
	 * 
	 * This uses the Get Collection API call.
	 **/
	private OperationResponse getCollection(OperationObject operation, ServerObject server) {
		// The payload is turned into text with toString and parsed as a CollectionInfo; a null
		// response or null payload is returned unchanged.
		OperationResponse response = operation.execute(server);
		if (response != null && response.getResponse() != null) {
			String collectionJSON = response.getResponse().toString();
			if (collectionJSON != null) {
				response.setResponse(new CollectionInfo(collectionJSON));
			}
		}
		return response;
	}
	
	
	/**
	 * Return the Collections information for the tiles.
	 * 
	 * This uses the Get Collections API call.
	 */
	private OperationResponse getCollections(OperationObject operation, ServerObject server){
		// Same pattern as getCollection, but the payload text becomes a Collections object.
		OperationResponse response  = operation.execute(server);
		if (response!= null && response.getResponse()!= null) {
			String collectionJSON = response.getResponse().toString();
			response.setResponse(new Collections(collectionJSON));
		}
		return response;
	}
	
	private OperationResponse getCollectionMultiTiles(OperationObject operation, ServerObject server){
		// The response is returned exactly as operation.execute produced it; no conversion is
		// applied.
		OperationResponse response  = operation.execute(server);
		if (response!= null && response.getResponse()!= null) {
		}
		return response;
	}
	
	private OperationResponse getMultiTiles(OperationObject operation, ServerObject server){
		// The response is returned exactly as operation.execute produced it.
		OperationResponse response  = operation.execute(server);
		if (response!= null && response.getResponse()!= null) {
		}
		return response;
	}
	
	
	/**
	 * The response is returned exactly as operation.execute produced it.
	 */
	private OperationResponse getCollectionMap(OperationObject operation, ServerObject server){
		OperationResponse response  = operation.execute(server);
		if (response!= null && response.getResponse()!= null) {
		}
		return response;
	}
	
	private OperationResponse getFeatureInfo(OperationObject operation, ServerObject server){
		// The info payload text is wrapped in a StyleMetadata with null as its first constructor
		// argument.
		OperationResponse response  = operation.execute(server);
		if (response!= null && response.getResponse()!= null) {
			String metadata = response.getResponse().toString();
			response.setResponse(new StyleMetadata(null, metadata));			
		}
		return response;
		
	}

	/**
	 * Converted the same way as getFeatureInfo: payload text wrapped in StyleMetadata with a null
	 * first argument.
	 */
	private OperationResponse getStyledCollectionTileInfo(OperationObject operation, ServerObject server){
		OperationResponse response  = operation.execute(server);
		if (response!= null && response.getResponse()!= null) {
			String metadata = response.getResponse().toString();
			response.setResponse(new StyleMetadata(null, metadata));			
		}
		return response;
	}

	private OperationResponse getCollectionTileInfo(OperationObject operation, ServerObject server){
		// The info payload text is parsed into a FeatureCollection rather than StyleMetadata.
		OperationResponse response  = operation.execute(server);
		if (response!= null && response.getResponse()!= null) {
			String featureJSON = response.getResponse().toString();
			response.setResponse(new FeatureCollection(featureJSON));		
		}
		return response;

	}
	
	/**
	 * Looks up the collection tile info path, sets its path and query parameters, and executes it
	 * against the selected server instead of a caller-supplied one. Returns a FeatureCollection,
	 * or null when the document lacks the path or its GET operation, or when no payload comes
	 * back.
	 */
	public Object getCollectionTileInfo(String collectionId, String tileMatrixSetId, String tileMatrix, int tileRow, int tileCol, int i, int j, String infoTemplate, String datetime) {
		PathItemObject path = getPath("/collections/{collectionId}/tiles/{tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol}/info");
		if (path != null && path.getGet() != null) {
			OperationObject operation = path.getGet();
			setParameter("collectionId", operation, collectionId);
			setParameter("tileMatrixSetId", operation, tileMatrixSetId);				
			setParameter("tileMatrix", operation, tileMatrix);		
			// The int arguments are sent as decimal strings, so tileRow 12 becomes "12"; the same
			// conversion applies to tileCol, i and j.
			setParameter("tileRow", operation, tileRow+"");
			setParameter("tileCol", operation, tileCol+"");
			setParameter("i", operation, i+"");
			setParameter("j", operation, j+"");
			setParameter("infoTemplate", operation, infoTemplate);
			setParameter("datetime", operation, datetime);
			
			OperationResponse response = operation.execute(getSelectedServer());
			if (response != null && response.getResponse() != null) {
				return new FeatureCollection(response.getResponse().toString());
			}
		}

		return null;
	}
	
	
	private OperationResponse getTileInfo(OperationObject operation, ServerObject server){
		OperationResponse response  = operation.execute(server);
		if (response!= null && response.getResponse()!= null) {
			String metadata = response.getResponse().toString();
			response.setResponse(new StyleMetadata(null, metadata));			
		}
		return response;
	}
	
	
	private OperationResponse getStyledCollectionTile(OperationObject operation, ServerObject server){
		OperationResponse response  = operation.execute(server);
		if (response!= null && response.getResponse()!= null) {
	
		}
		return response;
	}
	
	/**
	 * Fills the styled tile path, including styleId, and returns the raw payload object without
	 * wrapping it. Returns null when the path or GET operation is missing or no payload arrives.
	 */
	public Object getStyledCollectionTile(String collectionId, String styleId, String tileMatrixSetId, String tileMatrix, int tileRow, int tileCol, String datetime) {
		PathItemObject path = getPath("/collections/{collectionId}/map/{styleId}/tiles/{tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol}");
		if (path != null && path.getGet() != null) {
			OperationObject operation = path.getGet();
			setParameter("collectionId", operation, collectionId);
			setParameter("styleId", operation, styleId);								
			setParameter("tileMatrixSetId", operation, tileMatrixSetId);				
			setParameter("tileMatrix", operation, tileMatrix);		
			setParameter("tileRow", operation, tileRow+"");
			setParameter("tileCol", operation, tileCol+"");
			setParameter("datetime", operation, datetime);
			OperationResponse response = operation.execute(getSelectedServer());
			if (response != null && response.getResponse() != null) {
				return response.getResponse();
			}
		}
		
		return null;
	}

	private OperationResponse getCollectionTile(OperationObject operation, ServerObject server){
		OperationResponse response  = operation.execute(server);
		if (response!= null && response.getResponse()!= null) {
		
		}
		return response;
	}
	
	/**
	 * Same flow as getStyledCollectionTile, without a style: the raw payload is returned, or null
	 * when the path is missing or nothing arrives.
	 */
	public Object getCollectionTile(String collectionId, String tileMatrixSetId, String tileMatrix, int tileRow, int tileCol, String datetime) {
		PathItemObject path = getPath("/collections/{collectionId}/tiles/{tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol}");
		if (path != null && path.getGet() != null) {
			OperationObject operation = path.getGet();
			setParameter("collectionId", operation, collectionId);
			setParameter("tileMatrixSetId", operation, tileMatrixSetId);				
			setParameter("tileMatrix", operation, tileMatrix);		
			setParameter("tileRow", operation, tileRow+"");
			setParameter("tileCol", operation, tileCol+"");
			setParameter("datetime", operation, datetime);
			OperationResponse response = operation.execute(getSelectedServer());
			if (response != null && response.getResponse() != null) {
				return response.getResponse();
			}
		}
		
		return null;
	}
	
	
	private OperationResponse getTile(OperationObject operation, ServerObject server){
		OperationResponse response  = operation.execute(server);
		if (response!= null && response.getResponse()!= null) {
		
		}
		return response;
	}
	
	
	public Object getTile(String collectionId, String tileMatrixSetId, String tileMatrix, int tileRow, int tileCol, String datetime) {
		// Only the tile matrix set, matrix, row, column and datetime are set, because this path
		// template has no collectionId placeholder.
		PathItemObject path = getPath("/tiles/{tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol}");
		if (path != null && path.getGet() != null) {
			OperationObject operation = path.getGet();
			setParameter("tileMatrixSetId", operation, tileMatrixSetId);				
			setParameter("tileMatrix", operation, tileMatrix);		
			setParameter("tileRow", operation, tileRow+"");
			setParameter("tileCol", operation, tileCol+"");
			setParameter("datetime", operation, datetime);
			OperationResponse response = operation.execute(getSelectedServer());
			if (response != null && response.getResponse() != null) {
				return response.getResponse();
			}
		}
		
		return null;
	}

	/**
	 * Execute the get tileMatrixSet operation.
	 * 
	 *  /tileMatrixSets/{tileMatrixSetId}
	 */
	private OperationResponse getTileMatrixSet(OperationObject operation, ServerObject server) {
		// Parses the payload text as a single TileMatrixSet definition.
		OperationResponse response = operation.execute(server);
		if (response != null && response.getResponse() != null) {
			String tms = response.getResponse().toString();
			response.setResponse(new TileMatrixSet(tms));
		}
		return response;
	}

	/**
	 * This method executes a getTileMatrixSet request by querying the Tile
	 * /tileMatrixSets/{tileMatrixSetId} call, or fetches the given URL directly
	 * when the id is an absolute http(s) address.
	 * 
	 * @param tileMatrixSetId The tileMatrixSetId for this retrieval.
	 * @return A TileMatrixSet object with tile matrix definitions.
	 */
	public TileMatrixSet getTileMatrixSet(String tileMatrixSetId) {
		// The prefix test accepts both http and https ids and sends them straight to HttpClient;
		// any other id is treated as a path parameter. A null id throws NullPointerException at
		// this call.
		if (tileMatrixSetId.startsWith("http")) {

			//doGet a remote request
		    String url = tileMatrixSetId + "?f=json";
		    try {
					HttpContent response = HttpClient.doGet(url, false, null);
	
					// No response or no content gives null. Client and I/O errors are logged and
					// also give null, so callers see one failure value.
					if (response==null || response.getContent()==null) {
						return null;
					}
	
					return new TileMatrixSet(response.getContent().toString());
		    
		    } catch (HttpClientException | IOException e) {
					LOG.error(TilesAPI.class, "Unable to retrieve tile matrix set information.", e);
					return null;
			}
		}else {

			PathItemObject path = getPath("/tileMatrixSets/{tileMatrixSetId}");
			if (path != null && path.getGet() != null) {
				OperationObject operation = path.getGet();
				// Sets the id as a path parameter and adds the query parameter f=json, which asks
				// the OGC API server for the JSON form of the definition.
				setParameter("tileMatrixSetId", operation, tileMatrixSetId, false);
				setParameter("f", operation, "json", true, true);
				OperationResponse response = operation.execute(getSelectedServer());
				// Null is returned when the document has no such path or GET operation, or the
				// server returns no payload.
				if (response != null && response.getResponse() != null) {
					String tileMatrixSetJSON = response.getResponse().toString();
					return new TileMatrixSet(tileMatrixSetJSON);
				}
			}
	
			return null;
		}
	}

	/**
	 * Execute the get tile matrices operation.
	 */
	private OperationResponse getTileMatrixSets(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		if (response != null && response.getResponse() != null) {
			String tileMatrixSetsJSON = response.getResponse().toString();
			// The payload text is converted by parseTileMatrixSets, and its result replaces the
			// response payload.
			response.setResponse(parseTileMatrixSets(tileMatrixSetsJSON));
		}
		return response;
	}

	/**
	 * This method executes a getTileMatrixSets request by querying the Tile /tileMatrixSets call.
	 * 
	 * @return A collection of TileMatrixSet objects with tile matrix definitions.
	 */
	public Object getTileMatrixSets() {
		// Runs the tile matrix set listing against the selected server and returns what
		// parseTileMatrixSets produces, or null when the path is missing or nothing arrives.
		PathItemObject path = getPath("/tileMatrixSets");
		if (path != null && path.getGet() != null) {
			OperationObject operation = path.getGet();
			OperationResponse response = operation.execute(getSelectedServer());
			if (response != null && response.getResponse() != null) {
				String tileMatrixSetsJSON = response.getResponse().toString();
				return parseTileMatrixSets(tileMatrixSetsJSON);
			}
		}
		return null;
	}
	
	public Collection<TileMatrixSet> getTileMatrixSets(CollectionInfo layerInfo){
		// Follows the layer's tilingSchemes JSON link only while the cache is empty. After any set
		// is cached, by this or another overload, the layer's links are not read and every cached
		// set is returned, including sets loaded for other layers. layerInfo must be non-null when
		// the cache is empty.
		if (globalMatrixSets==null || globalMatrixSets.isEmpty()) {
			Link tileMatrixLink = getLink("tilingSchemes", "application/json", layerInfo.getLinks());
			if (tileMatrixLink !=null) {
				// The returned list is not used; this call matters only because it fills
				// globalMatrixSets.
				getTileMatrixSets(tileMatrixLink);
			}
		}
		
		// Returns the map's live values view. It is empty when no tilingSchemes link exists or the
		// fetch failed.
		return globalMatrixSets.values();		
	}
	
	/**
	 * Follow a tiling schemes link, then request each JSON tiling scheme it lists and
	 * parse it into a TileMatrixSet. Every set found is also cached by its identifier.
	 * 
	 * @param tileMatrixLink The link to the tiling schemes list
	 * @return A list of TileMatrixSet information, or null on failure.
	 */
	private List<TileMatrixSet> getTileMatrixSets(Link tileMatrixLink) {

		/**
		 * The links hold only a path, so the request URL is built from the scheme
		 * and authority of the selected server followed by the link's href.
		 */
		String server = getSelectedServer().getUrl();
		
		try {
			// Only the scheme and authority of the server URL are used below, so any path on the
			// server URL is dropped and each href must be a path from the server root.
			URI uri = new URI(server);
			
			//construct an absolute URI based on partial components
			String request = uri.getScheme() +"://" + uri.getAuthority() + tileMatrixLink.getHref() ;
			
			//Retrieve the JSON listing the tiling schemes
			HttpContent response = HttpClient.doGet(request);
			
			// A null response or content throws NullPointerException here. A missing tilingSchemes
			// or links array, or a missing rel or type key, throws JSONException from org.json.
			// Neither exception is in the catch clause, so both propagate to the caller.
			JSONObject matrixLinks = new JSONObject(response.getContent().toString());
					
			//Generate a list of tiling matrix sets to return.
			JSONArray matricies = matrixLinks.getJSONArray("tilingSchemes");
			List<TileMatrixSet> matrixSets = new ArrayList<TileMatrixSet>();
			for (int i=0; i < matricies.length(); i++) {
				JSONObject matrix = matricies.getJSONObject(i);
				JSONArray links = matrix.getJSONArray("links");
				for (int j=0; j < links.length(); j++) {
					JSONObject link = links.getJSONObject(j);
					// A link is followed only when both rel is tilingScheme and type is
					// application/json, compared case-insensitively; a scheme can list several
					// qualifying links, and each is fetched.
					if ("tilingScheme".equalsIgnoreCase(link.getString("rel")) && "application/json".equalsIgnoreCase(link.getString("type"))) {
						//generate a request to get the tile matrix definition
						request =  uri.getScheme() +"://" + uri.getAuthority() + link.getString("href") ;
						response = HttpClient.doGet(request);
						TileMatrixSet tms = new TileMatrixSet(response.getContent().toString());
						matrixSets.add(tms);
						// When two definitions share an identifier, the later one replaces the
						// earlier in the cache, but both stay in the returned list.
						globalMatrixSets.put(tms.getIdentifier(), tms);
					}
				}
			}
			
			return matrixSets;
		}catch(URISyntaxException | HttpClientException |IOException e) {
			LOG.error(TilesAPI.class, "Unable to retrieve tile matrix information from the url "+ tileMatrixLink.getHref(), e); 
		}
		return null;
	}
	
	/**
	 * Resolves each link's tile matrix set from the cache or through getTileMatrixSet(String),
	 * which handles both absolute URLs and plain ids. A set that fails to load adds a null entry
	 * to the list and is not cached, so the next call tries it again. A null list gives an empty
	 * result.
	 */
	public List<TileMatrixSet> getTileMatrixSets(List<TileMatrixSetLink> tileMatrixSetLinks){
		//Resolve each linked tile matrix set, from the cache when already known.
		List<TileMatrixSet> tmss = new ArrayList<TileMatrixSet>();
		if (tileMatrixSetLinks !=null) {
			for (TileMatrixSetLink link: tileMatrixSetLinks) {
				if (globalMatrixSets.containsKey(link.getTileMatrixSet())) {
					tmss.add(globalMatrixSets.get(link.getTileMatrixSet()));
				}else {
					TileMatrixSet tms = getTileMatrixSet(link.getTileMatrixSet());
					if (tms!=null) {
						globalMatrixSets.put(link.getTileMatrixSet(), tms);
					}
					tmss.add(tms);
				}
			}
		}
		return tmss;
	}
}
