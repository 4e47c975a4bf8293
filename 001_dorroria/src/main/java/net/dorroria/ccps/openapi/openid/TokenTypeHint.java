/*
 * Two token type hint constants: access_token and refresh_token.
 */
package net.dorroria.ccps.openapi.openid;

public enum TokenTypeHint {
    access_token, refresh_token
}
