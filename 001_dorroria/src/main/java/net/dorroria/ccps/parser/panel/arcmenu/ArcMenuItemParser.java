/*
 * Builds one ArcMenuItem from its XML element. After the common widget properties are read, the
 * loop walks the item's events up to its closing tag. It fills in a name from a text element, an
 * image and a hover image, and ignores any other start tag.
 */
package net.dorroria.ccps.parser.panel.arcmenu;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.arcmenu.ArcMenuItem;
import net.dorroria.ccps.parser.ImageParser;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArcMenuItemParser {
    public static final String ARC_MENU_ITEM_ELEMENT = "ArcMenuItem";
    /**
     * Element name passed to ImageParser's two-argument methods to recognize and read the hover
     * image.
     */
    public static final String HOVER_IMAGE_ELEMENT = "HoverImage";
    
    public static boolean isArcMenuItemElement(String element)
    {
        return ( element.equals(ARC_MENU_ITEM_ELEMENT) );
    }   
    
    public static ArcMenuItem handleArcMenuItemElement(XmlPullParser xmlPullParser)
        throws XmlPullParserException, IOException
    {
    	ArcMenuItem arcMenuItem = PanelFactory.getArcMenuItem();
        WidgetParser.parseBasicWidget(xmlPullParser, arcMenuItem);
        
        int eventType = xmlPullParser.getEventType();
        // Stops on the item's own closing tag; the text and image handlers are each entered with
        // the parser on their start tag.
        while (!(eventType == XmlPullParser.END_TAG && isArcMenuItemElement(xmlPullParser.getName())))
        {
            // With no braces, each else-if binds to the inner if, so the three checks run only on
            // start tags. The first check that matches wins, and a repeated element calls its
            // setter again with the later value.
            if (eventType == XmlPullParser.START_TAG)
            	if(TextParser.isTextElement(xmlPullParser.getName()))
            		arcMenuItem.setName(TextParser.handleTextElement(xmlPullParser));
            	else if(ImageParser.isImageElement(xmlPullParser.getName()))
            		arcMenuItem.setImage(ImageParser.handleImageElement(xmlPullParser));
            	else if(ImageParser.isImageElement(xmlPullParser.getName(), HOVER_IMAGE_ELEMENT))
            		arcMenuItem.setHoverImage(ImageParser.handleImageElement(xmlPullParser, HOVER_IMAGE_ELEMENT));
            
            eventType = xmlPullParser.next();
        }

		return arcMenuItem; 
    }
}
