/*
 * Pull parser type that adds close(), so the input behind a parser can be released; the factory
 * returns parsers of this type.
 */
package net.dorroria.ccps.parser;

public interface XmlPullParser extends org.xmlpull.v1.XmlPullParser {
	public void close();
}
