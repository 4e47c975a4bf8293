/*
 * Wraps an IndoorGML duality element and keeps its xlink:href reference, read once at
 * construction.
 */
package net.dorroria.ccps.gml.indoorgml;

import org.w3c.dom.Element;

public class DualityType {

    private String href;

    public DualityType(Element dualityType) {
        parse(dualityType);
    }

    private void parse(Element dualityType) {
        href = dualityType.getAttribute("xlink:href");
    }

    public String getHref() {
        return href;
    }
}
