package net.dorroria.ccps.search;

import java.util.Locale;

public class SearchCriteriaMatcher {
    /**
     * Check if a runner should run for a given keyword
     * @return true if the keyword is non-null and is contained in one of the strings
     */
    public static boolean matches(CharSequence[] strings, SearchCriteria searchCriteria) {
        if (strings != null) {
            for (CharSequence string : strings) {
                if (searchCriteria.getKeyword() != null && string != null) {
                    String stringWords = string.toString().toLowerCase(Locale.getDefault()).trim();
                    String searchCriteriaKeyword = searchCriteria.getKeyword().toLowerCase(Locale.getDefault());
                    if (stringWords.contains(searchCriteriaKeyword)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
