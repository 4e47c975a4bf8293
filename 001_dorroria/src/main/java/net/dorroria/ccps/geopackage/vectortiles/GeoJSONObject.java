/*
 * Converts GeoJSON into vector tile features and encodes geometries back into GeoJSON. When
 * reading, getFeatures walks the "features" array and getFeature builds each feature from
 * getGeometry, getId and getAttributes. getGeometry resolves the SRS in decodeCrs, then
 * getJSONGeometry dispatches on the "type" string down to decodeCoordinates and decodeCoordinate.
 * When writing, encodeFeature and encode put their keys into the object they are called on.
 * getGeometryType maps geometry classes onto GeoJSON type names. The static readers share only the
 * key constants, while the encoders mutate the instance, so each encoded geometry needs its own
 * GeoJSONObject.
 */
package net.dorroria.ccps.geopackage.vectortiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureData;
import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileFeature;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.openapi.ogc.feature.FeatureAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends JSONObject, so the object that parses or encodes is itself the JSON document.
 */
public class GeoJSONObject extends JSONObject {

    /**
     * This holds a value of the "type" member rather than a key, and hasFeatureCollection compares
     * it without regard to case.
     */
    private static String FEATURE_COLLECTION_KEY = "FeatureCollection";
    private static String FEATURE_ARRAY_KEY = "features";
    private static String FEATURE_GEOMETRY_KEY = "geometry";
    private static String FEATURE_PROPERTIES_KEY = "properties";
    private static String TYPE_KEY = "type";
    private static String GEOMETRY_CRS_KEY = "crs";
    private static String GEOMETRY_COORDINATES_KEY = "coordinates";
    private static String PROPERTIES_NAME_KEY = "name";
    /**
     * getId matches this property key without regard to case, as an alternative to "Feature ID".
     */
    private static String PROPERTES_ID_UMS_KEY = "ums::feature::id";
    private static String GEOMETRIES_KEY = "geometries";
    private static String FEATURE_ID_KEY = "id";


    /**
     * Parsing compares "type" strings with toString() and encoding writes name(), so the constant
     * names must match the GeoJSON type names exactly.
     */
    private enum GeometryType {
        Point,
        LineString,
        Polygon,
        MultiPoint,
        MultiLineString,
        MultiPolygon,
        GeometryCollection
    }
    
    
    public GeoJSONObject() {
    	super();
    }

    public GeoJSONObject(String geoJSON) {
        super(geoJSON);
    }

    public GeoJSONObject(JSONObject geoJSON) {
        super(geoJSON);
    }

    public boolean hasFeatureCollection() {
        // getString throws a JSONException when "type" is missing, so this cannot be used to probe
        // arbitrary JSON.
        String type = this.getString(TYPE_KEY);
        return FEATURE_COLLECTION_KEY.equalsIgnoreCase(type);
    }

    public List<GeoPackageVectorTileFeature> getFeatures(boolean storeAttributes, String layerName, Style featureStyle, SRS srs) {
    	return getFeatures(storeAttributes,layerName,featureStyle,srs,null);
    }
    
    public List<GeoPackageVectorTileFeature> getFeatures(boolean storeAttributes, String layerName, Style featureStyle, SRS srs, FeatureAPI featureAPI) {
        hasFeatureCollection();
        List<GeoPackageVectorTileFeature> features = new ArrayList<GeoPackageVectorTileFeature>();

        // When the operation is cancelled before any parsing, this returns null rather than an
        // empty list, and callers test for that.
        if(CancelledOp.isCancelled()) return null;

        if (this != null && this.has(FEATURE_ARRAY_KEY)) {
            JSONArray featureArray = this.getJSONArray(FEATURE_ARRAY_KEY);
            for (int i = 0; i < featureArray.length(); i++) {
                JSONObject featureObj = featureArray.getJSONObject(i);
                if(i%50 == 0 && CancelledOp.isCancelled()){
                    // do nothing
                }
                // Features are built in array order, and each one is parsed independently with the
                // same layer name, style and SRS.
                GeoPackageVectorTileFeature feature = getFeature(storeAttributes, layerName, featureStyle, featureObj, srs);
                // Every feature receives the same FeatureAPI, which is null when the short
                // overload is used.
                feature.setFeatureAPI(featureAPI);
                features.add(feature);
            }
        }
        return features;
    }
    
    public static GeoPackageVectorTileFeature getFeature(boolean storeAttributes, String layerName, String featureObj, SRS srs) {
    	// The text is parsed as a plain JSONObject and the feature gets no style.
    	return getFeature(storeAttributes,layerName,null,new JSONObject(featureObj),srs);
    }

