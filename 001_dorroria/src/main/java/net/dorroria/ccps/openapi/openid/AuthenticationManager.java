/*
 * Runs an OpenID Connect sign-in through one static AuthenticationStatus that every instance
 * shares. register loads or dynamically registers a client for a server, builds an authorize
 * request with a random state and nonce, and opens the authorize URL in an external browser.
 * authorize accepts a callback URI only when its state matches, and refreshTokenIfRequired
 * exchanges the stored authorization code for a token through the OpenIDAPI kept in the status.
 * The calls must come in that order, because each step reads what the step before it stored.
 */
package net.dorroria.ccps.openapi.openid;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.external.ExternalActivitiesFactory;
import net.dorroria.ccps.openapi.OpenAPIException;
import net.dorroria.ccps.openapi.openid.authentication.BasicAuthentication;
import net.dorroria.ccps.openid.OpenIDClient;
import net.dorroria.ccps.openid.OpenIDClientsDAO;
import net.dorroria.ccps.openid.OpenIDServer;

public class AuthenticationManager {
    /**
     * Created lazily in getInstance; the sign-in state lives in the static status field, not in
     * this object.
     */
    private static AuthenticationManager instance;
    protected static AuthenticationStatus status = new AuthenticationStatus();
    /**
     * One constant serves the registration, the authorize request and the token request, so all
     * three carry the same value.
     */
    private static final String redirectUrl = "http://www.mobile-app.example/oauth2redirect";
    /**
     * One generator is shared by all randomString calls.
     */
    private static final SecureRandom random = new SecureRandom();

    public static AuthenticationManager getInstance() {
        if (instance == null) {
            instance = new AuthenticationManager();
        }
        return instance;
    }

    public void register(OpenIDServer server) {
        List<OpenIDClient> clients = OpenIDClientsDAO.getClients(server.getId());
        // Only clients.get(0) is used below. The expiry is in seconds, so a stored value of 1000
        // with a clock of 1,000,500 ms gives 1000 < 1000, which is false, and the client is
        // reused.
        boolean hasClient = clients != null && !clients.isEmpty();
        //registration is needed when there is no stored client or its secret has expired (expiry is in seconds)
        boolean requiresRegistration = !hasClient || (hasClient && clients.get(0).getClientSecretExpiresAt() < System.currentTimeMillis() / 1000);

        // The API is rebuilt from the discovery URI on each call and stored before registration,
        // so retrieveToken later sends its token request through this same instance.
        OpenIDConfiguration config = new OpenIDConfiguration(server.getDiscoveryUri());
        OpenIDAPI api = new OpenIDAPI(config);
        status.setApi(api);
        if (requiresRegistration) {
            RegisterRequest request = new RegisterRequest();
            request.setSoftwareId("YOUR_SOFTWARE_ID");
            request.setSoftwareVersion("1.0");  //the version of the app
            request.setClientName("Sample Field Application - Mobile");  //the display name of the client
            request.setScope("openid profile offline_access");  //a space separated list of scopes
            request.setLogoUri("https://www.vendor.example/image/layout_set_logo?img_id=12133&t=1615550967456");  // an image that gets displayed to the user
            request.setPolicyUri("http://127.0.0.1:4711/PrivacyStatement.php");  //url to get the policy document
            request.setTosUri("http://127.0.0.1:4711/TermsOfUse.php");  //url to get the terms of service
            List<String> contacts = new ArrayList<>();
            contacts.add("contact@vendor.example");
            request.setContacts(contacts);
            List<String> responseTypes = new ArrayList<>();
            responseTypes.add(ResponseType.code.name());
            responseTypes.add(ResponseType.id_token.name());
            // Concatenating the enum uses its toString, which is its name, giving "code id_token";
            // this matches the response type set on the authorize request below.
            responseTypes.add(ResponseType.code.name() + " " + ResponseType.id_token);
            request.setResponseTypes(responseTypes);
            List<String> grantTypes = new ArrayList<>();
            grantTypes.add(GrantType.authorization_code.name());
            grantTypes.add(GrantType.refresh_token.name());
            request.setGrantTypes(grantTypes);
            List<String> redirectUris = new ArrayList<>();
            redirectUris.add(redirectUrl);
            request.setRedirectUrls(redirectUris);
            List<String> logoutUris = new ArrayList<>();
            logoutUris.add("https://www.example.com/oauth2logout");
            request.setPostLogoutRedirectUris(logoutUris);

            RegisterResponse response = api.register(request);
            OpenIDClient client = convertToClient(response, server.getId());
            // An update keeps the stored row's id (set just below), while a first registration
            // inserts a new row.
            if (hasClient) {
                client.setId(clients.get(0).getId());  //keep the original id so the stored client is updated
                OpenIDClientsDAO.updateClient(client);
            } else {
                OpenIDClientsDAO.insertClient(client);
            }
            status.setClient(client);
        } else {
            // A client with an unexpired secret is used as stored, and the registration endpoint
            // is not contacted.
            status.setClient(clients.get(0));
        }

        AuthorizeRequest authRequest = new AuthorizeRequest();
        authRequest.setScope("openid profile offline_access");  //a list of scopes
        authRequest.setResponseType(ResponseType.code.name() + " " + ResponseType.id_token.name());
        // The client is read back from status, so both the newly registered branch and the reused
        // branch supply the client id.
        authRequest.setClientId(status.getClient().getClientId());
        authRequest.setRedirectUri(redirectUrl);  //must match
        // Both the state and the nonce come from randomString; only the state is checked later, in
        // authorize.
        authRequest.setState(randomString());  //any random string
        authRequest.setNoonce(randomString());  //any random string
        status.setAuthorizeRequest(authRequest);
        // The URL is only built here and handed to the browser; this method sends no HTTP request
        // itself.
        ExternalActivitiesFactory.getExternalActivities().openUrlInExternalBrowser(api.getAuthenticateRequest(authRequest));
    }

