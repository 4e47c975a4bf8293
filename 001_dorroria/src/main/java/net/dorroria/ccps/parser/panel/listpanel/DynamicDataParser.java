/*
 * Reads a DynamicData element into the widget it belongs to. An OnLoad child becomes the widget's
 * dynamic load action. A Template child becomes its list of template widgets. The widget is then
 * flagged as dynamic.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;
import java.util.List;

import net.dorroria.ccps.obj.action.OnLoad;
import net.dorroria.ccps.obj.widget.RefWidget;
import net.dorroria.ccps.obj.widget.Widget;
import net.dorroria.ccps.parser.action.ActionParser;
import net.dorroria.ccps.parser.action.OnLoadParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DynamicDataParser 
{
	public static final String DYNAMIC_DATA_ELEMENT = "DynamicData";
	
	public static boolean isDynamicDataElement ( String name )
	{
		boolean result = false;
		if ( name.equals( DYNAMIC_DATA_ELEMENT ) )
		{
			result = true;
		}
		
		return result;
	}
	
	public static void handleDynamicDataElement ( XmlPullParser parser, Widget widget ) throws XmlPullParserException, IOException
	{
		// Starts at the parser's current event, normally the DynamicData start tag, and leaves the
		// parser on the DynamicData end tag for the caller's next() to step past. Unrecognised
		// children are passed over.
		int event = parser.getEventType();
		while ( event != XmlPullParser.END_TAG || !isDynamicDataElement( parser.getName() ) )
		{
			if ( event == XmlPullParser.START_TAG )
			{
				if ( OnLoadParser.isOnLoadElement( parser.getName() ) )
				{
					OnLoad action = (OnLoad)ActionParser.handleActionElement( parser );
					// A later OnLoad child replaces an earlier one, and the same holds for
					// Template.
					widget.setDynamicOnLoad( action );
				}
				else if ( TemplateParser.isTemplateElement( parser.getName() ) )
				{
					List<RefWidget> refWidgets = TemplateParser.handleTemplateElement( parser );
					widget.setTemplate( refWidgets );
				}
			}
			
			event = parser.next();
		}

		// Set even when the element has no recognised children.
		widget.setDynamic( true );
	}
}
