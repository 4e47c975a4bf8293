/*
 * Parses an ImagePanel element into an image panel from the factory. The minZoom and maxZoom
 * attributes are read first, while the parser is still on the start tag. The panel is then passed
 * to MapPanelParser.handleMapPanelElement. Finally the children are scanned for an Image element.
 */
package net.dorroria.ccps.parser.panel.image;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.image.ImagePanel;
import net.dorroria.ccps.parser.ImageParser;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.panel.map.MapPanelParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ImagePanelParser 
{
	public static final String MIN_ZOOM_ATTR = "minZoom";
	public static final String MAX_ZOOM_ATTR = "maxZoom";
	
	public static final String IMAGE_PANEL = "ImagePanel";
	
	public static boolean isImagePanelElement ( String name )
	{
		boolean result = false;
		if ( name.equals ( IMAGE_PANEL ) )
		{
			result = true;
		}
		
		return result;
	}
	
	public static ImagePanel handleImagePanelElement ( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		ImagePanel panel = PanelFactory.getImagePanel();
		
		// Float.parseFloat turns "0.5" into 0.5f and throws NumberFormatException for text that is
		// not a number.
		int attrIdx = Util.getAttributeIndex( parser, MIN_ZOOM_ATTR );
		String strMinZoom = parser.getAttributeValue( attrIdx );
		attrIdx = Util.getAttributeIndex( parser, MAX_ZOOM_ATTR );
		String strMaxZoom = parser.getAttributeValue( attrIdx );
		panel.setMinZoom( Float.parseFloat( strMinZoom ) );
		panel.setMaxZoom( Float.parseFloat( strMaxZoom ) );
		
		MapPanelParser.handleMapPanelElement( panel, parser );
		
		// Steps past a non-start event left by the map panel parser before the scan begins.
		int event = parser.getEventType();
		if ( event != XmlPullParser.START_TAG )
		{
			event = parser.next();
		}
		else
		{
			event = parser.getEventType();
		}
		
		// Only the first start tag is examined; an Image there becomes the panel's image
		while ( event != XmlPullParser.END_TAG || !isImagePanelElement( parser.getName() ) )
		{
			// Text and other non-start events are skipped until a start tag or the ImagePanel end
			// tag is reached.
			if ( event != XmlPullParser.START_TAG )
			{
				event = parser.next();
				continue;
			}
			
			if ( ImageParser.isImageElement( parser.getName() ) )
			{
				panel.setImage( ImageParser.handleImageElement( parser ) );
				
				event = parser.next();
			}
			break;
		}
		return panel;
	}
}
