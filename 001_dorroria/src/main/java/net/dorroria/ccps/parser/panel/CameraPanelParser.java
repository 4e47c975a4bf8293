/*
 * Builds a CameraPanel from the basic widget attributes of a CameraPanel element. It then skips
 * every nested event until the matching end tag, so child content is not read.
 */
package net.dorroria.ccps.parser.panel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.camera.CameraPanel;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CameraPanelParser {

    public static final String CAMERA_PANEL = "CameraPanel";

    public static boolean isCameraPanelElement(String elementName) {
        return elementName.equals(CAMERA_PANEL);
    }

    public static CameraPanel handleCameraPanelElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int eventType;
        CameraPanel cameraPanel = PanelFactory.getCameraPanel();
        // Reads the start tag's attributes before the loop moves the parser away from it.
        WidgetParser.parseBasicWidget(xmlPullParser, cameraPanel);
        eventType = xmlPullParser.getEventType();
        // Each event inside the element is discarded; the loop only brings the parser to the
        // CameraPanel end tag.
        while (eventType != XmlPullParser.END_TAG || !isCameraPanelElement(xmlPullParser.getName())) {
            eventType = xmlPullParser.next();
        }
        return cameraPanel;
    }
}
