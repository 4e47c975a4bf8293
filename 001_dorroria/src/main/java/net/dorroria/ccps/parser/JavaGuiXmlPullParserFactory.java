/*
 * Supplies KXml-based pull parsers from either a file path or a Reader, and reads files as UTF-8.
 * Each parser is wrapped by the base factory's createdProxiedParser together with an action that
 * closes the reader. The factory remembers the directory of the last path that existed. A later
 * path that does not exist is resolved against that directory, so files can be named relative to
 * the one opened before.
 */
package net.dorroria.ccps.parser;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A concrete implementation that provides parsers backed by KXml.
 */
public class JavaGuiXmlPullParserFactory extends XmlPullParserFactory {
    /**
     * Per-instance state that carries over between calls, so results depend on the order of
     * earlier calls.
     */
    private File relativeDir;
    
    @Override
    protected XmlPullParser _getXmlPullParser(String xmlFile) throws FileNotFoundException, XmlPullParserException {
        Reader reader = null;

        try {
            File f = new File(xmlFile);
            // A missing path with no remembered directory is opened as given, and FileInputStream
            // then throws FileNotFoundException.
            if (f.exists()) {
                relativeDir = f.getParentFile();
            }
            else {
                if (relativeDir!=null) f = new File(relativeDir, xmlFile);    
            }
            reader = new InputStreamReader(new FileInputStream(f), "utf8");
        }
        catch (UnsupportedEncodingException e) {
            // Turns the encoding error into the parser's own exception type, so callers handle a
            // single kind of failure.
            throw new XmlPullParserException(e.toString());
        }

        return _getXmlPullParser(reader);
    }
    
    @Override
    protected XmlPullParser _getXmlPullParser(final Reader reader) throws XmlPullParserException {
        KXmlParser xmlPullParser = new KXmlParser();
        xmlPullParser.setInput(reader);

        // Gives the proxy a Closeable that closes this reader, and with it the file stream it
        // wraps.
        return this.createdProxiedParser(xmlPullParser, new Closeable() {
            @Override
            public void close() throws IOException {
                reader.close();
            }
        });
    }


}
