/*
 * Describes a key-management API as an OGCAPI and routes its operations to handlers. The
 * no-argument constructor builds four paths, /keys, /keys/{key_id}, /jwks and /jwks/{key_id}, each
 * with its own operations and parameters. The JSON constructor leaves path setup to the
 * superclass. execute matches the operation's path template and HTTP method to a private handler.
 * The handler runs the operation against the server and, for some routes, wraps the body in a
 * KeyList, Key or JWK. Two public helpers send requests directly: registerPublicKey uses the
 * stored PUT on /jwks/{key_id}, and the static getKey fetches a JWK from a URL with HttpClient.
 */
package net.dorroria.ccps.openapi.ogc.dcs;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpContent;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.openapi.OpenAPIException;
import net.dorroria.ccps.openapi.OperationResponse;
import net.dorroria.ccps.openapi.ogc.OGCAPI;
import net.dorroria.ccps.openapi.v3.ComponentsObject;
import net.dorroria.ccps.openapi.v3.OperationObject;
import net.dorroria.ccps.openapi.v3.ParameterObject;
import net.dorroria.ccps.openapi.v3.PathItemObject;
import net.dorroria.ccps.openapi.v3.PathsObject;
import net.dorroria.ccps.openapi.v3.RequestBodyObject;
import net.dorroria.ccps.openapi.v3.ServerObject;

import org.json.JSONObject;

public class KMSAPI extends OGCAPI {


    /**
     * Used only by the static getKey to log failed fetches.
     */
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Builds the API from a JSON definition; generatePaths is not called, so the available paths
     * are whatever the superclass reads from that JSON.
     */
    public KMSAPI(JSONObject api) {
        super(api);
    }

    public KMSAPI() {
        // Runs after the implicit super() call, so the paths set here are the ones execute and
        // registerPublicKey later find.
        generatePaths();
    }

    /**
     * The map keys must equal the template strings execute compares against; components are passed
     * as null, so no operation gets shared components.
     */
    private void generatePaths() {
        Map<String, PathItemObject> paths = new HashMap<>();
        paths.put("/keys", getKeysPath(null));
        paths.put("/keys/{key_id}", getKeyPath(null));
        paths.put("/jwks", getPublicKeysPath(null));
        paths.put("/jwks/{key_id}", getPublicKeyPath(null));
        setPaths(new PathsObject(paths, null));
    }

    private PathItemObject getKeysPath(ComponentsObject components) {
        // Offers only GET and POST. POST gets an empty RequestBodyObject so a caller can set a
        // value and media type on it before running it.
        PathItemObject pathItem = new PathItemObject("/keys", null, null);
        OperationObject get = new OperationObject("GET", pathItem, components, null);
        OperationObject post = new OperationObject("POST", pathItem, components, null);
        post.setRequestBody(new RequestBodyObject());
        pathItem.setGet(get);
        pathItem.setPost(post);
        // execute routes on operation.getPathItem().getPath(), so the GET operation must point
        // back at this item for routing to reach getKeys.
        get.setPathItem(pathItem);
        return pathItem;

    }
    private PathItemObject getPublicKeysPath(ComponentsObject components) {
        PathItemObject pathItem = new PathItemObject("/jwks", null, null);
        OperationObject get = new OperationObject("GET", pathItem, components, null);
        OperationObject post = new OperationObject("POST", pathItem, components, null);
        post.setRequestBody(new RequestBodyObject());
        pathItem.setGet(get);
        pathItem.setPost(post);
        get.setPathItem(pathItem);
        return pathItem;

    }

    private PathItemObject getKeyPath(ComponentsObject components) {
        PathItemObject pathItem = new PathItemObject("/keys/{key_id}", null, null);
        // Each operation gets its own parameter map. GET declares key_id in the path and
        // public_kid and jwk in the query.
        OperationObject get = new OperationObject("GET", pathItem, components, getKeyParametersGet());
        OperationObject put = new OperationObject("PUT", pathItem, components, getKeyParametersPut());
        OperationObject delete = new OperationObject("DELETE", pathItem, components, getKeyParametersDelete());
        // Only PUT carries a request body on this path; GET and DELETE take their input from
        // parameters alone.
        put.setRequestBody(new RequestBodyObject());
        pathItem.setGet(get);
        pathItem.setPut(put);
        pathItem.setDelete(delete);
        get.setPathItem(pathItem);
        return pathItem;

    }
    private PathItemObject getPublicKeyPath(ComponentsObject components) {
        PathItemObject pathItem = new PathItemObject("/jwks/{key_id}", null, null);
        // Both operations declare only the key_id path parameter. The PUT here is the one
        // registerPublicKey fills in and sends.
        OperationObject get = new OperationObject("GET", pathItem, components, getPublicKeyParametersGet());
        OperationObject put = new OperationObject("PUT", pathItem, components, getPublicKeyParametersGet());
        put.setRequestBody(new RequestBodyObject());
        pathItem.setGet(get);
        pathItem.setPut(put);
        get.setPathItem(pathItem);
        return pathItem;

    }

