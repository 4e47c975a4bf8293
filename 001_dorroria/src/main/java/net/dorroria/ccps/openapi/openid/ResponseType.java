package net.dorroria.ccps.openapi.openid;

/**
 * Requesting a response_type of "code" means that an authorization code will be returned if this succeeds. The code needs to be read off of the
 * return URL.
 */
public enum ResponseType {
    /**
     * Names are sent as response_type values. Combined types are joined with a single space.
     */
    code, id_token, token
}
