/*
 * Shared helpers for the pull parsers: finding an attribute by name, reading a simple element's
 * trimmed text, skipping text events to reach the next tag, and a fast decimal string-to-double
 * conversion.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class Util {
    /**
     * Linear scan by exact name, ignoring namespaces. It returns the first matching index, or -1
     * when the name is absent, which callers check with index >= 0.
     */
    public static int getAttributeIndex(org.xmlpull.v1.XmlPullParser xmlPullParser, String attributeName) {
        int n = xmlPullParser.getAttributeCount();
        for (int i = 0; i < n; i++) {
            if (xmlPullParser.getAttributeName(i).equals(attributeName)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Returns null unless the parser is on elementName. Otherwise it reads up to that element's
     * end tag and returns the trimmed text of the last text event.
     */
    public static String getSimpleElementValue(String elementName, org.xmlpull.v1.XmlPullParser xmlParser)
                throws XmlPullParserException, IOException {
        
        String text = null;
        if (elementName.equals(xmlParser.getName())) {
            
            int etype = xmlParser.getEventType();
            while (etype != XmlPullParser.END_TAG ||
                   !elementName.equals(xmlParser.getName())) {
                
                if (etype == XmlPullParser.TEXT) {
                    text = xmlParser.getText().trim();
                }

                etype = xmlParser.next();
            }            
        }
        
        return text;
    }
    
    /**
     * Returns the current event when it is not TEXT, and otherwise advances past consecutive TEXT
     * events.
     */
    public static int findStartElement(org.xmlpull.v1.XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int eventType = xmlPullParser.getEventType();
        // only text events are skipped
        while (eventType != XmlPullParser.START_TAG && eventType == XmlPullParser.TEXT) {
            eventType = xmlPullParser.next();
        }
        return eventType;
    }
    
    /**
     * Always advances at least once, then skips TEXT events, returning the first event of another
     * type.
     */
    public static int findNextElement(org.xmlpull.v1.XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int eventType = xmlPullParser.next();
        while (eventType == XmlPullParser.TEXT) {
            eventType = xmlPullParser.next();
        }
        return eventType;
    }
    
    /**
     * Do a quick and dirty String-to-double for plain decimal numbers
     * with an optional exponent.
     * 
     * Any other character makes it fall back to Double.parseDouble.
     * 
     * @param strIn (quickParseDouble("999.999") returns 999.999)
     */
    public static double quickParseDouble(String strIn) {
   	 // Example "-3.5e-1": negate is set, intPart=3, fracPart=5, fracExp=1, exp=1 with negExp set.
   	 // That gives 3 + 5/10 = 3.5, divided by 10 = 0.35, then negated to -0.35.
   	 long intPart=0;
   	 long fracPart=0;
   	 int fracExp=0;
   	 int exp=0;
   	 
   	 boolean inFrac=false;
   	 boolean negate=false;
   	 boolean inExp=false;
   	 boolean negExp=false;
   	 
   	 int n=strIn.length();
   	 for(int i=0; i<n; i++) {
   		 char c = strIn.charAt(i);

   		 switch(c) {
			 // A minus sign before the exponent negates the whole number, and one after it negates
			 // the exponent.
			 case '-': // minus
				 if (inExp) {
					 negExp = true;
				 }
				 else {
					 negate = true;
				 }
				 break;
				 
			 case '.': // frac dot
				 inFrac = true;
				 break;
				 
			 case 'E': // exponent
			 case 'e':
				 inExp = true;
				 break;

			 case '0': case '1': case '2': case '3': case '4':
			 case '5': case '6': case '7': case '8': case '9':
				 int cval = c-'0';
   	
				 if (inExp)  {
					 exp = 10*exp + cval;
				 }
				 else if (inFrac) {
					 fracPart  = 10* fracPart + cval;
					 ++fracExp;
				 }
				 else {
					 intPart = 10*intPart +cval;
				 }
				 break;
				 
			 // Characters such as '+' or spaces send the whole string to Double.parseDouble, which
			 // also decides what errors are thrown.
			 default: // invalid characters -- fall back to generic Double.parseDouble
				 return Double.parseDouble(strIn);
   		 }
   	 }

   	 // The fraction digits are scaled by 10 to the power of their count. Example "1.25e2":
   	 // intPart=1, fracPart=25, fracExp=2 gives 1.25, and the exponent step multiplies by 100 to
   	 // give 125.
   	 double out = intPart + (double) fracPart /quickPow10(fracExp);
   	 // An exponent of 0, including a missing one, leaves the value unscaled.
   	 if (exp != 0) {
   		 if (negExp) {
   			 out/= quickPow10(exp);
   		 } else {
   			 out*= quickPow10(exp);
   		 }
   	 }
   	 
   	 return negate ? -out: out;
    }
    
    /**
     * Computes pow(10,n) by repeated squaring.
     *
     * Does not handle negative numbers. Use positive versions and divide result by 10^n
     */
    private static long quickPow10(int exp) {
   	 // Example exp=5 (binary 101): the low bit gives result=10, base=100. After the shift, exp=2
   	 // and base=10000. Then exp=1 gives result=10*10000=100000.
   	 long result=1;
   	 long base=10;
   	 
   	 while (exp !=0) {
   		 if ((exp &1) !=0) {
   			 result *= base;
   		 }
   		 exp >>=1;
   		 base *=base;
   	 }
   	 
   	 return result;
    }
}
