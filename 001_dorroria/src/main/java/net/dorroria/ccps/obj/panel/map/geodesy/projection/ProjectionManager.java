/*
 * Holds static lookup tables of datums, CRSs and groups of interchangeable SRS codes, and uses
 * them to choose and cache a ReprojectOperation for each source/target SRS pair. The static block
 * fills the equivalence table and then installs datum and CRS maps built from CommonDatums, UTM
 * and UPS through initialize, which callers may also call to replace them. doReproject and
 * doReprojectAll resolve each SRS string through the datum map, the CRS map and the equivalence
 * groups, reuse a cached operation when the pair was seen before, and stamp the target SRS on the
 * results. Equivalent codes skip projection entirely and only relabel a copy.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geodesy.Datum;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonDatums;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.UPS;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.UTM;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;

/**
 * Manages a set of projection definitions and provides the logic responsible
 * for analyizing the input and output CRSs and selecting the appropriate
 * coordinate transformation algorithm.
 */
public class ProjectionManager {

    /**
     * Keys are "EPSG:" plus a code; filled by initialize, which replaces the whole map rather than
     * merging.
     */
    private static Map<String, Datum> datumMap;
    private static Map<String, CRS> crsMap;
    /**
     * SRS codes for which polygon reprojection is refused; a null set means no code counts as
     * polar.
     */
    private static Set<String> polarCodes;
    /**
     * Shared across all calls and never cleared, so a cached operation keeps the CRS and datum
     * objects found when it was first built, even after initialize installs new maps.
     */
    private static final Map<Integer, ReprojectOperation> cachedOps = new HashMap<>();

    public static String getDefaultGeodeticSRS() {
        // The default is whichever datum CommonDatums lists first.
        return "EPSG:" + CommonDatums.values()[0].getCode();
    }

