/*
 * Exposes an OGC service described by an OpenAPI document as typed Java objects. execute routes
 * each operation by its path template and HTTP method to a private handler. The handler runs the
 * operation against the given server and swaps the raw response body for a parsed object such as a
 * FeatureCollection, TileMatrixSet, StyleMetadata, OGCImage or Property list. Public methods do
 * the same for scripts: they look up a path with getPath, set parameter values and request bodies
 * on its OperationObject, execute against getSelectedServer, and parse the result. Two maps hold
 * parsed tile matrix sets and style packages between calls. Style and image changes notify the
 * layer stored in Global under "SelectedLayer" when it is a WMTSOverlay.
 */
package net.dorroria.ccps.openapi.ogc;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.VectorStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.vectortiles.VectorTile;
import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpContent;
import net.dorroria.ccps.http.HttpHeader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;
import net.dorroria.ccps.openapi.OperationResponse;
import net.dorroria.ccps.openapi.ogc.common.Collections;
import net.dorroria.ccps.openapi.ogc.common.Feature;
import net.dorroria.ccps.openapi.ogc.common.FeatureCollection;
import net.dorroria.ccps.openapi.ogc.common.Link;
import net.dorroria.ccps.openapi.ogc.common.Queryable;
import net.dorroria.ccps.openapi.ogc.coverage.cis.RangeType;
import net.dorroria.ccps.openapi.ogc.image.ImageAPI;
import net.dorroria.ccps.openapi.ogc.image.OGCImage;
import net.dorroria.ccps.openapi.ogc.image.Property;
import net.dorroria.ccps.openapi.ogc.style.ResourceSet;
import net.dorroria.ccps.openapi.ogc.style.StyleAPI;
import net.dorroria.ccps.openapi.ogc.style.StyleMetadata;
import net.dorroria.ccps.openapi.ogc.style.StyleSet;
import net.dorroria.ccps.openapi.ogc.tiles.CollectionInfo;
import net.dorroria.ccps.openapi.ogc.tiles.TileMatrixSetLink;
import net.dorroria.ccps.openapi.ogc.tiles.TilesAPI;
import net.dorroria.ccps.openapi.stac.collection.StacCollection;
import net.dorroria.ccps.openapi.v3.OperationObject;
import net.dorroria.ccps.openapi.v3.ParameterObject;
import net.dorroria.ccps.openapi.v3.PathItemObject;
import net.dorroria.ccps.openapi.v3.RequestBodyObject;
import net.dorroria.ccps.openapi.v3.ServerObject;
import net.dorroria.ccps.script.Global;

import org.json.JSONArray;
import org.json.JSONObject;

public class OGCOpenAPI extends OGCAPI {
	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Tile matrix sets keyed by the identifier each parsed set reports. getTileMatrixSets(List)
	 * and the private link crawl fill it, and getTileMatrixSets(CollectionInfo) reads it. Nothing
	 * in this class removes entries.
	 */
	private Map<String, TileMatrixSet> globalMatrixSets = new HashMap<>();

	/**
	 * Parsed style packages keyed by the styleId that getStylePackage was asked for. Entries are
	 * only added here, so updateStyle and deleteStyle leave a previously fetched package in place,
	 * and getStylePackage returns it without contacting the server.
	 */
	private Map<String, VectorStylePackage> styles = new HashMap<>();

	/**
	 * The OpenAPI JSON is handed unchanged to OGCAPI, which provides getPath, getSelectedServer,
	 * setParameter and the other shared helpers used below.
	 */
	public OGCOpenAPI(JSONObject api) {
		super(api);
	}

	/**
	 * Matches the operation's path template text, not the concrete request URL, with
	 * equalsIgnoreCase, so a template must equal one of these strings apart from case. Four
	 * separate if-chains follow: styles, images, tiles and maps, then features. A path that
	 * matches but has an unlisted method drops through the remaining chains to super.execute. For
	 * example, DELETE on /collections/{collectionId}/images/{imageId} clears the overlay cache
	 * first and then reaches super.execute.
	 */
	@Override
	@ScriptCallable
	public OperationResponse execute(OperationObject operation, ServerObject server) {
		if (operation.getPathItem().getPath().equalsIgnoreCase("/styles")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getStyles(operation, server);
			} else if (operation.getOperationType().equalsIgnoreCase("post")) {
				// The POST goes through the superclass first, so updateStyles refreshes the
				// overlay only after the server has had the chance to store the new style.
				OperationResponse response = super.execute(operation, server);
				updateStyles();
				return response;
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/styles/{styleId}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				// asDownload is true here, so the caller receives the stylesheet text rather than
				// parsed packages.
				return getStyle(operation, server, true);
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/styles/{styleId}/metadata")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getStyleMetadata(operation, server);
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/resources")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getResources(operation, server);
			}
		}

