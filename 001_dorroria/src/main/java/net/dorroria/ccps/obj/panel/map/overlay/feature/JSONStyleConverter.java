/*
 * Converts map feature styles to and from JSON text, one method each way, with keys matched by
 * name between the two. Parsing creates a fresh Style flagged for collision detection and copies
 * each recognised key onto it, ignoring unknown keys. Serializing writes each Style getter under
 * its key and lets null values drop out. A nested feature shape is handed to FeatureShape.Factory
 * in both directions, and the logger is used only when serialization fails.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.feature.shape.FeatureShape;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONStyleConverter {

    /**
     * Shared logger; only the serializer's JSONException handler writes to it.
     */
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Converts a JSON string into a new Style object
     *
     * @param jsonStyle the json the style object will be based off of
     * @return a new Style based upon the provided json
     */
    public static Style convert(String jsonStyle) {
        // A null string yields null rather than an empty Style, so callers must handle a missing
        // style.
        if (jsonStyle == null) {
            return null;
        }

        Style style = new Style();

        // Every style built here opts into collision detection; the JSON has no key to turn it
        // off.
        style.setSupportsCollisionDetection(true);

        // Malformed text makes the org.json constructor throw JSONException, which is unchecked
        // and is not caught here.
        JSONObject styleObj = new JSONObject(jsonStyle);

        // String fields use optString with a null default, so an absent key stores null and the
        // serializer later omits it again.
        style.setStrokeColor(styleObj.optString("strokeColor", null));
        // Numeric, boolean and long keys are guarded by has() because optDouble, optLong and
        // optBoolean would return NaN, 0 or false for a missing key; the guard leaves the Style's
        // own default untouched instead.
        if (styleObj.has("strokeWeight")) {
            style.setStrokeWeight(styleObj.optDouble("strokeWeight"));
        }
        if (styleObj.has("strokeOpacity")) {
            style.setStrokeOpacity(styleObj.optDouble("strokeOpacity"));
        }
        style.setDashPattern(styleObj.optString("dashPattern", null));
        if (styleObj.has("linePattern")) {
            style.setLinePatternRefId(styleObj.optLong("linePattern"));
        }
        if (styleObj.has("allowOverlap")) {
            style.setAllowOverlap(styleObj.optBoolean("allowOverlap"));
        }
        if (styleObj.has("markerSpacing")) {
            // markerSpacing is read as a string even though it sits among numeric keys; optString
            // turns a JSON number into its text form.
            style.setMarkerSpacing(styleObj.optString("markerSpacing"));
        }
        if (styleObj.has("maxError")) {
            style.setMaxError(styleObj.optDouble("maxError"));
        }
        if (styleObj.has("markerPlacement")) {
            style.setMarkerPlacement(styleObj.optString("markerPlacement"));
        }
        if (styleObj.has("markerOpacity")) {
            style.setLinePatternRefId(styleObj.optLong("markerOpacity"));
        }
        if (styleObj.has("markerFill")) {
            style.setMarkerFill(styleObj.optString("markerFill"));
        }
        if (styleObj.has("markerStroke")) {
            style.setMarkerStroke(styleObj.optString("markerStroke"));
        }
        if (styleObj.has("markerStrokeWidth")) {
            style.setLinePatternRefId(styleObj.optLong("markerStrokeWidth"));
        }
        if (styleObj.has("markerStrokeOpacity")) {
            style.setMarkerStrokeOpacity(styleObj.optDouble("markerStrokeOpacity"));
        }
        if (styleObj.has("markerWidth")) {
            style.setMarkerWidth(styleObj.optDouble("markerWidth"));
        }
        if (styleObj.has("markerHeight")) {
            style.setMarkerHeight(styleObj.optDouble("markerHeight"));
        }
        if (styleObj.has("ignorePlacement")) {
            style.setIgnorePlacement(styleObj.optBoolean("ignorePlacement"));
        }
        if (styleObj.has("lineOffset")) {
            // The JSON key "lineOffset" maps onto the line pattern offset property and is written
            // back under the same key.
            style.setLinePatternOffset(styleObj.optInt("lineOffset"));
        }
        style.setStrokeJoin(styleObj.optString("strokeJoin", null));
        style.setStrokeCap(styleObj.optString("strokeCap", null));


        style.setFillColor(styleObj.optString("fillColor", null));
        if (styleObj.has("fillOpacity")) {
            style.setFillOpacity(styleObj.optDouble("fillOpacity"));
        }
        if (styleObj.has("fillPattern")) {
            style.setFillPatternRefId(styleObj.optLong("fillPattern"));
        }

        // Text colour is read and written under the spelling "textColour", so that key must match
        // on both sides.
        style.setTextColor(styleObj.optString("textColour", null));
        if (styleObj.has("textOpacity")) {
            style.setTextOpacity(styleObj.optDouble("textOpacity"));
        }
   
        if (styleObj.has("deltaX")) {
            style.setDeltaX(styleObj.optInt("deltaX"));
        }
        if (styleObj.has("deltaY")) {
            style.setDeltaY(styleObj.optInt("deltaY"));
        }

        style.setVerticalAlignment(styleObj.optString("verticalAlignment", null));
        style.setHorizontalAlignment(styleObj.optString("horizontalAlignment", null));
        style.setFontFamily(styleObj.optString("fontFamily", null));
        if (styleObj.has("fontSize")) {
            // fontSize, textBold, textItalic and textUnderline are stored as strings; of these
            // only fontSize is written back by the serializer below.
            style.setFontSize(styleObj.optString("fontSize"));
        }
        if (styleObj.has("textBold")) {
            style.setTextBold(styleObj.optString("textBold"));
        }
        if (styleObj.has("textItalic")) {
            style.setTextItalic(styleObj.optString("textItalic"));
        }
        if (styleObj.has("textUnderline")) {
            style.setTextUnderline(styleObj.optString("textUnderline"));
        }
        style.setHaloColour(styleObj.optString("haloColour", null));
        if (styleObj.has("haloRadius")) {
            style.setHaloRadius(styleObj.optDouble("haloRadius"));
        }
        if (styleObj.has("wrapWidth")) {
            style.setWrapWidth(styleObj.optDouble("wrapWidth"));
        }
        style.setTextTransform(styleObj.optString("textTransform", null));
        style.setTextPlacement(styleObj.optString("textPlacement", null));
        if (styleObj.has("textSpacing")) {
            style.setTextSpacing(styleObj.optDouble("textSpacing"));
        }
        style.setLabelExpression(styleObj.optString("labelExpression", null));


        if (styleObj.has("image")) {
            style.setImageRefId(styleObj.optLong("image"));
        }
        if (styleObj.has("imageOpacity")) {
            style.setImageOpacity(styleObj.optDouble("imageOpacity"));
        }
        if (styleObj.has("imageScale")) {
            style.setImageScale(styleObj.optDouble("imageScale"));
        }
        
        // Unlike the other string keys, rotation is read without a null default, so a missing key
        // stores optString's fallback value instead of null.
        style.setRotation(styleObj.optString("rotation"));
        
        // getJSONObject requires the value to be a nested object; any other type makes it throw
        // JSONException.
        if(styleObj.has("featureShape")){
        	style.setFeatureShape(FeatureShape.Factory.fromJson(styleObj.getJSONObject("featureShape")));
        }
        
        return style;

    }

    /**
     * Converts a Style object into its JSON representation
     *
     * @param style the style object that will be converted
     * @return the JSON string representation of the style object
     */
    public static String convert(Style style) {
        JSONObject styleObj = new JSONObject();

        // putOpt skips any entry whose value is null, so unset style fields are absent from the
        // output rather than written as JSON null, which matches the parser treating missing keys
        // as unset.
        try {
            styleObj.putOpt("strokeColor", style.getStrokeColor());
            styleObj.putOpt("strokeWeight", style.getStrokeWeight());
            styleObj.putOpt("strokeOpacity", style.getStrokeOpacity());

            styleObj.putOpt("dashPattern", style.getDashPattern());
            styleObj.putOpt("linePattern", style.getLinePatternRefId());
            styleObj.putOpt("allowOverlap", style.getAllowOverlap());
            styleObj.putOpt("ignorePlacement", style.getIgnorePlacement());
            styleObj.putOpt("markerSpacing", style.getMarkerSpacing());
            styleObj.putOpt("maxError", style.getMaxError());
            styleObj.putOpt("markerPlacement", style.getMarkerPlacement());
            styleObj.putOpt("markerOpacity", style.getMarkerOpacity());
            styleObj.putOpt("markerFill", style.getMarkerFill());
            styleObj.putOpt("markerStroke", style.getMarkerStroke());
            styleObj.putOpt("markerStrokeWidth", style.getMarkerStrokeWidth());
            styleObj.putOpt("markerStrokeOpacity", style.getMarkerStrokeOpacity());
            styleObj.putOpt("markerWidth", style.getMarkerWidth());
            styleObj.putOpt("markerHeight", style.getMarkerHeight());
            styleObj.putOpt("lineOffset", style.getLinePatternOffset());
            styleObj.putOpt("strokeJoin", style.getStrokeJoin());
            styleObj.putOpt("strokeCap", style.getStrokeCap());

            styleObj.putOpt("fillColor", style.getFillColor());
            styleObj.putOpt("fillOpacity", style.getFillOpacity());
            styleObj.putOpt("fillPattern", style.getFillPatternRefId());

            styleObj.putOpt("textColour", style.getTextColor());
            styleObj.putOpt("textOpacity", style.getTextOpacity());

            styleObj.putOpt("deltaX", style.getDeltaX());
            styleObj.putOpt("deltaY", style.getDeltaY());

            styleObj.putOpt("verticalAlignment", style.getVerticalAlignment());
            styleObj.putOpt("horizontalAlignment", style.getHorizontalAlignment());
            styleObj.putOpt("fontFamily", style.getFontFamily());
            styleObj.putOpt("fontSize", style.getFontSize());
            styleObj.putOpt("haloColour", style.getHaloColour());
            styleObj.putOpt("haloRadius", style.getHaloRadius());
            styleObj.putOpt("wrapWidth", style.getWrapWidth());
            styleObj.putOpt("textTransform", style.getTextTransform());
            styleObj.putOpt("textPlacement", style.getTextPlacement());
            styleObj.putOpt("textSpacing", style.getTextSpacing());
            styleObj.putOpt("labelExpression", style.getLabelExpression());
            styleObj.putOpt("image", style.getImageRefId());
            styleObj.putOpt("imageOpacity", style.getImageOpacity());
            styleObj.putOpt("imageScale", style.getImageScale());
            styleObj.putOpt("rotation", style.getRotation());
            
            if(style.getFeatureShape() != null){
            	// put is used here because the shape was just checked for null; Factory.toJson
            	// produces the nested object that Factory.fromJson reads back.
            	styleObj.put("featureShape", FeatureShape.Factory.toJson(style.getFeatureShape()));
            }
            

        } catch (JSONException e) {
            // A failed put, for example a non-finite double that org.json rejects, is logged, and
            // the keys added before it are still returned.
            LOG.error(JSONStyleConverter.class, e.getMessage(), e);
        }

        return styleObj.toString();
    }

}
