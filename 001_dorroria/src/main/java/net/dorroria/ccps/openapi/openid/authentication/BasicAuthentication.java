package net.dorroria.ccps.openapi.openid.authentication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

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
        try {
            String credentials = URLEncoder.encode(clientId, "UTF-8") + ":" + URLEncoder.encode(clientSecret, "UTF-8");
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            return headers;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
