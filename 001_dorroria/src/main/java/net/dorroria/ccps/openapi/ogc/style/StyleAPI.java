/*
 * Adapts a generic OGC OpenAPI client to a style service, turning raw response bodies into typed
 * objects. execute routes operations by path and HTTP method, both matched case-insensitively, to
 * private handlers. Each handler runs the operation against the given server and swaps the
 * response body for a parsed result; unmatched combinations go to the parent's execute. The public
 * helpers look up a path item by its template, set parameter and request-body values on the
 * operation objects held by the definition, run them against getSelectedServer, and reduce the
 * response to a value, a boolean or null. Both routes share parseResources for resource listings.
 */
package net.dorroria.ccps.openapi.ogc.style;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.style.VectorStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.http.HttpHeader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.openapi.OperationResponse;
import net.dorroria.ccps.openapi.ogc.OGCOpenAPI;
import net.dorroria.ccps.openapi.v3.OperationObject;
import net.dorroria.ccps.openapi.v3.ParameterObject;
import net.dorroria.ccps.openapi.v3.PathItemObject;
import net.dorroria.ccps.openapi.v3.RequestBodyObject;
import net.dorroria.ccps.openapi.v3.ServerObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class StyleAPI extends OGCOpenAPI {

    /**
     * Single static logger shared by all instances; it is used only when a style body fails to
     * parse.
     */
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Instantiates a new StyleAPI.
     *
     * @param api the API definition
     */
    public StyleAPI(JSONObject api) {
        super(api);
    }

    /**
     * Dispatches on path, then on method. For example, a GET on "/STYLES" still matches "/styles"
     * because both checks ignore case. A PUT on "/styles", or any method on an unlisted path such
     * as "/resources/{resourceId}", falls through to super.execute unchanged.
     */
    @ScriptCallable
    @Override
    public OperationResponse execute(OperationObject operation, ServerObject server) {
        if (operation.getPathItem().getPath().equalsIgnoreCase("/styles")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                return getStyles(operation, server);
            } else if (operation.getOperationType().equalsIgnoreCase("post")) {
                // The parent sends the POST first, and updateStyles is called only after that
                // request has completed; the parent's response is then returned as it came back.
                OperationResponse response = super.execute(operation, server);
                updateStyles();
                return response;
            }
        } else if (operation.getPathItem().getPath().equalsIgnoreCase("/styles/{styleId}")) {
            if (operation.getOperationType().equalsIgnoreCase("get")) {
                // The single-style route passes asDownload as true, so the body comes back as raw
                // style text rather than a parsed style.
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
        return super.execute(operation, server);
    }

    /**
     * Runs the listing request and replaces the body with a List of ResourceSet; a null response
     * or a null body is returned untouched.
     */
    private OperationResponse getResources(OperationObject operation,
            ServerObject server) {
        OperationResponse response = operation.execute(server);
        if (response != null && response.getResponse() != null) {
            String resourcesJSON = response.getResponse().toString();
            Object resources = parseResources(resourcesJSON);
            response.setResponse(resources);
        }
        return response;
    }

    /**
     * Returns an empty list, never null, when the text is null or has no "resources" array. For
     * {"resources":[{"id":"a"},{"id":"b"}]} it yields two ResourceSet objects with ids a and b, in
     * array order. Text that is not a JSON object, or an array element that is not an object,
     * makes org.json throw a JSONException out of this method.
     */
    private List<ResourceSet> parseResources(String resourcesJSON) {
        List<ResourceSet> resources = new ArrayList<>();
        if (resourcesJSON != null) {
            JSONObject resourceObj = new JSONObject(resourcesJSON);
            JSONArray resourceArray = resourceObj.optJSONArray("resources");
            if (resourceArray != null) {
                for (int i = 0; i < resourceArray.length(); i++) {
                    resources.add(new ResourceSet(resourceArray.getJSONObject(i)));
                }
            }
        }
        return resources;
    }

    private OperationResponse getStyleMetadata(
            OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if (response != null && response.getResponse() != null) {
            String metadata = response.getResponse().toString();
            // The null id is not kept: StyleMetadata's parse reads the id from the body, giving an
            // empty string when the body has none.
            response.setResponse(new StyleMetadata(null, metadata));
        }
        return response;
    }

    private OperationResponse getStyle(OperationObject operation, ServerObject server,
            boolean asDownload) {
        OperationResponse response = operation.execute(server);
        if (response != null && response.getResponse() != null) {
            String styleJSON = response.getResponse().toString();
            try {
                // With asDownload true the body becomes its plain string form; otherwise
                // VectorStyleParser builds a style object, choosing the format by the response
                // content type.
                response.setResponse(asDownload ? styleJSON : VectorStyleParser
                        .parse(response.getContentType(), styleJSON));
            } catch (MapBoxStyleException e) {
                // The exception is only logged, so the caller still gets the response, with its
                // body left as the original object because setResponse never ran.
                LOG.error(StyleAPI.class, e.getMessage(), e);
            }
        }
        return response;

    }

    /**
     * Same shape as getResources, except that the body text goes to parseStyles and whatever it
     * returns replaces the response body.
     */
    private OperationResponse getStyles(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if (response != null && response.getResponse() != null) {
            String styleSetJSON = response.getResponse().toString();
            Object images = parseStyles(styleSetJSON);
            response.setResponse(images);
        }
        return response;
    }

    /**
     * Gets style metadata.
     *
     * @param styleId the style id
     * @return the style metadata
     */
    @Override
    @ScriptCallable
    public StyleMetadata getStyleMetadata(String styleId) {
        // Returns null when the metadata path or its GET operation is missing, or when the call
        // yields no response or body.
        PathItemObject path = getPath("/styles/{styleId}/metadata");
        if (path != null && path.getGet() != null) {
            OperationObject operation = path.getGet();
            ParameterObject parameter = operation.getParameter("styleId");
            // The style id is stored on the definition's parameter object before execute, so the
            // request is built with it.
            parameter.setCurrentValue(styleId);
            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                String metadata = response.getResponse().toString();
                return new StyleMetadata(null, metadata);
            }
        }
        return null;
    }

    /**
     * Add and validate style using the API's requirement.
     *
     * @param contentType the content type
     * @param style the style file
     * @param validate the validate option
     * @return the location of the added style
     */
    @Override
    public String addValidateStyle(String contentType, File style, String validate) {
        // Sends the file as the POST body together with the validate parameter. It returns the
        // Location header value only when the call produced a non-null body and the headers
        // include Location; every other outcome gives null.
        PathItemObject path = getPath("/styles");
        if (path != null && path.getPost() != null) {
            OperationObject operation = path.getPost();
            ParameterObject parameter = operation.getParameter("validate");
            parameter.setCurrentValue(validate);
            RequestBodyObject requestBody = operation.getRequestBody();
            requestBody.setCurrentValue(style);
            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                if (response.getHeaders() != null) {
                    HttpHeader locationHeader = response.getHeader("Location");
                    if (locationHeader != null) {
                        return locationHeader.getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Delete style.
     *
     * @param styleId the style id
     * @return the boolean
     */
    @Override
    @ScriptCallable
    public boolean deleteStyle(String styleId) {
        // Returns true only when the DELETE produced a non-null response with a non-null body; a
        // missing path, a missing DELETE operation, or a null response or body all give false.
        PathItemObject path = getPath("/styles/{styleId}");
        if (path != null && path.getDelete() != null) {
            OperationObject operation = path.getDelete();
            ParameterObject parameter = operation.getParameter("styleId");
            parameter.setCurrentValue(styleId);
            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Update resource boolean.
     *
     * @param styleId     the style id
     * @param metadata the metadata
     * @return the boolean
     */
    @ScriptCallable
    public boolean updateResource(String styleId, File metadata) {
        // The style id is sent as the resourceId path parameter of the resources PUT, the same
        // operation addResource uses, and the file becomes the request body.
        PathItemObject path = getPath("/resources/{resourceId}");
        if (path != null && path.getPut() != null) {
            OperationObject operation = path.getPut();
            ParameterObject parameter = operation.getParameter("resourceId");
            parameter.setCurrentValue(styleId);
            RequestBodyObject requestBody = operation.getRequestBody();
            requestBody.setCurrentValue(metadata);
            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void patchMetadata(String styleId) {
    }

    @Override
    public List<ResourceSet> getResources() {
        // Unlike the routed getResources, this returns null rather than an empty list when the
        // path, its GET operation or the response body is missing. A body without a resources
        // array still gives an empty list.
        PathItemObject path = getPath("/resources");
        if (path != null && path.getGet() != null) {
            OperationResponse response = path.getGet().execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                String resourceJSON = response.getResponse().toString();
                return parseResources(resourceJSON);
            }
        }
        return null;

    }

    @Override
    @ScriptCallable
    public Object getResource(String resourceId) {
        // Returns the response body as received, with no conversion, or null when the path, its
        // GET operation or the body is missing.
        PathItemObject path = getPath("/resources/{resourceId}");
        if (path != null && path.getGet() != null) {
            OperationObject operation = path.getGet();
            ParameterObject parameter = operation.getParameter("resourceId");
            parameter.setCurrentValue(resourceId);
            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                return response.getResponse();
            }
        }
        return null;
    }

    @Override
    public boolean addResource(String resourceId, File resource) {
        // Same PUT flow as updateResource; true means only that a non-null body came back.
        PathItemObject path = getPath("/resources/{resourceId}");
        if (path != null && path.getPut() != null) {
            OperationObject operation = path.getPut();
            ParameterObject parameter = operation.getParameter("resourceId");
            parameter.setCurrentValue(resourceId);
            RequestBodyObject requestBody = operation.getRequestBody();
            requestBody.setCurrentValue(resource);
            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean deleteResource(String resourceId) {
        // Mirrors deleteStyle for resources: the id fills resourceId, and true depends only on a
        // non-null response body.
        PathItemObject path = getPath("/resources/{resourceId}");
        if (path != null && path.getDelete() != null) {
            OperationObject operation = path.getDelete();
            ParameterObject parameter = operation.getParameter("resourceId");
            parameter.setCurrentValue(resourceId);
            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                return true;
            }
        }
        return false;
    }

}
