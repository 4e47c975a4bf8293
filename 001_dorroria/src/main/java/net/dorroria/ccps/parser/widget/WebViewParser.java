/*
 * Builds a WebView from a WebView element, or from an element with a name the caller chooses,
 * after WidgetParser.parseBasicWidget has read the shared widget data. It then walks events up to
 * the end tag with that name and takes the text of the HTMLContent and HTMLUrl children.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;

import net.dorroria.ccps.obj.widget.WebView;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.parser.TextParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class contains utility methods for parsing the WebView element of the component definition file.
 */

public class WebViewParser {

	private static final String WEBVIEW_ELEMENT = "WebView";

	public static boolean isWebViewElement(String elementName) {
		return isWebViewElement(elementName, WEBVIEW_ELEMENT);
	}

	public static boolean isWebViewElement(String elementName, String webViewElementName) {
		return elementName.equals(webViewElementName);
	}

	public static WebView handleWebViewElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		return handleWebViewElement(xmlPullParser, WEBVIEW_ELEMENT);
	}

	/**
	 * The name passed here only decides which end tag stops the loop; the one-argument overload
	 * passes WebView.
	 */
	public static WebView handleWebViewElement(XmlPullParser xmlPullParser, String webViewElementname)
			throws XmlPullParserException, IOException {

		int eventType;

		WebView webview = WidgetFactory.getWebView();
		WidgetParser.parseBasicWidget(xmlPullParser, webview);
		eventType = xmlPullParser.getEventType();
		while (true) {
			if (((eventType == XmlPullParser.END_TAG) && isWebViewElement(xmlPullParser.getName(), webViewElementname))) {
				break;
			}
			if (eventType == XmlPullParser.START_TAG) {
				if (TextParser.isTextElement(xmlPullParser.getName(), "HTMLContent")) {
					// Moving one event on reaches the text inside the element. If the element is
					// empty, that event is its end tag and getText returns null.
					xmlPullParser.next();
					webview.setHTMLContent(xmlPullParser.getText());
				} else if (TextParser.isTextElement(xmlPullParser.getName(), "HTMLUrl")) {
					xmlPullParser.next();
					webview.setHTMLUrl(xmlPullParser.getText());
				}
			}
			eventType = xmlPullParser.next();
		}
		return webview;
	}

}
