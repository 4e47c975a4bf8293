/*
 * Describes a map-serving HTTP API as OpenAPI path objects on top of OGCAPI, and calls it. Each
 * constructor registers seven fixed GET path templates, each a PathItemObject whose
 * OperationObject points back to it. The public helpers pick a template, fill parameters with
 * setParameter, and then either build a request URL or run the GET against the selected server. In
 * the second case they parse the body's string form into Collections, MapMetadata or
 * CollectionStyleInfo. execute routes an operation by its template and type, turns map-metadata
 * responses into MapMetadata, and sends anything else to the superclass.
 */
package net.dorroria.ccps.openapi.ogc.maps;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.openapi.OperationResponse;
import net.dorroria.ccps.openapi.ogc.OGCAPI;
import net.dorroria.ccps.openapi.ogc.common.Collections;
import net.dorroria.ccps.openapi.v3.ComponentsObject;
import net.dorroria.ccps.openapi.v3.OperationObject;
import net.dorroria.ccps.openapi.v3.PathItemObject;
import net.dorroria.ccps.openapi.v3.PathsObject;
import net.dorroria.ccps.openapi.v3.ServerObject;

import org.json.JSONObject;

public class MapsAPI extends OGCAPI {

    /**
     * Cache for getMapCollections. Null means no fetch has succeeded yet.
     */
    private Collections collections = null;

    public MapsAPI(JSONObject api) {
        super(api);
        // Both constructors end by calling generatePaths, so each instance gets the same seven GET
        // templates.
        generatePaths();
    }

    public MapsAPI() {
        super();
        generatePaths();
    }

    private void generatePaths() {

        //Set Paths 
        Map<String, PathItemObject> paths = new HashMap<String, PathItemObject>();

        // Each key is the same string passed as the item's path. This keeps getPath lookups and
        // execute's dispatch, which reads the item's own path, in agreement.
        paths.put("/collections/{collectionId}/styles/{styleId}/map",
                getStyledMapPath("/collections/{collectionId}/styles/{styleId}/map", null));
        paths.put("/collections/{collectionId}/map",
                getStyledMapPath("/collections/{collectionId}/map", null));
        paths.put("/styles/{styleId}/map",
                getStyledMapPath("/styles/{styleId}/map", null));                
        paths.put("/collections/{collectionId}/styles",
                getStyledMapPath("/collections/{collectionId}/styles", null));  
        paths.put("/map",
                getStyledMapPath("/map", null));
        paths.put("/collections",
                getStyledMapPath("/collections", null));        
        paths.put("/collections/{collectionId}/map/metadata",
                getStyledMapPath("/collections/{collectionId}/map/metadata", null));

        setPaths(new PathsObject(paths, null));

    }

    /**
     * Builds a bare GET item for whatever template it is given. Every caller here passes null
     * components.
     */
    private PathItemObject getStyledMapPath(String path, ComponentsObject components) {
        
        PathItemObject pathItem = new PathItemObject(path, null, null);

        //Setup the OperationObject -- GET Method
        OperationObject get = new OperationObject("GET", pathItem, components, new HashMap<>());
        pathItem.setGet(get);
        
        // This back-link is what execute reads through operation.getPathItem().getPath() to route
        // a call.
        get.setPathItem(pathItem);

        return pathItem;
    }

    public Collections getMapCollections() {

        // Once a fetch succeeds, later calls return the cached object without a request. A failed
        // fetch leaves the field null, so the next call tries again.
        if (collections != null) {
            return collections;
        }

        PathItemObject path = this.getPath("/collections");

        if (path != null && path.getGet() != null) {
            // Asks for JSON before executing, because the body's string form is handed straight to
            // Collections.
            setParameter("f", path.getGet(), "json", true, true);
            // Calls execute on the OperationObject itself, not on this class, so the routing in
            // execute below is bypassed.
            OperationResponse response = path.getGet().execute(this.getSelectedServer());
            if (response != null && response.getResponse() != null) {
                String CollectionJSON = response.getResponse().toString();
                collections = new Collections(CollectionJSON);
            }
        }

        return collections;
    }

