/*
 * Reads the widgets inside one TableRow element and appends each to a list that the caller
 * supplies and owns.
 */
package net.dorroria.ccps.parser.panel;

import java.io.IOException;
import java.util.List;

import net.dorroria.ccps.obj.widget.Widget;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TableRowParser
{
	public static final String TABLE_ROW_ELEMENT = "TableRow";

	public static boolean isTableRowElement(String element)
	{
		return element.equals(TABLE_ROW_ELEMENT);
	}

	public static void handleTableRowElement(
			XmlPullParser xmlPullParser,
			List<Widget> widgets)
			throws XmlPullParserException, IOException
	{
		// Steps past the TableRow start tag the caller left the parser on, so the loop begins at
		// the row's first child event.
		xmlPullParser.next();

		int eventType = xmlPullParser.getEventType();

		while (!(eventType == XmlPullParser.END_TAG && isTableRowElement(xmlPullParser.getName())))
		{
			// Only start tags that WidgetParser recognizes become widgets; other tags and text are
			// skipped, and an empty row leaves the list unchanged.
			if ((eventType == XmlPullParser.START_TAG) && (WidgetParser.isWidgetElement(xmlPullParser.getName())))
				widgets.add(WidgetParser.handleWidgetElement(xmlPullParser));

			eventType = xmlPullParser.next();
		}

		return;
	}
}
