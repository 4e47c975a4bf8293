/*
 * Models the OpenID Connect endpoints as an OpenAPI document whose four path items are built once,
 * in the constructor. Each public call looks up its path, puts the request's values onto the
 * stored operation, and then either executes it against a server made from the configuration's
 * issuer or only renders its URL. register, getToken and refreshToken send HTTP requests and parse
 * JSON replies, while getAuthenticateRequest and getLogoutRequest return URLs for a browser. The
 * operation objects are reused, so each call writes its values onto the same object that later
 * calls use.
 */
package net.dorroria.ccps.openapi.openid;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.openapi.OpenAPIException;
import net.dorroria.ccps.openapi.OperationResponse;
import net.dorroria.ccps.openapi.v3.ComponentsObject;
import net.dorroria.ccps.openapi.v3.OpenAPIObject;
import net.dorroria.ccps.openapi.v3.OperationObject;
import net.dorroria.ccps.openapi.v3.ParameterObject;
import net.dorroria.ccps.openapi.v3.PathItemObject;
import net.dorroria.ccps.openapi.v3.PathsObject;
import net.dorroria.ccps.openapi.v3.RequestBodyObject;
import net.dorroria.ccps.openapi.v3.ServerObject;

import org.json.JSONObject;

/*
An OpenID Connect client described as an OpenAPI document.  Each call has a method and a path that are built into the
API; the request values are added to the operation before it is executed.

POST /oauth/register - register the client with the server
GET /oauth/authorize - start an authentication session
POST /oauth/token - exchange an authorization code or refresh token for tokens
/openid/logout - end the session
 */
public class OpenIDAPI extends OpenAPIObject {
    /**
     * Read on every call through getSelectedServer, so setConfig changes where later requests go.
     */
    private OpenIDConfiguration config;

    public OpenIDAPI(OpenIDConfiguration config) {
        this.config = config;
        // Must run in the constructor, because every public call looks up its operation among the
        // paths registered here.
        generatePaths();
    }

    private void generatePaths() {
        // The keys are the same literals the calls below pass to getPath, so both must change
        // together.
        Map<String, PathItemObject> paths = new HashMap<>();
        paths.put("/oauth/register", getRegisterPath(null));
        paths.put("/oauth/authorize", getAuthorizePath(null));
        paths.put("/oauth/token", getTokenPath(null));
        paths.put("/openid/logout", getLogoutPath(null));
        setPaths(new PathsObject(paths, null));
    }

    private PathItemObject getAuthorizePath(ComponentsObject components) {
        // The path item and its operation refer to each other: the operation is attached to the
        // path and then linked back with setPathItem.
        PathItemObject pathItem = new PathItemObject("/oauth/authorize", null, null);
        Map<String, ParameterObject> parameterMap = getAuthroizeParameters(components);
        OperationObject get = new OperationObject("GET", pathItem, components, parameterMap);
        pathItem.setGet(get);
        get.setPathItem(pathItem);
        return pathItem;
    }

    private PathItemObject getTokenPath(ComponentsObject components) {
        PathItemObject pathItem = new PathItemObject("/oauth/token", null, null);
        // Starts with an empty body; getToken and refreshToken fill in the form-encoded value and
        // its media type before each execution.
        OperationObject post = new OperationObject("POST", pathItem, components, null);
        post.setRequestBody(new RequestBodyObject());
        pathItem.setPost(post);
        post.setPathItem(pathItem);
        return pathItem;
    }

    private PathItemObject getLogoutPath(ComponentsObject components) {
        PathItemObject pathItem = new PathItemObject("/openid/logout", null, null);
        // All three logout values are query parameters, filled from a LogoutRequest in
        // getLogoutOperation.
        Map<String, ParameterObject> parameterMap = new HashMap<>();
        parameterMap.put("id_token_hint", new ParameterObject("id_token_hint", null, "query"));
        parameterMap.put("post_logout_redirect_uri", new ParameterObject("post_logout_redirect_uri", null, "query"));
        parameterMap.put("state", new ParameterObject("state", null, "query"));
        OperationObject get = new OperationObject("GET", pathItem, components, parameterMap);
        pathItem.setGet(get);
        get.setPathItem(pathItem);
        return pathItem;
    }

