/*
 * Turns a MapBox style JSON document into a MapBoxStyle held as a VectorStylePackage. It is also
 * the shared factory that layer, source and text classes call back into for expressions, filters,
 * points, bounds, metadata and formatted text. parse(String, File) reads the top-level keys,
 * builds the sources and resolves sprites, then hands each entry of the required layers array to a
 * layer class chosen by its type. Sprite sheets are looked up first in the GeoPackage symbol
 * tables. Only when none is found there and the device reports it is online are they downloaded
 * from the sprite URL, and either way each icon is cut out of the sheet and written as its own PNG
 * in a per-style cache folder. getExpression and getFilter map the operator in the first array
 * slot to an expression or filter class, falling back to a constant.
 */
package net.dorroria.ccps.geopackage.style.mbstyle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.context.GeoPackageContextStyle;
import net.dorroria.ccps.geopackage.style.VectorStyle;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.color.RGBAExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.color.RGBExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.color.ToRGBAExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.decision.CaseExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.decision.CoalesceExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.decision.DecisionExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.decision.InExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.decision.MatchExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.featuredata.FeatureStateExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.featuredata.GeometryTypeExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.featuredata.IdExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.featuredata.PropertiesExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.heatmap.HeatmapDensityExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.heatmap.LineProgressExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.lookup.AtExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.lookup.GetExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.lookup.HasExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.lookup.LengthExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.math.MathExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.rsc.InterpolateExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.rsc.InterpolateHclExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.rsc.InterpolateLabExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.rsc.StepExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.string.StringExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.types.ArrayExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.types.BooleanExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.types.CollatorExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.types.ConstantExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.types.NumberExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.types.ObjectExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.types.ToBooleanExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.types.ToColorExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.types.ToStringExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.types.TypeOfExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.variablebinding.LetExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.variablebinding.VarExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.zoom.ZoomExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.filter.CombiningFilter;
import net.dorroria.ccps.geopackage.style.mbstyle.filter.ComparisonFilter;
import net.dorroria.ccps.geopackage.style.mbstyle.filter.ExistensialFilter;
import net.dorroria.ccps.geopackage.style.mbstyle.filter.SetMembershipFilter;
import net.dorroria.ccps.geopackage.style.mbstyle.function.MapBoxGeneralFunction;
import net.dorroria.ccps.geopackage.style.mbstyle.layer.BackgroundLayer;
import net.dorroria.ccps.geopackage.style.mbstyle.layer.CircleLayer;
import net.dorroria.ccps.geopackage.style.mbstyle.layer.FillExtrusionLayer;
import net.dorroria.ccps.geopackage.style.mbstyle.layer.FillLayer;
import net.dorroria.ccps.geopackage.style.mbstyle.layer.HeatMapLayer;
import net.dorroria.ccps.geopackage.style.mbstyle.layer.HillShadeLayer;
import net.dorroria.ccps.geopackage.style.mbstyle.layer.LineLayer;
import net.dorroria.ccps.geopackage.style.mbstyle.layer.RasterLayer;
import net.dorroria.ccps.geopackage.style.mbstyle.layer.SymbolLayer;
import net.dorroria.ccps.geopackage.style.mbstyle.layer.TranslateAnchor;
import net.dorroria.ccps.geopackage.style.mbstyle.light.MapBoxLight;
import net.dorroria.ccps.geopackage.style.mbstyle.light.Position;
import net.dorroria.ccps.geopackage.style.mbstyle.source.GeoJSONSource;
import net.dorroria.ccps.geopackage.style.mbstyle.source.ImageSource;
import net.dorroria.ccps.geopackage.style.mbstyle.source.MapBoxSource;
import net.dorroria.ccps.geopackage.style.mbstyle.source.RasterDEMSource;
import net.dorroria.ccps.geopackage.style.mbstyle.source.RasterSource;
import net.dorroria.ccps.geopackage.style.mbstyle.source.VectorSource;
import net.dorroria.ccps.geopackage.style.mbstyle.source.VideoSource;
import net.dorroria.ccps.geopackage.style.mbstyle.sprite.SpriteInfo;
import net.dorroria.ccps.geopackage.style.mbstyle.transition.MapBoxTransition;
import net.dorroria.ccps.geopackage.style.mbstyle.types.FormattedText;
import net.dorroria.ccps.geopackage.style.mbstyle.types.FormattedTextContent;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.hardware.network.NetworkStatusFactory;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.HttpHost;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.script.FileManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Helper class to assist in parsing a valid MapBox Style Sheet.</p>
 *
 */
public class MapBoxStyleParser {

    /**
     * Used only by the sprite-loading path, to report database, file and network failures without
     * stopping the parse.
     */
    private final static Logger LOG = LoggerFactory.getLogger();

    public static void main(String[] args) {
    }