    public static GeoPackageVectorTileFeature getFeature(boolean storeAttributes, String layerName, Style featureStyle, JSONObject featureObj, SRS srs) {
        // getJSONObject throws when the feature has no "geometry" member, so a feature without
        // geometry fails the whole call.
        BufferedGeometry geometry = getGeometry(featureObj.getJSONObject(FEATURE_GEOMETRY_KEY), srs);
        LinkedHashMap<String, GeoPackageFeatureData> data = new LinkedHashMap<String, GeoPackageFeatureData>();
        String id = getId(featureObj);
        String title = null;

        if(storeAttributes) {
            getAttributes(data, featureObj);
        }
        
        // if the geojson contains the following properties, they override the given layer name and title
        if(featureObj.has("fsetName"))
        	layerName = featureObj.getString("fsetName");
        if(featureObj.has("title"))
        	title = featureObj.getString("title");
        
        // The feature class is the layer name after any "fsetName" override; GeoJSONVectorTile
        // groups features into layers by this value.
        GeoPackageVectorTileFeature feature = new GeoPackageVectorTileFeature(id, layerName, featureStyle, geometry, data);
        feature.setFeatureClass(layerName);
        // The title falls back to the id: a feature without "title" but with property "Feature ID"
        // 17 is titled "17".
        if(title!=null){
        	feature.setTitleData(new GeoPackageFeatureData(layerName, title));
        }
        else{
        	feature.setTitleData(new GeoPackageFeatureData(layerName, id));        	
        }
        
        return feature;
    }