    private PathItemObject getRegisterPath(ComponentsObject components) {
        PathItemObject pathItem = new PathItemObject("/oauth/register", null, null);
        OperationObject post = new OperationObject("POST", pathItem, components, null);
        // The body starts empty; register puts the request's JSON and its media type in before
        // executing.
        post.setRequestBody(getRegisterReguestBody());
        pathItem.setPost(post);
        post.setPathItem(pathItem);
        return pathItem;
    }

    private RequestBodyObject getRegisterReguestBody() {
        RequestBodyObject result = new RequestBodyObject();
        return result;
    }

    /**
     * Declares the ten query parameters the authorize URL can carry; getAuthorizeOperation sets
     * each of them from the AuthorizeRequest.
     */
    private Map<String, ParameterObject> getAuthroizeParameters(ComponentsObject components) {
        Map<String, ParameterObject> parameterMap = new HashMap<>();
        parameterMap.put("response_type", new ParameterObject("response_type", null, "query"));
        parameterMap.put("client_id", new ParameterObject("client_id", null, "query"));
        parameterMap.put("redirect_uri", new ParameterObject("redirect_uri", null, "query"));
        parameterMap.put("scope", new ParameterObject("scope", null, "query"));
        parameterMap.put("state", new ParameterObject("state", null, "query"));
        parameterMap.put("nonce", new ParameterObject("nonce", null, "query"));
        parameterMap.put("login_hint", new ParameterObject("login_hint", null, "query"));
        parameterMap.put("prompt", new ParameterObject("prompt", null, "query"));
        parameterMap.put("code_challenge", new ParameterObject("code_challenge", null, "query"));
        parameterMap.put("code_challenge_method", new ParameterObject("code_challenge_method", null, "query"));
        return parameterMap;
    }

    public OpenIDConfiguration getConfig() {
        return config;
    }

    public void setConfig(OpenIDConfiguration config) {
        this.config = config;
    }

