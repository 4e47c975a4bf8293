/*
 * Declares an empty class with no fields, constructors or methods of its own.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.parameter;

public class CategoryEncoding {
}
