/*
 * Reads a Template element into a list of RefWidget entries, one for each Widget or WidgetRef
 * child, in document order. Other children are skipped, and a template with no such children gives
 * an empty list. DynamicDataParser stores the result as a widget's template.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.widget.RefWidget;
import net.dorroria.ccps.parser.RefParser;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TemplateParser
{
	public static final String TEMPLATE_ELEMENT = "Template";
	
	public static boolean isTemplateElement ( String name )
	{
		boolean result = false;
		if ( name.equals( TEMPLATE_ELEMENT ) )
		{
			result = true;
		}
		
		return result;
	}
	
	public static List<RefWidget> handleTemplateElement ( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		List<RefWidget> template = new ArrayList<RefWidget>(); 
		int event = parser.getEventType();
		
		// Stops on the Template end tag and leaves the parser there for the caller.
		while ( event != XmlPullParser.END_TAG || !isTemplateElement( parser.getName() ) )
		{
			if ( event == XmlPullParser.START_TAG )
			{
				if ( WidgetParser.isWidgetElement( parser.getName() ) )
				{
					// Inline widgets and references are both wrapped in RefWidget, giving the list
					// a single element type.
					RefWidget widget = new RefWidget( WidgetParser.handleWidgetElement( parser ) );
					template.add( widget );
				}
				else if ( RefParser.isRefElement( parser.getName(), "WidgetRef" ) )
				{
					RefWidget widget = new RefWidget( RefParser.handleRefElement( parser ) );
					template.add( widget );
				}
			}
			
			event = parser.next();
		}
		
		return template;
	}
}