    /**
     * Each builder returns a new map of new ParameterObjects, so a value set on one operation's
     * parameter does not show up on another operation.
     */
    private Map<String, ParameterObject> getKeyParametersGet() {
        Map<String, ParameterObject> parameterMap = new HashMap<>();
        parameterMap.put("key_id", new ParameterObject("key_id", null, "path") );
        parameterMap.put("public_kid", new ParameterObject("public_kid", null, "query") );
        parameterMap.put("jwk", new ParameterObject("jwk", null, "query") );
        return parameterMap;
    }
    private Map<String, ParameterObject> getPublicKeyParametersGet() {
        Map<String, ParameterObject> parameterMap = new HashMap<>();
        parameterMap.put("key_id", new ParameterObject("key_id", null, "path") );
        return parameterMap;
    }
    private Map<String, ParameterObject> getKeyParametersPut() {
        Map<String, ParameterObject> parameterMap = new HashMap<>();
        parameterMap.put("key_id", new ParameterObject("key_id", null, "path") );
        return parameterMap;
    }
    private Map<String, ParameterObject> getKeyParametersDelete() {
        Map<String, ParameterObject> parameterMap = new HashMap<>();
        parameterMap.put("key_id", new ParameterObject("key_id", null, "path") );
        // DELETE needs a key_verifier query parameter as well as the key_id in the path.
        parameterMap.put("key_verifier", new ParameterObject("key_verifier", null, "query") );
        return parameterMap;
    }

    /**
     * Path and method are both compared ignoring case, so "GET" on "/keys" reaches getKeys. A
     * known path with an unhandled method, such as POST on "/keys/{key_id}", falls through to
     * super.execute, as does any unknown path.
     */
    @Override
    public OperationResponse execute(OperationObject operation, ServerObject server) {
        if( operation.getPathItem().getPath().equalsIgnoreCase("/keys") ) {
            if( operation.getOperationType().equalsIgnoreCase("get") ) {
                return getKeys(operation, server);
            } else if( operation.getOperationType().equalsIgnoreCase("post") ) {
                return registerKey(operation, server);
            }
        } else if( operation.getPathItem().getPath().equalsIgnoreCase("/keys/{key_id}") ) {
            if( operation.getOperationType().equalsIgnoreCase("get") ) {
                return getKey(operation, server);
            } else if( operation.getOperationType().equalsIgnoreCase("put") ) {
                return registerKeyWithId(operation, server);
            } else if( operation.getOperationType().equalsIgnoreCase("delete") ) {
                return deleteKey(operation, server);
            }
        } else if( operation.getPathItem().getPath().equalsIgnoreCase("/jwks") ) {
            if( operation.getOperationType().equalsIgnoreCase("get") ) {
                return getAllPublicKeys(operation, server);
            } else if( operation.getOperationType().equalsIgnoreCase("post") ) {
                return registerPublicKey(operation, server);
            }
        } else if( operation.getPathItem().getPath().equalsIgnoreCase("/jwks/{key_id}") ) {
            if( operation.getOperationType().equalsIgnoreCase("get") ) {
                return getPublicKey(operation, server);
            } else if( operation.getOperationType().equalsIgnoreCase("put") ) {
                return registerPublicKeyWithId(operation, server);
            }
        }

        return super.execute(operation, server);
    }

    private OperationResponse registerPublicKeyWithId(OperationObject operation, ServerObject server) {
        // Replaces the response body with its string form. A null response or a null body is
        // returned unchanged.
        OperationResponse response = operation.execute(server);
        if( response != null && response.getResponse() != null ) {
            String jsonResponse = response.getResponse().toString();
            if( jsonResponse != null ) {
                response.setResponse(jsonResponse);
            }
        }
        return response;
    }


    private OperationResponse getPublicKey(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if( response != null && response.getResponse() != null ) {
            String jsonResponse = response.getResponse().toString();
            if( jsonResponse != null ) {
                response.setResponse(jsonResponse);
            }
        }
        return response;
    }

    private OperationResponse registerPublicKey(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if( response != null && response.getResponse() != null ) {
            String jsonResponse = response.getResponse().toString();
            if( jsonResponse != null ) {
                // Parses the returned JSON text into a JWK, so callers of this route get a JWK
                // object instead of raw text.
                response.setResponse(new JWK(jsonResponse));
            }
        }
        return response;
    }

