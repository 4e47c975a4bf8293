/*
 * Parses list item elements of five kinds. The public entry point dispatches on the element name
 * to the boolean, radio, text or widget item parser, or else builds a plain ListItem. The boolean
 * and radio parsers read their own attributes and then call the protected loop here. That loop
 * reads the basic widget attributes and collects the item's name, description and image. Other
 * start tags go to an optional callback. The loop runs until the end tag named by subElement.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.listpanel.ListItem;
import net.dorroria.ccps.parser.ImageParser;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.UnknownElementCallback;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ListItemParser 
{
	public static final String LIST_ITEM_ELEMENT = "ListItem";
	public static final String NAME_ELEMENT = "Name";
	public static final String DESCRIPTION_ELEMENT = "Description";
	
	/**
	 * Recognises all five item names, so callers use one check for an item of any kind.
	 */
	public static boolean isListItemElement( String name )
	{
		boolean result = false;
		if ( name.equals( LIST_ITEM_ELEMENT ) 
			|| BooleanListItemParser.isBooleanListItemElement( name )
			|| RadioListItemParser.isRadioListItemElement( name )
			|| TextListItemParser.isTextListItemElement( name )
			|| WidgetListItemParser.isWidgetListItemElement( name ) )
		{
			result = true;
		}
		
		return result;
	}
	
	public static ListItem handleListItemElement ( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		ListItem listItem = null;
		if ( BooleanListItemParser.isBooleanListItemElement( parser.getName() ) )
		{
			listItem = BooleanListItemParser.handleBooleanListItemElement( parser );
		}
		else if ( RadioListItemParser.isRadioListItemElement( parser.getName() ) )
		{
			listItem = RadioListItemParser.handleRadioListItemElement( parser );
		}
		else if ( TextListItemParser.isTextListItemElement( parser.getName() ) )
		{
			listItem = TextListItemParser.handleTextListItemElement( parser );
		}
		else if ( WidgetListItemParser.isWidgetListItemElement( parser.getName() ) )
		{
			listItem = WidgetListItemParser.handleWidgetListItemElement( parser );
		}
		else
		{
			listItem = new ListItem();
			handleListItemElement( parser, listItem, LIST_ITEM_ELEMENT, null );
		}
		
		return listItem;
	}
	
	/**
	 * subElement must be the exact name the item element was opened with. The loop stops at the
	 * first end tag of that name and leaves the parser there.
	 */
	protected static void handleListItemElement ( XmlPullParser parser, ListItem item, String subElement, UnknownElementCallback unknownCallback ) throws XmlPullParserException, IOException
	{
		WidgetParser.parseBasicWidget( parser, item );
		int event = parser.getEventType();
		// Holds a name taken after each start tag; it tells which wrapper a Text element belongs
		// to.
		String lastElement = null;
		
		while ( event != XmlPullParser.END_TAG || !subElement.equals( parser.getName() ) )
		{
			if ( event == XmlPullParser.START_TAG )
			{
				if ( TextParser.isTextElement( parser.getName() ) )
				{
					// The enclosing element decides whether the text is the name or the description
					if ( lastElement != null )
					{
						// For <Name><Text>..</Text></Name>, the Text start tag is seen with
						// lastElement "Name", so the text becomes the item name. A Text whose
						// preceding start tag is neither Name nor Description is ignored.
						if ( lastElement.equals( NAME_ELEMENT ) )
						{
							item.setName( TextParser.handleTextElement( parser ) );
						}
						else if ( lastElement.equals ( DESCRIPTION_ELEMENT ) )
						{
							item.setDescription( TextParser.handleTextElement( parser ) );
						}
					}
				}
				else if ( ImageParser.isImageElement( parser.getName() ) )
				{
					item.setImage( ImageParser.handleImageElement( parser ) );
				}
				else if ( unknownCallback != null )
				{
					unknownCallback.handle( parser );
				}
				// Read after the handler runs, so it is the parser's name at that moment, which
				// can differ from the start tag just handled if the handler advanced.
				lastElement = parser.getName();
			}
			
			event = parser.next();
		}
	}
}
