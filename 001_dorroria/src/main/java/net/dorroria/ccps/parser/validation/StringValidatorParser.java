/*
 * Builds a StringValidator from a StringValidator element by walking its children until the
 * matching end tag. An InvalidTypeMessage child goes to TextParser and a Regex child goes to
 * RegexParser. No attributes are read, and any other children are skipped.
 */
package net.dorroria.ccps.parser.validation;

import java.io.IOException;

import net.dorroria.ccps.obj.validation.StringValidator;
import net.dorroria.ccps.parser.TextParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StringValidatorParser {
    private static final String STRING_VALIDATOR_ELEMENT = "StringValidator";
    private static final String INVALID_TYPE_MESSAGE_ELEMENT = "InvalidTypeMessage";

    public static boolean isStringValidatorElement(String tagName) {
        return tagName.equals(STRING_VALIDATOR_ELEMENT);
    }

    public static StringValidator handleStringValidatorElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
    	StringValidator stringValidator = new StringValidator();

        int event = xpp.getEventType();
        // RegexParser returns positioned on the Regex end tag, which fails this name test, so
        // next() just moves past it. Only the StringValidator end tag ends the loop.
        while (event != XmlPullParser.END_TAG || !isStringValidatorElement(xpp.getName())) {
	        if (event == XmlPullParser.START_TAG) {
		        if (TextParser.isTextElement(xpp.getName(), INVALID_TYPE_MESSAGE_ELEMENT)) {
			        // A later InvalidTypeMessage or Regex child overwrites the value taken from an
			        // earlier one.
			        stringValidator.setInvalidTypeMessage(TextParser.handleTextElement(xpp, INVALID_TYPE_MESSAGE_ELEMENT));
		        } else if (RegexParser.isRegexElement(xpp.getName())) {
			        stringValidator.setRegex(RegexParser.handleRegexElement(xpp));
		        }
	        }
	        event = xpp.next();
        }

        return stringValidator;
    }
}
