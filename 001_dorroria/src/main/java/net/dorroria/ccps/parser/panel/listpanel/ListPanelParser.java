/*
 * Parses a ListPanel element. The optional scrollable attribute and the basic widget attributes
 * are read first. Direct children are then collected in document order into one list that mixes
 * groups and single items. A DynamicData child marks the panel as dynamic.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.listpanel.ListGroup;
import net.dorroria.ccps.obj.panel.listpanel.ListItem;
import net.dorroria.ccps.obj.panel.listpanel.ListPanel;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ListPanelParser 
{
	public static final String LIST_PANEL_ELEMENT = "ListPanel";
	private static final String SCROLLABLE_ATTRIBUTE = "scrollable";
	
	public static boolean isListPanelElement ( String name )
	{
		boolean result = false;
		if ( name.equals( LIST_PANEL_ELEMENT ) )
		{
			result = true;
		}
		
		return result;
	}
	
	public static ListPanel handleListPanelElement ( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		ListPanel listPanel = new ListPanel();
		
		int idx = Util.getAttributeIndex( parser, SCROLLABLE_ATTRIBUTE );
		if ( idx >= 0 )
		{
			// Boolean.parseBoolean gives true only for "true" in any letter case; "yes" or "1"
			// give false.
			listPanel.setScrollable( Boolean.parseBoolean( parser.getAttributeValue( idx ) ) );
		}
		
		// Attributes must be read before the loop below moves the parser off the start tag.
		WidgetParser.parseBasicWidget( parser, listPanel );
		
		int event = parser.getEventType();
		// Stops at the ListPanel end tag; start tags that are not groups, items or DynamicData are
		// passed over.
		while ( event != XmlPullParser.END_TAG || !isListPanelElement( parser.getName() ) )
		{
			if ( event == XmlPullParser.START_TAG )
			{
				if ( ListGroupParser.isListGroupElement( parser.getName() ) )
				{
					ListGroup listGroup = ListGroupParser.handleListGroupElement( parser );
					// Groups and items share one list, so <ListGroup/><ListItem/> yields a group
					// at index 0 and an item at index 1.
					listPanel.getListItems().add( listGroup );
				}
				else if ( ListItemParser.isListItemElement( parser.getName() ) )
				{
					ListItem listItem = ListItemParser.handleListItemElement( parser );
					listPanel.getListItems().add( listItem );
				}
				else if ( DynamicDataParser.isDynamicDataElement( parser.getName() ) )
				{
					DynamicDataParser.handleDynamicDataElement( parser, listPanel );
				}
			}
			
			event = parser.next();
		}
		
		return listPanel;
	}	
}
