/*
 * Creates a VideoPanel from the factory and fills its common widget attributes from the current
 * start tag. It then discards every nested event up to the matching VideoPanel end tag, so child
 * content is never read.
 */
package net.dorroria.ccps.parser.panel.video;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.video.VideoPanel;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoPanelParser {

	public static final String VIDEO_PANEL = "VideoPanel";

	public static boolean isVideoPanelElement(String localName) {
		return localName.equals(VIDEO_PANEL);
	}

	public static VideoPanel handleVideoPanelElement(XmlPullParser parser) throws XmlPullParserException,
			IOException {

		VideoPanel panel = PanelFactory.getVideoPanel();

		WidgetParser.parseBasicWidget(parser, panel);

		int eventType = parser.getEventType();

		// Skip to the end of the VideoPanel element
		while (eventType != XmlPullParser.END_TAG || !isVideoPanelElement(parser.getName())) {
			// The loop leaves the parser on the closing tag, so a caller's next() moves past the
			// whole element.
			eventType = parser.next();
		}

		return panel;

	}

}
