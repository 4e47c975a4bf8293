/*
 * Decodes geometry blobs into the map geometry types: readGeoPackageGeometry checks and skips the
 * GeoPackage header, takes the byte order and spatial reference from it, then hands off to
 * readGeometry, which reads one WKB geometry and recurses into the members of multi-geometries and
 * collections. The wrapped stream's byte order and the srs field are shared state. Every geometry
 * built takes the current srs, and each WKB geometry resets the byte order from its own leading
 * byte. Calling readGeometry directly, with no header, leaves the srs at EPSG:4326.
 */
package net.dorroria.ccps.geopackage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

public class GeoPackageGeometryReader {
    /**
     * Its byte order is set first by the header flags and then again by each WKB geometry's order
     * byte.
     */
    private WKBInputStream in;
    private SRS srs;

    public GeoPackageGeometryReader(InputStream in) {
        this.in = new WKBInputStream(in);

        srs = SRS.EPSG4326;
    }

    /**
     * Reads the header in a fixed order (magic, version, flags, SRS id, optional envelope) and
     * then the geometry body.
     */
    public Geometry readGeoPackageGeometry() throws IOException {
        final int magic = in.read16();
        if (magic != 0x4750)
            throw new IOException("Input stream is not a GeoPackage WKB");
        final int version = in.read8();
        if (version != 0) {
            throw new IOException("Only GeoPackage WKB version 0 is supported");
        }
        final int flags = in.read8();
        // Bit 0 of the flags sets the byte order for the header's SRS id and envelope: 0 is
        // big-endian and 1 is little-endian.
        final int order = flags & 0x01;
        in.setByteOrder(order == 0 ? WKBInputStream.ByteOrder.BIG : WKBInputStream.ByteOrder.LITTLE);
        final long srs = in.read32();
        // The byte order is set before this read so that the id decodes correctly; an id of 4326
        // becomes the code "EPSG:4326".
        this.srs = SRS.valueOf("EPSG:" + srs);
        // Bits 1 to 3 give the envelope kind; for example, flags 0x03 gives envType 1 with
        // little-endian order.
        final int envType = (flags & 0x0E) >> 1;
        int envBytes;
        // The envelope is skipped, not parsed. Kinds 1 to 4 hold 4, 6, 6 and 8 doubles (xy, xyz,
        // xym and xyzm bounds), and any other kind is rejected.
        switch (envType) {
            case 0:
                envBytes = 0;
                break;
            case 1:
                envBytes = 8 * 4;
                break;
            case 2:
                envBytes = 8 * 6;
                break;
            case 3:
                envBytes = 8 * 6;
                break;
            case 4:
                envBytes = 8 * 8;
                break;
            default:
                throw new IOException("Invalid envelope type " + envType + " in flags");
        }
        in.skip(envBytes);

        return readGeometry();
    }

    /**
     * Reads one WKB geometry as an order byte, a 32-bit type and then the body for that type;
     * collections call back here once for each member.
     */
    public Geometry readGeometry() throws IOException {
        final int order = in.read8();
        if (order < 0) {
            throw new IOException("Premature end of WKB geometry stream");
        }
        // Only bit 0 of the order byte counts, and 0 means big-endian, as in the GeoPackage
        // header.
        final int byteOrder = order & 0x01;
        in.setByteOrder(byteOrder == 0 ? WKBInputStream.ByteOrder.BIG : WKBInputStream.ByteOrder.LITTLE);
        long ltype = in.read32();

        // Negative type values in a narrow range are mapped onto Z types: -Integer.MAX_VALUE has
        // low 16 bits equal to 1 and becomes 1001, and so on up to -Integer.MAX_VALUE + 6, which
        // becomes 1007. Any other negative value is treated as end of stream.
        if (ltype < 0) {
            if (ltype >= -Integer.MAX_VALUE && ltype <= -Integer.MAX_VALUE + 6) {
                ltype = (ltype & 0xFFFF) + 1000;
            }
            if (ltype < 0) {
                throw new IOException("Premature end of WKB geometry stream");
            }
        }

        final int type = (int) ltype;

        int coordSize;
        // The thousands digit picks the coordinate width and the rest picks the geometry kind; for
        // example, 3002 gives modifier 3 (4 doubles per coordinate) and kind 2, a LineString.
        final int modifier = type / 1000;
        final int thistype = type % 1000;
        switch (modifier) {
            case 0:
                coordSize = 2;
                break;
            case 1:
                coordSize = 3;
                break;
            case 2:
                coordSize = 3;
                break;
            case 3:
                coordSize = 4;
                break;
            default:
                throw new IOException("Unknown type modifier " + (modifier * 1000));
        }

        switch (thistype) {
            case 1:
                return readPoint(coordSize);
            case 2:
                return readLineString(coordSize);
            case 3:
                return readPolygon(coordSize);
            case 4:
                return readMultiPoint(coordSize);
            case 5:
                return readMultiLineString(coordSize);
            case 6:
                return readMultiPolygon(coordSize);
            case 7:
                return readGeometryCollection(coordSize);
            default:
                throw new IOException("Unknown WKB type " + thistype);
        }
    }

