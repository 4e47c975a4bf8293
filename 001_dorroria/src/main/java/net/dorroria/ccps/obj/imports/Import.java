/*
 * Immutable holder for the source string of an import.
 */
package net.dorroria.ccps.obj.imports;

public class Import {

    private final String src;

    public Import(String src) {
        this.src = src;
    }

    public String getSrc() {
        return src;
    }
}
