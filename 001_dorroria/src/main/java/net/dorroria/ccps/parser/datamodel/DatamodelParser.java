/*
 * Fills the object from DataModel.getInstance() with the databases inside a DataModel element. It
 * scans start tags until the DataModel end tag. It sets a PrimaryDatabase as the primary and
 * appends each SecondaryDatabase, with DatabaseParser doing the per-database parsing.
 */
package net.dorroria.ccps.parser.datamodel;

import java.io.IOException;

import net.dorroria.ccps.obj.datamodel.DataModel;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DatamodelParser {

    public static final String DATAMODEL_ELEMENT = "DataModel";

    public static boolean isDatamodelElement(String elementName) {
        return elementName.equals(DATAMODEL_ELEMENT);
    }

    public static DataModel handleDatamodelElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int eventType;
        DataModel datamodel = DataModel.getInstance();
        eventType = xmlPullParser.getEventType();
        // Entered on the DataModel start tag; the parser is left on its end tag.
        while (eventType != XmlPullParser.END_TAG || !isDatamodelElement(xmlPullParser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
                if (DatabaseParser.isDatabaseElement(xmlPullParser.getName())) {
                    if (DatabaseParser.isPrimaryDatabaseElement(xmlPullParser.getName())) {
                        // A second PrimaryDatabase element replaces the first, because
                        // setPrimaryDatabase is called once for each one.
                        datamodel.setPrimaryDatabase(DatabaseParser.handleDatabaseElement(xmlPullParser));
                    } else {
                        // handleDatabaseElement returns on the database end tag, and the next()
                        // below then moves past it.
                        datamodel.addSecondaryDatabase(DatabaseParser.handleDatabaseElement(xmlPullParser));
                    }
                }
            }
            eventType = xmlPullParser.next();
        }
        return datamodel;
    }
}
