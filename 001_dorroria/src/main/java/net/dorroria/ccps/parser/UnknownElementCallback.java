/*
 * Callback that receives the pull parser so caller code can handle an element the built-in parsers
 * do not handle. It may throw the parser's format and I/O errors.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public interface UnknownElementCallback {
    public void handle(org.xmlpull.v1.XmlPullParser xmlPullParser) throws XmlPullParserException, IOException;
}
