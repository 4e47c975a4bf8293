/*
 * Parses list group elements of three kinds (plain, limited and progress) into ListGroup objects.
 * The public entry point chooses the kind by element name, and either hands off to the limited
 * group parser or creates the group itself. All kinds then run the shared loop. That loop reads
 * the basic widget attributes, then collects a Text name, list items and dynamic data.
 * Kind-specific children go through an optional callback. The loop runs until a list group end
 * tag.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.listpanel.ListGroup;
import net.dorroria.ccps.obj.panel.listpanel.ListItem;
import net.dorroria.ccps.obj.panel.listpanel.ProgressListGroup;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.UnknownElementCallback;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ListGroupParser 
{
	public static final String LIST_GROUP_ELEMENT = "ListGroup";
	
	/**
	 * Accepts all three group names, so callers dispatch on one check and the shared loop stops at
	 * the end tag of any kind.
	 */
	public static boolean isListGroupElement( String name )
	{
		boolean result = false;
		if ( name.equals ( LIST_GROUP_ELEMENT ) || 
			LimitedListGroupParser.isLimitedListGroupElement( name ) ||
			ProgressListGroupParser.isProgressListGroupElement( name ) )
		{
			result = true;
		}
		
		return result;
	}
	
	public static ListGroup handleListGroupElement ( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		ListGroup listGroup = null;
		if ( LimitedListGroupParser.isLimitedListGroupElement( parser.getName() ) )
		{
			listGroup = LimitedListGroupParser.handleLimitedListGroupElement( parser );
		}
		else if ( ProgressListGroupParser.isProgressListGroupElement( parser.getName() ) )
		{
			// No callback is passed, so only the common children are read for a progress group.
			listGroup = new ProgressListGroup();
			handleListGroupElement( parser, listGroup, ProgressListGroupParser.PROGRESS_LIST_GROUP_ELEMENT, null );
		} 
		else
		{
			listGroup = new ListGroup();
			handleListGroupElement( parser, listGroup, LIST_GROUP_ELEMENT, null );
		}
		
		return listGroup;
	}
	
	/**
	 * The loop ends at the first end tag whose name is any list group kind and leaves the parser
	 * on it.
	 */
	protected static void handleListGroupElement ( XmlPullParser parser, ListGroup listGroup, String groupElement, UnknownElementCallback unknownCallback ) throws XmlPullParserException, IOException
	{
		WidgetParser.parseBasicWidget( parser, listGroup );
		
		int event = parser.getEventType();
		while ( event != XmlPullParser.END_TAG || !isListGroupElement( parser.getName() ) )
		{
			if ( event == XmlPullParser.START_TAG )
			{
				if ( TextParser.isTextElement( parser.getName() ) )
				{
					listGroup.setName( TextParser.handleTextElement( parser ) );
				}
				else if ( ListItemParser.isListItemElement( parser.getName() ) )
				{
					ListItem item = ListItemParser.handleListItemElement( parser );
					// Each item gets a back-reference to its group before it is appended, and
					// items keep document order.
					item.setListGroup(listGroup);
					listGroup.getListItems().add( item );
				}
				else if ( DynamicDataParser.isDynamicDataElement( parser.getName() ) )
				{
					DynamicDataParser.handleDynamicDataElement( parser, listGroup );
				}
				else if ( unknownCallback != null )
				{
					// The callback sees the parser on the unrecognised start tag and may consume
					// events. The next() below continues from wherever the callback leaves the
					// parser.
					unknownCallback.handle( parser );
				}
			}
			
			event = parser.next();
		}
	}
}
