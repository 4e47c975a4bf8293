/*
 * Builds a Database object from a PrimaryDatabase or SecondaryDatabase element read by an XML pull
 * parser. handleDatabaseElement is entered on the database start tag and steps through events
 * until a database end tag. It copies the name, load and type attributes, and turns each nested
 * Script element into a Script that holds a version and its trimmed text. The Script under
 * construction is local state shared between the START_TAG, TEXT and END_TAG branches.
 */
package net.dorroria.ccps.parser.datamodel;

import java.io.IOException;

import net.dorroria.ccps.obj.datamodel.Database;
import net.dorroria.ccps.obj.datamodel.DatabaseFactory;
import net.dorroria.ccps.obj.datamodel.Script;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.script.lua.CacheableScript;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DatabaseParser {

    public static final String PRIMARY_DATABASE_ELEMENT = "PrimaryDatabase";
    public static final String SECONDART_DATABASE_ELEMENT = "SecondaryDatabase";
    public static final String SCRIPT_ELEMENT = "Script";

    public static final String VERSION_ATTRIBUTE = "version";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String LOAD_ATTRIBUTE = "load";
    public static final String TYPE_ATTRIBUTE = "type";

    /**
     * Accepts either database kind, so the caller's dispatch and this method's loop exit both
     * treat primary and secondary alike.
     */
    public static boolean isDatabaseElement(String elementName) {
        return isPrimaryDatabaseElement(elementName) || SECONDART_DATABASE_ELEMENT.equals(elementName);
    }

    public static boolean isPrimaryDatabaseElement(String elementName) {
        return PRIMARY_DATABASE_ELEMENT.equals(elementName);
    }

    /**
     * The parser must sit on the database start tag, since that tag's attributes are read on the
     * first pass; it returns with the parser on the database end tag.
     */
    public static Database handleDatabaseElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        Database database = DatabaseFactory.createDatabase();
        int eventType;
        eventType = xmlPullParser.getEventType();
        Script script = null;
        // The loop ends at the first end tag named PrimaryDatabase or SecondaryDatabase, whichever
        // of the two it is.
        while (eventType != XmlPullParser.END_TAG || !isDatabaseElement(xmlPullParser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
                if (isDatabaseElement(xmlPullParser.getName())) {
                    int index;
                    index = Util.getAttributeIndex(xmlPullParser, NAME_ATTRIBUTE);
                    if (index >= 0) {
                        database.setName(xmlPullParser.getAttributeValue(index));
                    }
                    index = Util.getAttributeIndex(xmlPullParser, LOAD_ATTRIBUTE);
                    if (index >= 0) {
                        // Enum valueOf needs the exact constant name, so an unmatched load or type
                        // value throws IllegalArgumentException.
                        database.setLoad(Database.Load.valueOf(xmlPullParser.getAttributeValue(index)));
                    }
                    index = Util.getAttributeIndex(xmlPullParser, TYPE_ATTRIBUTE);
                    if (index >= 0) {
                        database.setType(Database.Type.valueOf(xmlPullParser.getAttributeValue(index)));
                    }
                } else if (xmlPullParser.getName().equals(SCRIPT_ELEMENT)) {
                    int index;
                    // A new Script is created on each Script start tag and stays open until its
                    // end tag; a missing version attribute leaves the version unset.
                    script = new Script();
                    index = Util.getAttributeIndex(xmlPullParser, VERSION_ATTRIBUTE);
                    if (index >= 0) {
                        // A non-numeric version makes Integer.valueOf throw NumberFormatException.
                        script.setVersion(Integer.valueOf(xmlPullParser.getAttributeValue(index)));
                    }
                }
            } else if (eventType == XmlPullParser.TEXT) {
                // Whitespace text between elements is ignored because script is null outside a
                // Script element; each text chunk inside one replaces the previous value, so the
                // last chunk wins.
                if (script != null) {
                    script.setValue(new CacheableScript(xmlPullParser.getText().trim()));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (xmlPullParser.getName().equals(SCRIPT_ELEMENT)) {
                    database.getScripts().add(script);
                    // Resetting to null stops trailing text after the end tag from overwriting the
                    // finished script.
                    script = null;
                }
            }
            eventType = xmlPullParser.next();
        }
        return database;
    }
}
