/*
 * Builds a TablePanel from its XML element by reading the common widget properties and then every
 * TableRow child. Each row is delegated to TableRowParser and added to the panel's row list in
 * document order.
 */
package net.dorroria.ccps.parser.panel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.TablePanel;
import net.dorroria.ccps.obj.panel.TableRow;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TablePanelParser
{
    public static final String TABLE_PANEL = "TablePanel"; 

    public static boolean isTablePanelElement(String element)
    {
        return element.equals(TABLE_PANEL);
    }   
    
    public static TablePanel handleTablePanelElement(XmlPullParser xmlPullParser)
        throws XmlPullParserException, IOException
    {
        TablePanel tablePanel = PanelFactory.getTablePanel();
        
        WidgetParser.parseBasicWidget(xmlPullParser, tablePanel);
        
        TableRow tableRow ;
        
        // The loop starts from whatever event parseBasicWidget left the parser on and advances one
        // event at a time until the closing TablePanel tag. Start tags other than TableRow are
        // stepped over without being read.
        int eventType = xmlPullParser.getEventType();
        
        while (!(eventType == XmlPullParser.END_TAG && isTablePanelElement(xmlPullParser.getName())))
        {
          if ((eventType == XmlPullParser.START_TAG) && (TableRowParser.isTableRowElement(xmlPullParser.getName())))
          {
              tableRow = new TableRow();
              // TableRowParser consumes events up to the row's end tag, so the next() below moves
              // on from that end tag rather than into the row's children.
              TableRowParser.handleTableRowElement(xmlPullParser, tableRow.getWidgets());
              tablePanel.getTableRows().add(tableRow);
          }
          eventType = xmlPullParser.next();
        }
        
       return tablePanel;
    }

    
}
