/*
 * Gathers each validator element inside a Validators element into a list supplied by the caller,
 * in document order. It stops at the Validators end tag.
 */
package net.dorroria.ccps.parser.validation;

import java.io.IOException;
import java.util.List;

import net.dorroria.ccps.obj.validation.Validator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ValidatorsParser {
	public static final String VALIDATORS_ELEMENT = "Validators";

	public static boolean isValidatorsElement(String tagName) {
		return tagName.equals(VALIDATORS_ELEMENT);
	}

	public static void handleValidatorsElement(XmlPullParser xpp, List<Validator> validators) throws
			XmlPullParserException, IOException {
		int event = xpp.getEventType();
		while (event != XmlPullParser.END_TAG || !isValidatorsElement(xpp.getName())) {
			if (event == XmlPullParser.START_TAG && ValidatorParser.isValidatorElement(xpp.getName())) {
				// The current tag has already passed isValidatorElement, so handleValidatorElement
				// matches it on its first check and returns, ending on that validator's end tag.
				// The list belongs to the caller and is only appended to.
				validators.add(ValidatorParser.handleValidatorElement(xpp));
			}
			event = xpp.next();
		}
	}
}
