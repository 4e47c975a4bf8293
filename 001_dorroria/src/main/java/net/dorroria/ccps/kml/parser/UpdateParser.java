/*
 * Builds an Update by walking the events inside an Update element and keeping the last targetHref
 * value. It stops on the Update end tag.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.Update;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateParser {

    private static final String UPDATE_ELEMENT = "Update";

    private static final String TARGET_HREF_ELEMENT = "targetHref";

    public static boolean isUpdateElement(String elementName) {
        return UPDATE_ELEMENT.equals(elementName);
    }

    /**
     * NetworkLinkControlParser calls this on the Update start tag. It returns on the Update end
     * tag, which that parser's loop then steps past.
     */
    public static Update handleUpdateElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        Update update = new Update();

        int eventType = xmlParser.getEventType();
        while (eventType != XmlPullParser.END_TAG
                || !isUpdateElement(xmlParser.getName())) {

            if (eventType == XmlPullParser.START_TAG) {
                String targetHref = Util.getSimpleElementValue(TARGET_HREF_ELEMENT, xmlParser);
                if (targetHref != null) {
                    update.setTargetHref(targetHref);
                }
            }

            eventType = xmlParser.next();
        }

        return update;
    }

}
