/*
 * Dispatches on the tag name to the IntegerValidator, StringValidator or NumberValidator parser
 * and returns the validator it builds. isValidatorElement is the union of the three name tests and
 * also serves as the loop's stop condition.
 */
package net.dorroria.ccps.parser.validation;

import java.io.IOException;

import net.dorroria.ccps.obj.validation.Validator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ValidatorParser {

    public static boolean isValidatorElement(String tagName) {
        return IntegerValidatorParser.isIntegerValidatorElement(tagName)
                || StringValidatorParser.isStringValidatorElement(tagName)
                || NumberValidatorParser.isNumberValidatorElement(tagName);
    }

    public static Validator handleValidatorElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
        // Scans forward from the current event to the first validator start tag. It returns at
        // once with that parser's result, which leaves the parser on the validator's end tag. If a
        // validator end tag comes before any validator start tag, the loop exits and null is
        // returned.
        int event = xpp.getEventType();
        while (event != XmlPullParser.END_TAG || !isValidatorElement(xpp.getName())) {
            if (event == XmlPullParser.START_TAG) {
                if (IntegerValidatorParser.isIntegerValidatorElement(xpp.getName())) {
                    return IntegerValidatorParser.handleIntegerValidatorElement(xpp);
                } else if (StringValidatorParser.isStringValidatorElement(xpp.getName())) {
                    return StringValidatorParser.handleStringValidatorElement(xpp);
                } else if (NumberValidatorParser.isNumberValidatorElement(xpp.getName())) {
                    return NumberValidatorParser.handleNumberValidatorElement(xpp);
                }
            }
            event = xpp.next();
        }

        return null;
    }
}
