/*
 * Wraps an IndoorGML connects element, keeping only its xlink:href reference, which is an empty
 * string when the attribute is absent.
 */
package net.dorroria.ccps.gml.indoorgml;

import org.w3c.dom.Element;

public class ConnectsType {

    private String href;

    public ConnectsType(Element connectsElement) {
        parse(connectsElement);
    }

    private void parse(Element connectsElement) {
        href = connectsElement.getAttribute("xlink:href");
    }

    public String getHref() {
        return href;
    }
}