    /**
     * Copies the registration reply into a storable client and leaves its id unset, so the caller
     * chooses between insert and update; the token endpoint auth method goes into the
     * authorization endpoint auth method field.
     */
    private static OpenIDClient convertToClient(RegisterResponse response, int serverId) {
        OpenIDClient client = new OpenIDClient();
        client.setClientId(response.getClientId());
        client.setClientIdIssuedAt(response.getClientIdIssuedAt());
        client.setClientName(response.getClientName());
        client.setClientSecret(response.getClientSecret());
        client.setClientSecretExpiresAt(response.getClientSecretExpiresAt());
        client.setAuthorizationEndpointAuthMethod(response.getTokenEndpointAuthMethod());
        client.setAuthorizationScope(response.getScope());
        client.setServerId(serverId);
        return client;
    }

    /**
     * Stores the callback URI as the authorize response only when its state parameter equals the
     * state sent by register. A missing request, a missing state or a mismatch returns silently
     * and keeps the previous response.
     */
    public void authorize(String uri) {
        AuthorizeRequest request = status.getAuthorizeRequest();
        if (request == null || request.getState() == null
                || !request.getState().equals(getResponseParameter(uri, "state"))) {
            return;
        }
        status.setAuthorizeResponse(new AuthorizeResponse(uri));
    }

    /**
     * 160 random bits in base 32 give at most 32 digits, because each digit carries 5 bits;
     * leading zero bits make the string shorter.
     */
    private static String randomString() {
        return new BigInteger(160, random).toString(32);
    }

    /**
     * Splits on ?, # and & and skips the first piece, the text before any query or fragment. For
     * "cb?code=a%20b&state=x" and the name "code", the pieces are "cb", "code=a%20b" and
     * "state=x", and the result is "a b". The first matching key wins, a piece without '=' or with
     * an empty key is skipped, and a malformed escape returns null.
     */
    private static String getResponseParameter(String uri, String name) {
        if (uri == null) {
            return null;
        }
        String[] parts = uri.split("[?#&]");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0 && parts[i].substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(parts[i].substring(eq + 1), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public void refreshTokenIfRequired() throws OpenAPIException {
        // The expiry is compared with the clock in milliseconds; a null from retrieveToken
        // replaces the stored token, which clears it and makes isAuthorized return false.
        if (status.getToken() == null || status.getToken().getExpiryTime() <= System.currentTimeMillis()) {
            status.setToken(retrieveToken());
        }
    }

    /**
     * Returns null without a request when the client or the callback response is missing.
     * Otherwise it exchanges the code from the callback, using the client secret for basic
     * authentication; getToken throws OpenAPIException when no reply arrives.
     */
    private TokenResponse retrieveToken() throws OpenAPIException {
        if (status == null || status.getClient() == null || status.getAuthorizeResponse() == null) {
            return null;
        }
        AuthorizationCodeTokenRequest request = new AuthorizationCodeTokenRequest();
        request.setAuthenticationType(new BasicAuthentication(status.getClient().getClientSecret()));
        request.setRedirectUrl(redirectUrl);
        request.setClientId(status.getClient().getClientId());
        request.setCode(status.getAuthorizeResponse().getCode());
        request.setCodeVerifier(status.getAuthorizeRequest().getCodeVerifier());
        TokenResponse response = status.getApi().getToken(request);
        if (response != null) {
            status.setToken(response);
        }
        return response;
    }

    public TokenResponse getToken() {
        return status.getToken();
    }

    public AuthenticationStatus getStatus() {
        return status;
    }

    /**
     * Only a non-null token counts; its expiry is not checked here.
     */
    public boolean isAuthorized() {
        return status != null && status.getToken() != null;
    }
}