		// This is a new if, not an else-if, so style paths that found no handler are also tested
		// against the image, tile and feature chains before reaching super.execute.
		if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/images")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getImages(operation, server);
			} else if (operation.getOperationType().equalsIgnoreCase("post")) {
				// clearCache runs after addImage returns, so the overlay drops its cached tiles
				// only once the upload and the follow-up fetch have finished.
				OperationResponse response = addImage(operation, server);
				clearCache();
				return response;
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/images/{imageId}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getImage(operation, server);
			} else if (operation.getOperationType().equalsIgnoreCase("delete")) {
				// Nothing is returned here, so the cache is cleared and control continues to
				// super.execute at the end of the method.
				clearCache();
			}
		} else if (operation.getPathItem().getPath()
			.equalsIgnoreCase("/collections/{collectionId}/images/properties")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getProperties(operation, server);
			}
		} else if (operation.getPathItem().getPath()
			.equalsIgnoreCase("/collections/{collectionId}/images/properties/{imageId}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getProperty(operation, server);
			}
		}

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
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/tiles/{tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getTile(operation, server);
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/tiles/{tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getCollectionTile(operation, server);
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/map/{styleId}/tiles/{tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getStyledCollectionTile(operation, server);
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/tiles/{tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol}/info")) {
				if (operation.getOperationType().equalsIgnoreCase("get")) {
					return getTileInfo(operation, server);
				}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/tiles/{tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol}/info")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getCollectionTileInfo(operation, server);
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/map/{styleId}/tiles/{tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol}/info")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getStyledCollectionTileInfo(operation, server);
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/map")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getMaps(operation, server);
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/map/info")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getFeatureInfo(operation, server);
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/map/{styleId}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getCollectionMap(operation, server);
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/tiles/{tileMatrixSetId}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getMultiTiles(operation, server);
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/tiles/{styleId}{tileMatrixSetId}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getCollectionMultiTiles(operation, server);
			}
		}

		if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/items")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getItems(operation, server);
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/items/{featureId}")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getItem(operation, server);
			}
		} else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/queryables")) {
			if (operation.getOperationType().equalsIgnoreCase("get")) {
				return getQueryables(operation, server);
			}
		}

		return super.execute(operation, server);
	}

	/**
	 * Replaces the body with the List of ResourceSet produced by parseResources. The body is read
	 * through toString, so it may be a String or any object whose text is the JSON.
	 */
	private OperationResponse getResources(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		
		if ((response != null) && (response.getResponse() != null)) {
			String resourcesJSON = response.getResponse().toString();
			
			Object resources = parseResources(resourcesJSON);
			
			response.setResponse(resources);
		}
		
		return response;
	}

	/**
	 * Accepts a JSON object and reads its optional "resources" array. A null argument or a missing
	 * array gives an empty list. Text that is not a JSON object makes the org.json constructor
	 * throw JSONException. For example, {"resources":[{...},{...}]} yields two ResourceSet entries
	 * in array order.
	 */
	private List<ResourceSet> parseResources(String resourcesJSON) {
		List<ResourceSet> resources = new ArrayList<>();
		if (resourcesJSON != null) {
			JSONObject resourceObj = new JSONObject(resourcesJSON);
			
			JSONArray resourceArray = resourceObj.optJSONArray("resources");
			if (resourceArray != null) {
				for (int i = 0; i < resourceArray.length(); i++) {
					resources.add( new ResourceSet(resourceArray.getJSONObject(i)));
				}
			}
		}
		
		return resources;
	}

	/**
	 * The metadata text becomes a StyleMetadata whose first constructor argument is null.
	 */
	private OperationResponse getStyleMetadata(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);

		if ((response != null) && (response.getResponse() != null)) {
			String metadata = response.getResponse().toString();
			response.setResponse(new StyleMetadata(null, metadata));
		}

		return response;
	}

	/**
	 * With asDownload true the body is replaced by its own text. Otherwise VectorStyleParser
	 * chooses a format from the response content type. If parsing throws MapBoxStyleException, the
	 * exception occurs before setResponse is called, so the error is logged and the original body
	 * is returned untouched.
	 */
	private OperationResponse getStyle(OperationObject operation, ServerObject server, boolean asDownload) {
		OperationResponse response = operation.execute(server);
		
		if ((response != null) && (response.getResponse() != null)) {
			String styleJSON = response.getResponse().toString();

			try {
				response.setResponse(asDownload ? styleJSON : VectorStyleParser.parse(response.getContentType(), styleJSON));
			} catch (MapBoxStyleException e) {
				LOG.error(StyleAPI.class, e.getMessage(), e);
			}
		}
		
		return response;
	}

	private OperationResponse getStyles(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		
		if ((response != null) && (response.getResponse() != null)) {
			String styleSetJSON = response.getResponse().toString();
			
			Object styles = parseStyles(styleSetJSON);
			
			response.setResponse(styles);
		}
		
		return response;
	}

	/**
	 * Runs the GET operation of /styles directly against the selected server. It returns null when
	 * the API has no such operation or the response has no body. Otherwise it returns the result
	 * of the inherited parseStyles.
	 */
	@Override
	public List<StyleSet> getStyles() {
		PathItemObject path = getPath("/styles");
		
		if ((path != null) && (path.getGet() != null)) {
			OperationResponse response = path.getGet().execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				String styleSetJSON = response.getResponse().toString();
				
				return parseStyles(styleSetJSON);
			} 
		}
		
		return null;
	}

	/**
	 * A cache hit returns at once, even if the stored value came from an earlier server state. On
	 * a miss the stylesheet is fetched and parsed. Only the first package of the parse result is
	 * cached and returned. A null or empty parse result returns null and caches nothing, so the
	 * next call fetches again. MapBoxStyleException from the parser reaches the caller.
	 */
	@Override
	public VectorStylePackage getStylePackage(String styleId) throws MapBoxStyleException {

		if ( styles.containsKey(styleId) ) {
			return styles.get(styleId);
		}
		
		PathItemObject path = getPath("/styles/{styleId}");

		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();
			// The id is stored as the current value of the operation's styleId parameter, not
			// passed to execute. It therefore has to be set before the call.
			ParameterObject parameter = operation.getParameter("styleId");
			parameter.setCurrentValue(styleId);
			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				String stylesheet = response.getResponse().toString();

				List<VectorStylePackage> result = VectorStyleParser.parse(response.getContentType(), stylesheet);
				if ((result != null) && (result.size() > 0)) {
					styles.put(styleId, result.get(0));
					return result.get(0);
				}
			}
		}
		
		return null;
	}

	/**
	 * Returns the stylesheet text exactly as the body's toString gives it, without parsing, or
	 * null when the path, the GET operation or the body is missing.
	 */
	@ScriptCallable
	public String getStyle(String styleId) throws MapBoxStyleException {
		PathItemObject path = getPath("/styles/{styleId}");

		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();
			ParameterObject parameter = operation.getParameter("styleId");
			parameter.setCurrentValue(styleId);
			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				String stylesheet = response.getResponse().toString();
				return stylesheet;
			}
		}
		return null;
	}

	/**
	 * Same lookup as getStylePackage but against the metadata path. The body text is wrapped in a
	 * StyleMetadata with a null first argument.
	 */
	@ScriptCallable
	public StyleMetadata getStyleMetadata(String styleId) {
		PathItemObject path = getPath("/styles/{styleId}/metadata");

		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();
			ParameterObject parameter = operation.getParameter("styleId");
			parameter.setCurrentValue(styleId);
			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				String metadata = response.getResponse().toString();
				return new StyleMetadata(null, metadata);
			}
		}
		return null;
	}


	/**
	 * POSTs the file to /styles with the "validate" parameter. It returns the value of the
	 * response's Location header. It returns null when the POST operation, the body, the headers
	 * or that header is missing. Unlike the POST branch of execute, it does not call updateStyles.
	 */
	public String addValidateStyle(String contentType, File style, String validate) {
		PathItemObject path = getPath("/styles");

		if ((path != null) && (path.getPost() != null)) {
			OperationObject operation = path.getPost();

			ParameterObject parameter = operation.getParameter("validate");
			parameter.setCurrentValue(validate);

			RequestBodyObject requestBody = operation.getRequestBody();
			requestBody.setCurrentValue(style);


			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null) && (response.getHeaders() != null)) {
				HttpHeader locationHeader = response.getHeader("Location");
				if (locationHeader != null) {
					return locationHeader.getValue();
				}
			}
		}

		return null;

	}
	
	@ScriptCallable
	public boolean updateStyle(String styleId, File style) {
		PathItemObject path = getPath("/styles/{styleId}");

		if ((path != null) && (path.getPut() != null)) {
			OperationObject operation = path.getPut();

			ParameterObject parameter = operation.getParameter("styleId");
			parameter.setCurrentValue(styleId);

			RequestBodyObject requestBody = operation.getRequestBody();
			requestBody.setCurrentValue(style);
			// The media type is chosen only by whether the file name contains "json" anywhere. For
			// example, road.json gets the mbs type, road.sld gets sld10, and jsonroad.sld also
			// gets mbs.
			if(style.getName().contains("json")) {
				requestBody.setCurrentMediaType(MimeType.mbs.getContentType());
			}else{
				requestBody.setCurrentMediaType(MimeType.sld10.getContentType());
			}


			OperationResponse response = operation.execute(getSelectedServer());

			// Success means only that the response carried a body. Only then are the overlay's
			// styles refreshed and true returned.
			if ((response != null) && (response.getResponse() != null)) {
				updateStyles();
				return true;
			}
		}

		return false;
	}

	/**
	 * Looks up the global "SelectedLayer" and refreshes its styles only when it is a WMTSOverlay.
	 * Any other value, including none, makes this a no-op.
	 */
	protected void updateStyles() {
		Object layer = Global.get("SelectedLayer");

		if (layer instanceof WMTSOverlay) {
			((WMTSOverlay) layer).refreshStyles();
		}

	}

	/**
	 * The styleId argument is used as the resourceId path parameter. The metadata string becomes
	 * the request body without setting a media type.
	 */
	@ScriptCallable
	public boolean updateResource(String styleId, String metadata) {
		PathItemObject path = getPath("/resources/{resourceId}");

		if ((path != null) && (path.getPut() != null)) {
			OperationObject operation = path.getPut();

			ParameterObject parameter = operation.getParameter("resourceId");
			parameter.setCurrentValue(styleId);

			RequestBodyObject requestBody = operation.getRequestBody();
			requestBody.setCurrentValue(metadata);

			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				return true;
			}
		}

		return false;

	}

	/**
	 * Returns true only when the DELETE response has a body. In that case the selected overlay's
	 * styles are refreshed. The styles map keeps any package cached for this id.
	 */
	@ScriptCallable
	public boolean deleteStyle(String styleId) {
		PathItemObject path = getPath("/styles/{styleId}");

		if ((path != null) && (path.getDelete() != null)) {
			OperationObject operation = path.getDelete();

			ParameterObject parameter = operation.getParameter("styleId");
			parameter.setCurrentValue(styleId);

			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				updateStyles();
				return true;
			}
		}

		return false;
	}

	/**
	 * Sends the metadata object as the PUT body with the JSON media type set explicitly. Success
	 * again means a non-null response body.
	 */
	@ScriptCallable
	public boolean updateMetadata(String styleId, Object metadata) {
		PathItemObject path = getPath("/styles/{styleId}/metadata");

		if ((path != null) && (path.getPut() != null)) {
			OperationObject operation = path.getPut();

			ParameterObject parameter = operation.getParameter("styleId");
			parameter.setCurrentValue(styleId);

			RequestBodyObject requestBody = operation.getRequestBody();
			requestBody.setCurrentValue(metadata);
			requestBody.setCurrentMediaType(MimeType.json.getContentType());

			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				return true;
			}
		}

		return false;
	}
	
	public void patchMetadata(String styleId) {
		
	}

	/**
	 * Public counterpart of the private getResources handler. It returns null instead of an empty
	 * list when the path, operation or body is missing.
	 */
	public List<ResourceSet> getResources() {
		PathItemObject path = getPath("/resources");
		
		if ((path != null) && (path.getGet() != null)) {
			OperationResponse response = path.getGet().execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				String resourceJSON = response.getResponse().toString();
				
				return parseResources(resourceJSON);
			} 
		}
		
		return null;
	}
	
	/**
	 * Returns the body object as the operation produced it, with no parsing, because a resource
	 * may be of any media type.
	 */
	public Object getResource(String resourceId) {
		PathItemObject path = getPath("/resources/{resourceId}");
		
		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();
			
			ParameterObject parameter = operation.getParameter("resourceId");
			parameter.setCurrentValue( resourceId );

			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				return response.getResponse();
			} 
		}
		
		return null;
	}
	
	/**
	 * PUTs the file under the given id, leaving the request body's media type as it was. True
	 * means the response had a body.
	 */
	public boolean addResource(String resourceId, File resource) {
		PathItemObject path = getPath("/resources/{resourceId}");
		
		if ((path != null) && (path.getPut() != null)) {
			OperationObject operation = path.getPut();
			
			ParameterObject parameter = operation.getParameter("resourceId");
			parameter.setCurrentValue( resourceId );

			RequestBodyObject requestBody = operation.getRequestBody();
			requestBody.setCurrentValue(resource);

			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				return true;
			} 
		}
		
		return false;
	}

	/**
	 * Same pattern as deleteStyle but for resources. No overlay refresh follows.
	 */
	@ScriptCallable
	public boolean deleteResource(String resourceId) {
		PathItemObject path = getPath("/resources/{resourceId}");
		
		if ((path != null) && (path.getDelete() != null)) {
			OperationObject operation = path.getDelete();
			
			ParameterObject parameter = operation.getParameter("resourceId");
			parameter.setCurrentValue( resourceId );

			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				return true;
			} 
		}
		
		return false;
	}

	/**
	 * Same global lookup as updateStyles. It clears the overlay's cache only when the selected
	 * layer is a WMTSOverlay.
	 */
	private void clearCache() {
		Object layer = Global.get("SelectedLayer");

		if(layer instanceof WMTSOverlay){
			((WMTSOverlay) layer).clearCache();
		}
	}

	/**
	 * The body must be a top-level JSON array, or the JSONArray constructor throws JSONException.
	 * optJSONObject returns null for any element that is not an object, and that null is passed on
	 * to the Property constructor.
	 */
	private OperationResponse getProperties(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);

		if ((response != null) && (response.getResponse() != null)) {
			if ((response != null) && (response.getResponse() != null)) {
				JSONArray array = new JSONArray(response.getResponse().toString());
				if (array != null) {
					List<Property> properties = new ArrayList<>();
					for ( int i=0; i<array.length(); i++) {
						properties.add(new Property(array.optJSONObject(i)));
					}
					response.setResponse(properties);
				}
			}
		}

		return response;
	}

	private OperationResponse getProperty(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);

		if ((response != null) && (response.getResponse() != null)) {
			if ((response != null) && (response.getResponse() != null)) {
				response.setResponse(new Property(response.getResponse().toString()));
			}
		}

		return response;
	}

	/**
	 * After the POST, the new image is located through the response's "location" header and
	 * fetched with a plain HttpClient.doGet on that value. If the fetch succeeds, the body becomes
	 * an OGCImage built from that content. On an HTTP or IO error it is logged and the POST
	 * response is returned with its original body.
	 */
	private OperationResponse addImage(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);

		if ((response != null) && (response.getResponse() != null)) {
			if ((response != null) && (response.getResponse() != null)) {
				HttpHeader location = response.getHeader("location");
				if (location != null) {
					try {
						HttpContent imageResponse = HttpClient.doGet(location.getValue());
						if ((imageResponse != null) && (imageResponse.getContent() != null)) {
							response.setResponse(new OGCImage(imageResponse.getContent().toString()));
						}
					} catch (HttpClientException | IOException e) {
						LOG.error(ImageAPI.class, e.getMessage(), e);
					}
				}
			}
		}

		return response;
	}

	/**
	 * The body becomes either a List of OGCImage or a StacCollection, depending on the shape
	 * parseImages finds.
	 */
	private OperationResponse getImages(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		
		if ((response != null) && (response.getResponse() != null)) {
			String imageJSON = response.getResponse().toString();
			
			Object images = parseImages(imageJSON);
			
			response.setResponse(images);
		}
		
		return response;
	}
	
	private OperationResponse getImage(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		
		if ((response != null) && (response.getResponse() != null)) {
			String imageJSON = response.getResponse().toString();

			response.setResponse(new OGCImage(imageJSON));
		}
		
		return response;
	}
	
	/**
	 * Returns Object, so callers must test the type. When the JSON object has a "features" array,
	 * each element becomes an OGCImage; for instance {"features":[a,b]} gives a two-element list.
	 * Without that array, the whole object is wrapped as a StacCollection. A body that is not a
	 * JSON object throws JSONException.
	 */
	private Object parseImages(String imageJSON) {
		JSONObject imageObj = new JSONObject(imageJSON);
		
		JSONArray imageArray = imageObj.optJSONArray("features");
		
		List<OGCImage> images = new ArrayList<>();
		
		if (imageArray != null) {
			for (int i = 0; i < imageArray.length(); i++) {
				images.add(new OGCImage(imageArray.optJSONObject(i)));
			}
			
			return images;
			
		} else {
			
			return new StacCollection(imageObj);
		}
	}
	
	/**
	 * Uses the inherited setParameter helper rather than setting the parameter directly. It
	 * returns the same list-or-StacCollection result as parseImages, or null when the path,
	 * operation or body is missing.
	 */
	public Object getImages(String collectionId) {

		PathItemObject path = getPath("/collections/{collectionId}/images");

		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();
			setParameter("collectionId", operation, collectionId);
			
			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				
				String imageJSON = response.getResponse().toString();
				
				Object images = parseImages(imageJSON);
				
				return images;
			} 
		}

		return null;
	}
	
	/**
	 * Same flow as the private addImage handler, but it returns the fetched OGCImage itself. It
	 * returns null on any missing piece or on a logged fetch error. It does not call clearCache.
	 */
	public OGCImage addImage(String collectionId, File image) {

		PathItemObject path = getPath("/collections/{collectionId}/images");

		if ((path != null) && (path.getPost() != null)) {
			OperationObject operation = path.getPost();
			setParameter("collectionId", operation, collectionId);
			
			RequestBodyObject requestBody = operation.getRequestBody();
			requestBody.setCurrentValue(image);
			
			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				
				HttpHeader location = response.getHeader("location");
				if (location != null) {
					try {
						HttpContent imageResponse = HttpClient.doGet(location.getValue());
						if ((imageResponse != null) && (imageResponse.getContent() != null)) {
							return new OGCImage(imageResponse.getContent().toString());
						}
					} catch (HttpClientException | IOException e) {
						LOG.error(ImageAPI.class, e.getMessage(), e);
					}
				} 
			} 
		}

		return null;
	}

	/**
	 * Takes a complete request URL instead of ids and fetches it with HttpClient.doGet, bypassing
	 * the OpenAPI operations. A null URL or a null response gives null. HTTP and IO errors are
	 * logged with the URL only and also give null.
	 */
	@ScriptCallable
	public OGCImage getImage(String request) {

		if ( request != null) {
			try {
				HttpContent response = HttpClient.doGet(request);
				if (response == null) {
					return null;
				}
				String imageJSON = response.getContent().toString();
				return new OGCImage(imageJSON);
			} catch (HttpClientException | IOException e) {
				LOG.error(ImageAPI.class, "Unable to execute Get Image request : " + request);
				return null;
			}
		} 

		return null;
	}

	/**
	 * Both path parameters are set before execute. The body text is parsed into an OGCImage, or
	 * null is returned when anything on the way is missing.
	 */
	@ScriptCallable
	public OGCImage getImage(String collectionId, String imageId) {
		
		PathItemObject path = getPath("/collections/{collectionId}/images/{imageId}");

		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();
			setParameter("collectionId", operation, collectionId);
			setParameter("imageId", operation, imageId);
			
			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				
				String imageJSON = response.getResponse().toString();
				
				return new OGCImage(imageJSON);
			} 
		}

		return null;
	}

	/**
	 * PUTs the file as the new image content. True means the response had a body. Unlike the POST
	 * and DELETE branches of execute, it does not clear the overlay cache.
	 */
	@ScriptCallable
	public boolean updateImage(String collectionId, String imageId, File image) {
		
		PathItemObject path = getPath("/collections/{collectionId}/images/{imageId}");

		if ((path != null) && (path.getPut() != null)) {
			OperationObject operation = path.getPut();
			setParameter("collectionId", operation, collectionId);
			setParameter("imageId", operation, imageId);

			RequestBodyObject requestBody = operation.getRequestBody();
			requestBody.setCurrentValue(image);

			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {

				return true;
			}
		}

		return false;
	}

	/**
	 * Sends the DELETE with both ids and reports success as a non-null response body. No overlay
	 * cache clearing happens on this path.
	 */
	@ScriptCallable
	public boolean deleteImage(String collectionId, String imageId) {
		
		PathItemObject path = getPath("/collections/{collectionId}/images/{imageId}");

		if ((path != null) && (path.getDelete() != null)) {
			OperationObject operation = path.getDelete();
			setParameter("collectionId", operation, collectionId);
			setParameter("imageId", operation, imageId);
			
			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {

				return true;
			} 
		}

		return false;
	}

	/**
	 * Parses the body as a top-level JSON array into Property objects, in the same way as the
	 * private getProperties handler. It returns null rather than an empty list when the path,
	 * operation or body is missing.
	 */
	public List<Property> getProperties(String collectionId) {
		
		PathItemObject path = getPath("/collections/{collectionId}/images/properties");

		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();
			setParameter("collectionId", operation, collectionId);
			
			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {

				JSONArray array = new JSONArray(response.getResponse().toString());
				if (array != null) {
					List<Property> properties = new ArrayList<>();
					for ( int i=0; i<array.length(); i++) {
						properties.add(new Property(array.optJSONObject(i)));
					}

					return properties;
				}
			} 
		}

		return null;
	}

	/**
	 * Sets collectionId and propertyName, then parses the body text into a single Property.
	 */
	public Property getProperty(String collectionId, String propertyName) {
		
		PathItemObject path = getPath("/collections/{collectionId}/images/properties/{propertyName}");

		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();
			setParameter("collectionId", operation, collectionId);
			setParameter("propertyName", operation, propertyName);

			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {

				String propertyJSON = response.getResponse().toString();

				return new Property(propertyJSON);
			}
		}
		
		return null;
	}

	/**
	 * The property argument is sent as the PUT body as given, as a string, without setting a media
	 * type.
	 */
	public boolean putProperty(String collectionId, String propertyName, String property) {

		PathItemObject path = getPath("/collections/{collectionId}/images/properties/{propertyName}");

		if ((path != null) && (path.getPut() != null)) {
			OperationObject operation = path.getPut();
			setParameter("collectionId", operation, collectionId);
			setParameter("propertyName", operation, propertyName);

			RequestBodyObject requestBody = operation.getRequestBody();
			requestBody.setCurrentValue(property);

			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {

				return true;
			}
		}

		return false;
	}


	/**
	 * DELETE with the same two parameters. True means the response carried a body.
	 */
	@ScriptCallable
	public boolean deleteProperty(String collectionId, String propertyName) {
		
		PathItemObject path = getPath("/collections/{collectionId}/images/properties/{propertyName}");

		if ((path != null) && (path.getDelete() != null)) {
			OperationObject operation = path.getDelete();
			setParameter("collectionId", operation, collectionId);
			setParameter("propertyName", operation, propertyName);
			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {

				return true;
			} 
		}

		return false;

	}

	/**
	 * Returns the executed response with its body unchanged, so callers receive whatever object
	 * the operation produced.
	 */
	private OperationResponse getCollectionMultiTiles(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);

		if ((response != null) && (response.getResponse() != null)) {

		}

		return response;
	}

	/**
	 * Pass-through like getCollectionMultiTiles: the response is returned as executed.
	 */
	private OperationResponse getMultiTiles(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);

		if ((response != null) && (response.getResponse() != null)) {

		}

		return response;
	}

	/**
	 * Pass-through: the map response is returned with its body unchanged.
	 */
	private OperationResponse getCollectionMap(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);

		if ((response != null) && (response.getResponse() != null)) {

		}

		return response;
	}

	/**
	 * The feature-info text is wrapped in a StyleMetadata with a null first argument, the same
	 * wrapper the style metadata handler uses.
	 */
	private OperationResponse getFeatureInfo(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);

		if ((response != null) && (response.getResponse() != null)) {
			String metadata = response.getResponse().toString();
			response.setResponse(new StyleMetadata(null, metadata));
		}

		return response;
	}

	/**
	 * Pass-through: the map list response is returned unchanged.
	 */
	private OperationResponse getMaps(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);

		if ((response != null) && (response.getResponse() != null)) {

		}

		return response;
	}

	/**
	 * The three tile info handlers below behave the same way: the body text is wrapped in a
	 * StyleMetadata with a null first argument.
	 */
	private OperationResponse getStyledCollectionTileInfo(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		if ((response != null) && (response.getResponse() != null)) {

			String metadata = response.getResponse().toString();

			response.setResponse( new StyleMetadata(null, metadata) );
		}

		return response;
	}

	private OperationResponse getCollectionTileInfo(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		if ((response != null) && (response.getResponse() != null)) {

			String metadata = response.getResponse().toString();

			response.setResponse( new StyleMetadata(null, metadata) );
		}

		return response;
	}

	private OperationResponse getTileInfo(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		if ((response != null) && (response.getResponse() != null)) {

			String metadata = response.getResponse().toString();

			response.setResponse( new StyleMetadata(null, metadata) );
		}

		return response;
	}

	/**
	 * Pass-through: the styled tile body is returned as the operation produced it.
	 */
	private OperationResponse getStyledCollectionTile(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		if ((response != null) && (response.getResponse() != null)) {

		}

		return response;
	}

	/**
	 * Pass-through: the collection tile body is returned unchanged.
	 */
	private OperationResponse getCollectionTile(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		if ((response != null) && (response.getResponse() != null)) {

		}

		return response;
	}

	/**
	 * The body must be a top-level JSON array, which parseQueryables turns into a List of
	 * Queryable.
	 */
	private OperationResponse getQueryables(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		if ((response != null) && (response.getResponse() != null)) {

			String queryables = response.getResponse().toString();
			response.setResponse(parseQueryables(queryables));
		}

		return response;
	}

	/**
	 * Sends a PATCH carrying only the collectionId parameter, with no request body set here. It
	 * parses the response text into a CollectionInfo, or returns null when the path, operation or
	 * body is missing.
	 */
	public CollectionInfo patchCollection(String collectionId) throws MapBoxStyleException {
		PathItemObject path = getPath("/collections/{collectionId}");

		if ((path != null) && (path.getPatch() != null)) {
			OperationObject operation = path.getPatch();
			setParameter("collectionId", operation, collectionId);
			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				String collectionJSON = response.getResponse().toString();
				return new CollectionInfo(collectionJSON);
			}
		}

		return null;
	}

	/**
	 * Public form of getQueryables. It returns the parsed list, or null when the path, operation
	 * or body is missing.
	 */
	public List<Queryable> getCollectionQueryables(String collectionId) throws MapBoxStyleException {
		PathItemObject path = getPath("/collections/{collectionId}/queryables");

		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();
			setParameter("collectionId", operation, collectionId);
			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				String queryables = response.getResponse().toString();
				return parseQueryables(queryables);
			}
		}

		return null;
	}

	/**
	 * Each element must be a JSON object: getJSONObject throws JSONException otherwise, and so
	 * does a body that is not an array. An empty array gives an empty list.
	 */
	private List<Queryable> parseQueryables(String queryables) {
		List<Queryable> queryableArray = new ArrayList<>();

		JSONArray styleArray = new JSONArray(queryables);

		if ((styleArray != null)) {
			for (int i = 0; i < styleArray.length(); i++) {
				queryableArray.add(new Queryable(styleArray.getJSONObject(i)));
			}
		}

		return queryableArray;
	}

	/**
	 * limit, offset, bbox and properties are set only when non-null. Numbers are sent as their
	 * decimal text, so limit 10 becomes "10". bbox and properties are joined into one string by
	 * inherited helpers. datetime, resultType and f_code are passed to setParameter as given,
	 * including null. The body is parsed into a FeatureCollection.
	 */
	public FeatureCollection getFeatures(String collectionId, Integer limit, Integer offset, List<Double> bbox, String datetime, String resultType, Set<String> properties, String f_code) {
		PathItemObject path = getPath("/collections/{collectionId}/items");
	
		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();
			setParameter("collectionId", operation, collectionId);
			if(limit != null ){
				setParameter("limit", operation, limit.toString());
			}
			if(offset != null) {
				setParameter("offset", operation, offset.toString());
			}
			if(bbox != null) {
				setParameter("bbox", operation, doubleArrayToString(bbox));
			}
			setParameter("datetime", operation, datetime);
			setParameter("resultType", operation, resultType);
			if(properties!=null) {
				setParameter("properties", operation, stringArrayToString(properties));
			}
			setParameter("f_code", operation, f_code);

			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				String featureJSON = response.getResponse().toString();
				return new FeatureCollection(featureJSON);
			}
		}
		
		return null;
	}

	/**
	 * Sets collectionId and featureId, plus properties only when non-null, and parses the body
	 * into a single Feature.
	 */
	public Feature getFeature(String collectionId, String featureId, Set<String> properties) {
		PathItemObject path = getPath("/collections/{collectionId}/items/{featureId}");
	
		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();
			setParameter("collectionId", operation, collectionId);
			setParameter("featureId", operation, featureId);	
			if(properties!=null) {
				setParameter("properties", operation, stringArrayToString(properties));
			}
			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				String featureJSON = response.getResponse().toString();
				return new Feature(featureJSON);
			}
		}
		
		return null;
	}

	/**
	 * The body must be a top-level JSON array of tile matrix set objects, as parseTileMatrixSets
	 * requires.
	 */
	public List<TileMatrixSet> getTilingSchemes() {
		PathItemObject path = getPath("/tilingSchemes");

		if ((path != null) && (path.getGet() != null)) {
			OperationResponse response = path.getGet().execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				String tilingSchemesJSON = response.getResponse().toString();
				return parseTileMatrixSets(tilingSchemesJSON);
			} 
		}

		return null;
	}


	/**
	 * Fetches one tiling scheme by id and parses the body text into a TileMatrixSet. The result is
	 * not stored in globalMatrixSets.
	 */
	public TileMatrixSet getTilingScheme(String tilingSchemeId) {
		
		PathItemObject path = getPath("/tilingSchemes/{tilingSchemeId}");
		
		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();

			setParameter("tilingSchemeId", operation, tilingSchemeId);
			
			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {

				String tilingSchemeJSON = response.getResponse().toString();
	
				return new TileMatrixSet(tilingSchemeJSON);
			} 
		}
		
		return null;
	}

	/**
	 * Same parsing as getTilingSchemes, but it reads from the /tiles path.
	 */
	public List<TileMatrixSet> getTileSchemesAlt() {
		PathItemObject path = getPath("/tiles");

		if ((path != null) && (path.getGet() != null)) {
			OperationResponse response = path.getGet().execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				String tilingSchemesJSON = response.getResponse().toString();
				return parseTileMatrixSets(tilingSchemesJSON);
			} 
		}

		return null;
	}


	/**
	 * Same as getTilingScheme, but it reads from the /tiles/{tilingSchemeId} path.
	 */
	public TileMatrixSet getTilingSchemeAlt(String tilingSchemeId) {
		
		PathItemObject path = getPath("/tiles/{tilingSchemeId}");
		
		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();

			setParameter("tilingSchemeId", operation, tilingSchemeId);
			
			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {

				String tilingSchemeJSON = response.getResponse().toString();
	
				return new TileMatrixSet(tilingSchemeJSON);
			} 
		}
		
		return null;
	}

	public VectorTile getTile(String tilingSchemeId, String level, String row, String col, Set<String> collections, Set<String> properties) {
		
		PathItemObject path = getPath("/tiles/{tilingSchemeId}/{level}/{row}/{col}");

		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();
			setParameter("tilingSchemeId", operation, tilingSchemeId);
			setParameter("level", operation, level);
			setParameter("row", operation, row);
			setParameter("col", operation, col);
			// collections and properties are set only when non-null, each joined into a single
			// string by stringArrayToString.
			if(collections!=null){
				setParameter("collections", operation, stringArrayToString(collections));
			}
			if(properties != null) {
				setParameter("properties", operation, stringArrayToString(properties));
			}

			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				// The tile content is not converted yet
				return null;
			} 
		}

		return null;
	}


	/**
	 * Sets collectionId and parses the body as a top-level JSON array of tile matrix sets.
	 */
	public List<TileMatrixSet> getTilingSchemesForCollection(String collectionId) {
		PathItemObject path = getPath("/collections/{collectionId}/tiles");

		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();
			setParameter("collectionId", operation, collectionId);

			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				String tilingSchemesJSON = response.getResponse().toString();
				return parseTileMatrixSets(tilingSchemesJSON);
			} 
		}

		return null;
	}

	/**
	 * Shared by several callers. The text must be a JSON array whose elements are all objects, or
	 * org.json throws JSONException. Elements become TileMatrixSet objects in array order, and an
	 * empty array gives an empty list.
	 */
	protected List<TileMatrixSet> parseTileMatrixSets(String tileMatrixSetsJSON) {
		List<TileMatrixSet> tmss = new ArrayList<>();

		JSONArray tmsArray = new JSONArray(tileMatrixSetsJSON);
		if (tmsArray != null) {
			for (int i=0; i<tmsArray.length(); i++) {
				tmss.add(new TileMatrixSet(tmsArray.getJSONObject(i)));
			}
		}

		return tmss;
	}


	/**
	 * Runs the GET of /tilingSchemes/{tilingSchemeId} after setting both parameters, and parses
	 * the body into one TileMatrixSet.
	 */
	public TileMatrixSet getTilingSchemeForCollection(String tilingSchemeId, String collectionId) {
		
		PathItemObject path = getPath("/tilingSchemes/{tilingSchemeId}");
		
		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();
				setParameter("tilingSchemeId", operation, tilingSchemeId);
				setParameter("collectionId", operation, collectionId);
			
			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {

				String tilingSchemeJSON = response.getResponse().toString();
	
				return new TileMatrixSet(tilingSchemeJSON);
			} 
		}
		
		return null;
	}



	public VectorTile getTileForCollection(String tilingSchemeId, String collectionId, String level, String row, String col, String datetime, String f_code, Set<String> properties) {
		
		PathItemObject path = getPath("/collections/{collectionId}/tiles//{tilingSchemeId}/{level}/{row}/{col}");

		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();
			setParameter("tilingSchemeId", operation, tilingSchemeId);
			setParameter("collectionId", operation, collectionId);
			setParameter("level", operation, level);
			setParameter("row", operation, row);
			setParameter("col", operation, col);
			setParameter("datetime", operation, datetime);
			setParameter("f_code", operation, f_code);
			if(properties != null) {
				setParameter("properties", operation, stringArrayToString(properties));
			}

			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				// The tile content is not converted yet
				return null;
			} 
		}

		return null;
	}
	
	/**
	 * Pass-through: the tile response is returned with its body unchanged.
	 */
	private OperationResponse getTile(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		
		if ((response != null) && (response.getResponse() != null)) {

		}
		
		return response;
	}

	/**
	 * The body text is parsed into one Feature.
	 */
	private OperationResponse getItem(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		if ((response != null) && (response.getResponse() != null)) {
			String feature = response.getResponse().toString();
			response.setResponse(new Feature(feature));
		}
		return response;
	}

	/**
	 * The body text is parsed into a FeatureCollection.
	 */
	private OperationResponse getItems(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);

		if ((response != null) && (response.getResponse() != null)) {
			String featureCollection = response.getResponse().toString();
			response.setResponse(new FeatureCollection(featureCollection));
		}
		return response;
	}

	/**
	 * One tile matrix set is parsed from the body. Unlike getTileMatrixSets(List), it does not
	 * touch globalMatrixSets.
	 */
	private OperationResponse getTileMatrixSet(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		
		if ((response != null) && (response.getResponse() != null)) {
			String tms = response.getResponse().toString();
			response.setResponse( new TileMatrixSet(tms) );
		}
		
		return response;
	}

	private OperationResponse getTileMatrixSets(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		
		if ((response != null) && (response.getResponse() != null)) {
			String tileMatrixSetsJSON = response.getResponse().toString();
			
			response.setResponse(parseTileMatrixSets(tileMatrixSetsJSON));
		}
		
		return response;
	}

	/**
	 * The body's text becomes a CollectionInfo.
	 */
	private OperationResponse getCollection(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		
		if ((response != null) && (response.getResponse() != null)) {
			String collectionJSON = response.getResponse().toString();
			
			if (collectionJSON != null) {
				response.setResponse(new CollectionInfo(collectionJSON));
			}
			
		}
		
		return response;
	}

	/**
	 * The body text is wrapped in this package's Collections type. That type is
	 * net.dorroria...common.Collections, not java.util.Collections.
	 */
	private OperationResponse getCollections(OperationObject operation, ServerObject server) {
		OperationResponse response = operation.execute(server);
		
		if ((response != null) && (response.getResponse() != null)) {
			String collectionJSON = response.getResponse().toString();
			
			response.setResponse(new Collections(collectionJSON));
			
		}
		
		return response;
	}


	/**
	 * The result keeps the order of the links, and null links input gives an empty list. A set
	 * already in the map is reused; otherwise it is fetched. A fetched set is stored under the
	 * identifier it reports, but lookup uses the link's id, so a set is served from the map only
	 * when those two strings are equal. A failed fetch adds null to the list and stores nothing.
	 */
	public List<TileMatrixSet> getTileMatrixSets(List<TileMatrixSetLink> tileMatrixSetLinks) {
		List<TileMatrixSet> tmss = new ArrayList<>();
		if(tileMatrixSetLinks != null) {
			for (TileMatrixSetLink link : tileMatrixSetLinks) {
				if (globalMatrixSets.containsKey(link.getTileMatrixSet())) {
					tmss.add(globalMatrixSets.get(link.getTileMatrixSet()));
					continue;
				}
				TileMatrixSet tms = getTileMatrixSet(link.getTileMatrixSet());
				if (tms != null) {
					globalMatrixSets.put(tms.getIdentifier(), tms);
				}
				tmss.add(tms);
			}
		}
		return tmss;
	}

	public TileMatrixSet getTileMatrixSet(String tileMatrixSetId) {
		
		PathItemObject path = getPath("/tileMatrixSets/{tileMatrixSetId}");
		
		if ((path != null) && (path.getGet() != null)) {
			OperationObject operation = path.getGet();
			
			// Uses the four-argument setParameter overload, passing false as the last argument.
			setParameter("tileMatrixSetId", operation, tileMatrixSetId, false);
			
			OperationResponse response = operation.execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				String tileMatrixSetJSON = response.getResponse().toString();
	
				return new TileMatrixSet(tileMatrixSetJSON);
			} 
		}
		
		return null;
	}

	/**
	 * The server is contacted only when globalMatrixSets is empty. It looks for a link with rel
	 * "tilingSchemes" and type application/json in the layer's links. The return value is the
	 * HashMap's live values view, so its order is unspecified and later additions show through it.
	 * With an empty map and no such link, the result is empty.
	 */
	public Collection<TileMatrixSet> getTileMatrixSets(CollectionInfo layerInfo) {
		if (globalMatrixSets.isEmpty()) {
			Link tileMatrixLink = getLink("tilingSchemes", "application/json", layerInfo.getLinks());
			
			if (tileMatrixLink != null) {
				// The returned list is ignored. What matters is that the crawl fills
				// globalMatrixSets as a side effect.
				getTileMatrixSets(tileMatrixLink);
			}
		}
		
		return globalMatrixSets.values();
	}
	
	/**
	 * Builds each request from the selected server's scheme and authority plus an href, dropping
	 * the server URL's path. For example, on a server whose URL ends in /api, an href of
	 * /tilingSchemes resolves at the host root, not under /api. It reads the "tilingSchemes" array
	 * and each entry's "links". For every link with rel tilingScheme and type application/json it
	 * fetches, parses and stores one TileMatrixSet.
	 */
	private List<TileMatrixSet> getTileMatrixSets(Link tileMatrixLink) {
		String request = null;
		
		String server = getSelectedServer().getUrl();
		
		try {
			URI uri = new URI(server);

			request = uri.getScheme() + "://" + uri.getAuthority() + tileMatrixLink.getHref();

			HttpContent response = HttpClient.doGet(request);
			
			// getJSONArray and getString throw JSONException when a key is missing. That exception
			// is unchecked and not in the catch below, so it reaches the caller, leaving any sets
			// already stored in the map.
			JSONObject matrixLinks = new JSONObject(response.getContent().toString());
			
			JSONArray matricies = matrixLinks.getJSONArray("tilingSchemes");
	
			List<TileMatrixSet> matrixSets = new ArrayList<>();
			
			for (int i = 0; i < matricies.length(); i++) {
				JSONObject matrix = matricies.getJSONObject(i);
				
				JSONArray links = matrix.getJSONArray("links");
				
				for (int j = 0; j < links.length(); j++) {
					JSONObject link = links.getJSONObject(j);
					
					if (("tilingScheme".equalsIgnoreCase(link.getString("rel"))) &&
						("application/json".equalsIgnoreCase(link.getString("type")))) {
						request = uri.getScheme() + "://" + uri.getAuthority() + link.getString("href");
	
						response = HttpClient.doGet(request);
						
						TileMatrixSet tms = new TileMatrixSet(response.getContent().toString());
						
						matrixSets.add(tms);
						
						globalMatrixSets.put(tms.getIdentifier(), tms);
					}
				}
			}
			
			// Returns only the sets fetched during this crawl. URI, HTTP and IO failures are
			// logged and give null.
			return matrixSets;
		} catch (URISyntaxException | HttpClientException | IOException e) {
			LOG.error(TilesAPI.class, "Unable to retrieve tile matrix information from the url " + tileMatrixLink.getHref(), e);
		}
		
		return null;
	}
	
	/**
	 * Returns just the scheme and authority of the selected server's URL, for example https plus
	 * host:8080 joined by "://". A URL without a scheme yields the text "null" in that position
	 * through string concatenation. A malformed URL is logged and gives null.
	 */
	@Override
	public String getSelectedServerBase() {
		String request = null;
		
		try {
			URI uri = new URI(getSelectedServer().getUrl());

			request = uri.getScheme() + "://" + uri.getAuthority();
			
			return request;
	    } catch (URISyntaxException e) {
	    	LOG.error(TilesAPI.class, "Unable to determine base URL of server", e);
	    	return null;
	    }
	}

	public RangeType getRangeType(String collectionId) {
		// The id is substituted into the template before getPath, so the API must list a path with
		// that literal collection id. A null collectionId makes String.replace throw
		// NullPointerException. The "f" parameter is set to json before execute, and the body text
		// is parsed into a RangeType.
		PathItemObject path = getPath("/collections/{collectionId}/coverage/rangetype".replace( "{collectionId}", collectionId ) );
		if ((path != null) && (path.getGet() != null)) {
			setParameter("f", path.getGet(), "json" );
			OperationResponse response = path.getGet().execute(getSelectedServer());

			if ((response != null) && (response.getResponse() != null)) {
				String collectionJSON = response.getResponse().toString();

				return new RangeType( collectionJSON );
			} 
		}

		return null;
	}

}
