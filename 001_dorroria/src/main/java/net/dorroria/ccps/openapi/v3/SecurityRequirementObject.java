/*
 * Parses an OpenAPI security requirement, mapping each security scheme name to its list of scope
 * strings. A scheme with an empty array maps to an empty list.
 */
package net.dorroria.ccps.openapi.v3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityRequirementObject extends AbstractOpenAPIJSONObject {
    private Map<String,List<String>> requirements;

    public SecurityRequirementObject(JSONObject security) {
        parse(security);
    }

    @Override
    public void parse(JSONObject security) {
        super.parse(security);
        if (security != null) {
            // A HashMap, so the order of schemes is not kept.
            this.requirements = new HashMap<String, List<String>>();
            for (String key : security.keySet()) {
                // getJSONArray throws a JSONException when a value is not an array, so one
                // malformed entry stops the whole parse.
                JSONArray requirementsList  = security.getJSONArray(key);
                List<String> requirements = new ArrayList<String>();

                for (int i = 0; i < requirementsList.length(); ++i) {
                    requirements.add(requirementsList.getString(i));
                }

                this.requirements.put(key, requirements);
            }
        }
    }

    public Map<String, List<String>> getRequirements() {
        return requirements;
    }

    public void setRequirements(Map<String, List<String>> requirements) {
        this.requirements = requirements;
    }
}
