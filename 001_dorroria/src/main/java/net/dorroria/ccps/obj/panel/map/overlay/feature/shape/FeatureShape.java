/*
 * Declares a shape that converts to and from a JSON object. Its factory wraps a shape in an
 * envelope holding a shapeType tag and a shapeDef body. When reading, the factory recognises only
 * the tag "manual".
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature.shape;

import org.json.JSONObject;

public interface FeatureShape {
    JSONObject toJsonObject();

    void populateFromJsonObject(JSONObject obj);

    class Factory {
        public static FeatureShape fromJson(JSONObject obj) {
            // A missing or unknown shapeType gives null; a known tag also needs a shapeDef object.
            if (obj.has("shapeType")) {
                String shapeType = obj.getString("shapeType");
                FeatureShape shape = null;
                if ("manual".equals(shapeType)) {
                    shape = new ManualDrawShape();
                }
                if (shape != null) {
                    shape.populateFromJsonObject(obj.getJSONObject("shapeDef"));
                }
                return shape;
            }
            return null;
        }

        public static JSONObject toJson(FeatureShape shape) {

            JSONObject obj = new JSONObject();
            if (shape instanceof ManualDrawShape) {
                obj.put("shapeType", "manual");
            }

            // The shape must be non-null; shapes other than ManualDrawShape are written without a
            // shapeType tag, so fromJson returns null for them.
            obj.put("shapeDef", shape.toJsonObject());
            return obj;
        }
    }

}
