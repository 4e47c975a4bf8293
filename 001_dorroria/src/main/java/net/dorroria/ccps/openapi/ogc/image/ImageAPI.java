/*
 * Wraps an OGC image service described by an OpenAPI document and turns raw operation responses
 * into OGCImage, Property or StacCollection objects. execute routes a generic operation by its
 * path template and HTTP method to a private handler. That handler runs the operation against the
 * given server and replaces the response payload with parsed objects, and anything unmatched falls
 * through to the OGCAPI parent. The public methods look up the same templates with getPath, write
 * parameters onto the path item's OperationObject with setParameter, and run against
 * getSelectedServer. Adding an image yields a location header, so both add paths issue a second
 * GET on that URL to fetch the stored image.
 */
package net.dorroria.ccps.openapi.ogc.image;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpContent;
import net.dorroria.ccps.http.HttpHeader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;
import net.dorroria.ccps.openapi.OperationResponse;
import net.dorroria.ccps.openapi.ogc.OGCAPI;
import net.dorroria.ccps.openapi.stac.collection.StacCollection;
import net.dorroria.ccps.openapi.v3.OperationObject;
import net.dorroria.ccps.openapi.v3.PathItemObject;
import net.dorroria.ccps.openapi.v3.RequestBodyObject;
import net.dorroria.ccps.openapi.v3.ServerObject;
import net.dorroria.ccps.script.Global;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageAPI extends OGCAPI {

    private static final Logger LOG = LoggerFactory.getLogger();

    public ImageAPI(JSONObject api) {
        super(api);
    }

    @Override
    @ScriptCallable
    public OperationResponse execute(OperationObject operation, ServerObject server) {
        // Paths are compared case-insensitively with the literal templates, so a match needs the
        // PathItem to carry the unexpanded template text such as
        // /collections/{collectionId}/images, not a filled-in URL.
        if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/images")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getImages(operation, server);
            } else if (operation.getOperationType().equalsIgnoreCase("post")) {
                // The cache of the selected WMTS overlay is cleared only after the POST has
                // returned, so tiles cached before the new image existed on the server are
                // discarded.
                OperationResponse response = addImage(operation, server);
                clearCache();
                return response;
            }
        } else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/images/{imageId}")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getImage(operation, server);
            } else if (operation.getOperationType().equalsIgnoreCase("delete")) {
                // For DELETE the cache is cleared before the request runs, and nothing is returned
                // here; the deletion itself is carried out by the parent execute below.
                clearCache();
            }
        } else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/images/properties")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getProperties(operation, server);
            }
        } else if (operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/images/properties/{imageId}")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getProperty(operation, server);
            }
        }
        // Reached for unmatched paths, for unmatched methods on matched paths, and for the DELETE
        // branch above.
        return super.execute(operation, server);
    }

    /**
     * Reads the value stored under the SelectedLayer global; only a WMTSOverlay has a tile cache
     * to drop, so any other value, including null, is ignored.
     */
    private void clearCache() {
        Object layer = Global.get("SelectedLayer");
        if (layer instanceof WMTSOverlay) {
            ((WMTSOverlay) layer).clearCache();
        }
    }

    /**
     * Expects the response body to be a JSON array with one property description per element; the
     * resulting list of Property objects replaces the raw body in the same response object.
     */
    private OperationResponse getProperties(OperationObject operation, ServerObject server) {

        OperationResponse response = operation.execute(server);

        if (response != null && response.getResponse() != null) {
            if (response != null && response.getResponse() != null) {
                // The JSONArray constructor throws JSONException when the body text is not an
                // array, so an object body fails here instead of coming back unchanged.
                JSONArray array = new JSONArray(response.getResponse().toString());
                if (array != null) {
                    List<Property> properties = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        // optJSONObject yields null for an element that is not a JSON object, and
                        // that null is handed to the Property constructor.
                        properties.add(new Property(array.optJSONObject(i)));
                    }
                    response.setResponse(properties);
                }
            }
        }
        return response;
    }

    /**
     * The whole body text goes to the Property string constructor, and the parsed Property
     * replaces the raw body.
     */
    private OperationResponse getProperty(OperationObject operation, ServerObject server) {

        OperationResponse response = operation.execute(server);

        if (response != null && response.getResponse() != null) {
            if (response != null && response.getResponse() != null) {
                response.setResponse(new Property(response.getResponse().toString()));
            }
        }
        return response;
    }

    /**
     * The POST body is only checked for presence; what the caller finally sees comes from the URL
     * in the location header, and without that header the original response is returned unchanged.
     */
    private OperationResponse addImage(OperationObject operation, ServerObject server) {

        OperationResponse response = operation.execute(server);
        if (response != null && response.getResponse() != null) {
            if (response != null && response.getResponse() != null) {
                HttpHeader location = response.getHeader("location");
                if (location != null) {
                    try {
                        // A plain GET on the header URL, outside the operation and server objects,
                        // so no parameters or server settings from the spec are applied to it.
                        HttpContent imageResponse = HttpClient.doGet(location.getValue());
                        if (imageResponse != null && imageResponse.getContent() != null) {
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
     * The payload becomes either a List of OGCImage or a StacCollection, depending on what
     * parseImages finds in the body.
     */
    private OperationResponse getImages(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if (response != null && response.getResponse() != null) {
            String imageJSON = response.getResponse().toString();
            Object images = parseImages(imageJSON);
            response.setResponse(images);
        }
        return response;
    }

    private OperationResponse getImage(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if (response != null && response.getResponse() != null) {
            String imageJSON = response.getResponse().toString();
            response.setResponse(new OGCImage(imageJSON));
        }
        return response;
    }

    /**
     * A body with a features array is treated as a feature collection: {"features":[{...},{...}]}
     * gives a two-element list of OGCImage. Without that array the whole object is wrapped as a
     * StacCollection, so callers get Object and must check its type.
     */
    private Object parseImages(String imageJSON) {
        JSONObject imageObj = new JSONObject(imageJSON);
        JSONArray imageArray = imageObj.optJSONArray("features");
        List<OGCImage> images = new ArrayList<>();
        if (imageArray != null) {
            for (int i = 0; i < imageArray.length(); i++) {
                // optJSONObject returns null for a non-object element, which is passed on to
                // OGCImage as is.
                images.add(new OGCImage(imageArray.optJSONObject(i)));
            }
            return images;
        } else {
            return new StacCollection(imageObj);
        }
    }

    /**
     * Same parsing as the execute path, but run against getSelectedServer and returned directly;
     * null when the spec has no GET for the images path or the response carries no payload.
     */
    public Object getImages(String collectionId) {
        PathItemObject path = getPath("/collections/{collectionId}/images");
        if (path != null && path.getGet() != null) {
            OperationObject operation = path.getGet();
            setParameter("collectionId", operation, collectionId);
            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                String imageJSON = response.getResponse().toString();
                Object images = parseImages(imageJSON);
                return images;
            }
        }
        return null;
    }

    /**
     * Puts the file into the POST request body and then follows the location header as the execute
     * path does. Returns null if the POST is not declared, the payload is empty, the header is
     * missing or the follow-up GET fails.
     */
    public OGCImage addImage(String collectionId, File image) {
        PathItemObject path = getPath("/collections/{collectionId}/images");
        if (path != null && path.getPost() != null) {
            OperationObject operation = path.getPost();
            setParameter("collectionId", operation, collectionId);
            // getRequestBody is used without a null check, so the POST operation has to declare a
            // request body.
            RequestBodyObject requestBody = operation.getRequestBody();
            requestBody.setCurrentValue(image);

            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                HttpHeader location = response.getHeader("location");
                if (location != null) {
                    try {
                        HttpContent imageResponse = HttpClient.doGet(location.getValue());
                        if (imageResponse != null && imageResponse.getContent() != null) {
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
     * Skips the OpenAPI description entirely: request is a complete URL fetched with a plain GET,
     * and the body is parsed as a single image.
     */
    @ScriptCallable
    public OGCImage getImage(String request) {
        if (request != null) {
            try {
                HttpContent response = HttpClient.doGet(request);
                // Only the response object is checked; its content is then used as if present.
                if (response == null) {
                    return null;
                }
                String imageJSON = response.getContent().toString();
                return new OGCImage(imageJSON);
            } catch (HttpClientException | IOException e) {
                LOG.error(ImageAPI.class, "Unable to execute Get Image request : " + request);
            }
        }
        return null;
    }

    /**
     * Fills both path parameters of the single-image template and parses the body as one OGCImage;
     * null when the GET is not declared or returns no payload.
     */
    @ScriptCallable
    public OGCImage getImage(String collectionId, String imageId) {
        PathItemObject path = getPath("/collections/{collectionId}/images/{imageId}");
        if (path != null && path.getGet() != null) {
            OperationObject operation = path.getGet();
            setParameter("collectionId", operation, collectionId, false);
            setParameter("imageId", operation, imageId, false);

            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                String imageJSON = response.getResponse().toString();
                return new OGCImage(imageJSON);
            }
        }
        return null;
    }

    /**
     * Success means only that the PUT returned a non-null payload; its content is not inspected,
     * and unlike POST and DELETE routed through execute, no overlay cache is cleared.
     */
    public boolean updateImage(String collectionId, String imageId, File image) {
        PathItemObject path = getPath("/collections/{collectionId}/images/{imageId}");
        if (path != null && path.getPut() != null) {
            OperationObject operation = path.getPut();
            setParameter("collectionId", operation, collectionId, false);
            setParameter("imageId", operation, imageId, false);
            RequestBodyObject requestBody = operation.getRequestBody();
            requestBody.setCurrentValue(image);

            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as the DELETE yields any payload; the payload is not read, and no
     * overlay cache is cleared here.
     */
    @ScriptCallable
    public boolean deleteImage(String collectionId, String imageId) {
        PathItemObject path = getPath("/collections/{collectionId}/images/{imageId}");
        if (path != null && path.getDelete() != null) {
            OperationObject operation = path.getDelete();
            setParameter("collectionId", operation, collectionId, false);
            setParameter("imageId", operation, imageId, false);

            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the GET declared for the images path and reads its body as a JSON array, one Property
     * per element. A non-array body makes the JSONArray constructor throw; a missing GET or empty
     * payload gives null.
     */
    public List<Property> getProperties(String collectionId) {
        PathItemObject path = getPath("/collections/{collectionId}/images");
        if (path != null && path.getGet() != null) {
            OperationObject operation = path.getGet();
            setParameter("collectionId", operation, collectionId);
            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                JSONArray array = new JSONArray(response.getResponse().toString());
                if (array != null) {
                    List<Property> properties = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        properties.add(new Property(array.optJSONObject(i)));
                    }
                    return properties;
                }
            }
        }
        return null;
    }

    /**
     * Looks up the template ending in {propertyName}, so an operation is found only when the spec
     * declares that exact path text.
     */
    public Property getProperty(String collectionId, String propertyName) {
        PathItemObject path = getPath("/collections/{collectionId}/images/properties/{propertyName}");
        if (path != null && path.getGet() != null) {
            OperationObject operation = path.getGet();
            setParameter("collectionId", operation, collectionId);
            setParameter("propertyName", operation, propertyName);
            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                String propertyJSON = response.getResponse().toString();
                return new Property(propertyJSON);
            }
        }
        return null;
    }

    /**
     * The property string is set as the request body value as given; success is only a non-null
     * payload from the PUT.
     */
    public boolean putProperty(String collectionId, String propertyName, String property) {
        PathItemObject path = getPath("/collections/{collectionId}/images/properties/{propertyName}");
        if (path != null && path.getPut() != null) {
            OperationObject operation = path.getPut();
            setParameter("collectionId", operation, collectionId);
            setParameter("propertyName", operation, propertyName);
            RequestBodyObject requestBody = operation.getRequestBody();
            requestBody.setCurrentValue(property);

            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup as getProperty, with the DELETE operation; true only when the response carries a
     * payload.
     */
    public boolean deleteProperty(String collectionId, String propertyName) {
        PathItemObject path = getPath("/collections/{collectionId}/images/properties/{propertyName}");
        if (path != null && path.getDelete() != null) {
            OperationObject operation = path.getDelete();
            setParameter("collectionId", operation, collectionId);
            setParameter("propertyName", operation, propertyName);

            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                return true;
            }
        }
        return false;
    }
}