    /**
     * Keys the result by the context style's title, or by its style name when the title is null,
     * followed by MapBoxStyle's suffix. Only the first parsed package is kept, and an empty map
     * comes back when parsing yields nothing. The GeoPackage file is passed through so that the
     * sprite lookup can read its symbol tables.
     */
    public static LinkedHashMap<String, VectorStylePackage> parse(GeoPackageContextStyle style, File geoPackage) throws MapBoxStyleException {
        LinkedHashMap<String, VectorStylePackage> styles = new LinkedHashMap<>();
        List<VectorStylePackage> mbStyles = parse(new String(style.getStyleSheet()), geoPackage);
        if (mbStyles != null && !mbStyles.isEmpty()) {
            styles.put((style.getTitle() == null ? style.getStyle() : style.getTitle()) + MapBoxStyle.getStyleSuffix(), mbStyles.get(0));
        }
        return styles;
    }
    
    /**
     * Returns a one-element list holding the parsed MapBoxStyle. Malformed JSON fails in the
     * JSONObject constructor with an unchecked JSONException rather than a MapBoxStyleException,
     * and a document lacking 'layers' is rejected before any other key is read.
     */
    public static List<VectorStylePackage> parse(String input, File geoPackage) throws MapBoxStyleException {
        List<VectorStylePackage> styles = new ArrayList<>();
        JSONObject mbStyleJSON = new JSONObject(input);
        if (!mbStyleJSON.has("layers")) {
            throw new MapBoxStyleException("Invalid MapBox Style document. Missing required 'layers' parameter.");
        }

        // optDouble returns the fallback 8.0 when 'version' is missing or is not a number.
        MapBoxStyle mbStyle = new MapBoxStyle(mbStyleJSON.optDouble("version", 8.0));
        // The name stays null when absent; it is used later as the base of the sprite cache folder
        // name.
        mbStyle.setName(mbStyleJSON.optString("name", null));

        if (mbStyleJSON.has("metadata")) {
            mbStyle.setMetadata(getMetadata(mbStyleJSON.getJSONObject("metadata")));
        }

        if  (mbStyleJSON.has("center")) {
            mbStyle.setCentre(getPoint(mbStyleJSON.getJSONArray("center")));
        }

        // A missing zoom is stored as -1.0, while bearing and pitch fall back to 0.
        mbStyle.setZoom(mbStyleJSON.optDouble("zoom", -1.0));
        mbStyle.setBearing(mbStyleJSON.optDouble("bearing", 0.0));
        mbStyle.setPitch(mbStyleJSON.optDouble("pitch", 0.0));

        if (mbStyleJSON.has("light")) {
            mbStyle.setLight(getLight(mbStyleJSON.getJSONObject("light")));
        }

        // A missing 'sources' object yields an empty map rather than null, but a source with an
        // unknown type aborts the whole parse with MapBoxStyleException.
        mbStyle.setSources(getSources(mbStyleJSON.optJSONObject("sources")));
        // The sprite stays null when absent, which skips sprite loading entirely.
        mbStyle.setSprite(mbStyleJSON.optString("sprite", null));
        //Will try to get it from GeoPackage if its there
        if (mbStyle.getSprite() != null) {
            // Must run after setName, because the name feeds the cache folder identifier, and
            // after setSprite, because the GeoPackage query matches on getSprite(). Database, file
            // and network failures inside are logged, which can leave the sprite map partial or
            // empty.
            mbStyle.setSpriteInfo(getSpriteInfo(mbStyle, mbStyle.getName(), mbStyle.getSprite(), geoPackage));
        }

        // The glyphs URL is only stored; nothing here fetches it.
        mbStyle.setGlyphs(mbStyleJSON.optString("glyphs", null));
        
        if (mbStyleJSON.has("transition")) {
            mbStyle.setTransition(getTransition(mbStyleJSON.getJSONObject("transition")));
        }

        // getJSONArray throws a JSONException if 'layers' is present but is not an array.
        mbStyle.setLayers(getLayers(mbStyleJSON.getJSONArray("layers")));

        // These descriptive fields default to null when absent, and draft defaults to false.
        mbStyle.setCreated(mbStyleJSON.optString("created", null));
        mbStyle.setId(mbStyleJSON.optString("id", null));
        mbStyle.setModified(mbStyleJSON.optString("modified", null));
        mbStyle.setOwner(mbStyleJSON.optString("owner", null));
        mbStyle.setVisibility(mbStyleJSON.optString("visibility", null));
        mbStyle.setDraft(mbStyleJSON.optBoolean("draft", false));

        styles.add(mbStyle);
        
        return styles;
    }

