/*
 * Client for an OGC features API described by an OpenAPI document. Each public method looks up a
 * path template with the inherited getPath, takes that path's GET (or PATCH) operation and sets
 * its parameters. It then executes the operation against getSelectedServer() and parses the string
 * form of the response body into a model object such as collections, collection info, features,
 * queryables or tile matrix sets. A missing path, missing operation, null response or null body
 * gives null, while JSON parse errors propagate. The execute override routes known GET paths to
 * private handlers, which swap the raw body for a parsed object inside the same response.
 */
package net.dorroria.ccps.openapi.ogc.feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.vectortiles.GeoJSONObject;
import net.dorroria.ccps.geopackage.vectortiles.VectorTile;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.ccps.openapi.OperationResponse;
import net.dorroria.ccps.openapi.ogc.OGCAPI;
import net.dorroria.ccps.openapi.ogc.common.Collections;
import net.dorroria.ccps.openapi.ogc.common.Feature;
import net.dorroria.ccps.openapi.ogc.common.FeatureCollection;
import net.dorroria.ccps.openapi.ogc.common.Queryable;
import net.dorroria.ccps.openapi.ogc.dcs.DCSRequest;
import net.dorroria.ccps.openapi.v3.OperationObject;
import net.dorroria.ccps.openapi.v3.PathItemObject;
import net.dorroria.ccps.openapi.v3.ServerObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureAPI extends OGCAPI {

    public FeatureAPI(JSONObject api) {
        super(api);
    }

    @Override
    public OperationResponse execute(OperationObject operation, ServerObject server) {
        if (operation.getPathItem().getPath().equalsIgnoreCase("/collections")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getCollections(operation, server);
            }
        } else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getCollection(operation, server);
            }
        } else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/items")) {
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
     * Executes the operation as given and replaces the body with the list from parseQueryables, so
     * the body text must be a JSON array of objects. A null response or null body is returned
     * untouched.
     */
    private OperationResponse getQueryables(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if (response != null) {
            if (response.getResponse() != null) {
                String queryables = response.getResponse().toString();
                response.setResponse(parseQueryables(queryables));
            }
        }
        return response;
    }

    /**
     * Unlike getFeatureCollectionsObject, this sets no f parameter, so the format is whatever the
     * operation already carries. The result is declared Object but is either a Collections or
     * null.
     */
    public Object getFeatureCollections() {
        PathItemObject path = getPath("/collections");
        if (path != null) {
            if (path.getGet() != null) {
                OperationResponse response = path.getGet().execute(getSelectedServer());
                if (response != null) {
                    if (response.getResponse() != null) {
                        String collectionJSON = response.getResponse().toString();
                        return new Collections(collectionJSON);
                    }
                }
            }
        }
        return null;
    }

    public Collections getFeatureCollectionsObject() {
        PathItemObject path = getPath("/collections");
        if (path != null) {
            if (path.getGet() != null) {
                // Requests JSON explicitly so the body can be handed to the Collections parser.
                setParameter("f",path.getGet(),"json");
                OperationResponse response = path.getGet().execute(getSelectedServer());
                if (response != null) {
                    if (response.getResponse() != null) {
                        String collectionJSON = response.getResponse().toString();
                        return new Collections(collectionJSON);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fills collectionId into the collection path's GET and parses the reply as the
     * feature-specific CollectionInfo, which also reads the optional preview.
     */
    public CollectionInfo getFeatureCollection(String collectionId) throws MapBoxStyleException {
        PathItemObject path = getPath("/collections/{collectionId}");
        if (path != null) {
            if (path.getGet() != null) {
                OperationObject operation = path.getGet();
                setParameter("collectionId", operation, collectionId);
                OperationResponse response = operation.execute(getSelectedServer());
                if (response != null) {
                    if (response.getResponse() != null) {
                        String collectionJSON = response.getResponse().toString();
                        return new CollectionInfo(collectionJSON);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sends the collection path's PATCH operation with only collectionId set here, and parses the
     * returned body as CollectionInfo. Returns null when the path has no PATCH operation.
     */
    public CollectionInfo patchCollection(String collectionId) throws MapBoxStyleException {
        PathItemObject path = getPath("/collections/{collectionId}");
        if (path != null) {
            if (path.getPatch() != null) {
                OperationObject operation = path.getPatch();
                setParameter("collectionId", operation, collectionId);
                OperationResponse response = operation.execute(getSelectedServer());
                if (response != null) {
                    if (response.getResponse() != null) {
                        String collectionJSON = response.getResponse().toString();
                        return new CollectionInfo(collectionJSON);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Public counterpart of the queryables handler: it sets collectionId, executes, and returns
     * the parsed list, or null when any step yields nothing.
     */
    public List<Queryable> getCollectionQueryables(String collectionId) throws MapBoxStyleException {
        PathItemObject path = getPath("/collections/{collectionId}/queryables");
        if (path != null) {
            if (path.getGet() != null) {
                OperationObject operation = path.getGet();
                setParameter("collectionId", operation, collectionId);
                OperationResponse response = operation.execute(getSelectedServer());
                if (response != null) {
                    if (response.getResponse() != null) {
                        String queryables = response.getResponse().toString();
                        return parseQueryables(queryables);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Expects a top-level JSON array and wraps each element as a Queryable. new JSONArray throws
     * JSONException for non-array text, and getJSONObject throws for an element that is not an
     * object, so an empty list comes only from an empty array.
     */
    private List<Queryable> parseQueryables(String queryables) {
        List<Queryable> queryableArray = new ArrayList<>();
        JSONArray styleArray = new JSONArray(queryables);
        if (styleArray != null) {
            for (int i = 0; i < styleArray.length(); i++) {
                queryableArray.add(new Queryable(styleArray.getJSONObject(i)));
            }
        }
        return queryableArray;
    }

    /**
     * Builds the items request including the key and token values taken from the DCS request, then
     * returns the raw OperationResponse without parsing it. The header map passed to execute is
     * empty. Returns null when no items path can be found.
     */
    public OperationResponse getFeaturesResponse(String collectionId, Integer limit, Integer offset, String bbox, String datetime, String resultType, Set<String> properties, String f_code, String f, String bboxCrs, String crs, DCSRequest dcsRequest) {
        OperationObject operation = getFeaturesOperation(collectionId, limit, offset, bbox, datetime, resultType, properties, f_code, f, bboxCrs, crs, dcsRequest);
        Map<String, String> additionalHeaders = new HashMap<>();
        if (operation != null) {
            return operation.execute(getSelectedServer(), additionalHeaders);
        }
        return null;
    }

    /**
     * Builds the items request without a DCS request, downloads the GeoJSON body and converts it
     * to vector tile features tagged with collectionId. When crs is given, it selects the SRS used
     * in the conversion.
     */
    public List<GeoPackageVectorTileFeature> getFeatures(String collectionId, Integer limit, Integer offset, String bbox, String datetime, String resultType, Set<String> properties, String f_code, String f, String bboxCrs, String crs) {
        OperationObject operation = getFeaturesOperation(collectionId, limit, offset, bbox, datetime, resultType, properties, f_code, f, bboxCrs, crs, null);
        if (operation != null) {
            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null) {
                if (response.getResponse() != null) {
                    String featureJSON = response.getResponse().toString();
                    // Checked after the download and before parsing, so a cancelled operation
                    // skips the conversion and returns null even though a body arrived.
                    if (CancelledOp.isCancelled()){
                        return null;
                    }
                    SRS srs = null;
                    // A null crs leaves srs null and passes it on to the conversion; a non-null
                    // crs goes through SRS.valueOf.
                    if (crs != null) {
                        srs = SRS.valueOf(crs);
                    }
                    System.currentTimeMillis();
                    // GeoJSONObject parses the body text, and its features are returned with
                    // collectionId and this API passed along.
                    List<GeoPackageVectorTileFeature> result = new GeoJSONObject(featureJSON).getFeatures(true, collectionId, null, srs, this);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Shared by getFeatures, getFeaturesResponse and getFeaturesUrl, so all three build the same
     * parameters for the same arguments.
     */
    private OperationObject getFeaturesOperation(String collectionId, Integer limit, Integer offset, String bbox, String datetime, String resultType, Set<String> properties, String f_code, String f, String bboxCrs, String crs, DCSRequest request) {
        PathItemObject path = getPath("/collections/{collectionId}/items");
        boolean nonTemplatedPaths = false;
        // Falls back to a path entry that names the collection literally. With collectionId
        // "roads" and no template entry, it looks up /collections/roads/items, and collectionId is
        // then not set as a parameter because the path already contains it.
        if ((path == null) && (collectionId != null)) {
            nonTemplatedPaths = true;
            path = getPath("/collections/{collectionId}/items".replace("{collectionId}", collectionId));
        }
        if (path != null) {
            if (path.getGet() != null) {
                OperationObject operation = path.getGet();
                // Drops any parameters already on the operation so that only values from this call
                // are used.
                operation.clearParameters();
                if (!nonTemplatedPaths) {
                    setParameter("collectionId", operation, collectionId,false);
                }
                // limit, offset and properties are skipped when null; the other query values below
                // go to setParameter even when null.
                if (limit != null) {
                    setParameter("limit", operation, limit.toString());
                }
                if (offset != null) {
                    setParameter("offset", operation, offset.toString());
                }
                // Adds the four DCS values (key challenge, challenge method, authorization bearer
                // and key id) through the five-argument setParameter overload.
                if (request != null) {
                    setParameter("key_challenge", operation, request.getKeyChallenge(),true,true);
                    setParameter("key_challenge_method", operation, request.getKeyChallengeMethod(),true,true);
                    setParameter("access_token", operation, request.getAuthorizationBearer(),true,true);
                    setParameter("kek_kid", operation, request.getKeyId(),true,true);

                }

                setParameter("crs", operation, crs);
                setParameter("bbox", operation, bbox);
                setParameter("bbox-crs", operation, bboxCrs);
                setParameter("f", operation, f);
                setParameter("datetime", operation, datetime);
                setParameter("resultType", operation, resultType);
                if (properties != null) {
                    setParameter("properties", operation, stringArrayToString(properties));
                }
                setParameter("f_code", operation, f_code);
                return operation;
            }
        }
        return null;
    }

    /**
     * Fetches one feature as JSON and converts it with SRS.EPSG4326, tagged with collectionId.
     * properties is sent only when non-null.
     */
    public GeoPackageVectorTileFeature getFeature(String collectionId, String featureId, Set<String> properties) {
        PathItemObject path = getPath("/collections/{collectionId}/items/{featureId}");

        // With no template entry, the lookup substitutes the collection into the path, so
        // collectionId must then be non-null, because String.replace throws NullPointerException
        // for a null replacement. Unlike getFeaturesOperation, this still sets collectionId as a
        // parameter in that case.
        if (path == null) {
            path = getPath("/collections/{collectionId}/items/{featureId}".replace("{collectionId}", collectionId));
        }
        if (path != null) {
            if (path.getGet() != null) {
                OperationObject operation = path.getGet();
                setParameter("collectionId", operation, collectionId,false);
                setParameter("featureId", operation, featureId,false);
                // Forces JSON because the body is parsed as GeoJSON below.
                setParameter("f", operation, "json",true);
                if (properties != null) {
                    setParameter("properties", operation, stringArrayToString(properties));
                }
                OperationResponse response = operation.execute(getSelectedServer());
                if (response != null) {
                    if (response.getResponse() != null) {
                        String featureJSON = response.getResponse().toString();
                        return GeoJSONObject.getFeature(true,collectionId, featureJSON,SRS.EPSG4326);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Lists tiling schemes from /tilingSchemes and parses the body through parseTileMatrixSets.
     */
    public List<TileMatrixSet> getTilingSchemes() {
        PathItemObject path = getPath("/tilingSchemes");
        if (path != null) {
            if (path.getGet() != null) {
                OperationResponse response = path.getGet().execute(getSelectedServer());
                if (response != null) {
                    if (response.getResponse() != null) {
                        String tilingSchemesJSON = response.getResponse().toString();
                        return parseTileMatrixSets(tilingSchemesJSON);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fetches one tiling scheme by id and builds a TileMatrixSet directly from the body text.
     */
    public TileMatrixSet getTilingScheme(String tilingSchemeId) {
        PathItemObject path = getPath("/tilingSchemes/{tilingSchemeId}");
        if (path != null) {
            if (path.getGet() != null) {
                OperationObject operation = path.getGet();
                setParameter("tilingSchemeId", operation, tilingSchemeId);
                OperationResponse response = operation.execute(getSelectedServer());
                if (response != null) {
                    if (response.getResponse() != null) {
                        String tilingSchemeJSON = response.getResponse().toString();
                        return new TileMatrixSet(tilingSchemeJSON);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same as getTilingSchemes, but read from /tiles.
     */
    public List<TileMatrixSet> getTileSchemesAlt() {
        PathItemObject path = getPath("/tiles");
        if (path != null) {
            if (path.getGet() != null) {
                OperationResponse response = path.getGet().execute(getSelectedServer());
                if (response != null) {
                    if (response.getResponse() != null) {
                        String tilingSchemesJSON = response.getResponse().toString();
                        return parseTileMatrixSets(tilingSchemesJSON);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same as getTilingScheme, but read from /tiles/{tilingSchemeId}.
     */
    public TileMatrixSet getTilingSchemeAlt(String tilingSchemeId) {
        PathItemObject path = getPath("/tiles/{tilingSchemeId}");
        if (path != null) {
            if (path.getGet() != null) {
                OperationObject operation = path.getGet();
                setParameter("tilingSchemeId", operation, tilingSchemeId);
                OperationResponse response = operation.execute(getSelectedServer());
                if (response != null) {
                    if (response.getResponse() != null) {
                        String tilingSchemeJSON = response.getResponse().toString();
                        return new TileMatrixSet(tilingSchemeJSON);
                    }
                }
            }
        }
        return null;
    }

    public VectorTile getTile(String tilingSchemeId, String level, String row, String col, Set<String> collections, Set<String> properties) {
        PathItemObject path = getPath("/tiles/{tilingSchemeId}/{level}/{row}/{col}");
        if (path != null) {
            if (path.getGet() != null) {
                OperationObject operation = path.getGet();
                setParameter("tilingSchemeId", operation, tilingSchemeId);
                setParameter("level", operation, level);
                setParameter("row", operation, row);
                setParameter("col", operation, col);
                if (collections != null) {
                    setParameter("collections", operation, stringArrayToString(collections));
                }
                if (properties != null) {
                    setParameter("properties", operation, stringArrayToString(properties));
                }
                OperationResponse response = operation.execute(getSelectedServer());
                if (response != null) {
                    if (response.getResponse() != null) {
                        //todo decode tile
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Lists the tiling schemes for one collection, parsed the same way as the service-wide list.
     */
    public List<TileMatrixSet> getTilingSchemesForCollection(String collectionId) {
        PathItemObject path = getPath("/collections/{collectionId}/tiles");
        if (path != null) {
            if (path.getGet() != null) {
                OperationObject operation = path.getGet();
                setParameter("collectionId", operation, collectionId);
                OperationResponse response = operation.execute(getSelectedServer());
                if (response != null) {
                    if (response.getResponse() != null) {
                        String tilingSchemesJSON = response.getResponse().toString();
                        return parseTileMatrixSets(tilingSchemesJSON);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Expects a JSON array of objects, one per tile matrix set; non-array text or a non-object
     * element throws JSONException. Protected so subclasses can reuse the same parsing.
     */
    protected List<TileMatrixSet> parseTileMatrixSets(String tileMatrixSetsJSON) {
        List<TileMatrixSet> tmss = new ArrayList<>();
        JSONArray tmsArray = new JSONArray(tileMatrixSetsJSON);
        if (tmsArray != null) {
            for (int i = 0; i < tmsArray.length(); i++) {
                tmss.add(new TileMatrixSet(tmsArray.getJSONObject(i)));
            }
        }
        return tmss;
    }

    public TileMatrixSet getTilingSchemeForCollection(String tilingSchemeId, String collectionId) {
        PathItemObject path = getPath("/tilingSchemes/{tilingSchemeId}");
        if (path != null) {
            if (path.getGet() != null) {
                OperationObject operation = path.getGet();
                setParameter("tilingSchemeId", operation, tilingSchemeId);
                setParameter("collectionId", operation, collectionId);
                OperationResponse response = operation.execute(getSelectedServer());
                if (response != null) {
                    if (response.getResponse() != null) {
                        String tilingSchemeJSON = response.getResponse().toString();
                        return new TileMatrixSet(tilingSchemeJSON);
                    }
                }
            }
        }
        return null;
    }

    public VectorTile getTileForCollection(String tilingSchemeId, String collectionId, String level, String row, String col, String datetime, String f_code, Set<String> properties) {
        PathItemObject path = getPath("/collections/{collectionId}/tiles//{tilingSchemeId}/{level}/{row}/{col}");
        if (path != null) {
            if (path.getGet() != null) {
                OperationObject operation = path.getGet();
                setParameter("tilingSchemeId", operation, tilingSchemeId);
                setParameter("collectionId", operation, collectionId);
                setParameter("level", operation, level);
                setParameter("row", operation, row);
                setParameter("col", operation, col);
                setParameter("datetime", operation, datetime);
                setParameter("f_code", operation, f_code);
                if (properties != null) {
                    setParameter("properties", operation, stringArrayToString(properties));
                }
                OperationResponse response = operation.execute(getSelectedServer());
                if (response != null) {
                    if (response.getResponse() != null) {
                        //todo decode MVT
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Handler for a single item: the body text is wrapped as a Feature in place of the raw body.
     */
    private OperationResponse getItem(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if (response != null) {
            if (response.getResponse() != null) {
                String feature = response.getResponse().toString();
                response.setResponse(new Feature(feature));
            }
        }
        return response;
    }

    /**
     * Handler for the items list: the body text becomes a FeatureCollection.
     */
    private OperationResponse getItems(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if (response != null) {
            if (response.getResponse() != null) {
                String featureCollection = response.getResponse().toString();
                response.setResponse(new FeatureCollection(featureCollection));
            }
        }
        return response;
    }

    /**
     * Handler for one collection: the body text becomes the feature-specific CollectionInfo, so
     * preview data is read too.
     */
    private OperationResponse getCollection(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if (response != null) {
            if (response.getResponse() != null) {
                String collectionJSON = response.getResponse().toString();
                if (collectionJSON != null) {
                    response.setResponse(new CollectionInfo(collectionJSON));
                }
            }
        }
        return response;
    }

    /**
     * Handler for the collection list: the body text becomes a Collections object.
     */
    private OperationResponse getCollections(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if (response != null) {
            if (response.getResponse() != null) {
                String collectionJSON = response.getResponse().toString();
                response.setResponse(new Collections(collectionJSON));
            }
        }
        return response;
    }

    /**
     * Builds the same request as getFeatures but only returns the URL it would call on the
     * selected server, without executing it. Returns null when no items path exists.
     */
    public String getFeaturesUrl(String collectionId, Integer limit, Integer offset, String bbox, String datetime, String resultType, Set<String> properties, String f_code, String f, String bboxCrs, String crs) {
        OperationObject operation = getFeaturesOperation(collectionId, limit, offset, bbox, datetime, resultType, properties, f_code, f, bboxCrs, crs, null);
        return operation == null ? null : operation.getRequestURL(getSelectedServer());
    }
}
