package net.dorroria.ccps.openapi.openid.authentication;

import java.util.Map;

/**
 * How a client authenticates itself at the token endpoint: the request headers that carry it.
 */
public interface AuthenticationType {

    Map<String, String> getRequestHeaders(String clientId);
}