    /**
     * Reads the "properties" member of the given object. Each value is stored as a non-editable
     * string keyed by its lower-cased name, while GeoPackageFeatureData keeps the original
     * spelling. Keys that differ only in case overwrite one another, and the last one read wins.
     */
    private static void getAttributes(LinkedHashMap<String, GeoPackageFeatureData> data, JSONObject properties) {
        JSONObject propObjs = properties.optJSONObject(FEATURE_PROPERTIES_KEY);
        if(propObjs != null) {
            Iterator<String> keyIter = propObjs.keys();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                String value = null;
                try {
                    value = propObjs.optString(key);
                } catch(Exception e){
                    // This fallback reads the value as a double and stores its decimal string.
                    value = ((Double)propObjs.getDouble(key)).toString();
                }

                GeoPackageFeatureData featureData = new GeoPackageFeatureData(key, value);
                featureData.setEditable(false);
                data.put(key.toLowerCase(), featureData);
            }
        }
    }

    /**
     * The id is chosen in order of precedence: a "Feature ID" or "ums::feature::id" property, then
     * the top-level "id", then a random UUID. Because of the UUID fallback, an id-less feature
     * gets a different id every time it is parsed.
     */
    private static String getId(JSONObject jsonObject) {
        String id = UUID.randomUUID().toString();
        boolean hasId = false;
        JSONObject propObjs = jsonObject.optJSONObject(FEATURE_PROPERTIES_KEY);
        if(propObjs != null) {
            Iterator<String> keyIter = propObjs.keys();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                // Every matching key is read, so if both property names are present, the one
                // iterated last wins.
                if (key.equalsIgnoreCase("Feature ID") || key.equalsIgnoreCase(PROPERTES_ID_UMS_KEY)) {
                    try {
                        id = propObjs.getString(key);
                    } catch(Exception e){
                        // If reading the value as a string fails, it is read as an int instead.
                        id = ((Integer)propObjs.getInt(key)).toString();
                    }
                    hasId = true;
                }
            }
        }

        // The top-level id is used only when no property id was found; toString turns a numeric id
        // such as 42 into "42".
        if(!hasId && jsonObject.has(FEATURE_ID_KEY)) {
            id = jsonObject.get(FEATURE_ID_KEY).toString();
        }

        return id;
    }

    public static BufferedGeometry getGeometry(JSONObject jsonObject, SRS srsOverride) {
        // The SRS is chosen in this order: a named "crs" member, then srsOverride, then EPSG4326.
        SRS srs = decodeCrs(jsonObject, srsOverride);
        Geometry convertedGeom = getJSONGeometry(srs, jsonObject);
        BufferedGeometry geometry = new BufferedGeometry(convertedGeom);
        // Only point geometries get a buffer, 6.0 measured in pixels; for an unsupported type
        // convertedGeom is null and no buffer is set.
        if(convertedGeom instanceof Point) {
            geometry.setBuffer(6.0d);
            geometry.setBufferInPixels(true);
        }
        return geometry;
    }

    private static SRS decodeCrs(JSONObject json, SRS srs) throws JSONException {
        final JSONObject crsObj = json.optJSONObject(GEOMETRY_CRS_KEY);
        // Only a crs of type "name" is honoured. Its "properties" object is read through
        // getAttributes, so for {"type":"name","properties":{"name":"EPSG4326"}} the text
        // "EPSG4326" is passed to SRS.valueOf. A missing "name" property throws a
        // NullPointerException.
        if (crsObj != null && PROPERTIES_NAME_KEY.equals(crsObj.optString(TYPE_KEY))) {
            LinkedHashMap<String, GeoPackageFeatureData> data = new LinkedHashMap<String, GeoPackageFeatureData>();
            getAttributes(data, crsObj);
            return SRS.valueOf(data.get(PROPERTIES_NAME_KEY).getDataValue());
        }
        if (srs != null) {
            return srs;
        }
        return SRS.EPSG4326;
    }

    public static Geometry getJSONGeometry(final SRS srs, JSONObject json) {
        if (json == null)
            return null;
        Geometry geometry;
        String type = null;
        // "type" is checked first and "Type" second; if neither exists, type stays null and the
        // equals call below throws a NullPointerException.
        if(json.has(TYPE_KEY)) {
            type = json.getString(TYPE_KEY);
        } else if(json.has("Type")) {
            type = json.getString("Type");
        }

        if (type.equals(GeometryType.GeometryCollection.toString())) {
            // Members of a collection are decoded recursively with the collection's SRS; a member
            // of unsupported type becomes a null entry.
            JSONArray geoCoords = json.getJSONArray(GEOMETRIES_KEY);
            final Geometry[] geometries = new Geometry[geoCoords.length()];
            for(int i = 0; i < geometries.length; i++) {
              geometries[i] = getJSONGeometry(srs, (JSONObject)geoCoords.getJSONObject(i));
            }
            geometry = new MultiGeometry(srs, Arrays.asList(geometries));  
        }
        else {
            // Every type other than GeometryCollection must carry "coordinates". An unknown type
            // without that member therefore throws here instead of reaching the null return below.
            JSONArray coordinates = json.getJSONArray(GEOMETRY_COORDINATES_KEY);
            if (type.equals(GeometryType.Point.toString())) {
                geometry = decodeCoordinate(srs, coordinates);
                
            } else if (type.equals(GeometryType.LineString.toString())) {
                geometry = new LineString(srs, decodeCoordinates(srs, coordinates));
                
            } else if (type.equals(GeometryType.Polygon.toString())) {
                List<Geometry> holes = new ArrayList<Geometry>();
                // Ring 0 is the shell and rings 1 and above are holes, so a polygon with three
                // rings gets two holes.
                for (int i = 1; i < coordinates.length(); i++) {
                    holes.add(new LinearRing(srs, decodeCoordinates(srs, coordinates.getJSONArray(i))));
                }
                geometry = new Polygon(
                                srs,
                                new LinearRing(srs, decodeCoordinates(srs, coordinates.getJSONArray(0))),
                                holes);
                
            } else if (type.equals(GeometryType.MultiPoint.toString())) {
                List<Geometry> geoms = new ArrayList<Geometry>();
                for (int i = 0; i < coordinates.length(); i++) {
                    geoms.add(decodeCoordinate(srs, coordinates.getJSONArray(i)));
                }
                geometry = new MultiGeometry(srs, geoms);
                
            } else if (type.equals(GeometryType.MultiLineString.toString())) {
                List<Geometry> geoms = new ArrayList<Geometry>();
                for (int i = 0; i < coordinates.length(); i++) {
                    geoms.add(new LineString(srs, decodeCoordinates(srs, coordinates.getJSONArray(i))));
                }
                geometry = new MultiGeometry(srs, geoms);
                
            } else if (type.equals(GeometryType.MultiPolygon.toString())) {
                List<Geometry> geoms = new ArrayList<Geometry>();
                // Each element is one polygon's ring array, split into shell and holes the same
                // way as a single Polygon.
                for (int i = 0; i < coordinates.length(); i++) {
                    List<Geometry> holes = new ArrayList<Geometry>();
                    JSONArray coordinates2 = coordinates.getJSONArray(i);
                    for (int j = 1; j < coordinates2.length(); j++) {
                        holes.add(new LinearRing(srs, decodeCoordinates(srs, coordinates2.getJSONArray(j))));
                    }
                    geoms.add(new Polygon(
                                srs,
                                new LinearRing(srs, decodeCoordinates(srs, coordinates2.getJSONArray(0))),
                                holes));
                }
                geometry = new MultiGeometry(srs, geoms);

            } else {
            	return null; // unsupported geometry type
            }
        }
        return geometry;
    }
    
    

    /**
     * Decodes an array of positions in order; positions that fail to decode appear as null points
     * in the list.
     */
    private static List<Point> decodeCoordinates(SRS srs, JSONArray coordinates) throws JSONException {
        List<Point> points = new ArrayList<Point>();
        for (int i = 0; i < coordinates.length(); i++) {
            points.add(decodeCoordinate(srs, coordinates.getJSONArray(i)));
        }
        return points;
    }

    /**
     * Integer values are widened to double and anything else is cast to Double: [10, 20.5] gives a
     * 2D point (10.0, 20.5), and [1, 2, 3] gives a 3D point with z 3.0. A failing cast is caught,
     * its stack trace printed and null returned.
     */
    private static Point decodeCoordinate(SRS srs, JSONArray coord) throws JSONException {
        Object x = coord.opt(0);		// coord has boxed number values
        Object y = coord.opt(1);
        Object z = coord.opt(2);

        Double zVal = null;
        try {
            Double xVal;
            if(x instanceof Integer) {
                xVal = ((Integer)x).doubleValue();
            }else xVal = (Double)x;
            Double yVal;
            if(y instanceof Integer)
                yVal = ((Integer)y).doubleValue();
            else yVal = (Double)y;

            if(z != null) {
                if(z instanceof Integer)
                    zVal = ((Integer)z).doubleValue();
                else zVal = (Double)z;
                return new Point(srs, xVal, yVal, zVal);
            }

            return new Point(srs, xVal, yVal);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills this object as a GeoJSON Feature and returns it; a null geometry leaves the object
     * unchanged. The geometry is encoded into a fresh nested GeoJSONObject, so this object's own
     * keys stay separate from the geometry's keys.
     */
    public JSONObject encodeFeature(Geometry g) throws JSONException {
        if(g == null){
            return this;
        }

        this.put("type", "Feature");
        if(g.getId() != null) {
            this.put("id", g.getId());
        }
        this.put("geometry", g == null ? null : new GeoJSONObject().encode(g));
        return this;
    }

    /**
     * Writes "type", and "coordinates" for non-collection types, into this object and returns it.
     * For a MultiGeometry only "type" is written.
     */
    public JSONObject encode(Geometry g) throws JSONException {
        if(g == null){
        	return this;
        }

        this.put("type", getGeometryName(g));
        GeometryType gType = getGeometryType(g);
        if(gType != GeometryType.GeometryCollection) {
        	JSONArray underlying;
            switch(gType){
            case Point:
                // A point is written as [x, y]; any z value is dropped.
                underlying = encodeCoordinate((Point)g);
                break;
            case LineString:
                // A LinearRing is also typed LineString, so it is written as a plain list of
                // positions.
                underlying = encodeCoordinates(g.getPointList());
                break;
            case Polygon:
                underlying = encodePolygon((Polygon)g);
                break;
            default:
                throw new RuntimeException("No implementation for " + gType);
            }	
            this.put("coordinates", underlying);
        }
        else{
        	this.encodeGeomCollection((MultiGeometry)g);
        }
        
        return this;
    }

    private void encodeGeomCollection(MultiGeometry collection) throws JSONException {
		// collection members are not encoded
	}

	private JSONArray encodePolygon(Polygon geometry) throws JSONException {
        JSONArray array = new JSONArray();
        // The shell is written first and the holes after it, in the same ring order
        // getJSONGeometry reads, so shell and holes keep their roles on a round trip.
        array.put(encodeCoordinates(geometry.getShell().getPointList()));
        if (geometry.getHoles() != null) {
            for (Geometry hole : geometry.getHoles()) {
                array.put(encodeCoordinates(hole.getPointList()));
            }
        }
        return array;
	}

	private JSONArray encodeCoordinates(List<Point> points) throws JSONException {
        JSONArray array = new JSONArray();
        for (Point point : points) {
            array.put(encodeCoordinate(point));
        }
        return array;
    }
    
    private JSONArray encodeCoordinate(Point point) throws JSONException {
        // JSONArray.put(double) throws for non-finite numbers; in that case the position becomes
        // an empty array rather than failing the whole encoding.
        try {
        	return new JSONArray().put(point.getX()).put(point.getY());
        } catch (Exception e) {
        	return new JSONArray();
        }
    }

    private String getGeometryName(Geometry geometry) throws JSONException {
        GeometryType type = getGeometryType(geometry);
        return type != null ? type.name() : null;
    }

    private GeometryType getGeometryType(Geometry geometry) throws JSONException {
        // Classes are compared exactly, so a subclass of Point, LineString, Polygon or
        // MultiGeometry is rejected with a JSONException; LinearRing is accepted only because it
        // is named here.
        final Class<?> geomClass = geometry.getClass();
        GeometryType returnValue;
        if(geomClass.equals(Point.class)) {
        	returnValue = GeometryType.Point;
        }
        else if(geomClass.equals(LineString.class) || geomClass.equals(LinearRing.class)) {
        	returnValue = GeometryType.LineString;
        }
        else if(geomClass.equals(Polygon.class)) {
            returnValue = GeometryType.Polygon;
        }
        else if(geomClass.equals(MultiGeometry.class)) {
            returnValue = GeometryType.GeometryCollection;
        }
        else throw new JSONException("GeoJSONObject can't handle " + geomClass);
        return returnValue;
    }
}
