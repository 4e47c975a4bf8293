/*
 * Four grant type constants whose names are sent as wire strings.
 */
package net.dorroria.ccps.openapi.openid;

public enum GrantType {
    authorization_code,
    implicit,
    client_credentials,
    refresh_token
}
