/*
 * A token type enum that defines a single constant, bearer.
 */
package net.dorroria.ccps.openapi.openid;

public enum TokenType {
    bearer
}
