/*
 * Parses a Menu element into a Menu. The component attributes are read from the start tag, and
 * each MenuItem child, in document order, is appended to the menu's item list through
 * MenuItemParser. The parser is left on the Menu end tag.
 */
package net.dorroria.ccps.parser.menu;

import java.io.IOException;

import net.dorroria.ccps.obj.menu.Menu;
import net.dorroria.ccps.parser.ComponentParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MenuParser {

    public static final String MENU_ELEMENT = "Menu";

    public static boolean isMenuElement(String elementName) {
        return elementName.equals(MENU_ELEMENT);
    }

    public static Menu handleMenuElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int eventType;
        Menu menu = new Menu();
        // Runs before the loop while the start tag's attributes are still current.
        ComponentParser.handleComponentElement(xmlPullParser, menu);
        eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_TAG || !isMenuElement(xmlPullParser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
                if (MenuItemParser.isMenuItemElement(xmlPullParser.getName())) {
                    // MenuItemParser returns on the MenuItem end tag, so the next() below
                    // continues with that item's next sibling.
                    menu.getListItems().add(MenuItemParser.handleMenuItemElement(xmlPullParser));
                }
            }
            eventType = xmlPullParser.next();
        }
        return menu;
    }
}
