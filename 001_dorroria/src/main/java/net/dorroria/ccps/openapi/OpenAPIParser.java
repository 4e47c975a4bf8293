/*
 * Turns an OpenAPI document held as text into a JSONObject and wraps it in one of several API
 * model types. Every method picks the format from the file name: a name ending in JSON, in any
 * case, is parsed with org.json, one ending in YAML is loaded with SnakeYAML and converted to a
 * JSONObject, and anything else yields null. The methods differ only in the wrapper they build,
 * and toJSON returns the bare JSONObject.
 */
package net.dorroria.ccps.openapi;

import java.util.Map;

import net.dorroria.ccps.openapi.ogc.OGCOpenAPI;
import net.dorroria.ccps.openapi.ogc.coverage.CoverageAPI;
import net.dorroria.ccps.openapi.ogc.feature.FeatureAPI;
import net.dorroria.ccps.openapi.ogc.image.ImageAPI;
import net.dorroria.ccps.openapi.ogc.maps.MapsAPI;
import net.dorroria.ccps.openapi.ogc.style.StyleAPI;
import net.dorroria.ccps.openapi.ogc.tiles.TilesAPI;
import net.dorroria.ccps.openapi.v3.OpenAPIObject;

import org.json.JSONObject;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class OpenAPIParser {

    /**
     * Only the suffix is tested, not the content: "spec.Json" uppercases to "SPEC.JSON" and parses
     * as JSON, while "spec.yml" ends in "YML", matches neither branch and returns null; a null
     * file name throws NullPointerException.
     */
    public static OpenAPIObject parse(String openAPI, String file){
        // JSON is checked first, so a JSON name never reaches the YAML branch; malformed text
        // throws JSONException instead of returning null.
        if (file.toUpperCase().endsWith("JSON"))
            return new OpenAPIObject(new JSONObject(openAPI));
        if (file.toUpperCase().endsWith("YAML")) {
            // SafeConstructor restricts loading to standard YAML types such as maps, lists,
            // strings and numbers instead of arbitrary Java classes.
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            // A document whose top level is not a mapping fails the cast to Map with
            // ClassCastException; nested maps and lists are converted by the JSONObject
            // constructor.
            Map<String, Object> map = yaml.load(openAPI);
            return new OpenAPIObject(new JSONObject(map));
        }
        return null;
    }

    public static ImageAPI parseImageAPI(String openAPI, String file){
        if (file.toUpperCase().endsWith("JSON"))
            return new ImageAPI(new JSONObject(openAPI));
        if (file.toUpperCase().endsWith("YAML")) {
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            Map<String, Object> map = yaml.load(openAPI);
            return new ImageAPI(new JSONObject(map));
        }   
        return null;
    }

    public static StyleAPI parseStyleAPI(String openAPI, String file){
        if (file.toUpperCase().endsWith("JSON"))
            return new StyleAPI(new JSONObject(openAPI));
        if (file.toUpperCase().endsWith("YAML")) {
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            Map<String, Object> map = yaml.load(openAPI);
            return new StyleAPI(new JSONObject(map));
        }
        return null;
    }

    public static TilesAPI parseTilesAPI(String openAPI, String file){
        if (file.toUpperCase().endsWith("JSON"))
            return new TilesAPI(new JSONObject(openAPI));
        if (file.toUpperCase().endsWith("YAML")) {
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            Map<String, Object> map = yaml.load(openAPI);
            return new TilesAPI(new JSONObject(map));
        } 
        return null;
    }

    public static MapsAPI parseMapsAPI(String openAPI, String file){
        if (file.toUpperCase().endsWith("JSON"))
            return new MapsAPI(new JSONObject(openAPI));
        if (file.toUpperCase().endsWith("YAML")) {
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            Map<String, Object> map = yaml.load(openAPI);
            return new MapsAPI(new JSONObject(map));
        }
        return null;
    }

    public static FeatureAPI parseFeatureAPI(String openAPI, String file){
        if (file.toUpperCase().endsWith("JSON"))
            return new FeatureAPI(new JSONObject(openAPI));
        if (file.toUpperCase().endsWith("YAML")) {
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            Map<String, Object> map = yaml.load(openAPI);
            return new FeatureAPI(new JSONObject(map));
        }
        return null;
    }

    public static CoverageAPI parseCoverageAPI(String openAPI, String file){
        if (file.toUpperCase().endsWith("JSON"))
            return new CoverageAPI(new JSONObject(openAPI));
        if (file.toUpperCase().endsWith("YAML")) {
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            Map<String, Object> map = yaml.load(openAPI);
            return new CoverageAPI(new JSONObject(map));
        }
        return null;
    }

    /**
     * Same selection and parsing as parse, building the general OGC wrapper instead.
     */
    public static OGCOpenAPI parseOGCOpenAPI(String openAPI, String file){
        if (file.toUpperCase().endsWith("JSON"))
            return new OGCOpenAPI(new JSONObject(openAPI));
        if (file.toUpperCase().endsWith("YAML")) {
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            Map<String, Object> map = yaml.load(openAPI);
            return new OGCOpenAPI(new JSONObject(map));
        }
        return null;
    }

    /**
     * Returns the parsed tree without a wrapper, with the same null result for unknown suffixes.
     */
    public static JSONObject toJSON(String openAPI, String file){
        if (file.toUpperCase().endsWith("JSON"))
            return new JSONObject(openAPI);
        if (file.toUpperCase().endsWith("YAML")) {
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            Map<String, Object> map = yaml.load(openAPI);
            return new JSONObject(map);
        }
        return null;
    }
}
