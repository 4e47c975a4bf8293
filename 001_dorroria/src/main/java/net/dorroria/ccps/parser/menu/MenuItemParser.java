/*
 * Parses a MenuItem element into a MenuItem. The basic widget attributes are read from the start
 * tag first. The method then scans up to the MenuItem end tag, taking the name from a Text child
 * and the image from an Image child through TextParser and ImageParser.
 */
package net.dorroria.ccps.parser.menu;

import java.io.IOException;

import net.dorroria.ccps.obj.menu.MenuItem;
import net.dorroria.ccps.parser.ImageParser;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MenuItemParser {

    public static final String MENU_ITEM_ELEMENT = "MenuItem";

    public static boolean isMenuItemElement(String elementName) {
        return elementName.equals(MENU_ITEM_ELEMENT);
    }

    public static MenuItem handleMenuItemElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int eventType;
        MenuItem menuItem = new MenuItem();
        // This must run while the parser is still on the MenuItem start tag, because the loop
        // below moves the parser away.
        WidgetParser.parseBasicWidget(xmlPullParser, menuItem);
        eventType = xmlPullParser.getEventType();
        // Ends on the MenuItem end tag, which leaves the caller's loop to advance past it.
        while (eventType != XmlPullParser.END_TAG || !isMenuItemElement(xmlPullParser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
                if (TextParser.isTextElement(xmlPullParser.getName())) {
                    // If several Text children appear, each one overwrites the name, so the last
                    // one wins; the same holds for Image.
                    menuItem.setName(TextParser.handleTextElement(xmlPullParser));
                } else if (ImageParser.isImageElement(xmlPullParser.getName())) {
                    menuItem.setImage(ImageParser.handleImageElement(xmlPullParser));
                }
            }
            eventType = xmlPullParser.next();
        }
        return menuItem;
    }
}
