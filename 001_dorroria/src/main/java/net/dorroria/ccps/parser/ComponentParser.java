/*
 * Copies the optional id and class attributes of the current start tag onto an existing Component,
 * setting each one only when it is present and doing nothing for a null component.
 */
package net.dorroria.ccps.parser;

import net.dorroria.ccps.obj.Component;

public class ComponentParser {
    public static final String         ID_ATTRIBUTE         = "id";
    public static final String         CLASS_ATTRIBUTE      = "class";
    
    /**
     * Reads attributes only and never advances the parser, so the caller must already be
     * positioned on the element's start tag.
     */
    public static void handleComponentElement(org.xmlpull.v1.XmlPullParser xmlPullParser, Component component) {
        if (component == null) return;
        
        int index = Util.getAttributeIndex(xmlPullParser, ID_ATTRIBUTE);
        if (index >= 0) {
            component.setId(xmlPullParser.getAttributeValue(index));
        }
        
        index = Util.getAttributeIndex(xmlPullParser, CLASS_ATTRIBUTE);
        if (index >= 0) {
            component.setStyleClass(xmlPullParser.getAttributeValue(index));
        }
    }

}
