/*
 * Parses a LimitedListGroup element. The optional maxItems attribute sets the item limit. The
 * generic list group loop then reads the children, with a callback that picks up a LimitItem child
 * and stores the list item inside it as the group's limit item.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.listpanel.LimitedListGroup;
import net.dorroria.ccps.obj.panel.listpanel.ListGroup;
import net.dorroria.ccps.obj.panel.listpanel.ListItem;
import net.dorroria.ccps.parser.UnknownElementCallback;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LimitedListGroupParser 
{
	private static final String LIMITED_LIST_GROUP_ELEMENT = "LimitedListGroup"; 
	private static final String MAX_ITEMS_ATTRIBUTE = "maxItems";
	
	public static boolean isLimitedListGroupElement ( String name )
	{
		boolean result = false;
		if ( name.equals ( LIMITED_LIST_GROUP_ELEMENT ) )
		{
			result = true;
		}
		
		return result;
	}
	
	public static ListGroup handleLimitedListGroupElement ( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		// Declared final so the anonymous callback below can store the limit item on it.
		final LimitedListGroup limitedListGroup = new LimitedListGroup();
		
		int idx = Util.getAttributeIndex( parser, MAX_ITEMS_ATTRIBUTE );
		if ( idx >= 0 )
		{
			// "5" gives a limit of 5, while text that is not an integer, such as "ten", makes
			// Integer.valueOf throw NumberFormatException.
			limitedListGroup.setMaxItems( Integer.valueOf( parser.getAttributeValue( idx ) ) );
		}
		
		ListGroupParser.handleListGroupElement( parser, limitedListGroup, LIMITED_LIST_GROUP_ELEMENT, new UnknownElementCallback()
		{
			@Override
			public void handle ( XmlPullParser parser ) throws XmlPullParserException, IOException
			{
				// Called by the list group loop for each start tag it does not recognise; anything
				// other than LimitItem is ignored.
				int event = parser.getEventType();
				if ( event == XmlPullParser.START_TAG && "LimitItem".equals( parser.getName() ) )
				{
					// Consumes events up to the LimitItem end tag, so the group loop resumes after
					// it. If several list items appear inside, the last one is kept.
					while ( event != XmlPullParser.END_TAG || !"LimitItem".equals( parser.getName() ) )
					{
						if ( event == XmlPullParser.START_TAG && ListItemParser.isListItemElement( parser.getName() ) )
						{
							ListItem item = ListItemParser.handleListItemElement( parser );
							limitedListGroup.setLimitItem( item );
						}
						
						event = parser.next();
					}
				}
			}
		} );
		
		return limitedListGroup;
	}
}
