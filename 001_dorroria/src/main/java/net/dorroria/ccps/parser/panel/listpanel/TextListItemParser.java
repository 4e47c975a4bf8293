/*
 * Reads one TextListItem element from a pull parser that sits on its start tag and returns it as a
 * TextListItem. It reads the optional lines and textType attributes first, then the common widget
 * attributes. It then walks events up to the matching TextListItem end tag, setting the default
 * value, empty hint, name, description and validators. Name and description have no tag of their
 * own: a plain text element is sorted by the start tag seen just before it.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;
import java.util.ArrayList;

import net.dorroria.ccps.obj.panel.listpanel.TextListItem;
import net.dorroria.ccps.obj.widget.TextField;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.validation.ValidatorsParser;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TextListItemParser {

    private static final String TEXT_LIST_ITEM_ELEMENT = "TextListItem";
    private static final String DEFAULT_VALUE_ELEMENT = "DefaultValue";
    private static final String EMPTY_HINT_ELEMENT = "EmptyHint";
    private static final String LINES_ATTRIBUTE = "lines";
    private static final String TEXT_TYPE_ATTRIBUTE = "textType";
    
    public static boolean isTextListItemElement(String elementName) {
        return elementName.equals(TEXT_LIST_ITEM_ELEMENT);
    }

    public static TextListItem handleTextListItemElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

        TextListItem listItem = new TextListItem();
        int index = Util.getAttributeIndex(xmlPullParser, LINES_ATTRIBUTE);
        if (index >= 0) {
            // A non-numeric lines value makes Integer.valueOf throw NumberFormatException, which
            // is not caught here.
            listItem.setLines(Integer.valueOf(xmlPullParser.getAttributeValue(index)));
        }

        index = Util.getAttributeIndex(xmlPullParser, TEXT_TYPE_ATTRIBUTE);
        if (index >= 0) {
            // The attribute must match a TextType constant name exactly, case included, or valueOf
            // throws IllegalArgumentException.
            listItem.setTextType(TextField.TextType.valueOf(xmlPullParser.getAttributeValue(index)));
        }

        // the Text List Item is a widget so parse the attributes needed to create it
        WidgetParser.parseBasicWidget(xmlPullParser, listItem);

        // loop through the text list item element to fill in the list item
        int eventType = xmlPullParser.getEventType();
        String parentName = null;
        // The first pass sees the TextListItem start tag itself, which matches no branch but
        // becomes parentName. The loop stops only at a TextListItem end tag.
        while (!(eventType == XmlPullParser.END_TAG && TextListItemParser.isTextListItemElement(xmlPullParser.getName()))) {

            if (eventType == XmlPullParser.START_TAG) {

                if (TextParser.isTextElement(xmlPullParser.getName(), DEFAULT_VALUE_ELEMENT)) {
                    listItem.setDefaultValue(TextParser.handleTextElement(xmlPullParser, DEFAULT_VALUE_ELEMENT));

                } else if (TextParser.isTextElement(xmlPullParser.getName(), EMPTY_HINT_ELEMENT)) {
                    listItem.setEmptyHint(TextParser.handleTextElement(xmlPullParser, EMPTY_HINT_ELEMENT));

                } else if (TextParser.isTextElement(xmlPullParser.getName())) {

                    // For <Name><text element>…, the Name start tag was the previous one recorded,
                    // so the text goes to the name. A text element after any other tag is read by
                    // neither branch.
                    if (parentName != null && parentName.equals("Name")) {
                        listItem.setName(TextParser.handleTextElement(xmlPullParser));
                    } else if (parentName != null && parentName.equals("Description")) {
                        listItem.setDescription(TextParser.handleTextElement(xmlPullParser));
                    }
                } else if (ValidatorsParser.isValidatorsElement(xmlPullParser.getName())) {
                    // A fresh list is set on each Validators element, so a second one replaces the
                    // entries of the first.
                    listItem.setValidators(new ArrayList<>());
                    ValidatorsParser.handleValidatorsElement(xmlPullParser, listItem.getValidators());
                }

                // Set after the branches run, so the next text element is sorted by the tag name
                // the parser reports at the end of this step.
                parentName = xmlPullParser.getName();
            }
            eventType = xmlPullParser.next();
        }

       return listItem;
    }
    
}