    /**
     * Register the client itself with the server.
     */
    public RegisterResponse register(RegisterRequest request) {
        // Sends the request as a JSON body and parses the reply's string form as a JSON object.
        // Unlike the token calls, it returns null instead of throwing when the path or the
        // response is missing, and a reply that is not JSON makes JSONObject throw JSONException.
        PathItemObject path = getPath("/oauth/register");
        if (path != null && path.getPost() != null) {
            OperationObject operation = path.getPost();
            operation.getRequestBody().setCurrentValue(request.toJSONString());
            operation.getRequestBody().setCurrentMediaType(MimeType.json.getContentType());
            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                String registerResponse = response.getResponse().toString();
                if (registerResponse != null) {
                    return new RegisterResponse(new JSONObject(registerResponse));
                }
            }
        }
        return null;
    }

    /**
     * Exchanges the authorization code returned by the authorize endpoint for the tokens used from then on.
     */
    public TokenResponse getToken(AuthorizationCodeTokenRequest request) throws OpenAPIException {
        PathItemObject path = getPath("/oauth/token");
        if (path != null && path.getPost() != null) {
            OperationObject operation = path.getPost();
            // The body is the request's form encoding, sent with the form content type.
            operation.getRequestBody().setCurrentValue(request.formEncodedString());
            operation.getRequestBody().setCurrentMediaType(MimeType.form_enctype.getContentType());
            // Authentication headers are copied first and Accept is put afterwards, so an Accept
            // supplied by the authentication type is replaced by the JSON type.
            Map<String, String> additionalHeaders = new HashMap<>();
            Map<String, String> authHeaders = request.getAuthenticationType().getRequestHeaders(request.getClientId());
            if (authHeaders != null) {
                additionalHeaders.putAll(authHeaders);
            }
            additionalHeaders.put("Accept", MimeType.json.getContentType());
            OperationResponse response = operation.execute(getSelectedServer(), additionalHeaders);
            if (response != null && response.getResponse() != null) {
                String tokenResponse = response.getResponse().toString();
                if (tokenResponse != null) {
                    return new TokenResponse(new JSONObject(tokenResponse));
                }
            }
            // Reached when execute returns nothing or its response is null; a missing path throws
            // its own message in the else branch.
            throw new OpenAPIException("Unable to get token. No response.");
        } else {
            throw new OpenAPIException("Unable to determine the path for /oauth/token");
        }
    }

    /**
     * Retrieves a new access token using the refresh token, through the same token endpoint.
     */
    public TokenResponse refreshToken(RefreshTokenTokenRequest request) throws OpenAPIException {
        // Runs the same steps as getToken against the same endpoint; only the request type and the
        // error message differ.
        PathItemObject path = getPath("/oauth/token");
        if (path != null && path.getPost() != null) {
            OperationObject operation = path.getPost();
            operation.getRequestBody().setCurrentValue(request.formEncodedString());
            operation.getRequestBody().setCurrentMediaType(MimeType.form_enctype.getContentType());
            Map<String, String> additionalHeaders = new HashMap<>();
            Map<String, String> authHeaders = request.getAuthenticationType().getRequestHeaders(request.getClientId());
            if (authHeaders != null) {
                additionalHeaders.putAll(authHeaders);
            }
            additionalHeaders.put("Accept", MimeType.json.getContentType());
            OperationResponse response = operation.execute(getSelectedServer(), additionalHeaders);
            if (response != null && response.getResponse() != null) {
                String tokenResponse = response.getResponse().toString();
                if (tokenResponse != null) {
                    return new TokenResponse(new JSONObject(tokenResponse));
                }
            }
            throw new OpenAPIException("Unable to refresh token. No response.");
        } else {
            throw new OpenAPIException("Unable to determine the path for /oauth/token");
        }
    }

    @Override
    public ServerObject getSelectedServer() {
        // A new ServerObject is built from the issuer on each call, so every request targets
        // whatever the current configuration names.
        return new ServerObject(config.getIssuer());
    }

    private OperationObject getAuthorizeOperation(AuthorizeRequest authRequest) {
        PathItemObject path = getPath("/oauth/authorize");
        if (path != null && path.getGet() != null) {
            OperationObject operation = path.getGet();
            // Every declared parameter is set from the request, including optional ones such as
            // login_hint and code_challenge.
            operation.setParameter("response_type", authRequest.getResponseType());
            operation.setParameter("client_id", authRequest.getClientId());
            operation.setParameter("redirect_uri", authRequest.getRedirectUri());
            operation.setParameter("scope", authRequest.getScope());
            operation.setParameter("state", authRequest.getState());
            operation.setParameter("nonce", authRequest.getNoonce());
            operation.setParameter("login_hint", authRequest.getLoginHint());
            operation.setParameter("prompt", authRequest.getPrompt());
            operation.setParameter("code_challenge", authRequest.getCodeChallenge());
            operation.setParameter("code_challenge_method", authRequest.getCodeChallengeMethod());
            return operation;
        }
        return null;
    }

    private OperationObject getLogoutOperation(LogoutRequest logoutRequest) {
        PathItemObject path = getPath("/openid/logout");
        if (path != null && path.getGet() != null) {
            OperationObject operation = path.getGet();
            operation.setParameter("id_token_hint", logoutRequest.getIdTokenHint());
            operation.setParameter("post_logout_redirect_uri", logoutRequest.getPostLogoutRedirectUri());
            operation.setParameter("state", logoutRequest.getState());
            return operation;
        }
        return null;
    }

    /**
     * Builds the full authorize URL from the issuer and the query parameters without sending it;
     * returns null when the authorize path is absent.
     */
    public String getAuthenticateRequest(AuthorizeRequest authRequest) {
        OperationObject operation = getAuthorizeOperation(authRequest);
        if (operation != null) {
            String authenticateRequest = operation.getRequestURL(getSelectedServer());
            return authenticateRequest;
        } else {
            return null;
        }
    }

    /**
     * Works like getAuthenticateRequest, but for the logout endpoint.
     */
    public String getLogoutRequest(LogoutRequest logoutRequest) {
        OperationObject operation = getLogoutOperation(logoutRequest);
        if (operation != null) {
            return operation.getRequestURL(getSelectedServer());
        } else {
            return null;
        }
    }

}
