/*
 * Builds a ProgressPanel from its XML element: a fresh panel from PanelFactory gets only the
 * common widget properties through WidgetParser.parseBasicWidget, and no child elements are read
 * here.
 */
package net.dorroria.ccps.parser.panel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.ProgressPanel;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProgressPanelParser
{
    public static final String PROGRESS_PANEL = "ProgressPanel"; 

    /**
     * True only for the exact, case-sensitive name "ProgressPanel"; a null element throws
     * NullPointerException.
     */
    public static boolean isProgressPanelElement(String element)
    {
        return (element.equals(PROGRESS_PANEL));
    }   
 	
    public static ProgressPanel handleProgressPanelElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException
    {
        ProgressPanel progressPanel = PanelFactory.getProgressPanel();
        WidgetParser.parseBasicWidget(xmlPullParser, progressPanel);
        
    	return progressPanel;
    }

    
}
