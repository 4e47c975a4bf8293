/*
 * Declares an empty class with no fields or methods.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

public class Model {
}
