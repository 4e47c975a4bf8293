/*
 * Dispatches a panel element read from an XmlPullParser to the parser for its panel type, and
 * reads the overlay part of a panel. isPanelElement answers whether a tag name belongs to any of
 * sixteen panel types, and handlePanelElement builds the matching Panel from the parser's current
 * element. Both methods test the same sixteen types. A new panel type must therefore be added to
 * both, or isPanelElement could accept a name that handlePanelElement turns into null. All members
 * are static, so the abstract class is only a holder and is never instantiated.
 */
package net.dorroria.ccps.parser.panel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.panel.arcmenu.ArcMenuPanelParser;
import net.dorroria.ccps.parser.panel.chart.ChartPanelParser;
import net.dorroria.ccps.parser.panel.draw.DrawCanvasPanelParser;
import net.dorroria.ccps.parser.panel.image.ImagePanelParser;
import net.dorroria.ccps.parser.panel.listpanel.ListPanelParser;
import net.dorroria.ccps.parser.panel.magnifier.MagnifierPanelParser;
import net.dorroria.ccps.parser.panel.map.MapPanel3DParser;
import net.dorroria.ccps.parser.panel.map.MapPanelParser;
import net.dorroria.ccps.parser.panel.swipepanel.SwipePanelParser;
import net.dorroria.ccps.parser.panel.video.VideoPanelParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract class to handle XML parsing for a Panel.
 *
 */

public abstract class PanelParser
{
    /**
     * Ors the sixteen per-type checks, stopping at the first that accepts the name. For example
     * "ProgressPanel" is accepted through ProgressPanelParser, while "progresspanel" is rejected
     * there because that check uses String.equals.
     */
    public static boolean isPanelElement(String elementName)
    {
        return
        		ColorPickerPanelParser.isColorPickerPanelElement(elementName) ||
        		LinearPanelParser.isLinearPanelElement(elementName) || 
        		SwipePanelParser.isSwipePanelElement(elementName) ||
        		ListPanelParser.isListPanelElement(elementName) || 
        		MapPanelParser.isMapPanelElement(elementName) || 
        		MapPanel3DParser.isMapPanel3DElement(elementName) || 
        		TablePanelParser.isTablePanelElement(elementName) ||
        		GridPanelParser.isGridPanelElement(elementName) ||
        		ProgressPanelParser.isProgressPanelElement(elementName) ||
        		ImagePanelParser.isImagePanelElement(elementName) ||
        		VideoPanelParser.isVideoPanelElement(elementName) ||
        		CameraPanelParser.isCameraPanelElement(elementName) ||
        		DrawCanvasPanelParser.isDrawCanvasPanelElement(elementName) || 
            MagnifierPanelParser.isMagnifierPanelElement(elementName) ||
            ArcMenuPanelParser.isArcMenuPanelElement(elementName) ||
            ChartPanelParser.isChartPanelElement(elementName);
    }
    
    public static Panel handlePanelElement(XmlPullParser xmlPullParser)
        throws XmlPullParserException, IOException
    {
        // Returned as null when no branch recognizes the tag, so a caller that has not first
        // checked isPanelElement must handle a null result.
        Panel panel = null;
        // Branches are tried in order and only the first check that accepts the current tag name
        // runs its handler. getName is read again for each test while the parser stays on the same
        // event, and each handler starts with the parser on the panel's start tag.
        if (LinearPanelParser.isLinearPanelElement(xmlPullParser.getName()))
        {
            panel = LinearPanelParser.handleLinearPanelElement(xmlPullParser);
        }
        else if (SwipePanelParser.isSwipePanelElement(xmlPullParser.getName()))
        {
            panel = SwipePanelParser.handleSwipePanelElement(xmlPullParser);
        }
        else if (ListPanelParser.isListPanelElement(xmlPullParser.getName()))
        {
            panel = ListPanelParser.handleListPanelElement(xmlPullParser);
        }
        else if (MapPanelParser.isMapPanelElement(xmlPullParser.getName()))
        {
            panel = MapPanelParser.handleMapPanelElement(xmlPullParser);
        }
        else if (MapPanel3DParser.isMapPanel3DElement(xmlPullParser.getName()))
        {
            panel = MapPanel3DParser.handleMapPanel3DElement(xmlPullParser);
        }
        else if (TablePanelParser.isTablePanelElement(xmlPullParser.getName()))
        {
            panel = TablePanelParser.handleTablePanelElement(xmlPullParser);
        }
        else if (GridPanelParser.isGridPanelElement(xmlPullParser.getName()))
        {
            panel = GridPanelParser.handleGridPanelElement(xmlPullParser);
        }
        else if (ProgressPanelParser.isProgressPanelElement(xmlPullParser.getName()))
        {
            panel = ProgressPanelParser.handleProgressPanelElement(xmlPullParser);
        }
        else if (ImagePanelParser.isImagePanelElement(xmlPullParser.getName()))
        {
            panel = ImagePanelParser.handleImagePanelElement(xmlPullParser);
        }
        else if (VideoPanelParser.isVideoPanelElement(xmlPullParser.getName()))
        {
            panel = VideoPanelParser.handleVideoPanelElement(xmlPullParser);
        }
        else if (CameraPanelParser.isCameraPanelElement(xmlPullParser.getName()))
        {
            panel = CameraPanelParser.handleCameraPanelElement(xmlPullParser);
        }
        else if (DrawCanvasPanelParser.isDrawCanvasPanelElement(xmlPullParser.getName()))
        {
            panel = DrawCanvasPanelParser.handleDrawCanvasPanelElement(xmlPullParser);
        } 
        else if (ColorPickerPanelParser.isColorPickerPanelElement(xmlPullParser.getName()))
        {
            panel = ColorPickerPanelParser.handleColorPickerPanelElement(xmlPullParser);
        } 
        else if (MagnifierPanelParser.isMagnifierPanelElement(xmlPullParser.getName()))
        {
        	panel = MagnifierPanelParser.handleMagnifierPanelElement(xmlPullParser);
        } 
        else if (ArcMenuPanelParser.isArcMenuPanelElement(xmlPullParser.getName()))
        {
        	panel = ArcMenuPanelParser.handleArcMenuPanelElement(xmlPullParser);
        }
        else if (ChartPanelParser.isChartPanelElement(xmlPullParser.getName()))
        {
        	panel = ChartPanelParser.handleChartPanelElement(xmlPullParser);
        }
        
        
        return panel;
    }
    
    /**
     * Util.findStartElement is called first, and the overlays are read and stored on the panel
     * only if the element name the parser then reports is an overlay element. Otherwise the
     * panel's overlays are left untouched and no further events are consumed here.
     */
    public static void parseBasicPanel(XmlPullParser xmlPullParser, Panel panel)
           throws XmlPullParserException, IOException
    {
       Util.findStartElement(xmlPullParser);
       if ( OverlayParser.isOverlayElement(xmlPullParser.getName()) )
           panel.setPanelOverlays(OverlayParser.handleOverlayElements(xmlPullParser));

    }
    

}
