/*
 * Builds a Function from a Function element. The id and synchronized attributes are read from the
 * start tag. The loop then walks the body up to the closing Function tag. A script child is parsed
 * by ScriptParser and wrapped in a CacheableScript. Each Arg child adds its name attribute in
 * document order.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.parser.action.ScriptParser;
import net.dorroria.ccps.script.lua.CacheableScript;

import org.xmlpull.v1.XmlPullParserException;

public class FunctionParser {
    public static final String         FUNCTION_ELEMENT = "Function";
    public static final String         ARG_ELEMENT      = "Arg";
    
    public static final String         ID_ATTRIBUTE     = "id";
    public static final String         NAME_ATTRIBUTE   = "name";
    public static final String         SYNC_ATTRIBUTE   = "synchronized";
    
    public static boolean isFunctionElement(String elementName) {
        return elementName.equals(FUNCTION_ELEMENT);
    }
    
    /**
     * Precondition: the parser is on the Function start tag. On return it sits on the matching end
     * tag.
     */
    public static Function handleFunctionElement(org.xmlpull.v1.XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int index;
        Function function = new Function();
        
        index = Util.getAttributeIndex(xmlPullParser, ID_ATTRIBUTE);
        if (index >= 0) {
            function.setId(xmlPullParser.getAttributeValue(index));
        }
        
        index = Util.getAttributeIndex(xmlPullParser, SYNC_ATTRIBUTE);
        if (index >= 0) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
            // count as false.
            function.setSynchronized(Boolean.parseBoolean(xmlPullParser.getAttributeValue(index)));
        }

        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_TAG ||
               !isFunctionElement(xmlPullParser.getName())) {
            
            if (eventType == XmlPullParser.START_TAG) {

                // script
                if (ScriptParser.isScriptElement(xmlPullParser.getName())) {
                    function.setScript(new CacheableScript(
                        ScriptParser.handleScriptElement(xmlPullParser)));
                }
                // arg
                if (xmlPullParser.getName().equals(ARG_ELEMENT)) {
                    index = Util.getAttributeIndex(xmlPullParser, NAME_ATTRIBUTE);
                    if (index >= 0) {
                        function.addArgName(xmlPullParser.getAttributeValue(index));
                    }
                }

            }
            
            eventType = xmlPullParser.next();
        }

        return function;
    }
}