    /**
     * The path must exist and have a PUT operation, which the no-argument constructor always
     * provides. With the JSON constructor it depends on the definition, and a missing path or PUT
     * throws. The key_id, body and media type are written onto the stored operation, so they stay
     * set on it after the call.
     */
    public void registerPublicKey(String key, String keyId, DCSRequest dcsRequest) throws OpenAPIException {
        PathItemObject path = getPath("/jwks/{key_id}");
        if( path != null && path.getPut() != null ) {
            OperationObject operation = path.getPut();
            operation.setParameter("key_id", keyId);
            operation.getRequestBody().setCurrentValue(key);
            operation.getRequestBody().setCurrentMediaType(MimeType.json.getContentType());
            Map<String, String> additionalHeaders = new HashMap<>();
            additionalHeaders.put("Accept", MimeType.json.getContentType());
            // The Authorization header is added only when both the request and its bearer value
            // are present. For example, a bearer "abc" becomes "Bearer abc".
            if( dcsRequest != null && dcsRequest.getAuthorizationBearer() != null ) {
                additionalHeaders.put("Authorization", "Bearer " + dcsRequest.getAuthorizationBearer());
            }
            OperationResponse response = operation.execute(getSelectedServer(),additionalHeaders);
            // Success needs a non-null body and a status code of exactly "201". Any other code,
            // for example "200", throws as well.
            if( response == null || response.getResponse() == null || !response.getStatusCode().equals("201") ) {
                throw new OpenAPIException("Unable to add Public Key. No response.");
            }
        } else {
            throw new OpenAPIException("Unable to determine the path for /jwks/{key_id}");
        }
    }

    private OperationResponse getAllPublicKeys(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if( response != null && response.getResponse() != null ) {
            String jsonResponse = response.getResponse().toString();
            if( jsonResponse != null ) {
                // KeyList reads the "key_ids" array from this JSON; an unparsable body makes the
                // KeyList constructor throw.
                response.setResponse(new KeyList(jsonResponse));
            }
        }
        return response;
    }

    private OperationResponse deleteKey(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if( response != null && response.getResponse() != null ) {
            String jsonResponse = response.getResponse().toString();
            if( jsonResponse != null ) {
                response.setResponse(jsonResponse);
            }
        }
        return response;
    }

    private OperationResponse registerKeyWithId(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if( response != null && response.getResponse() != null ) {
            String jsonResponse = response.getResponse().toString();
            if( jsonResponse != null ) {
                response.setResponse(jsonResponse);
            }
        }
        return response;
    }

    private OperationResponse getKey(OperationObject operation, ServerObject server) {
        return null;
    }

    /**
     * Sends a GET with an Accept header for JSON and an optional bearer token, then parses the
     * content with the Nimbus JWK parser. Returns null when there is no response or content. It
     * also returns null when HTTP, I/O or parse errors occur, which are logged.
     */
    public static com.nimbusds.jose.jwk.JWK getKey(String url, DCSRequest dcsRequest) {
        Map<String, String> additionalHeaders = new HashMap<>();
        additionalHeaders.put("Accept", MimeType.json.getContentType());
        if( dcsRequest != null && dcsRequest.getAuthorizationBearer() != null ) {
            additionalHeaders.put("Authorization", "Bearer " + dcsRequest.getAuthorizationBearer());
        }
        try {
            HttpContent response = HttpClient.doGet(url, false, additionalHeaders);
            if (response != null && response.getContent() != null) {
                return com.nimbusds.jose.jwk.JWK.parse(response.getContent().toString());
            }
        } catch (HttpClientException | IOException | ParseException e) {
            LOG.error(KMSAPI.class, "Unable to get key.", e);
        }
        return null;
    }


    private OperationResponse registerKey(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if( response != null && response.getResponse() != null ) {
            String jsonResponse = response.getResponse().toString();
            if( jsonResponse != null ) {
                // Parses the body returned by POST /keys into a Key.
                response.setResponse(new Key(jsonResponse));
            }
        }
        return response;
    }

    private OperationResponse getKeys(OperationObject operation, ServerObject server) {
        // Produces the same KeyList wrapping as getAllPublicKeys, here for GET /keys.
        OperationResponse response = operation.execute(server);
        if( response != null && response.getResponse() != null ) {
            String jsonResponse = response.getResponse().toString();
            if( jsonResponse != null ) {
                response.setResponse(new KeyList(jsonResponse));
            }
        }
        return response;
    }
}
