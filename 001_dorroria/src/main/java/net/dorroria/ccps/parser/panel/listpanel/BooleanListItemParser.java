/*
 * Parses a BooleanListItem element. The optional controlType attribute sets the item's control
 * type. The shared list item loop then reads the basic widget attributes, name, description and
 * image until the BooleanListItem end tag.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.listpanel.BooleanListItem;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BooleanListItemParser
{
	public static final String BOOLEAN_LIST_ITEM_ELEMENT = "BooleanListItem";
	public static final String CONTROL_TYPE_ATTRIBUTE = "controlType";
	
	public static boolean isBooleanListItemElement ( String name )
	{
		boolean result = false;
		if ( name.equals ( BOOLEAN_LIST_ITEM_ELEMENT ) )
		{
			result = true;
		}
		
		return result;
	}	
	
	public static BooleanListItem handleBooleanListItemElement ( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		BooleanListItem listItem = new BooleanListItem();
		
		int idx = Util.getAttributeIndex( parser, CONTROL_TYPE_ATTRIBUTE );
		if ( idx >= 0 )
		{
			String val = parser.getAttributeValue( idx );
			// Enum valueOf is case-sensitive and throws IllegalArgumentException for a name that
			// is not a ControlType constant. Without the attribute, the control type is not set
			// here.
			listItem.setControlType( BooleanListItem.ControlType.valueOf( val ) );
		}
		
		// No item-specific child elements exist, hence the null callback.
		ListItemParser.handleListItemElement( parser, listItem, BOOLEAN_LIST_ITEM_ELEMENT, null );
		return listItem;
	}
}
