/*
 * An empty class that declares no fields, constructors or methods.
 */
package net.dorroria.ccps.openapi.openid;

public class Contact {
}