    private Point readPoint(int coordSize) throws IOException {
        double x = in.readDouble();
        double y = in.readDouble();
        // Z and M are read only to move the stream past them, so the Point keeps just x and y.
        if (coordSize > 2) {
            double z = in.readDouble();
            if (coordSize > 3) {
                final double m = in.readDouble();
            }
        }
        return new Point(srs, x, y);
    }

    private LineString readLineString(int coordSize) throws IOException {
        long numCoords = in.read32();
        List<Point> points = readCoords(coordSize, (int) numCoords);
        return new LineString(srs, points);
    }

    private LinearRing readLinearRing(int coordSize) throws IOException {
        long numCoords = in.read32();
        List<Point> points = readCoords(coordSize, (int) numCoords);
        return new LinearRing(srs, points);
    }

    private Polygon readPolygon(int coordSize) throws IOException {
        long numRings = in.read32();
        // The first ring read is the outer shell, and the remaining numRings - 1 rings become
        // holes in stream order.
        Collection<Geometry> holes = new ArrayList<>((int) numRings - 1);
        LinearRing shell = readLinearRing(coordSize);
        for (int i = 1; i < numRings; i++) {
            holes.add(readLinearRing(coordSize));
        }
        return new Polygon(srs, shell, holes);
    }

    private MultiGeometry readMultiPoint(int coordSize) throws IOException {
        return readMultiGeom(coordSize, Point.class);
    }

    private MultiGeometry readMultiLineString(int coordSize) throws IOException {
        return readMultiGeom(coordSize, LineString.class);
    }

    private MultiGeometry readMultiPolygon(int coordSize) throws IOException {
        return readMultiGeom(coordSize, Polygon.class);
    }

    private MultiGeometry readGeometryCollection(int coordSize) throws IOException {
        return readMultiGeom(coordSize, null);
    }

    /**
     * Reads numGeom full WKB geometries, each with its own order byte and type, and checks each
     * against expected. A null expected, as for collections, accepts any kind, and one mismatched
     * member aborts the whole read with an IOException.
     */
    private MultiGeometry readMultiGeom(int coordSize, Class<? extends Geometry> expected) throws IOException {
        long numGeom = in.read32();
        Collection<Geometry> nested = new ArrayList<>((int) numGeom);
        for (int i = 0; i < numGeom; i++) {
            Geometry geom = readGeometry();
            if (geom != null) {
                if (expected != null && !expected.isAssignableFrom(geom.getClass()))
                    throw new IOException("Invalid multi-geometry; found " + geom.getClass().getName() + " instead of " + expected.getName());
                nested.add(geom);
            }
        }
        return new MultiGeometry(srs, nested);
    }

    /**
     * Points are read back to back with no header of their own, unlike multipoint members, which
     * go through readGeometry.
     */
    private List<Point> readCoords(int coordSize, int numCoords) throws IOException {
        List<Point> seq = new ArrayList<>(numCoords);
        for (int i = 0; i < numCoords; i++) {
            seq.add(readPoint(coordSize));
        }
        return seq;
    }
}
