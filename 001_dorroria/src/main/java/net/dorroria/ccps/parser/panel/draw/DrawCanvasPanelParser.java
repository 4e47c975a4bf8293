/*
 * Turns a DrawCanvas element into a draw canvas panel from the factory. The panel is filled first
 * with the common widget attributes and then with the common panel attributes; this class reads no
 * attributes of its own.
 */
package net.dorroria.ccps.parser.panel.draw;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasPanel;
import net.dorroria.ccps.parser.panel.PanelParser;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DrawCanvasPanelParser
{
	public static final String DRAW_CANVAS_PANEL = "DrawCanvas";
	
	public static boolean isDrawCanvasPanelElement ( String name )
	{
		boolean result = false;
		if ( name.equals( DRAW_CANVAS_PANEL ) )
		{
			result = true;
		}
		return result;
	}

	/**
	 * Attributes are read from the parser's current position, so the parser should be on the
	 * DrawCanvas start tag.
	 */
	public static DrawCanvasPanel handleDrawCanvasPanelElement ( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		DrawCanvasPanel panel = PanelFactory.getDrawCanvasPanel();

		WidgetParser.parseBasicWidget( parser, panel );
		PanelParser.parseBasicPanel( parser, panel );
		return panel;
	}
}
