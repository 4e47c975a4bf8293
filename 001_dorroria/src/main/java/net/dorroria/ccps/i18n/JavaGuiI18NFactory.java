/*
 * Resolves localized strings by searching a shared list of resource bundles, newest first, each
 * loaded for the default locale.
 */
package net.dorroria.ccps.i18n;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class JavaGuiI18NFactory extends I18NFactory {

    private static final String I18N_STRINGS = "values/strings"; //$NON-NLS-1$
    private static final String I19139_STRINGS = "values/i19139_strings"; //$NON-NLS-1$

    private static LinkedList<ResourceBundle> bundles = new LinkedList<ResourceBundle>();
    
    // Bundles added later take precedence over earlier ones.
    public static void addResourceBunder(String basename) {
        // The locale is fixed when the bundle is added; getBundle throws MissingResourceException
        // if no bundle exists for the base name.
        bundles.addFirst(ResourceBundle.getBundle(basename, Locale.getDefault()));
    }
    
    static {
        // i19139_strings is added last, so for a key present in both bundles its value wins over
        // the one in strings.
        addResourceBunder(I18N_STRINGS);
        addResourceBunder(I19139_STRINGS);
    }
    
    @Override
    protected String _getI18NString(String key) {
        // Returns the first match; a key found in no bundle throws MissingResourceException naming
        // this class and the key.
        Iterator<ResourceBundle> bundlesItr = bundles.iterator();
        while(bundlesItr.hasNext()){
            ResourceBundle currrentBundle = bundlesItr.next();
            if(currrentBundle.containsKey(key)){
                return currrentBundle.getString(key);
            }
        }
        throw new MissingResourceException("Can't find resource for bundle " //$NON-NLS-1$
            + this.getClass().getName() + ", key " + key, this.getClass() //$NON-NLS-1$
            .getName(), key);
        
        
    }

}
