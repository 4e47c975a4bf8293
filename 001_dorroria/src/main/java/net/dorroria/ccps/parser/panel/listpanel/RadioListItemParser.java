/*
 * Parses a RadioListItem element and links items that share a groupId into one RadioListItemGroup.
 * The group is found or created through a static map. The optional allowUnselect attribute is then
 * read. The shared list item loop reads the rest, up to the RadioListItem end tag.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;
import java.util.HashMap;

import net.dorroria.ccps.obj.panel.listpanel.RadioListItem;
import net.dorroria.ccps.obj.panel.listpanel.RadioListItemGroup;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RadioListItemParser
{
	/**
	 * The map is static and is never cleared here, so groups outlive a single parse: an id seen in
	 * any earlier call maps to the same group object.
	 */
	private static HashMap<String, RadioListItemGroup> radioGroups = new HashMap<String, RadioListItemGroup>();
	
	public static final String RADIO_LIST_ITEM_ELEMENT = "RadioListItem";
	public static final String GROUP_ID_ATTRIBUTE = "groupId";
	public static final String ALLOW_UNSELECT_ATTRIBUTE = "allowUnselect";
	
	public static boolean isRadioListItemElement ( String name )
	{
		boolean result = false;
		if ( name.equals( RADIO_LIST_ITEM_ELEMENT ) )
		{
			result = true;
		}
		
		return result;
	}
	
	public static RadioListItem handleRadioListItemElement ( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		RadioListItem listItem = new RadioListItem();
		
		int idx = Util.getAttributeIndex( parser, GROUP_ID_ATTRIBUTE );
		if ( idx >= 0 )
		{
			String groupId = parser.getAttributeValue( idx );
			listItem.setRadioGroupId( groupId );
			
			// The first item with a given id creates the group and later items join it. For
			// example, two items with groupId "a" end up in one group.
			if ( !radioGroups.containsKey( listItem.getRadioGroupId() ) )
			{
				radioGroups.put( listItem.getRadioGroupId(), new RadioListItemGroup() );
			}
			
			RadioListItemGroup group = radioGroups.get( listItem.getRadioGroupId() );
			group.addRadioListItem( listItem );
			// The link goes both ways: the group lists the item, and the item points to its group.
			// An item without groupId gets no group.
			listItem.setRadioListItemGroup( group );
		}
		
		idx = Util.getAttributeIndex( parser, ALLOW_UNSELECT_ATTRIBUTE );
		if ( idx >= 0 )
		{
			// Only "true", in any letter case, enables unselecting; any other text gives false.
			String allowUnselect = parser.getAttributeValue( idx );
			listItem.setAllowUnselect( Boolean.parseBoolean( allowUnselect ) );
		}
		
		ListItemParser.handleListItemElement( parser, listItem, RADIO_LIST_ITEM_ELEMENT, null );
		return listItem;
	}
}
