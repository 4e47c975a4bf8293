/*
 * Holds the ProgressListGroup element name and the check for it; ListGroupParser builds the group
 * itself.
 */
package net.dorroria.ccps.parser.panel.listpanel;

public class ProgressListGroupParser
{
	protected static final String PROGRESS_LIST_GROUP_ELEMENT = "ProgressListGroup";
	
	public static boolean isProgressListGroupElement ( String name )
	{
		boolean result = false;
		if ( name.equals( PROGRESS_LIST_GROUP_ELEMENT ) )
		{
			result = true;
		}
		
		return result;
	}
}
