/*
 * Resolves "gpkg" image URIs into bitmaps. retrieve splits the URI into file, table, column and id
 * parts, then queries either a GeoPackage file or, when the file part is blank, the script SQL
 * connection, and decodes the first matching row's blob. Rows whose path names an SVG are rendered
 * as SVG; the rest are decoded as raster, turned by their EXIF orientation and scaled to the
 * requested size. constructURI writes the same pipe-separated layout that retrieve parses, so the
 * two must change together.
 */
package net.dorroria.ccps.geopackage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.metadata.ImageMetadataProvider;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.image.ImageRetriever;
import net.dorroria.ccps.obj.image.ImageRetrieverResponse;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class GeoPackageImageRetriever extends ImageRetriever implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Also the first segment written by constructURI.
     */
    private static final String SCHEME = "gpkg";

    @Override
    public String getScheme() {
        return SCHEME;
    }

    // "gpkg|filepath|tablename|idcolumn|pathcolumn|datacolumn|staged|id[?width=x&height=y]"
    // An empty filepath queries through the script SQL connection instead of a GeoPackage file.
    @Override
    public ImageRetrieverResponse retrieve(String uri, HashMap<String, String> propertiesToFetch) {
        // Fields are positional: "gpkg|/maps/a.gpkg|images|id|path|data|false|42?width=100" gives
        // table images, id 42 and width 100. Too few segments throws here, before the try block,
        // so that exception reaches the caller.
        String[] sp = uri.split("\\|");
        String path = sp[1];
        String imageTableName = sp[2];
        String idColumnName = sp[3];
        String pathColumnName = sp[4];
        String dataColumnName = sp[5];
        // Any text other than "true" in any letter case counts as false.
        boolean staged = new Boolean(sp[6]);
        String imageIdStr = sp[7];
        int width = -1;
        int height = -1;
        double scale = 1.0;
        // Parameters after the first '?' are cut off the id, and unknown keys are ignored.
        if (imageIdStr.contains("?")) {
            String[] params = imageIdStr.replaceFirst(".*?\\?(.*)", "$1").split("&");
            imageIdStr = imageIdStr.replaceFirst("(.*?)\\?.*", "$1");
            for (String param : params) {
                String[] kvp = param.split("=");
                if (kvp[0].equalsIgnoreCase("width")) {
                    width = Integer.parseInt(kvp[1]);
                } else if (kvp[0].equalsIgnoreCase("height")) {
                    height = Integer.parseInt(kvp[1]);
                }
            }
        }
        // Values from the caller override the sizes given in the URI.
        if (propertiesToFetch.containsKey("width")) {
            width = Integer.parseInt(propertiesToFetch.get("width"));
        }
        if (propertiesToFetch.containsKey("height")) {
            height = Integer.parseInt(propertiesToFetch.get("height"));
        }
        // Scale only affects SVG rendering below, and NaN falls back to 1.0.
        if (propertiesToFetch.containsKey("scale")) {
            scale = Double.parseDouble(propertiesToFetch.get("scale"));
            if (Double.isNaN(scale)) {
                scale = 1.0;
            }
        }
        SQLiteDatabase db = null;
        SQLiteCursor cursor = null;
        try {
            // A blank path leaves db null, which routes the query through SQL.selectObjects and
            // skips the close in finally.
            if (path != null && !path.trim().equals("")) {
                db = GeoPackageManager.getInstance().getSQLiteDatabase(new File(path), true);

                // Handle staging tables
                StagedChangesHelper.setupChangeStaging(db, staged);
            }
            // With no path column the query selects a literal null in that place, and the script
            // SQL branch never reads a path.
            if (pathColumnName == null || pathColumnName.trim().equals("")) {
                pathColumnName = "null";
            }
            
            String pathSelect = pathColumnName.equals("null") ? "null" : quoteIdentifier(pathColumnName);
            // Identifiers are double-quoted, and the id becomes a single-quoted literal with its
            // quotes doubled, so O'Brien becomes 'O''Brien'. StagedChangesHelper may swap in a
            // staging table name.
            String query = "select " + pathSelect + ", " + quoteIdentifier(dataColumnName) + " from " + quoteIdentifier(StagedChangesHelper.getTableName(db, imageTableName, staged)) + " where " + quoteIdentifier(idColumnName) + " = '" + imageIdStr.replace("'", "''") + "'";
            String filePath = null;
            byte[] data = null;
            if (db != null) {
                cursor = db.rawQuery(query, new String[0]);
                // Only the first row is used; with no row, data stays null and retrieve returns
                // null.
                if (cursor.moveToNext()) {
                    filePath = cursor.getString(0);
                    InputStream dataStream = cursor.getBlobStream(1);
                    if (dataStream != null)
                        data = IOUtils.toByteArray(dataStream);
                }
            } else {
                List<HashMap<String, Object>> objects = SQL.selectObjects(query);
                if (!objects.isEmpty()) {
                    HashMap<String, Object> obj = objects.get(0);
                    // Results here are keyed by column name, unlike the positional cursor reads
                    // above.
                    if (!pathColumnName.equals("null")) {
                        filePath = (String) obj.get(pathColumnName);
                    }
                    data = (byte[]) (byte[]) obj.get(dataColumnName);
                }
            }
            if (data == null)
                return null;
            // The choice of SVG rests only on the stored path containing "svg" in any letter case,
            // not on the bytes.
            boolean isSVG = filePath != null && filePath.toLowerCase(Locale.ENGLISH).contains("svg");
            Bitmap bitmap;
            if (isSVG) {
                // Decoded with the platform default charset.
                String svgStr = new String(data);
                // If the buffer doesn't contain the XML namespace, add it
                if (!svgStr.contains("xmlns=")) {
                    // SVG always starts with the open svg tag...
                    svgStr = svgStr.substring(0, 5) + "xmlns=\"http://www.w3.org/2000/svg\" " + svgStr.substring(5);
                }
                // For SVG, a scale other than 1.0 takes precedence over width and height.
                if (scale != 1.0) {
                    bitmap = GraphicsFactory.decodeSVG(svgStr, scale);
                } else {
                    bitmap = GraphicsFactory.decodeSVG(svgStr, width, height);
                }
            } else {
                bitmap = GraphicsFactory.decodeBytes(data);
                // Metadata failures are only logged at debug level, and the decoded bitmap stays
                // unrotated.
                try {
                    InputStream is = new BufferedInputStream(new ByteArrayInputStream(data));
                    ImageMetadataProvider provider = MetadataProviderFactory.createImageMetadataProvider(is);
                    if (provider != null) {
                        String orientation = provider.getExifOrientation();
                        // Orientation 0 means no rotation; non-numeric text throws into the catch
                        // below.
                        if (orientation != null && Integer.valueOf(orientation) != 0) {
                            bitmap = GraphicsFactory.rotateExif(bitmap, Integer.valueOf(orientation));
                        }
                    }
                } catch (Throwable t) {
                    LOG.debug(GeoPackageImageRetriever.class, t.getMessage(), t);
                }
            }
            // Rasters are resized here only when a positive width or height was asked for, because
            // SVGs were already sized when decoded.
            if (!isSVG && (width > 0 || height > 0)) {
                if (bitmap == null) {
                    return new ImageRetrieverResponse(bitmap, FilenameUtils.getExtension(filePath)); // <--- bitmap = null
                }
                Bitmap oldBitmap = bitmap;
                bitmap = Image.scaleBitmapMaintainAspectRatio(bitmap, width, height);
                // The source is recycled only when scaling returned a different object, since the
                // same instance may come back.
                if (!oldBitmap.equals(bitmap)) {
                    oldBitmap.recycle();
                }
            }
            // getExtension of a null filePath gives null, so the type is unknown when there is no
            // path.
            return new ImageRetrieverResponse(bitmap, FilenameUtils.getExtension(filePath));
        } catch (Exception e) {
            LOG.error(GeoPackageImageRetriever.class,
                    e.getMessage(), e);
            return null;
        } finally {
            // The cursor is closed before the database it came from.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Wraps a name in double quotes and doubles any inner double quote, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Uses the GeoPackage's own file path, with no staging.
     */
    public static String constructURI(
            GeoPackage gpkg,
            String imageTableName,
            String idColumnName,
            String pathColumnName,
            String dataColumnName,
            String id) {
        return constructURI(gpkg.getGeoPackageFile().getPath(), imageTableName, idColumnName, pathColumnName, dataColumnName, id, false);
    }

    // Script-callable version, no path column:
    @ScriptCallable
    public static String constructURI(
            String gpkgPath,
            String imageTableName,
            String idColumnName,
            String dataColumnName,
            String id) {
        return constructURI(gpkgPath, imageTableName, idColumnName, null, dataColumnName, id, false);
    }

    public static String constructURI(
            String gpkgPath,
            String imageTableName,
            String idColumnName,
            String pathColumnName,
            String dataColumnName,
            String id,
            boolean staged) {
        // A null path or path column becomes an empty segment, which retrieve reads as script SQL
        // or as no path column; staged is written as true or false.
        return "gpkg|"
                + (gpkgPath == null ? "" : gpkgPath) + "|"
                + imageTableName + "|"
                + idColumnName + "|"
                + (pathColumnName == null ? "" : pathColumnName) + "|"
                + dataColumnName + "|"
                + staged + "|"
                + id;
    }

    /**
     * Reports that retrieve applies width, height and scale itself.
     */
    @Override
    public boolean providesScaling() {
        return true;
    }
}