    /**
     * Builds a map from symbol name to SpriteInfo and records the sheet path on the style through
     * setSpriteImage. The GeoPackage path runs first. The network path runs only when no matching
     * content row was found and the network status reports online, so an offline device without
     * packaged sprites gets an empty map.
     */
    private static Map<String, SpriteInfo> getSpriteInfo(MapBoxStyle style, String identifier, String spriteURL, File geoPackage) throws MapBoxStyleException {
        Map<String, SpriteInfo> spriteInfo = new HashMap<>();

        // The cache folder name is the identifier with the characters \ / : * ? " < > | stripped,
        // then a hyphen and a name-based UUID of the URL bytes. The same name and URL therefore
        // map to the same folder each time, and different URLs under one name get different
        // folders. For example, the name 'Streets:Dark' becomes 'StreetsDark-' followed by that
        // UUID.
        identifier = identifier.replaceAll("[\\\\/:*?\"<>|]", "") + "-" + UUID.nameUUIDFromBytes(spriteURL.getBytes());

        File spriteFolder = new File(FileManager.getFileDirectory(), "mapbox_sprites");
        spriteFolder = new File(spriteFolder, identifier);
        // mkdirs creates mapbox_sprites and the style folder as needed. Its result is not checked,
        // and an existing folder is reused as a cache.
        spriteFolder.mkdirs();
        File spritesFile = new File(spriteFolder, "sprites.png");
        Bitmap spritesBitmap = null;

        boolean requiresSprites = true;

        if (geoPackage != null) {
            try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage)) {
                // Without the symbol content table the GeoPackage contributes nothing, and
                // requiresSprites stays true.
                if (GeoPackageManager.hasTable(db, "gpkgext_symbol_content")) {
                    Integer contentId = null;
                    // Only the first row whose uri equals the style's sprite URL is used. Its blob
                    // is the whole sprite sheet, and its id links to the per-symbol rows queried
                    // next.
                    try (SQLiteCursor cursor = db.rawQuery("select content, id from gpkgext_symbol_content where uri = ?", new String[]{style.getSprite()})) {
                        if (cursor.moveToNext()) {
                            // Set as soon as a row matches, so the network download is skipped
                            // even if decoding below fails.
                            requiresSprites = false;
                            // A sprites.png left by an earlier run is kept, so the packaged blob
                            // is written only once per cache folder.
                            if (!spritesFile.exists()) {
                                Files.write(spritesFile.toPath(), cursor.getBlob(0));
                            }
                            contentId = cursor.getInt(1);
                            style.setSpriteImage(spritesFile.getAbsolutePath());
                            spritesBitmap = GraphicsFactory.decodeFile(spritesFile.getAbsolutePath());
                            // Decoding must succeed, because every icon is cropped from this
                            // bitmap.
                            if (spritesBitmap == null || !spritesFile.exists()) {
                                throw new MapBoxStyleException("Unable to retrieve the sprits PNG from the resource : " + spriteURL);
                            }
                        }
                    } catch (IOException ex) {
                        LOG.error(MapBoxStyleParser.class, "Unable to retrieve sprite information from the URL : " + spriteURL, ex);
                    }

                    // contentId stays null when no row matched or the read failed before getInt;
                    // in that case no symbol rows are read.
                    if (contentId != null) {
                        // The left join keeps image rows whose symbol is missing and gives them a
                        // null symbol name. Each row supplies the crop rectangle and pixel ratio
                        // for one icon.
                        try (SQLiteCursor cursor = db.rawQuery("select gs.symbol, gsi.width, gsi.height, gsi.offset_x, gsi.offset_y, gsi.pixel_ratio from gpkgext_symbol_images gsi left join gpkgext_symbols gs on gs.id = gsi.symbol_id where gsi.content_id = ?", new String[]{contentId + ""})) {
                            while (cursor.moveToNext()) {
                                String symbol = cursor.getString(0);
                                // Rows whose name resolves outside the folder get null and are
                                // left out of the map. When a symbol name repeats, the last row
                                // wins.
                                SpriteInfo info = getSpriteInfo(spriteFolder, spritesBitmap, symbol, cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5));
                                if (info != null) {
                                    spriteInfo.put(symbol, info);
                                }
                            }
                        }
                    }
                }
            } catch (SQLException ex) {
                LOG.error(MapBoxStyleParser.class, "Unable to retrieve sprite information from the URL : " + spriteURL, ex);
            }
        }

        //Need to get to online presence through the network Status
        if (NetworkStatusFactory.getNetworkStatus().isOnline() && requiresSprites) {

            // Reached only when the device is online and the GeoPackage supplied no sheet. The
            // host is built from the sprite URL itself, and the sheet and its index are fetched by
            // appending .png and .json to that same base URL.
            HttpHost host = HttpClientFactory.createHttpHost(spriteURL);

            try {
                //Sprites can be retrieved from the URL on the HttpClient
                if (!spritesFile.exists()) {
                    // A sheet already cached in the folder is reused without a download. Otherwise
                    // it is fetched with a limit of 8000 passed to the downloader, and the
                    // returned File replaces the target path.
                    spritesFile = FileDownloader.downloadFileFromHost(host, spriteURL + ".png", spritesFile, 8000);
                }

                style.setSpriteImage(spritesFile.getAbsolutePath());
                // The same decode check as on the GeoPackage path: the bitmap is required to crop
                // each icon.
                spritesBitmap = GraphicsFactory.decodeFile(spritesFile.getAbsolutePath());
                if (spritesBitmap == null || !spritesFile.exists()) {
                    throw new MapBoxStyleException("Unable to retrieve the sprits PNG from the resource : " + spriteURL);
                }

                //Next we can work on the Sprite Information
                JSONObject sprites = JsonHelper.getJsonObject(host, spriteURL + ".json");

                // Each key of the .json index names an icon whose object gives x, y, width, height
                // and pixelRatio. The index is downloaded on every parse, even when the sheet came
                // from the cache.
                for (Object key : sprites.keySet()) {
                    SpriteInfo info = getSpriteInfo(spriteFolder, spritesBitmap, key.toString(), sprites.getJSONObject(key.toString()));
                    if (info != null) {
                        spriteInfo.put(key.toString(), info);
                    }
                }
            } catch (JSONException | HttpClientException | IOException ex) {
                LOG.error(MapBoxStyleParser.class, "Unable to retrieve sprite information from the URL : " + spriteURL, ex);
            }
        }

        return spriteInfo;
    }

    /**
     * Resolves identifier + .png inside the folder. It returns null when resolving fails, or when
     * the canonical path does not start with the folder's canonical path plus a separator. For
     * example, an identifier of '../x' lands in the parent folder and is refused, and the added
     * separator stops a file in a sibling folder such as 'abc2' from passing as a child of 'abc'.
     */
    private static File getSpriteFile(File spriteFolder, String identifier) {
        File spriteFile = new File(spriteFolder, identifier + ".png");
        try {
            String folderPath = spriteFolder.getCanonicalPath() + File.separator;
            if (spriteFile.getCanonicalPath().startsWith(folderPath)) {
                return spriteFile;
            }
        } catch (IOException ex) {
            LOG.error(MapBoxStyleParser.class, "Unable to resolve sprite file for : " + identifier, ex);
        }
        return null;
    }

    /**
     * Cuts one icon out of the sheet using a JSON sprite index entry, writes it as its own PNG,
     * and returns its metadata with the file path set. Missing entries default to a 64 by 64 box
     * at 0,0 with a pixel ratio of 1.0. For example, {"x":32,"y":16,"width":24,"height":24} crops
     * the 24 by 24 area whose top-left corner is at 32,16. The PNG is saved on each call, without
     * checking for an existing file.
     */
    private static SpriteInfo getSpriteInfo(File spriteFolder, Bitmap spritesBitmap, String identifier, JSONObject info) {
        File spriteFile = getSpriteFile(spriteFolder, identifier);
        if (spriteFile == null) {
            return null;
        }
        SpriteInfo spriteInfo = new SpriteInfo(info.optInt("width", 64), info.optInt("height", 64), info.optInt("x", 0), info.optInt("y", 0),
                info.optDouble("pixelRatio", 1.0), null);
        
        Bitmap sprite = GraphicsFactory.createBitmap(spritesBitmap, spriteInfo.getX(), spriteInfo.getY(), spriteInfo.getWidth(), spriteInfo.getHeight(), null, false);
        GraphicsFactory.saveBitmap(sprite, Bitmap.Format.PNG.name(), spriteFile, null, false);
        spriteInfo.setSpriteLocation(spriteFile.getAbsolutePath());
        
        return spriteInfo;
    }
    
    /**
     * The same crop-and-save as the JSON variant, but with values read from a GeoPackage symbol
     * image row. Here the pixel ratio arrives as an int and is widened for SpriteInfo, so a stored
     * 2 becomes 2.0.
     */
    private static SpriteInfo getSpriteInfo(File spriteFolder, Bitmap spritesBitmap, String identifier, int width, int height, int x, int y, int pixelRatio) {
        File spriteFile = getSpriteFile(spriteFolder, identifier);
        if (spriteFile == null) {
            return null;
        }
        SpriteInfo spriteInfo = new SpriteInfo(width, height, x, y,
                pixelRatio, null);
        
        Bitmap sprite = GraphicsFactory.createBitmap(spritesBitmap, spriteInfo.getX(), spriteInfo.getY(), spriteInfo.getWidth(), spriteInfo.getHeight(), null, false);
        GraphicsFactory.saveBitmap(sprite, Bitmap.Format.PNG.name(), spriteFile, null, false);
        spriteInfo.setSpriteLocation(spriteFile.getAbsolutePath());
        
        return spriteInfo;
    }
    
    /**
     * Groups layers by id in document order. The LinkedHashMap keeps first-insertion order and
     * each id maps to a list, so two entries sharing an id end up in one list in array order.
     * Entries without a type, or whose construction throws, are skipped rather than failing the
     * parse.
     */
    private static LinkedHashMap<String, List<VectorStyle>> getLayers(JSONArray layerArray) throws MapBoxStyleException {
        LinkedHashMap<String, List<VectorStyle>> layers = new LinkedHashMap<>();
        for (int i = 0; i < layerArray.length(); i++) {
            JSONObject layerObj = layerArray.getJSONObject(i);
            if (layerObj != null) {
                String type = layerObj.optString("type", null);

                if (type != null) {
                    // Matching is case-insensitive, so 'Fill' and 'fill' select the same class.
                    type = type.toLowerCase();

                    VectorStyle layer = null;
                    try {
                        switch (type) {
                            case "background":
                                layer = new BackgroundLayer(layerObj);
                                break;
                            case "fill":
                                layer = new FillLayer(layerObj);
                                break;
                            case "line":
                                layer = new LineLayer(layerObj);
                                break;
                            case "symbol":
                                layer = new SymbolLayer(layerObj);
                                break;
                            case "raster":
                                layer = new RasterLayer(layerObj);
                                break;
                            case "circle":
                                layer = new CircleLayer(layerObj);
                                break;
                            case "fill-extrusion":
                                layer = new FillExtrusionLayer(layerObj);
                                break;
                            case "heatmap":
                                layer = new HeatMapLayer(layerObj);
                                break;
                            case "hillshade":
                                layer = new HillShadeLayer(layerObj);
                                break;
                            default:
                                // This exception is caught by the catch below like any constructor
                                // failure, so an unknown type only prints a stack trace and that
                                // entry is dropped.
                                throw new MapBoxStyleException("Unknown layer type of : " + type);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // layer is still null here when the constructor threw, so nothing is added.
                    if (layer != null) {
                        if (layer.getId()!= null){
                            if (!layers.containsKey(layer.getId())){
                                layers.put(layer.getId(), new ArrayList<>());
                            }
                            layers.get(layer.getId()).add(layer);
                        } else {
                            ArrayList<VectorStyle> mbLayers = new ArrayList<>();
                            mbLayers.add(layer);
                            layers.put(layer.getId(), mbLayers);
                        }
                    }
                }
            }
        }
        return layers;
    }

    /**
     * Absent values fall back to a duration of 300 and a delay of 0.
     */
    private static MapBoxTransition getTransition(JSONObject transition) {
        return new MapBoxTransition(transition.optDouble("duration", 300.0), transition.optDouble("delay", 0.0));
    }

    /**
     * Builds sources keyed by their name in the 'sources' object, in the JSONObject's key
     * iteration order. A null object gives an empty map, and a source without a type is left out.
     * Unlike unknown layer types, an unrecognised source type throws MapBoxStyleException out of
     * parse. Each value must be an object, since getJSONObject throws otherwise.
     */
    private static LinkedHashMap<String, MapBoxSource> getSources(JSONObject obj) throws MapBoxStyleException {
        LinkedHashMap<String, MapBoxSource> sources = new LinkedHashMap<>();
        
        if (obj != null) {
            for (Object key : obj.keySet()) {
                JSONObject sourceObj = obj.getJSONObject(key.toString());
                    if (sourceObj != null) {
                    String type = sourceObj.optString("type", null);

                    MapBoxSource source = null;

                    if (type != null) {
                        // Lower-cased first, so 'GeoJSON' matches 'geojson'.
                        type = type.toLowerCase();
                        switch (type) {
                            case "vector":
                                source = new VectorSource(sourceObj);
                                break;
                            case "raster":
                                source = new RasterSource(sourceObj);
                                break;
                            case "raster-dem":
                                source = new RasterDEMSource(sourceObj);
                                break;
                            case "geojson":
                                source = new GeoJSONSource(sourceObj);
                                break;
                            case "image":
                                source = new ImageSource(sourceObj);
                                break;
                            case "video":
                                source = new VideoSource(sourceObj);
                                break;
                            default:
                                throw new MapBoxStyleException("Unknown source type of : " + type);
                        }

                        if (source != null) {
                            sources.put(key.toString(), source);
                        }
                    }
                }
            }
        }
        return sources;
    }

    /**
     * Turns one style value into an expression. A JSONArray is dispatched on the string form of
     * its first element. Anything else, or an array whose operator is not listed, becomes a
     * ConstantExpression wrapping the value as given. For example, ["get","name"] gives a
     * GetExpression, while [1,2,3] has the operator '1' and so becomes a constant holding the
     * whole array. A null argument returns null. Each class parses its own operands, and several
     * operators share one class.
     */
    public static VectorStyleExpression getExpression(Object expressionArrayObject) throws MapBoxStyleException {
        if (expressionArrayObject != null) {
            if (expressionArrayObject instanceof JSONArray) {
                JSONArray expressionArray = (JSONArray) expressionArrayObject;
                Object operator = expressionArray.opt(0);

                // Matching is case-sensitive on the raw text, unlike the layer and source type
                // switches.
                String operatorKey = operator.toString();

                switch (operatorKey) {
                    //Type Expression
                    case "array" :
                        return new ArrayExpression(expressionArray);
                    case "boolean" :
                        return new BooleanExpression(expressionArray);
                    case "collator" :
                        return new CollatorExpression(expressionArray);
                    case "format" :
                        // 'format' is the one operator resolved here rather than by a class
                        // constructor. It goes through getFormattedText, which calls back into
                        // this method for its parts.
                        return getFormattedText(expressionArray);
                    case "literal" :
                        // 'literal' unwraps its argument, so arrays and objects inside it are kept
                        // as data instead of being read as expressions. get(1) throws a
                        // JSONException if the argument is missing.
                        return new ConstantExpression(expressionArray.get(1));
                    case "number" :
                        return new NumberExpression(expressionArray);
                    case "object" :
                        return new ObjectExpression(expressionArray);
                    case "string" :
                        // 'string' shares StringExpression with the string-operator group below.
                        return new StringExpression(expressionArray);
                    case "to-boolean" :
                        return new ToBooleanExpression(expressionArray);
                    case "to-color" :
                        return new ToColorExpression(expressionArray);
                    case "to-string" :
                        return new ToStringExpression(expressionArray);
                    case "typeof" :
                        return new TypeOfExpression(expressionArray);
                    //Feature Data Expression
                    case "feature-state" :
                        return new FeatureStateExpression(expressionArray);
                    case "geometry-type" :
                        return new GeometryTypeExpression(expressionArray);
                    case "id" :
                        return new IdExpression(expressionArray);
                    case "properties" :
                        return new PropertiesExpression(expressionArray);
                    //Lookup Expression
                    case "at" :
                        return new AtExpression(expressionArray);
                    case "get" :
                        return new GetExpression(expressionArray);
                    case "has" :
                        return new HasExpression(expressionArray);
                    case "length" :
                        return new LengthExpression(expressionArray);
                    //Decision Expression
                    case "!" :
                        // All comparison and boolean operators share DecisionExpression, which
                        // receives the whole array including the operator.
                        return new DecisionExpression(expressionArray);
                    case "!=" :
                        return new DecisionExpression(expressionArray);
                    case "<" :
                        return new DecisionExpression(expressionArray);
                    case ">" :
                        return new DecisionExpression(expressionArray);
                    case "<=" :
                        return new DecisionExpression(expressionArray);
                    case ">=" :
                        return new DecisionExpression(expressionArray);
                    case "==" :
                        return new DecisionExpression(expressionArray);
                    case "all" :
                        return new DecisionExpression(expressionArray);
                    case "any" :
                        return new DecisionExpression(expressionArray);
                    //Decision Expressions
                    case "case" :
                        return new CaseExpression(expressionArray);
                    case "coalesce" :
                        return new CoalesceExpression(expressionArray);
                    case "in" :
                        return new InExpression(expressionArray);
                    case "match" :
                        return new MatchExpression(expressionArray);
                    //RSC Expression
                    case "interpolate" :
                        return new InterpolateExpression(expressionArray);
                    case "interpolate-hcl" :
                        return new InterpolateHclExpression(expressionArray);
                    case "interpolate-lab" :
                        return new InterpolateLabExpression(expressionArray);
                    case "step" :
                        return new StepExpression(expressionArray);
                    //String Expression
                    case "concat" :
                        return new StringExpression(expressionArray);
                    case "downcase" :
                        return new StringExpression(expressionArray);
                    case "is-supported-script" :
                        return new StringExpression(expressionArray);
                    case "resolved-locale" :
                        return new StringExpression(expressionArray);
                    case "upcase" :
                        return new StringExpression(expressionArray);
                    //Colour Expressions
                    case "rgb" :
                        return new RGBExpression(expressionArray);
                    case "rgba" :
                        return new RGBAExpression(expressionArray);
                    case "to-rgba" :
                        return new ToRGBAExpression(expressionArray);
                    //Math Expressions
                    case "-" :
                        // Arithmetic, trigonometric, rounding, constant and to-number operators
                        // all share MathExpression, which receives the whole array.
                        return new MathExpression(expressionArray);
                    case "*" :
                        return new MathExpression(expressionArray);
                    case "/" :
                        return new MathExpression(expressionArray);
                    case "%" :
                        return new MathExpression(expressionArray);
                    case "^" :
                        return new MathExpression(expressionArray);
                    case "+" :
                        return new MathExpression(expressionArray);
                    case "abs" :
                        return new MathExpression(expressionArray);
                    case "acos" :
                        return new MathExpression(expressionArray);
                    case "asin" :
                        return new MathExpression(expressionArray);
                    case "atan" :
                        return new MathExpression(expressionArray);
                    case "ceil" :
                        return new MathExpression(expressionArray);
                    case "cos" :
                        return new MathExpression(expressionArray);
                    case "e" :
                        return new MathExpression(expressionArray);
                    case "floor" :
                        return new MathExpression(expressionArray);
                    case "ln" :
                        return new MathExpression(expressionArray);
                    case "ln2" :
                        return new MathExpression(expressionArray);
                    case "log10" :
                        return new MathExpression(expressionArray);
                    case "log2" :
                        return new MathExpression(expressionArray);
                    case "max" :
                        return new MathExpression(expressionArray);
                    case "min" :
                        return new MathExpression(expressionArray);
                    case "pi" :
                        return new MathExpression(expressionArray);
                    case "round" :
                        return new MathExpression(expressionArray);
                    case "sin" :
                        return new MathExpression(expressionArray);
                    case "sqrt" :
                        return new MathExpression(expressionArray);
                    case "tan" :
                        return new MathExpression(expressionArray);
                    case "to-number" :
                        return new MathExpression(expressionArray);
                    //Variable Binding
                    case "var" :
                        return new VarExpression(expressionArray);
                    case "let" :
                        return new LetExpression(expressionArray);
                    //Zooms
                    case "zoom":
                        // 'zoom' takes no operands, so the array is not passed on.
                        return new ZoomExpression();
                    //Heat Maps
                    case "heatmap-density":
                        return new HeatmapDensityExpression(expressionArray);
                    case "line-progress":
                        return new LineProgressExpression(expressionArray);
                    default:
                        return new ConstantExpression(expressionArrayObject);
                }
            } else {
                return new ConstantExpression(expressionArrayObject);
            }
        }
        return null;
    }

    /**
     * Reads the first element as a string filter operator and routes the legacy filter forms to
     * the filter classes. Because this switch runs first, 'has', 'in', 'all', 'any', '==', '!='
     * and the ordering comparisons reach the filter classes when parsed here, not the classes
     * getExpression would pick for them. Operators not listed here, such as 'match' or 'get', fall
     * through to getExpression. getString(0) throws a JSONException when the first element is not
     * a string.
     */
    public static VectorStyleExpression getFilter(JSONArray filterArray) throws MapBoxStyleException {
        String type = filterArray.getString(0);
        
        switch (type){
            case "has" : {
                return new ExistensialFilter(filterArray);
            }
            case "!has" : {
                return new ExistensialFilter(filterArray);
            }
            case "all" : {
                return new CombiningFilter(filterArray);
            }
            case "any" : {
                return new CombiningFilter(filterArray);
            }
            case "none" : {
                return new CombiningFilter(filterArray);
            }
            case "in" : {
                return new SetMembershipFilter(filterArray);
            }
            case "!in" : {
                return new SetMembershipFilter(filterArray);
            }
            case "==" : {
                return new ComparisonFilter(filterArray);
            }
            case "!=" : {
                return new ComparisonFilter(filterArray);
            }
            case ">" : {
                return new ComparisonFilter(filterArray);
            }
            case ">=" : {
                return new ComparisonFilter(filterArray);
            }
            case "<" : {
                return new ComparisonFilter(filterArray);
            }
            case "<=" : {
                return new ComparisonFilter(filterArray);
            }
            default: {
                // This also covers '!' and every operator that has no legacy filter form.
                return getExpression(filterArray);
            }
        }
    }

    /**
     * Builds the global light, defaulting the anchor to 'viewport', the colour to white and the
     * intensity to 0.5.
     */
    private static MapBoxLight getLight(JSONObject obj) {
        MapBoxLight light = new MapBoxLight();
        try {
            // valueOf needs the text to equal an enum constant's name exactly. When it does not,
            // the exception is swallowed and the anchor is left as MapBoxLight sets it.
            light.setAnchor(TranslateAnchor.valueOf(obj.optString("anchor", "viewport")));
        } catch (Exception e) {

        }
        if (obj.has("position")) {
            light.setPosition(getPosition(obj.getJSONArray("position")));
        }
        light.setColor(obj.optString("color", "#ffffff"));
        light.setIntensity(obj.optDouble("intensity", 0.5));
        return light;
    }

    /**
     * Reads the three values in array order. A shorter array returns null, and any extra values
     * are ignored.
     */
    private static Position getPosition(JSONArray array) {
        if (array.length() >= 3) {
            return new Position(array.getDouble(0), array.getDouble(1), array.getDouble(2));
        }
        return null;
    }

    /**
     * Converts an array of coordinate pairs, keeping their order. Each element must itself be an
     * array, and a null input returns null rather than an empty list.
     */
    public static List<Point> getCoordinates(JSONArray pointArray) {
        if (pointArray != null) {
            List<Point> points = new ArrayList<>();
            for (int i = 0; i < pointArray.length(); i++) {
                // A pair with fewer than two entries still yields a point, at 0,0.
                points.add(getPoint(pointArray.getJSONArray(i)));
            }
            return points;
        }
        return null;
    }

    /**
     * Uses the first element as x and the second as y. A null array, or one with fewer than two
     * entries, gives a point at 0,0 rather than null.
     */
    public static Point getPoint(SRS srs, JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() >= 2) {
            return new Point(srs, jsonArray.optDouble(0), jsonArray.getDouble(1));
        }
        return new Point(srs, 0.0, 0.0);
    }

    /**
     * Defaults to EPSG:4326, which is the SRS given to the style's 'center'.
     */
    public static Point getPoint(JSONArray jsonArray) {
        return getPoint(SRS.EPSG4326, jsonArray);
    }

    /**
     * Copies a JSON object into a LinkedHashMap, recursing into nested objects so that they become
     * nested maps. Arrays and scalar values are stored as get returns them, so a JSONArray stays a
     * JSONArray. Entry order follows the JSONObject's key iteration.
     */
    public static LinkedHashMap<String, Object> getMetadata(JSONObject jsonObject) {
        LinkedHashMap<String, Object> metadata = new LinkedHashMap<>();
        for (Object key : jsonObject.keySet()) {
            if (jsonObject.optJSONObject(key.toString()) != null) {
                metadata.put(key.toString(), getMetadata(jsonObject.getJSONObject(key.toString())));
            } else {
                metadata.put(key.toString(), jsonObject.get(key.toString()));
            }
        }
        return metadata;
    }

    /**
     * Takes four numbers in array order as the envelope's values in EPSG:4326. Fewer than four
     * returns null, and extra values are ignored.
     */
    public static Envelope getBounds(JSONArray coordinates) {
        if (coordinates.length() >= 4) {
            return new Envelope(SRS.EPSG4326, coordinates.getDouble(0), coordinates.getDouble(1), coordinates.getDouble(2), coordinates.getDouble(3));
        }
        return null;
    }

    /**
     * Builds a FormattedText list from a text value. Null gives one empty-text part, a String
     * gives one literal part, and an array either follows the 'format' rules below or is parsed as
     * a single expression. Any other input type, such as a number, yields an empty list. Every
     * failure inside, including the one thrown here, is rethrown wrapped in MapBoxStyleException.
     */
    public static FormattedText getFormattedText(Object formattedTextObject) throws MapBoxStyleException {
        List<FormattedTextContent> formattedText = new ArrayList<>();
        
        try {
            if (formattedTextObject == null) {
                formattedText.add(new FormattedTextContent(""));
            } else if (formattedTextObject instanceof String) {
                formattedText.add(new FormattedTextContent(formattedTextObject.toString()));
            } else if (formattedTextObject instanceof JSONArray) {
                JSONArray textFieldArray = (JSONArray) formattedTextObject;
                String operator = textFieldArray.getString(0);
                // The check is case-insensitive here, whereas getExpression only sends the exact
                // lower-case 'format'.
                if ("format".equalsIgnoreCase(operator)) {
                    //Format. Find the Formats
                    Object text = null;
                    JSONObject options = null;
                    try {
                        // Reads the arguments as text and options pairs. Each slot is first taken
                        // as text, the next slot must be an object of options, and a completed
                        // pair is added before both are reset. For example,
                        // ["format","Hi",{"font-scale":1.2},"there",{}] yields two parts. A
                        // trailing text without options is dropped.
                        for (int i = 1; i < textFieldArray.length(); i++) {
                            if (text == null) {
                                text = textFieldArray.get(i);
                            } else if (options == null) {
                                options = textFieldArray.getJSONObject(i);
                            }

                            if (text != null && options != null) {
                                formattedText.add(new FormattedTextContent(text, options));
                                text = null;
                                options = null;
                            }
                        }
                    } catch (Exception ex) {
                        // Reached when a slot after a text is not an object; parts already added
                        // by the pair loop stay in the list. If the last argument is an object, it
                        // becomes the shared options for every argument before it, each parsed
                        // with getExpression. Otherwise every argument is parsed without options.
                        // For example, ["format",["get","name"],"x"] fails on "x" and gives a
                        // GetExpression part and a constant 'x' part.
                        Object expressionOptions = textFieldArray.get(textFieldArray.length() - 1);
                        if (expressionOptions instanceof JSONObject) {
                            for (int i = 1; i < textFieldArray.length() - 1; i++) {
                                formattedText.add(new FormattedTextContent(getExpression(textFieldArray.get(i)), (JSONObject) expressionOptions));
                            }
                        } else {
                            for (int i = 1; i < textFieldArray.length(); i++) {
                                formattedText.add(new FormattedTextContent(getExpression(textFieldArray.get(i))));
                            }
                        }
                    }
                } else {
                    // Any other operator, such as ["get","label"], becomes a single part holding
                    // that expression.
                    VectorStyleExpression expression = MapBoxStyleParser.getExpression(textFieldArray);
                    if (expression == null) {
                        throw new MapBoxStyleException("Unable to parse text-field content. Expexted a format type.");
                    }
                    formattedText.add(new FormattedTextContent(expression));
                }
            } 
        } catch (Exception ex) {
            throw new MapBoxStyleException("Unable to parse text-field content.", ex);
        }

        return new FormattedText(formattedText);
    }

    /**
     * Wraps a function given as a JSON object; its contents are read entirely by the
     * MapBoxGeneralFunction constructor.
     */
    public static MapBoxGeneralFunction getFunction(JSONObject functionObj) throws MapBoxStyleException {
        return new MapBoxGeneralFunction(functionObj);
    }

}