    /**
     * True when srs exactly matches "EPSG:" plus a CommonDatums code, or any code grouped as
     * equivalent to one.
     */
    public static boolean isGeodeticSRS(String srs) {
        if (srs == null) {
            return false;
        }

        for (Datum d : CommonDatums.values()) {
            if (srs.equals("EPSG:" + d.getCode())) {
                return true;
            }
            if (EQUIVALENT_SRS_MAP.containsKey("EPSG:" + d.getCode())) {
                for (String equivalentSrs : EQUIVALENT_SRS_MAP.get("EPSG:" + d.getCode())) {
                    if (srs.equals(equivalentSrs)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static Datum findGeodeticDatum(String geodeticSrs) throws IllegalArgumentException {
        // The check accepts equivalent codes, but the loop below only matches exact "EPSG:" codes,
        // so an SRS accepted only through equivalence yields null.
        if (geodeticSrs == null || !isGeodeticSRS(geodeticSrs)) {
            throw new IllegalArgumentException("The given SRS was not geodetic.");
        }
        for (Datum d : CommonDatums.values()) {
            if (geodeticSrs.equals("EPSG:" + d.getCode())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Replaces all three tables; doReproject and doReprojectAll refuse to run while crsMap is
     * null.
     */
    public static void initialize(Map<String, CRS> crsMap, Map<String, Datum> datumMap, Set<String> polarCodes) {
        ProjectionManager.crsMap = crsMap;
        ProjectionManager.datumMap = datumMap;
        ProjectionManager.polarCodes = polarCodes;
    }

    public static Map<String, Datum> getSupportedDatums() {
        return datumMap;
    }

    public static Map<String, CRS> getSupportedCrs() {
        return crsMap;
    }

    public static Map<String, Set<String>> getEquivalentCrsSupport() {
        return EQUIVALENT_SRS_MAP;
    }

    /**
     * Reprojects the given geometry to the geodetic SRS of its datum, or to
     * EPSG:4326 if no datum is known for its SRS.
     *
     * @param source the source geometry.
     * @return the reprojected geometry, or the source if it has no SRS.
     *
     * @throws UnsupportedOperationException if either source or target SRS are
     * not supported, or if conversion has not yet been registered and the
     * appropriate algorithm cannot be selected.
     */
    public static Geometry toGeodetic(Geometry source)
            throws UnsupportedOperationException {

        // A geometry with no SRS is returned unchanged rather than treated as an error.
        if (source.getSrs() == null) {
            return source;
        }

        String geodeticSrs = getGeodeticSRS(source.getSrs().toString());
        // Unknown datums fall back to EPSG:4326.
        if (geodeticSrs == null) {
            geodeticSrs = net.dorroria.ccps.obj.panel.map.geometry.SRS.EPSG4326.toString();
        }
        return doReproject(source, geodeticSrs);
    }

    public static String getGeodeticSRS(String srs) {
        Datum d = getGeodeticDatum(srs);
        return d == null ? null : ("EPSG:" + d.getCode());
    }

    /**
     * Lookup order: exact datum code, then any equivalent code that is a datum, then the datum of
     * a CRS found by getCRS; null when none match.
     */
    public static Datum getGeodeticDatum(String srs) {
        if (datumMap.containsKey(srs)) {
            return datumMap.get(srs);
        }
        if (EQUIVALENT_SRS_MAP.containsKey(srs)) {
            for (String equivalentSrs : EQUIVALENT_SRS_MAP.get(srs)) {
                if (datumMap.containsKey(equivalentSrs)) {
                    return datumMap.get(equivalentSrs);
                }
            }
        }

        CRS crs = getCRS(srs);
        if (crs != null) {
            return crs.getDatum();
        }

        return null;
    }

    /**
     * Do the actual reprojection.
     *
     * @throws UnsupportedOperationException if either source or target SRS are
     * not supported
     */
    public static Geometry doReproject(Geometry source, String targetSRS)
            throws UnsupportedOperationException {

        if (source == null) {
            return source;
        }
        // This check runs before the null checks below and reads source.getSrs() directly; the
        // refusal applies only to LinearRing geometries.
        if (source instanceof LinearRing && (isPolar(source.getSrs().toString()) || isPolar(targetSRS))) {
            throw new UnsupportedOperationException("Polygon reprojection must be done on server to properly handle all edge cases");
        }

        CRS srcCRS = null;
        CRS dstCRS = null;

        if (crsMap == null) {
            throw new UnsupportedOperationException("Projections are not loaded yet.");
        }

        if (targetSRS == null || source.getSrs() == null) {
            throw new UnsupportedOperationException("Null SRS conversion attempted.");
        }

        // Case-insensitive or grouped matches skip the math: the geometry is cloned and relabelled
        // with the target SRS.
        if (isEquivalent(source.getSrs().toString(), targetSRS)) {
            Geometry result = (Geometry) source.clone();
            result.setSrs(net.dorroria.ccps.obj.panel.map.geometry.SRS.valueOf(targetSRS));
            return result;
        }

        // Cache key is the hash of "source-target" in lower case, so "EPSG:4326" to "EPSG:3857"
        // and "epsg:4326" to "epsg:3857" share one operation.
        Integer opHash = getOpHash(source.getSrs().toString(), targetSRS);
        ReprojectOperation op = cachedOps.get(opHash);
        if (op == null) {
            srcCRS = getCRS(source.getSrs().toString());
            Datum srcDatum = getGeodeticDatum(source.getSrs().toString());
            // Each side needs a CRS, a datum, or both; one without the other is allowed, and
            // ReprojectOperation skips the step whose value is null.
            if (srcCRS == null && srcDatum == null) {
                throw new UnsupportedOperationException("SRS " + source.getSrs() + " is not supported.");
            }

            dstCRS = getCRS(targetSRS);
            Datum dstDatum = getGeodeticDatum(targetSRS);
            if (dstCRS == null && dstDatum == null) {
                throw new UnsupportedOperationException("SRS " + targetSRS + " is not supported.");
            }

            op = new ReprojectOperation(srcCRS, dstCRS, srcDatum, dstDatum);

            cachedOps.put(opHash, op);
        }

        Geometry result = op.apply(source);

        // For a target beginning with AUTO: the result keeps whatever SRS the operation produced.
        if (!targetSRS.startsWith("AUTO:")) {
            result.setSrs(net.dorroria.ccps.obj.panel.map.geometry.SRS.valueOf(targetSRS));
        }

        return result;
    }

    /**
     * Applies the same steps as doReproject to each geometry and collects the results in a new
     * HashSet; the first unsupported geometry throws and the partial result is discarded. Unlike
     * doReproject, there is no polar LinearRing check here.
     */
    public static Set<Geometry> doReprojectAll(Set<Geometry> source, String targetSRS)
            throws UnsupportedOperationException {

        if (source == null) {
            return source;
        }

        CRS srcCRS = null;
        CRS dstCRS = null;

        Set<Geometry> result = new HashSet<>();

        if (crsMap == null) {
            throw new UnsupportedOperationException("Projections are not loaded yet.");
        }

        for (Geometry geom : source) {
            // The null-target check sits inside the loop, so an empty source set returns an empty
            // result even when targetSRS is null.
            if (targetSRS == null || geom.getSrs() == null) {
                throw new UnsupportedOperationException("Null SRS conversion attempted.");
            }

            if (isEquivalent(geom.getSrs().toString(), targetSRS)) {
                Geometry check = (Geometry) geom.clone();
                check.setSrs(net.dorroria.ccps.obj.panel.map.geometry.SRS.valueOf(targetSRS));
                result.add(check);
                continue;
            }

            Integer opHash = getOpHash(geom.getSrs().toString(), targetSRS);
            ReprojectOperation op = cachedOps.get(opHash);
            if (op == null) {
                srcCRS = getCRS(geom.getSrs().toString());
                Datum srcDatum = getGeodeticDatum(geom.getSrs().toString());
                if (srcCRS == null && srcDatum == null) {
                    throw new UnsupportedOperationException("SRS " + geom.getSrs() + " is not supported.");
                }

                dstCRS = getCRS(targetSRS);
                Datum dstDatum = getGeodeticDatum(targetSRS);
                if (dstCRS == null && dstDatum == null) {
                    throw new UnsupportedOperationException("SRS " + targetSRS + " is not supported.");
                }

                op = new ReprojectOperation(srcCRS, dstCRS, srcDatum, dstDatum);
                cachedOps.put(opHash, op);
            }
            Geometry check = op.apply(geom);
            if (!targetSRS.startsWith("AUTO:")) {
                check.setSrs(net.dorroria.ccps.obj.panel.map.geometry.SRS.valueOf(targetSRS));
            }
            result.add(check);
        }
        return result;
    }

    private static boolean isPolar(String srs) {
        if (polarCodes != null) {
            if (polarCodes.contains(srs)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Declared before the static block so it is already initialized when makeEquivalent runs,
     * since static initializers execute in textual order.
     */
    private static final Map<String, Set<String>> EQUIVALENT_SRS_MAP = new HashMap<>();

    static {
        // Each group lists codes treated as the same SRS.
        makeEquivalent(new String[]{"EPSG:4326", "EPSG:32663", "CRS:84", "SDO:4326", "SDO:8307"});
        makeEquivalent(new String[]{"EPSG:3857", "EPSG:3785", "EPSG:102100", "ESRI:102100", "ESRI:102113", "EPSG:900913"});
        makeEquivalent(new String[]{"EPSG:42304", "EPSG:3978", "EPSG:3979"});

        Datum[] supportedDatums = CommonDatums.values();

        // This local map shadows the static field of the same name until initialize stores it.
        Map<String, Datum> datumMap = new HashMap<>();
        for (Datum d : supportedDatums) {
            datumMap.put(("EPSG:" + d.getCode()), d);
        }

        Map<String, CRS> crsMap = new HashMap<>();
        crsMap.putAll(UTM.generateUTM());
        crsMap.putAll(UPS.generateUPS());
        // polarCodes is passed back as its current value, so the set stays as it was.
        initialize(crsMap, datumMap, polarCodes);
    }

    /**
     * Maps every code to the set of the others in its group; for ["EPSG:42304", "EPSG:3978",
     * "EPSG:3979"], "EPSG:3978" maps to {EPSG:42304, EPSG:3979}. Each code maps only to its own
     * group, so a code listed in two groups would keep only the later one.
     */
    private static void makeEquivalent(String[] srss) {
        for (int i = 0; i < srss.length; i++) {
            Set<String> values = new HashSet<>();
            for (int j = 0; j < srss.length; j++) {
                if (i != j) {
                    values.add(srss[j]);
                }
            }
            EQUIVALENT_SRS_MAP.put(srss[i], values);
        }
    }

    /**
     * The direct comparison ignores case, but the equivalence lookup needs srs1 in exactly the
     * case stored; "EPSG:3857" and "EPSG:900913" match, "epsg:3857" and "EPSG:900913" do not.
     */
    private static boolean isEquivalent(String srs1, String srs2) {
        if (srs1.equalsIgnoreCase(srs2)) {
            return true;
        } else if (EQUIVALENT_SRS_MAP.containsKey(srs1)) {
            return EQUIVALENT_SRS_MAP.get(srs1).contains(srs2);
        } else {
            return false;
        }
    }

    /**
     * Tries the exact code first, then each equivalent code in set iteration order; returns the
     * first CRS found, or null.
     */
    public static CRS getCRS(String srs) {
        if (crsMap.containsKey(srs)) {
            return crsMap.get(srs);
        }

        if (EQUIVALENT_SRS_MAP.containsKey(srs)) {
            for (String equivalentSrs : EQUIVALENT_SRS_MAP.get(srs)) {
                if (crsMap.containsKey(equivalentSrs)) {
                    return crsMap.get(equivalentSrs);
                }
            }
        }

        return null;
    }

    /**
     * Depends on the default locale for lower-casing, so the same pair gets the same key only
     * within one locale setting.
     */
    private static Integer getOpHash(String sourceSRS, String targetSRS) {
        return (sourceSRS.toLowerCase(Locale.getDefault()) + '-' + targetSRS.toLowerCase(Locale.getDefault())).hashCode();
    }
}
