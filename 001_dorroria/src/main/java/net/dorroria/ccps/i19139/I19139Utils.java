/*
 * Converts ISO 19139 topic category codes to English or French display labels, and fetches
 * localized strings through I18NFactory. A static map keyed by element name holds one
 * code-to-label table per language. convertToEnumeration picks a table by element and accepts
 * either a code or a label that has already been converted.
 */
package net.dorroria.ccps.i19139;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.i18n.I18NFactory;

public class I19139Utils {

    /**
     * Delegates to I18NFactory with the key alone; fmt_locale does not affect the result.
     */
    public static String getString(String key, String fmt_locale) {
        return I18NFactory.getI18NString(key);
    }

    /**
     * Filled once in the static block and not modified anywhere afterwards; its keys are the
     * element names that convertToEnumeration accepts.
     */
    private static Map<String, Map<String, String>> enumMap;

    static {
        enumMap = new HashMap<String, Map<String, String>>();

        // Each table is an anonymous HashMap subclass filled in its initializer, hence the
        // serialVersionUID; the English and French tables cover the same eighteen codes.
        enumMap.put(
            "iso:fromTopicCatEnumEng",
            new HashMap<String, String>() {

                private static final long serialVersionUID = 1L;

                {
                    put("boundaries", "Administrative and Political");
                    put("farming", "Agriculture and Farming");
                    put("climatologyMeteorologyAtmosphere", "Atmosphere and Climate");
                    put("biota", "Biology and Ecology");
                    put("economy", "Business and Economic");
                    put("planningCadastre", "Cadastral");
                    put("society", "Cultural, Society and Demographic");
                    put("elevation", "Elevation and Derived Products");
                    put("environment", "Environment and Conservation");
                    put("geoscientificInformation", "Geological and Geophysical");
                    put("health", "Public Health and Disease");
                    put("imageryBaseMapsEarthCover", "Imagery and Basemaps");
                    put("inlandWaters", "Inland Water Resources");
                    put("location", "Locations and Geodetic Networks");
                    put("oceans", "Oceans and Coasts");
                    put("publicSafety", "Public Safety and Security");
                    put("transportation", "Transportation Networks");
                    put("utilities", "Utilities and Communication");
                }
            }
        );

        enumMap.put(
            "iso:fromTopicCatEnumFr",
            new HashMap<String, String>() {

                private static final long serialVersionUID = 1L;

                {
                    put("boundaries", "Limites administratives et frontières");
                    put("farming", "Agriculture");
                    put("climatologyMeteorologyAtmosphere", "Atmosphère et climat");
                    put("biota", "Biologie et écologie");
                    put("economy", "entreprises et Économie");
                    put("planningCadastre", "Cadastre");
                    put("society", "culture, société et démographie");
                    put("elevation", "Modèle d'élévation numérique et produits dérivées");
                    put("environment", "environnement et conservation");
                    put("geoscientificInformation", "géologie et géophysique");
                    put("health", "Santé publique et maladie");
                    put("imageryBaseMapsEarthCover", "Imagerie et carte de base");
                    put("inlandWaters", "Ressources en eau potable");
                    put("location", "Réseaux géodésiques");
                    put("oceans", "Océans et zones côtières");
                    put("publicSafety", "Sécurité publique");
                    put("transportation", "Réseau de transport");
                    put("utilities", "comodités et communication");
                }
            }
        );

    }

    /**
     * An unknown element gives an empty string. Otherwise the value is trimmed and checked first
     * against the labels, then against the codes. For example, with iso:fromTopicCatEnumEng, "
     * farming " becomes farming and maps to Agriculture and Farming, while Cadastral is returned
     * as it is. Null, blank or unmatched values fall through to a lookup under the empty key.
     */
    public static String convertToEnumeration(String element, String value) {
        if (!enumMap.containsKey(element)) {
            return "";
        }

        String ret = "";
        if (value != null) {
            value = value.trim();
        }

        Map<String, String> map = enumMap.get(element);
        // Checking labels first means feeding the method its own output returns that output
        // unchanged.
        if ((value != null) && (map.values().contains(value))) {
            ret = value;
        } else if ((value != null) && (!value.trim().equals("")) && (map.containsKey(value))) {
            ret = map.get(value);
        } else {
            ret = map.get("");
        }
        return ret;
    }

    public static boolean areLocalesSameLang(String locale1, String locale2) {
    	// Locales are not compared; every pair is treated as the same language.
        return true;
    }

}
