/*
 * Builds a Skin from a Skin element. It reads the element's attributes from the current start tag,
 * then pulls events forward to the matching Skin end tag, collecting a ScreenBrightness and any
 * Style children on the way. It hands everything to SkinFactory. handleSkinElement must be called
 * while the parser sits on the Skin start tag, and it returns with the parser on the Skin end tag.
 * StyleParser advances the same parser to each Style end tag, and this loop then resumes after it.
 */
package net.dorroria.ccps.parser.skin;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.obj.skin.ScreenBrightness;
import net.dorroria.ccps.obj.skin.Skin;
import net.dorroria.ccps.obj.skin.SkinFactory;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.style.StyleParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SkinParser {
    private static final String SKIN_ELEMENT = "Skin";
    
    private static final String NAME_ATTRIBUTE = "nameKey";
    private static final String DESC_ATTRIBUTE = "descriptionKey";
    private static final String BUTTONS_ATTRIBUTE = "darkButtons";
    private static final String DEFAULT_ATTRIBUTE = "default";
    private static final String SKIN_ID = "id";


    public static boolean isSkinElement(String elementName) {
         return elementName.equals(SKIN_ELEMENT);
    }

    public static Skin handleSkinElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        // Any attribute or child that is absent keeps these defaults: null keys, id and
        // brightness, false flags, and an empty style list.
        String nameKey = null;
        String descKey = null;
        boolean dark = false;
        boolean def = false;
        String id = null;
        ScreenBrightness brightness = null;
        
        List<Style> styles = new LinkedList<>();

        int index = Util.getAttributeIndex(xmlPullParser, NAME_ATTRIBUTE);
        if (index >= 0) {
            nameKey = xmlPullParser.getAttributeValue(index);
        }
        
        index = Util.getAttributeIndex(xmlPullParser, DESC_ATTRIBUTE);
        if (index >= 0) {
            descKey = xmlPullParser.getAttributeValue(index);
        }
        
        index = Util.getAttributeIndex(xmlPullParser, BUTTONS_ATTRIBUTE);
        if (index >= 0) {
            // Boolean.parseBoolean gives true only for "true" in any letter case. Any other text,
            // such as "yes" or "1", gives false, and the same holds for the default flag.
            dark = Boolean.parseBoolean(xmlPullParser.getAttributeValue(index));
        }
        
        index = Util.getAttributeIndex(xmlPullParser, DEFAULT_ATTRIBUTE);
        if (index >= 0) {
            def = Boolean.parseBoolean(xmlPullParser.getAttributeValue(index));
        }
        
        index = Util.getAttributeIndex(xmlPullParser, SKIN_ID);
        if (index >= 0) {
        	id = xmlPullParser.getAttributeValue(index);
        }
        
        // The first event is the Skin start tag itself, which matches neither child check, so the
        // loop simply moves on to next().
        int eventType = xmlPullParser.getEventType();
        // Only an end tag named Skin stops the loop. End tags of children, such as a Style end
        // tag, do not stop it.
        while (eventType != XmlPullParser.END_TAG || !isSkinElement(xmlPullParser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
            	if (ScreenBrightnessParser.isScreenBrightnessElement(xmlPullParser.getName())) {
            		// If several ScreenBrightness elements appear, each one replaces the previous,
            		// so only the last is kept.
            		brightness = ScreenBrightnessParser.handleScreenBrightnessElement(xmlPullParser);
            	}
                if (StyleParser.isStyleElement(xmlPullParser.getName())) {
                    // Styles are appended in document order. StyleParser leaves the parser on the
                    // Style end tag, and the next() below steps past it.
                    styles.add(StyleParser.handleStyleElement(xmlPullParser));
                } 
            }
            eventType = xmlPullParser.next();
        }
        
        return SkinFactory.getSkin(id,nameKey,descKey,styles,dark,def,brightness);
    }

}
