/*
 * Builds a WidgetListItem from its element. The shared list-item handling is left to
 * ListItemParser, and a callback takes the child elements that handling does not know. The
 * callback sets the item's widget from an inline widget element or from a WidgetRef reference.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.listpanel.WidgetListItem;
import net.dorroria.ccps.obj.widget.RefWidget;
import net.dorroria.ccps.parser.RefParser;
import net.dorroria.ccps.parser.UnknownElementCallback;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WidgetListItemParser {

    public static final String WIDGET_LIST_ITEM_ELEMENT = "WidgetListItem";

    public static boolean isWidgetListItemElement(String elementName) {
        return elementName.equals(WIDGET_LIST_ITEM_ELEMENT);
    }

    public static WidgetListItem handleWidgetListItemElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

        WidgetListItem listItem = new WidgetListItem();

        // The anonymous callback reads listItem from the enclosing method, which works because
        // that local is never reassigned.
        ListItemParser.handleListItemElement(xmlPullParser, listItem, WIDGET_LIST_ITEM_ELEMENT, new UnknownElementCallback() {
            @Override
            public void handle(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
                if (WidgetParser.isWidgetElement(xmlPullParser.getName())) {
                    // Both branches wrap the result in a RefWidget, so the item holds the same
                    // type either way. If both forms appear, the later one wins.
                    listItem.setWidget(new RefWidget(WidgetParser.handleWidgetElement(xmlPullParser)));
                } else if (RefParser.isRefElement(xmlPullParser.getName(), "WidgetRef")) {
                    listItem.setWidget(new RefWidget(RefParser.handleRefElement(xmlPullParser)));
                }
            }
        });

        return listItem;
    }
    
}
