/*
 * Reads an ApplicationLayouts element and applies only the layout that suits the current device.
 * DeviceCapabilities.isHandHeld picks the branch: other devices look for TabletLayout children,
 * while handheld ones look for HandHeldLayout. Layouts for the other kind of device are stepped
 * over until the ApplicationLayouts end tag. Inside a matching layout, the parser moves to the
 * first child start element and hands it to a split-panel or single-panel layout parser, which
 * writes into the shared CCPS.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.CCPS;
import net.dorroria.ccps.parser.layout.LeftRightSplitPanelLayoutParser;
import net.dorroria.ccps.parser.layout.SinglePanelLayoutParser;
import net.dorroria.ccps.script.DeviceCapabilities;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ApplicationLayoutParser {

	// *****************************************************************************
	// Application Layouts
	// *****************************************************************************
	public static final String APPLICATIONLAYOUT_ELEMENT = "ApplicationLayouts";
	public static final String HANDHELD_LAYOUT_ELEMENT = "HandHeldLayout";
	public static final String TABLET_LAYOUT_ELEMENT = "TabletLayout";
	
	public static boolean isApplicationLayoutElement(String elementName) {
		return elementName.equals(APPLICATIONLAYOUT_ELEMENT);
	}
	
	public static void handleApplicationLayoutElement(CCPS ccps, XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		int eventType = xmlPullParser.getEventType();
		// The device check is made once, before the loop, so one document can carry both layouts
		// and only one is used.
		if(!DeviceCapabilities.isHandHeld()) {
			while(!(eventType == XmlPullParser.END_TAG && isApplicationLayoutElement(xmlPullParser.getName()))) {
				if (eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals(TABLET_LAYOUT_ELEMENT)) {
					// Steps off the TabletLayout start tag before searching for its first child
					// element.
					eventType = xmlPullParser.next();
					Util.findStartElement(xmlPullParser);
					// A tablet layout may hold a left/right split layout or a single-panel one.
					// The split form is tested first. A child matching neither is ignored.
					if (LeftRightSplitPanelLayoutParser.isSingleScreenLayoutElement(xmlPullParser.getName())) {
						LeftRightSplitPanelLayoutParser.handleLeftRightSplitScreenLayoutElement(ccps,xmlPullParser);
					} else if (SinglePanelLayoutParser.isSingleScreenLayoutElement(xmlPullParser.getName())) {
						SinglePanelLayoutParser.handleSingleScreenLayoutElement(ccps,xmlPullParser);
					}
				}
				// The loop keeps reading after a handled layout, so a later TabletLayout in the
				// same element is also applied.
				eventType = xmlPullParser.next();
			}
		} else {
			while(!(eventType == XmlPullParser.END_TAG && isApplicationLayoutElement(xmlPullParser.getName()))) {
				if (eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals(HANDHELD_LAYOUT_ELEMENT)) {
					// Steps off the HandHeldLayout start tag before searching for its child
					// element.
					eventType = xmlPullParser.next();
					Util.findStartElement(xmlPullParser);
					// Only a single-panel layout is accepted here, so a split layout under
					// HandHeldLayout is skipped.
					if (SinglePanelLayoutParser.isSingleScreenLayoutElement(xmlPullParser.getName())) {
						SinglePanelLayoutParser.handleSingleScreenLayoutElement(ccps,xmlPullParser);
					}
				}
				eventType = xmlPullParser.next();
			}
		}
	}
}
