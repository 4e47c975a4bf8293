/*
 * Builds a ColorPickerPanel from the ColorPicker start tag. WidgetParser applies the basic widget
 * attributes and then PanelParser the basic panel ones. The parser is not advanced here, and any
 * child content is left to the caller.
 */
package net.dorroria.ccps.parser.panel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.ColorPickerPanel;
import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ColorPickerPanelParser {
    private static final String COLOR_PICKER_PANEL_ELEMENT = "ColorPicker";

    public static boolean isColorPickerPanelElement(String elementName) {
        return COLOR_PICKER_PANEL_ELEMENT.equals(elementName);
    }

    /**
     * Must be called on the ColorPicker start tag, because both attribute readers use the current
     * tag.
     */
    public static ColorPickerPanel handleColorPickerPanelElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException{
        ColorPickerPanel clorPickerPanel = PanelFactory.getColorPickerPanel();
        WidgetParser.parseBasicWidget(xmlPullParser, clorPickerPanel);
        PanelParser.parseBasicPanel(xmlPullParser, clorPickerPanel);
        return clorPickerPanel;
    }
}
