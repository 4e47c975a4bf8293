/*
 * Builds a chart panel from a ChartPanel element. The type attribute picks the concrete panel from
 * the factory. The shared widget attribute parser and then the shared panel attribute parser fill
 * it in, in that order.
 */
package net.dorroria.ccps.parser.panel.chart;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.chart.ChartPanel;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.panel.PanelParser;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChartPanelParser 
{
	private static final String CHART_PANEL = "ChartPanel";
	private static final String TYPE_ATTRIBUTE = "type";
	
	/**
	 * Enum constant names are the accepted values of the type attribute, and only "line" is
	 * listed.
	 */
	private static enum Types
	{
		line
	}
	
	public static boolean isChartPanelElement ( String name )
	{
		boolean result = false;
		if ( name.equals ( CHART_PANEL ) )
		{
			result = true;
		}
		return result;
	}
	
	public static ChartPanel handleChartPanelElement ( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		int typeIdx = Util.getAttributeIndex( parser, TYPE_ATTRIBUTE );
		String type = null;
		
		// A negative index is treated as a missing attribute, which leaves type null.
		if ( typeIdx >= 0 )
		{
			type = parser.getAttributeValue( typeIdx );
		}
		
		ChartPanel panel = null;
		
		if ( type != null )
		{
			// The comparison is case-sensitive, so "Line" or any other value leaves panel null.
			if ( Types.line.toString().equals( type ) )
			{
				panel = PanelFactory.getLineChartPanel();
			}
		}
		
		WidgetParser.parseBasicWidget( parser, panel );
		PanelParser.parseBasicPanel( parser, panel );
		return panel;
	}
}
