package net.dorroria.ccps.script;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Script-side string lookup keyed by name, in the selected language.
 */
public class I18N implements CCPSLoadable {

    //Localized texts keyed by string key
    public static HashMap<String, Text> i18nStrings;

    //The selected locale for translation
    private static String selectedLocale = java.util.Locale.getDefault().getLanguage();

    /**
     * Get String based on KEY. The method looks in a HashMap that is set at startup time and returns
     * the string associated with the key for the selected locale. Returns the key itself if no
     * text is found for it
     * @param key - The key to search the map for
     * @return Returns a string associated with key based on the selected locale
     */
    @ScriptCallable
    public static String getString(String key) {
        // Until i18nStrings is set, every lookup returns the key unchanged, without the
        // missing-key message.
        if (i18nStrings != null) {
            Text text = i18nStrings.get(key);
            if(text != null) {
                // selectedLocale holds a language code such as "en".
                return text.getLocalizedValue(selectedLocale);
            } else {
                System.out.println("Missing I18N Key : "+key);
            }
        }

        //Just return the key as the string
        return key;
    }
    
    /**
     * Get the localized message for the key in the selected locale, filled in with the given variables.
     * Returns the key itself if no text is found for it
     * @param variables 
     */
    @ScriptCallable
    public static String getMessage(String key, Object... variables) {
        // Same lookup as getString, with variables filled into the message.
        if (i18nStrings != null) {
            Text text = i18nStrings.get(key);
            if(text != null) {
                return text.getLocalizedMessage(selectedLocale, variables);
            } else {
                System.out.println("Missing I18N Key : "+key);
            }
        }

        //Just return the key as the string
        return key;
    }
    
    @ScriptCallable
    public static String getLocale(){
        return selectedLocale;
    }
    
    @ScriptCallable
    public static void setLocale(String locale){
    	// Null restores the JVM default language.
    	selectedLocale = locale != null ? locale : java.util.Locale.getDefault().getLanguage();
    }
    
    @ScriptCallable
    public static List<CCPSLocale> getSupportedLocales(){
    	// Names are looked up through getString, so they follow the current locale. Missing keys
    	// show as "english" and "french".
    	return Arrays.asList( 
    			new CCPSLocale("en", getString("english")),
    			new CCPSLocale("fr", getString("french")));
    }
}
