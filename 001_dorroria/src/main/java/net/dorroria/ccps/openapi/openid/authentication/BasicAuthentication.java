/*
 * Builds the request headers for a client that authenticates with a secret at the token endpoint.
 * getRequestHeaders form-encodes the given client id and the secret held since construction, joins
 * them with a colon, and Base64-encodes the UTF-8 bytes.
 */
package net.dorroria.ccps.openapi.openid.authentication;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.http.HTTPRequestHelper;

/**
 * client_secret_basic (RFC 6749 2.3.1): the form-encoded client id and secret, joined by a colon,
 * in an HTTP Basic Authorization header.
 */
public class BasicAuthentication implements AuthenticationType {
    private final String clientSecret;

    public BasicAuthentication(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @Override
    public Map<String, String> getRequestHeaders(String clientId) {
        String credentials = HTTPRequestHelper.urlEncode(clientId) + ":" + HTTPRequestHelper.urlEncode(clientSecret);
        // A new map is made on each call, so a caller may add its own headers without affecting
        // later calls.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        return headers;
    }
}
