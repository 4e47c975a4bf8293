/*
 * Decodes raw vector tile bytes into VectorTile objects and guesses a tile's format and
 * compression. decodeBytes picks a parser by MIME type. For Mapbox tiles it first tries the V2.1
 * ring classifier and falls back to V1 when the result looks empty. It records identifiers that
 * needed the fallback in a static set, so later tiles with that identifier are read with V1
 * straight away.
 */
package net.dorroria.ccps.geopackage.vectortiles;

import com.wdtinc.mapbox_vector_tile.adapt.jts.MvtReader;
import com.wdtinc.mapbox_vector_tile.adapt.jts.TagKeyValueMapConverter;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsLayer;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsMvt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;

import org.apache.commons.io.IOUtils;
import org.locationtech.jts.geom.GeometryFactory;

public class VectorTileUtil {

    protected static final Logger LOG = LoggerFactory.getLogger();
    public static final String ID_KEY = "Feature ID";
    /**
     * Grows each time the V1 fallback is used, and nothing here removes entries, so an identifier
     * stays on V1 once added.
     */
    private static Set<String> v1Classifiers = new HashSet<>();

    /**
     * Returns null for null or empty bytes, an unrecognised MIME type, a read error or a null
     * parse; Mapbox tiles are wrapped with id -1.
     */
    public static VectorTile decodeBytes(
            byte[] bytes
            , String identifier
            , String mimeType
            , String layerName
            , boolean isGzipped) {

        if (bytes == null || bytes.length <= 0) {
            return null;
        }

        if (MimeType.mvt.getContentType().equalsIgnoreCase(mimeType)
                || MimeType.mvt.getAltContentType().equalsIgnoreCase(mimeType)) {
            try {
                // Each read builds a new stream over the same bytes, because a stream is consumed
                // by the read that uses it.
                InputStream is = isGzipped ? new GZIPInputStream(new ByteArrayInputStream(bytes)) : new ByteArrayInputStream(bytes);
                JtsMvt jtsMvt
                        = MvtReader.loadMvt(is, new GeometryFactory(), new TagKeyValueMapConverter(true, ID_KEY)
                                , v1Classifiers.contains(identifier) ? MvtReader.RING_CLASSIFIER_V1 : MvtReader.RING_CLASSIFIER_V2_1);

                // The V1 retry is tried only for identifiers not yet known to need it, and only
                // when the V2.1 result fails the emptiness check below.
                if (!v1Classifiers.contains(identifier) && isWrongRingClassifier(jtsMvt, identifier)) {
                    // The first stream has been consumed, so re-read the bytes
                    InputStream v1Is = isGzipped ? new GZIPInputStream(new ByteArrayInputStream(bytes)) : new ByteArrayInputStream(bytes);
                    jtsMvt = MvtReader.loadMvt(v1Is, new GeometryFactory(), new TagKeyValueMapConverter(true, ID_KEY)
                            , MvtReader.RING_CLASSIFIER_V1);
                    v1Classifiers.add(identifier);
                }

                if (jtsMvt == null) {
                    return null;
                }

                return new MapBoxVectorTile(-1, jtsMvt);
            } catch (IOException ex) {
                LOG.error(VectorTileUtil.class, ex.getMessage(), ex);
                return null;
            }
        } else if (MimeType.geojson.getContentType().equalsIgnoreCase(mimeType)
                || MimeType.geojson.getAltContentType().equalsIgnoreCase(mimeType)) {
            // The bytes are turned into text with the platform default charset.
            return new GeoJSONVectorTile(new String(bytes), layerName);
        }

        return null;
    }

    /**
     * Flags a decode as suspect when it has more than one layer and a layer whose name contains
     * "srf" (in any case) has no geometries, or when a layer named by the identifier is empty.
     */
    private static boolean isWrongRingClassifier(JtsMvt jtsMvt, String identifier) {
        if (jtsMvt.getLayers().size() > 1) {
            for (JtsLayer layer : jtsMvt.getLayers()) {
                if (layer.getName().toLowerCase().contains("srf") && layer.getGeometries().isEmpty()) {
                    return true;
                }
            }
        }

        // Example: "vtp:roads" is retried as "roads", so an empty layer named "roads" also counts
        // as suspect.
        if (identifier.startsWith("vtp:")) {
            String id = identifier.replace("vtp:", "");
            if (isWrongRingClassifier(jtsMvt, id)) {
                return true;
            }
        }

        if (jtsMvt.getLayersByName().containsKey(identifier)) {
            JtsLayer layer = jtsMvt.getLayersByName().get(identifier);
            if (layer.getGeometries().isEmpty()) {
                return true;
            }
        }

        return false;
    }

    public static VectorTileFormat getFormat(byte[] bytes) {
        // Starts as true and is cleared only when the gzip header check fails; null bytes skip the
        // check and yield GeoJSON with the flag still true.
        boolean gZipped = true;

        if (bytes != null) {
            try {
                try {
                    ByteArrayInputStream is = new ByteArrayInputStream(bytes);
                    // The GZIPInputStream constructor reads the gzip header and throws an
                    // IOException when the magic bytes are missing, so building it works as a
                    // format probe.
                    new GZIPInputStream(is);
                } catch (IOException ioe) {
                    gZipped = false;
                }

                JtsMvt jtsMvt
                        = MvtReader.loadMvt(
                                gZipped ? new GZIPInputStream(new ByteArrayInputStream(bytes)) : new ByteArrayInputStream(bytes)
                                , new GeometryFactory(), new TagKeyValueMapConverter(true, ID_KEY));

                // A successful Mapbox parse means MVT; a parse that throws or returns null falls
                // through to GeoJSON, which keeps the detected gzip flag.
                if (jtsMvt != null) {
                    return new VectorTileFormat(MimeType.mvt.getContentType(), gZipped);
                }
            } catch (IOException ex) {
            }
        }

        return new VectorTileFormat(MimeType.geojson.getContentType(), gZipped);
    }

    /**
     * Decompress the byte array
     *
     * @param contentBytes
     * @return decompressed bytes
     */
    public static byte[] decompress(byte[] contentBytes) {
        // The input must be gzip data; a read or header failure is rethrown unchecked as a
        // RuntimeException.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            IOUtils.copy(new GZIPInputStream(new ByteArrayInputStream(contentBytes)), out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return out.toByteArray();
    }
}
