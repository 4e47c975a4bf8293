/*
 * Builds an ArcMenuPanel from its XML element. A new panel from PanelFactory gets the common
 * widget properties, and then each ArcMenuItem child is parsed by ArcMenuItemParser and appended
 * to the panel's menu items in document order.
 */
package net.dorroria.ccps.parser.panel.arcmenu;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.arcmenu.ArcMenuPanel;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArcMenuPanelParser {
    public static final String ARC_MENU_PANEL = "ArcMenuPanel"; 

    public static boolean isArcMenuPanelElement(String element)
    {
        return (element.equals(ARC_MENU_PANEL));
    }   
    
    public static ArcMenuPanel handleArcMenuPanelElement(XmlPullParser xmlPullParser)
        throws XmlPullParserException, IOException
    {
    	ArcMenuPanel arcMenuPanel = PanelFactory.getArcMenuPanel();
        WidgetParser.parseBasicWidget(xmlPullParser, arcMenuPanel);
        
        int eventType = xmlPullParser.getEventType();
        // Advances event by event until the closing ArcMenuPanel tag, stepping over other start
        // tags. A panel with no items therefore keeps whatever menu list PanelFactory gave it.
        while (!(eventType == XmlPullParser.END_TAG && isArcMenuPanelElement(xmlPullParser.getName())))
        {
            if ((eventType == XmlPullParser.START_TAG) && (ArcMenuItemParser.isArcMenuItemElement(xmlPullParser.getName())))
            {
            	// ArcMenuItemParser reads up to the item's own end tag, so the next() below
            	// continues with the event after the item.
            	arcMenuPanel.getMenuItems().add(ArcMenuItemParser.handleArcMenuItemElement(xmlPullParser));
            }

            eventType = xmlPullParser.next();
        }

		return arcMenuPanel; 
    }
    
}
