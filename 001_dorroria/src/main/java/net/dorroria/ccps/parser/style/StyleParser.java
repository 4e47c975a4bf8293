/*
 * Builds a Style from a Style element. It takes class and componentId from the start tag, then
 * walks events to the matching Style end tag. Each child start tag goes to the parser for its
 * element name, and that parser writes onto the same Style object. It must be called on the Style
 * start tag and returns with the parser on the Style end tag, which lets the caller's loop
 * continue from there. Border text is read inline.
 */
package net.dorroria.ccps.parser.style;

import java.io.IOException;

import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.parser.ImageParser;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StyleParser {
    private static final String STYLE_ELEMENT = "Style";
    
	private static final String CLASS_ATTRIBUTE = "class";
	private static final String COMPONENT_ID_ATTRIBUTE = "componentId";

    private static final String BORDER_ELEMENT = "Border";

    public static boolean isStyleElement(String elementName) {
         return elementName.equals(STYLE_ELEMENT);
    }
    
    public static Style handleStyleElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        Style style = new Style();

        int index = Util.getAttributeIndex(xmlPullParser, CLASS_ATTRIBUTE);
        if (index >= 0) {
            style.setStyleClass(xmlPullParser.getAttributeValue(index));
        }

        index = Util.getAttributeIndex(xmlPullParser, COMPONENT_ID_ATTRIBUTE);
        if (index >= 0) {
            style.setCompondentId(xmlPullParser.getAttributeValue(index));
        }
        
        
        // The first event is the Style start tag, whose name matches none of the child checks
        // below.
        int eventType = xmlPullParser.getEventType();
        // Only an end tag named Style ends the loop. Child end tags, such as Font's, are passed
        // over by next().
        while (eventType != XmlPullParser.END_TAG || !isStyleElement(xmlPullParser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
            	// The first matching name wins. Handlers that set the same property, such as two
            	// Font elements, leave the later element's value.
            	if (AlignmentParser.isAlignmentElement(xmlPullParser.getName())) {
                    AlignmentParser.handleAlignmentElement(xmlPullParser,style);
                } else if (SizeParser.isSizeElement(xmlPullParser.getName())) {
                    SizeParser.handleSizeElement(xmlPullParser,style);
                } else if (FontParser.isFontElement(xmlPullParser.getName())) {
                    FontParser.handleFontElement(xmlPullParser,style);
                } else if (PaddingParser.isPaddingElement(xmlPullParser.getName())) {
                    PaddingParser.handlePaddingElement(xmlPullParser,style);
                } else if (TextColorParser.isTextColorElement(xmlPullParser.getName())) {
                	TextColorParser.handleTextColorElement(xmlPullParser,style);            		
                } else if ( TextColorParser.isSecondaryTextColorElement(xmlPullParser.getName())) {
                	TextColorParser.handleSecondaryTextColorElement(xmlPullParser,style);
                } else if (BackgroundColorParser.isBackgroundColorElement(xmlPullParser.getName())) {
                    BackgroundColorParser.handleBackgroundColorElement(xmlPullParser,style);
                } else if (ImageParser.isImageElement(xmlPullParser.getName(),"BackgroundImage")) {
                    // The element name is passed to ImageParser to pick BackgroundImage. Its
                    // result replaces any earlier background image.
                    style.setBackgroundImage(ImageParser.handleImageElement(xmlPullParser,"BackgroundImage"));
                } else if (BORDER_ELEMENT.equals(xmlPullParser.getName())) {
                	
                	// The inner loop starts at the Border start tag and consumes events up to the
                	// Border end tag. The outer next() then steps past that tag.
                	while (eventType != XmlPullParser.END_TAG || !BORDER_ELEMENT.equals(xmlPullParser.getName())) {
                        if (eventType == XmlPullParser.TEXT) {
                        	// Each text event is trimmed and set, so if the border text comes in
                        	// several chunks, the last chunk wins.
                        	style.setBorder(xmlPullParser.getText().trim());
                        }
                        eventType = xmlPullParser.next();
                    }
                }
            }
            eventType = xmlPullParser.next();
        }
        
        return style;
    }
}
