/*
 * Keeps one shared SRS object per coordinate reference system code, and loads each one's display
 * name, WKT and Proj4 definitions, bounds, preferred scales and optional tile matrix set when the
 * class is first initialised. Class initialisation runs in a fixed order: the constant fields are
 * constructed and registered in srsMap, the URN dictionary and the EPSG-to-Proj4 map are filled,
 * projections.txt is parsed block by block onto instances obtained through valueOf, and finally
 * UTM.buildUTM adds the UTM zones. valueOf turns URN, OpenGIS and bare-number spellings into codes
 * such as "EPSG:3857", reuses any registered instance that matches, and otherwise creates and
 * registers a new one. ProjectionInfo holds the bounds, scales and geodetic flag that the loader
 * and UTM fill in.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.CRSSpecifications;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Projection;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.ProjectionFactory;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Wraps a Spatial Reference System (coordinate reference system).  Supports
 * EPSG codes, OpenGIS definitions and OGC URNs.
 *
 */
public class SRS implements CCPSLoadable {

    private final static Logger LOG = LoggerFactory.getLogger();
    /**
     * Registry of shared instances, keyed by normalised code and also by any alias string valueOf
     * has resolved. It must be declared above the constants below: each constructor registers
     * itself here, so a later declaration would leave the map null while they are built.
     */
    public static final Map<String, SRS> srsMap = new HashMap<String, SRS>();
    private static final Map<String, String> projMap = new HashMap<String, String>();
    /**
     * Exact-spelling URN aliases, filled only when the static block runs, so the constants
     * declared below are constructed before it holds any entries.
     */
    private static final Map<String, String> urnDictionary = new HashMap<String, String>();
    public static final SRS EPSG3857 = new SRS("EPSG:3857");
    public static final SRS EPSG26915 = new SRS("EPSG:26915");
    public static final SRS EPSG4326 = new SRS("EPSG:4326");
    public static final SRS EPSG32663 = new SRS("EPSG:32663");
    public static final SRS EPSG4978 = new SRS("EPSG:4978");
    public static final SRS EPSG4269 = new SRS("EPSG:4269");
    public static final SRS UTM_UPS = new SRS("AUTO:42001");
    public static final SRS UPS_NORTH = new SRS("EPSG:32661"); // Universal Polar Stereographic (K = 0.994)
    public static final SRS UPS_SOUTH = new SRS("EPSG:32761"); // Universal Polar Stereographic (K = 0.994)
    public static final SRS EPSG42101 = new SRS("EPSG:42101");
    public static final SRS EPSG27700 = new SRS("EPSG:27700");
    public static final SRS IMAGE_PIXELS = new SRS("IMAGE_PIXELS");
    public static final SRS SCREEN_PIXELS = new SRS("SCREEN_PIXELS");
    public static final SRS NONE = new SRS("NONE");
    protected String id;
    protected String code;
    protected String[] parts;
    protected String proj4;
    protected String wkt;
    protected Projection pj;
    protected String title;
    /**
     * Null until a projections.txt block or UTM assigns one, so constants not described in either
     * have no ProjectionInfo.
     */
    protected ProjectionInfo projInfo;
    static {
        // Both dictionaries are filled before projections.txt is read, because closing a block may
        // fill a missing Proj4 string from the EPSG file.
        populateURNDictionary();
        populateProjDefinitions();
        // A line that does not start with a tab names a new SRS and closes the previous block. A
        // tab-indented "Key: value" line sets a property on the current SRS; before any header has
        // been read, such a line is treated as a header instead.
        InputStream is = null;
        try {
            is = SRS.class.getResourceAsStream("projections.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            SRS curSrs = null;
            String curTileMatrixSetId = null;
            int curTileMatrixSetLevels = 0;
            double curTileMatrixSetScaleDenom = 0.0; // tile matrix set scale denominator
            while ((line = br.readLine()) != null) {
                if (line.trim().equals("")) {
                    continue;
                }
                if (line.startsWith("\t") && curSrs != null) {
                    // The limit of 2 keeps any further colons inside the value, as WKT text needs.
                    // A property line must contain a colon, otherwise sp[1] throws
                    // ArrayIndexOutOfBoundsException, which the IOException handler does not
                    // catch.
                    String[] sp = line.trim().split(":", 2);
                    String key = sp[0];
                    String value = sp[1].trim();
                    if ("DisplayName".equals(key)) {
                        curSrs.title = value;
                    } else if ("Proj4".equals(key)) {
                        curSrs.proj4 = value;
                    } else if ("WKT".equals(key)) {
                        curSrs.wkt = value;
                        curSrs.projInfo.geodetic = curSrs.wkt.startsWith("GEOGCS");
                    } else if ("Bounds".equals(key)) {
                        // Commas and whitespace are interchangeable, so "-180,-90, 180 90" yields
                        // four numbers. Any other count leaves the bounds unset without an error.
                        String[] coords = value.replace(",", " ").split("\\s+");
                        if (coords.length == 4) {
                            curSrs.projInfo.bounds = new Envelope(curSrs, Double.parseDouble(coords[0]), Double.parseDouble(coords[1]),
                                    Double.parseDouble(coords[2]), Double.parseDouble(coords[3]));
                        }
                    } else if ("WGS84Bounds".equals(key)) {
                        String[] coords = value.replace(",", " ").split("\\s+");
                        if (coords.length == 4) {
                            curSrs.projInfo.wgs84bounds = new Envelope(EPSG4326, Double.parseDouble(coords[0]),
                                    Double.parseDouble(coords[1]), Double.parseDouble(coords[2]), Double.parseDouble(coords[3]));
                        }
                    } else if ("MinScale".equals(key)) {
                        if (curSrs.projInfo.preferredScales != null) {
                            double[] scales = new double[curSrs.projInfo.preferredScales.length + 1];
                            // MinScale is prepended and MaxScale appended, each multiplied by
                            // 0.00028, so the result is ordered [min, max] whichever key comes
                            // first. For example, MinScale 1000 and MaxScale 5000 give [0.28,
                            // 1.4].
                            scales[0] = Double.parseDouble(value) * 0.00028;
                            for (int i = 0; i < curSrs.projInfo.preferredScales.length; i++) {
                                scales[i + 1] = curSrs.projInfo.preferredScales[i];
                            }
                            curSrs.projInfo.preferredScales = scales;
                        } else {
                            curSrs.projInfo.preferredScales = new double[] { Double.parseDouble(value) * 0.00028 };
                        }
                    } else if ("MaxScale".equals(key)) {
                        if (curSrs.projInfo.preferredScales != null) {
                            double[] scales = new double[curSrs.projInfo.preferredScales.length + 1];
                            for (int i = 0; i < curSrs.projInfo.preferredScales.length; i++) {
                                scales[i] = curSrs.projInfo.preferredScales[i];
                            }
                            scales[scales.length - 1] = Double.parseDouble(value) * 0.00028;
                            curSrs.projInfo.preferredScales = scales;
                        } else {
                            curSrs.projInfo.preferredScales = new double[] { Double.parseDouble(value) * 0.00028 };
                        }
                    } else if ("TileMatrixSetId".equals(key)) {
                        // Tile matrix set values are held in locals until the block closes,
                        // because the set is registered once with all three values together.
                        curTileMatrixSetId = value;
                    } else if ("TileMatrixSetLevels".equals(key)) {
                        curTileMatrixSetLevels = Integer.parseInt(value);
                    } else if ("TileMatrixSetScaleDenominator".equals(key)) {
                        curTileMatrixSetScaleDenom = Double.parseDouble(value);
                    }
                } else {
                    if (curSrs != null) {
                        if (curTileMatrixSetId != null) {
                            TileMatrixSet.addHardCodedTileMatrixSet(curTileMatrixSetId, curSrs, curTileMatrixSetLevels, curTileMatrixSetScaleDenom);
                        }
                        // A projection is built only once per SRS, and only if WKT or Proj4 was
                        // given. A missing Proj4 string is looked up in the EPSG map by code, for
                        // example "EPSG:27700".
                        if (curSrs.pj == null && (curSrs.wkt != null || curSrs.proj4 != null)) {
                            if (curSrs.proj4 == null) {
                                curSrs.proj4 = getProjMap().get(curSrs.code);
                            }
                            curSrs.pj = ProjectionFactory.createProjection(new CRSSpecifications(curSrs.wkt, curSrs.proj4));
                        }
                    }
                    // valueOf returns the already registered constant when one exists, so the
                    // properties land on the shared instance. A fresh ProjectionInfo replaces any
                    // earlier one, so if a code appears twice only the later block's properties
                    // remain.
                    curSrs = SRS.valueOf(line.trim());
                    curSrs.projInfo = new ProjectionInfo();
                    curTileMatrixSetId = null;
                    curTileMatrixSetLevels = 0;
                    curTileMatrixSetScaleDenom = 0.0;
                }
            }
            // The last block has no following header, so it is closed here after the loop. This
            // path does not fall back to the EPSG Proj4 map.
            if (curSrs != null) {
                if (curTileMatrixSetId != null) {
                    TileMatrixSet.addHardCodedTileMatrixSet(curTileMatrixSetId, curSrs, curTileMatrixSetLevels, curTileMatrixSetScaleDenom);
                }
                if (curSrs.pj == null && (curSrs.wkt != null || curSrs.proj4 != null)) {
                    curSrs.pj = ProjectionFactory.createProjection(new CRSSpecifications(curSrs.wkt, curSrs.proj4));
                }
                // For the last block the geodetic flag is recomputed here and is false when no WKT
                // was given; for earlier blocks it is set as the WKT line is read.
                curSrs.projInfo.geodetic = curSrs.wkt != null && curSrs.wkt.startsWith("GEOGCS");
            }
        } catch (IOException e) {
            // A read failure is only logged, so initialisation carries on and the UTM zones are
            // still built.
            LOG.error(SRS.class, "Error reading projections.txt", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // Automatically create all of the UTM definitions
        UTM.buildUTM();
    }

    /**
     * Leaves every field null and does not register in srsMap.
     */
    protected SRS() {
    }

    private static void populateURNDictionary() {
        // isOGCURN is case-sensitive, so the upper-case URN below bypasses URN parsing and is
        // resolved only through this dictionary.
        urnDictionary.put("urn:ogc:def:crs:EPSG:6.18.3:3857", "EPSG:3857");
        urnDictionary.put("URN:OGC:DEF:CRS:EPSG:6.18.3:3857", "EPSG:3857");
    }

    private static void populateProjDefinitions() {
        InputStream is = null;
        try {
            // The EPSG Proj4 definitions file that the proj4j jar ships.
            is = SRS.class.getResourceAsStream("/proj4/nad/epsg");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            // Skips blank and "#" lines. A line such as "<3857> +proj=merc ... <>" splits around
            // "+proj" into "<3857> " and "=merc ... <>", giving the key "EPSG:3857" and the value
            // "+proj=merc ..." with "<>" removed. Lines with no "+proj", or with more than one,
            // are skipped.
            while ((line = br.readLine()) != null) {
                if (line.trim().equals("")) {
                    continue;
                }
                if (line.startsWith("#")) {
                    continue;
                }
                String[] pieces = line.split("\\+proj");
                if (pieces.length == 2) {
                    String epsgCode = "EPSG:" + pieces[0].replace("<", "").replace(">", "").trim();
                    String projString = "+proj" + pieces[1].replace("<>", "").trim();
                    projMap.put(epsgCode, projString);
                }
            }
        } catch (IOException e) {
            LOG.error(SRS.class, "Error reading epsg porj file", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Normalises the code the same way valueOf does, but without upper-casing or the EPSG:900913
     * alias. Only the first instance created for a code is registered, so a later duplicate stays
     * outside the registry.
     */
    public SRS(String code) {
        if (isOpenGisDefinition(code)) {
            code = getOpenGisSRS(code);
        } else if (isOGCURN(code)) {
            code = getNormalizedSRS(code);
        } else if (urnDictionary.containsKey(code)) {
            code = urnDictionary.get(code);
        }
        this.code = code;
        this.parts = code.split(":");
        if (parts != null && parts.length > 0) {
            // The id is the last colon-separated piece: "EPSG:3857" gives "3857", and "NONE" gives
            // "NONE".
            int idx = parts.length - 1;
            this.id = parts[idx];
        }
        if (code != null && !srsMap.containsKey(code)) {
            srsMap.put(code, this);
        }
    }

    public String getWKT() {
        return wkt;
    }

    /**
     * A null argument changes nothing. The projection is created only if none exists yet, so
     * replacing the WKT afterwards does not rebuild pj.
     */
    public void setWKT(String wkt) {
        if (wkt != null) {
            this.wkt = wkt;
            if (this.proj4 == null && projMap.containsKey(this.code)) {
                this.proj4 = projMap.get(this.code);
            }
            if (this.pj == null) {
                pj = ProjectionFactory.createProjection(new CRSSpecifications(this.wkt, this.proj4));
            }
        }
    }

    /**
     * Return the last component of the SRS code (e.g. the EPSG number).
     *
     * @return The ID.
     */
    public String getId() {
        return id;
    }

    @ScriptCallable
    @Override
    public String toString() {
        return code;
    }

    public Projection getPJ() {
        return pj;
    }

    public String getTitle() {
        return title;
    }

    @ScriptCallable
    public String getDisplayString() {
        // Yields "EPSG:3857" when there is no title, or "EPSG:3857 - " followed by the title when
        // projections.txt or UTM supplied one.
        return code + (title != null ? " - " + title : "");
    }

    /**
     * Determine whether the geometry can be converted into this SRS.
     *
     * @param geometry The geometry to check
     * @return True for valid; false for invalid.
     */
    @ScriptCallable
    public boolean isValidGeometry(Geometry geometry) {
        // Any exception thrown during conversion counts as invalid. The converted geometry is
        // discarded.
        try {
            geometry = Converter.convert(geometry, this);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public ProjectionInfo getProjectionInfo() {
        return projInfo;
    }

    /**
     * Public method that takes into account the fact that EPSG:4326 can be represented by either OGC:CRS84 or EPSG:4326
     *
     * @param crs The SRS code
     * @return True if code matches
     */
    public boolean matches(String crs) {
        // Comparison ignores case. Any code ending in CRS84 is treated as EPSG:4326. A bare number
        // such as "4326" matches "EPSG:4326" through the added prefix, and "EPSG4326" matches
        // through the joined two-part code.
        if (crs.toUpperCase(Locale.getDefault()).endsWith("CRS84")) {
            return matches("EPSG:4326");
        } else if (crs.equalsIgnoreCase(code) || ("EPSG:" + crs).equalsIgnoreCase(code)) {
            return true;
        } else if (parts.length == 2 && (crs.equalsIgnoreCase(parts[0] + parts[1]) || crs.equalsIgnoreCase(
                parts[0] + ":" + parts[1]))) {
            return true;
        }
        return false;
    }

    /**
     * Get the instance for the SRS with the supplied code.  If the SRS has not been previously used/created, this will
     * create
     * a new one and add it to the canonical list.
     *
     * @param srs The SRS code.
     * @return The SRS.
     */
    @ScriptCallable
    public static SRS valueOf(String srs) {
        // Returns null for null or blank input. Otherwise the code is normalised, upper-cased, and
        // EPSG:900913 is mapped to EPSG:3857.
        if (srs == null || srs.trim().equals("")) {
            return null;
        }
        if (isOpenGisDefinition(srs)) {
            srs = getOpenGisSRS(srs);
        } else if (isOGCURN(srs)) {
            srs = getNormalizedSRS(srs);
        } else if (urnDictionary.containsKey(srs)) {
            srs = urnDictionary.get(srs);
        }
        srs = srs.toUpperCase(Locale.getDefault());
        if (srs != null && srs.equalsIgnoreCase("EPSG:900913")) {
            srs = "EPSG:3857";
        }
        // Fast path: an unsynchronised lookup. A miss is checked again under the lock, so
        // concurrent callers do not create two instances for the same key.
        SRS ret = srsMap.get(srs);
        if (ret == null) {
            synchronized(srsMap) {
                ret = srsMap.get(srs);
                if (ret == null) {
                    // Reuses any registered SRS that matches the request; for example, "4326"
                    // finds EPSG:4326.
                    for (SRS existingSrs: srsMap.values()) {
                        if (existingSrs.matches(srs)) {
                            ret = existingSrs;
                            break;
                        }
                    }
                    if (ret == null) {
                        // With no existing match, "EPSG27700" and "27700" both become
                        // "EPSG:27700"; any other spelling is used as given.
                        if (!srs.contains(":") && srs.startsWith("EPSG")) {
                            String newSrs = "EPSG:" + srs.substring(4);
                            ret = new SRS(newSrs);
                            srsMap.put(newSrs, ret);
                        } else if (!srs.contains(":")) {
                            try {
                                Integer.parseInt(srs);
                                String newSrs = "EPSG:" + srs;
                                ret = new SRS(newSrs);
                                srsMap.put(newSrs, ret);
                            } catch (NumberFormatException e) {
                                ret = new SRS(srs);
                            }
                        } else {
                            ret = new SRS(srs);
                        }
                    }
                    // Also registers the requested spelling, so the next valueOf("27700") is
                    // answered by the fast path.
                    srsMap.put(srs,ret);
                }
            }
        }
        return ret;
    }

    private static String getOpenGisSRS(String srs) {
        // After the prefix is removed, "EPSG/0/3857" splits into three pieces: the first piece is
        // the authority and the last is the code, giving "EPSG:3857". A last piece of CRS84, in
        // any case, gives EPSG:4326.
        srs = srs.replace("http://www.opengis.net/def/crs/", "");
        String[] components = srs.split("/");
        String code = components[components.length-1];
        if (code.equalsIgnoreCase("crs84")) {
            return "EPSG:4326";
        }
        return components[0] + ":" + code;
    }

    private static boolean isOpenGisDefinition(String srs) {
        return srs != null && srs.startsWith("http://www.opengis.net/def/crs");
    }

    private static String getNormalizedSRS(String srs) {
        String[] pieces = srs.split(":");
        // urn:ogc:def:crs:EPSG::3857
        if (pieces.length == 7) {
            return pieces[4] + ":" + pieces[6];
        }
        // urn:ogc:def:crs:EPSG:4326
        if (pieces.length == 6) {
            return pieces[4] + ":" + pieces[5];
        }
        return srs;
    }

    private static boolean isOGCURN(String srs) {
        return srs != null && srs.startsWith("urn:ogc:def");
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof SRS)) {
            return false;
        }
        // Equality and the hash depend only on the code, compared with case, so two instances with
        // the same code are interchangeable as map keys.
        return this.code.equals(((SRS)other).code);
    }

    @Override
    public int hashCode() {
        return this.code.hashCode();
    }

    /**
     * Returns the live map itself; UTM and the loader read Proj4 fallbacks from it.
     */
    public static Map<String, String> getProjMap() {
        return projMap;
    }

    /**
     * geodetic has no setter and is set only by the SRS loader. The scales array is stored and
     * returned without copying.
     */
    public static class ProjectionInfo {
        private Envelope bounds;
        private Envelope wgs84bounds;
        private double[] preferredScales;
        private boolean geodetic = false;

        public Envelope getBounds() {
            return bounds;
        }

        public Envelope getWGS84Bounds() {
            return wgs84bounds;
        }

        public double[] getPreferredScales() {
            return preferredScales;
        }

        public void setBounds(Envelope bounds) {
            this.bounds = bounds;
        }

        public void setWGS84Bounds(Envelope bounds) {
            this.wgs84bounds = bounds;
        }

        public void setPreferredScales(double[] preferredScales) {
            this.preferredScales = preferredScales;
        }

        public boolean isGeodetic() {
            return geodetic;
        }
    }

}
