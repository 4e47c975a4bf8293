/*
 * Builds an IntegerValidator from an IntegerValidator XML element read through a pull parser. The
 * min and max attributes are copied first, while the parser still sits on the start tag. The loop
 * then walks through the child events and hands InvalidRangeMessage and InvalidTypeMessage start
 * tags to TextParser. It stops on the IntegerValidator end tag and leaves the parser there for the
 * caller to advance.
 */
package net.dorroria.ccps.parser.validation;

import java.io.IOException;

import net.dorroria.ccps.obj.validation.IntegerValidator;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IntegerValidatorParser {
    private static final String INTEGER_VALIDATOR_ELEMENT = "IntegerValidator";
    private static final String INVALID_RANGE_MESSAGE_ELEMENT = "InvalidRangeMessage";
    private static final String INVALID_TYPE_MESSAGE_ELEMENT = "InvalidTypeMessage";
    private static final String MIN_ATTRIBUTE = "min";
    private static final String MAX_ATTRIBUTE = "max";

    public static boolean isIntegerValidatorElement(String tagName) {
        return tagName.equals(INTEGER_VALIDATOR_ELEMENT);
    }

    /**
     * Call this with the parser on the IntegerValidator start tag, because attribute lookups only
     * see the attributes of the current start tag.
     */
    public static IntegerValidator handleIntegerValidatorElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
        IntegerValidator integerValidator = new IntegerValidator();

        // A negative index means the attribute is absent, so the validator keeps its default. A
        // present value is stored as its raw text, with no numeric parsing here.
        int minIndex = Util.getAttributeIndex(xpp, MIN_ATTRIBUTE);
        if (minIndex >= 0) {
            integerValidator.setMin(xpp.getAttributeValue(minIndex));
        }

        int maxIndex = Util.getAttributeIndex(xpp, MAX_ATTRIBUTE);
        if (maxIndex >= 0) {
            integerValidator.setMax(xpp.getAttributeValue(maxIndex));
        }

        int event = xpp.getEventType();
        // Child end tags fail the name test, so only the IntegerValidator end tag stops the scan.
        // Unrecognised children are simply stepped over by next().
        while (event != XmlPullParser.END_TAG || !isIntegerValidatorElement(xpp.getName())) {
	        if (event == XmlPullParser.START_TAG) {
		        // If a message element appears twice, the later one overwrites the earlier.
		        if (TextParser.isTextElement(xpp.getName(), INVALID_RANGE_MESSAGE_ELEMENT)) {
			        integerValidator.setInvalidRangeMessage(
					        TextParser.handleTextElement(xpp, INVALID_RANGE_MESSAGE_ELEMENT));
		        } else if (TextParser.isTextElement(xpp.getName(), INVALID_TYPE_MESSAGE_ELEMENT)) {
			        integerValidator.setInvalidTypeMessage(
					        TextParser.handleTextElement(xpp, INVALID_TYPE_MESSAGE_ELEMENT));
		        }
	        }
	        event = xpp.next();
        }

        return integerValidator;
    }
}
