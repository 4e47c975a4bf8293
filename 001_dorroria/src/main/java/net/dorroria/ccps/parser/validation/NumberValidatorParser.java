/*
 * Fills a NumberValidator from a NumberValidator element. The min and max attributes are read from
 * the start tag, then the child events are scanned until the matching end tag. The two message
 * children, InvalidRangeMessage and InvalidTypeMessage, are passed to TextParser, and everything
 * else is skipped.
 */
package net.dorroria.ccps.parser.validation;

import java.io.IOException;

import net.dorroria.ccps.obj.validation.NumberValidator;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NumberValidatorParser {
    private static final String NUMBER_VALIDATOR_ELEMENT = "NumberValidator";
    private static final String INVALID_RANGE_MESSAGE_ELEMENT = "InvalidRangeMessage";
    private static final String INVALID_TYPE_MESSAGE_ELEMENT = "InvalidTypeMessage";
    private static final String MIN_ATTRIBUTE = "min";
    private static final String MAX_ATTRIBUTE = "max";

    public static boolean isNumberValidatorElement(String tagName) {
        return tagName.equals(NUMBER_VALIDATOR_ELEMENT);
    }

    /**
     * The parser must be positioned on the NumberValidator start tag on entry, since the attribute
     * reads below depend on it.
     */
    public static NumberValidator handleNumberValidatorElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
        NumberValidator numberValidator = new NumberValidator();

        // A negative index marks a missing attribute and leaves the default in place. Otherwise
        // the attribute text is stored unchanged, without any conversion to a number.
        int minIndex = Util.getAttributeIndex(xpp, MIN_ATTRIBUTE);
        if (minIndex >= 0) {
            numberValidator.setMin(xpp.getAttributeValue(minIndex));
        }

        int maxIndex = Util.getAttributeIndex(xpp, MAX_ATTRIBUTE);
        if (maxIndex >= 0) {
            numberValidator.setMax(xpp.getAttributeValue(maxIndex));
        }

        int event = xpp.getEventType();
        // The loop ends only at an end tag named NumberValidator. End tags of nested message
        // elements do not match, so next() moves past them.
        while (event != XmlPullParser.END_TAG || !isNumberValidatorElement(xpp.getName())) {
	        if (event == XmlPullParser.START_TAG) {
		        // A repeated message child replaces the value set by the earlier one.
		        if (TextParser.isTextElement(xpp.getName(), INVALID_RANGE_MESSAGE_ELEMENT)) {
			        numberValidator.setInvalidRangeMessage(
					        TextParser.handleTextElement(xpp, INVALID_RANGE_MESSAGE_ELEMENT));
		        } else if (TextParser.isTextElement(xpp.getName(), INVALID_TYPE_MESSAGE_ELEMENT)) {
			        numberValidator.setInvalidTypeMessage(
					        TextParser.handleTextElement(xpp, INVALID_TYPE_MESSAGE_ELEMENT));
		        }
	        }

	        event = xpp.next();
        }

        return numberValidator;
    }
}