    @Override
    public OperationResponse execute(OperationObject operation, ServerObject server) {

        // Matches the template case-insensitively, then the operation type. A matched template
        // with a non-GET type falls through the chain to super.execute, as does any template not
        // listed.
        if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/map/metadata")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getMapMetadata(operation, server);
            }
            
        } else if (operation.getPathItem().getPath().equalsIgnoreCase("/map/metadata")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getMapMetadata(operation, server);
            }
            
        } else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/styles/{styleId}/map")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getStyledLayerMap(operation, server);
            }
            
        } else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/styles/{styleId}/info")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getStyledLayerFeatureInfo(operation, server);
            }
            
        } else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/styles/map")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getLayerMap(operation, server);
            }
            
        }  else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/styles/info")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getLayerFeatureInfo(operation, server);
            }
            
        } else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/styles")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getLayerStyleInfo(operation, server);
            }
            
        } else if (operation.getPathItem().getPath().equalsIgnoreCase("/styles/{styleId}/map")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getStyledMap(operation, server);
            }
            
        } else if (operation.getPathItem().getPath().equalsIgnoreCase("/styles/{styleId}/info")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getStyledFeatureInfo(operation, server);
            }
            
        } else if (operation.getPathItem().getPath().equalsIgnoreCase("/styles/map")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getMap(operation, server);
            }
            
        } else if (operation.getPathItem().getPath().equalsIgnoreCase("/styles/info")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getFeatureInfo(operation, server);
            }
            
        }

        return super.execute(operation, server);
    }

    private OperationResponse getLayerStyleInfo(OperationObject operation, ServerObject server) {
        return null;
    }

    private OperationResponse getFeatureInfo(OperationObject operation, ServerObject server) {
        return null;
    }

    private OperationResponse getMap(OperationObject operation, ServerObject server) {
        return null;
    }

    private OperationResponse getStyledFeatureInfo(OperationObject operation, ServerObject server) {
        return null;
    }

    private OperationResponse getStyledMap(OperationObject operation, ServerObject server) {
        return null;
    }

    private OperationResponse getLayerFeatureInfo(OperationObject operation, ServerObject server) {
        return null;
    }

    private OperationResponse getLayerMap(OperationObject operation, ServerObject server) {
        return null;
    }

    private OperationResponse getStyledLayerFeatureInfo(OperationObject operation, ServerObject server) {
        return null;
    }

    private OperationResponse getStyledLayerMap(OperationObject operation, ServerObject server) {
        return null;
    }

    private OperationResponse getMapMetadata(OperationObject operation, ServerObject server) {
        // Runs the request, then replaces the raw response with a parsed MapMetadata. Callers
        // going through execute on the metadata templates therefore read a MapMetadata from
        // getResponse(). A null response, or one with no body, is returned unchanged.
        OperationResponse response = operation.execute(server);
        if (response != null && response.getResponse() != null) {
            String json = response.getResponse().toString();
            response.setResponse(new MapMetadata(json));
        }
        return response;

    }

    /**
     * Builds the map request URL for the selected server without sending it. Returns null when the
     * chosen template has no item or no GET.
     */
    public String getMapRequest(String styleId, String collectionId, String crs, String bbox, int width, int height, boolean transparent, String bgColor, String dateTime, Integer elevation, String format, String geoData) {
        PathItemObject path = null;
        // The template depends on which ids are non-null. For example, collectionId "roads" with
        // styleId "night" selects "/collections/{collectionId}/styles/{styleId}/map", and both
        // null selects "/map". generatePaths registers all four of these templates.
        if (collectionId != null) {
            if (styleId != null) {
                path = this.getPath("/collections/{collectionId}/styles/{styleId}/map");
            } else {
                path = this.getPath("/collections/{collectionId}/map");
            }
        } else {
            if (styleId != null) {
                path = this.getPath("/styles/{styleId}/map");
            } else {
                path = this.getPath("/map");
            }
        } 
        
        if (path != null && path.getGet() != null) {
            OperationObject operation = path.getGet();
            
            // The two path-template values are set with false as the first flag, while the query
            // values below use true.
            setParameter("collectionId", operation, collectionId, false, true);
            setParameter("styleId", operation, styleId, false, true);

            setParameter("geoData", operation, geoData,   true, true);
            setParameter("bbox",    operation, bbox,      true, true);
            setParameter("crs",     operation, crs,       true, true);
            
            setParameter("bgColor",        operation, bgColor, true, true);
            // The primitive ints are always sent, as decimal strings; for example, 800 becomes
            // "800".
            setParameter("width",   operation, Integer.valueOf(width).toString(), true, true);
            setParameter("height",  operation, Integer.valueOf(height).toString(), true, true);

            // Elevation is the only optional number. When it is null, no elevation parameter is
            // set, and the three-argument overload is used when it is present.
            if (elevation != null) {
                setParameter("elevation",   operation, Integer.valueOf(elevation).toString());
            }
            setParameter("f",        operation, format, true, true);
            setParameter("dateTime",       operation, dateTime, true, true);
            // The boolean goes out as the literal "true" or "false".
            setParameter("transparent",    operation, transparent ? "true" : "false", true, true);

            return operation.getRequestURL(this.getSelectedServer());

        }
        return null;
    }

    /**
     * Builds, without sending, a feature-info URL for one pixel of a map. It picks one of four
     * ".../map/info" templates by the same null checks as getMapRequest, and returns null when
     * getPath gives no item or no GET.
     */
    public String getFeatureInfoRequest(String styleId, String collectionId, String crs, String bbox, int width, int height, boolean transparent,
            String bgColor, String dateTime, Integer elevation, int pixelX, int pixelY, String infoTemplate, String format, String mapFormat, String geoData) {
        
        PathItemObject path = null;
        if (collectionId != null) {
            if (styleId != null) {
                path = this.getPath("/collections/{collectionId}/styles/{styleId}/map/info");
            } else {
                path = this.getPath("/collections/{collectionId}/map/info");
            }
        } else {
            if (styleId != null) {
                path = this.getPath("/styles/{styleId}/map/info");
            } else {
                path = this.getPath("/map/info");
            }
        } 
        
        if (path != null && path.getGet() != null) {
            
            OperationObject operation = path.getGet();
            
            // This method uses the shorter setParameter overloads, without the flag pair that
            // getMapRequest passes.
            setParameter("collectionId", operation, collectionId, false);
            setParameter("styleId",      operation, styleId,      false);
            
            setParameter("geoData",      operation, geoData);
            setParameter("bbox",         operation, bbox);
            setParameter("crs",          operation, crs);
            
            setParameter("bgColor",      operation, bgColor);
            setParameter("width",        operation, Integer.valueOf(width).toString());
            setParameter("height",       operation, Integer.valueOf(height).toString());
            
            if (elevation != null) {
                setParameter("elevation", operation, Integer.valueOf(elevation).toString());
            }
            
            // The pixel column and row go out as i and j; for example, pixelX 120 and pixelY 45
            // give i=120 and j=45.
            setParameter("i", operation, Integer.valueOf(pixelX).toString());
            setParameter("j", operation, Integer.valueOf(pixelY).toString());

            setParameter("infoTemplate", operation, infoTemplate);
            // mapFormat is sent as fMap, the format of the underlying map, and format is sent as
            // f, the format of the info response.
            setParameter("fMap",         operation, mapFormat);
            setParameter("f",            operation, format);

            setParameter("dateTime",     operation, dateTime);
            setParameter("transparent",  operation, (transparent) ? "true" : "false");
            
            return operation.getRequestURL(this.getSelectedServer());

        }
        return null;
    }

    /**
     * Fetches one collection's map metadata and parses it here, because calling the
     * OperationObject directly skips the conversion in execute. Returns null when the template,
     * its GET or the response body is missing.
     */
    public MapMetadata getMapMetadata(String collectionId) {

        PathItemObject path = this.getPath("/collections/{collectionId}/map/metadata");

        if (path != null && path.getGet() != null) {

            OperationObject operation = path.getGet();
            
            // f is forced to json because the body is parsed as a JSON object by MapMetadata.
            setParameter("f", operation, "json", true, true);
            setParameter("collectionId", operation, collectionId, false, true);
            
            OperationResponse response = path.getGet().execute(this.getSelectedServer());
            if (response != null && response.getResponse() != null) {
                String metadata = response.getResponse().toString();
                return new MapMetadata(metadata);
            }
        }

        return null;
    }

    /**
     * Same fetch-and-parse sequence as getMapMetadata, but for a collection's styles; the body
     * becomes a CollectionStyleInfo. Returns null when no template, GET or response body is
     * available.
     */
    public CollectionStyleInfo getCollectionStyleInfo(String collectionId) {
        
        PathItemObject path = this.getPath("/collections/{collectionId}/styles");

        if (path != null && path.getGet() != null) {

            OperationObject operation = path.getGet();
            
            setParameter("f", operation, "json", true, true);
            setParameter("collectionId", operation, collectionId, false, true);
            
            OperationResponse response = path.getGet().execute(this.getSelectedServer());
            
            if (response != null && response.getResponse() != null) {
                String metadata = response.getResponse().toString();
                return new CollectionStyleInfo(metadata);
            }
        }

        return null;
    }
}
