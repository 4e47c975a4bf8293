/*
 * Approximates an ellipsoid by starting from a regular tetrahedron and recursively splitting each
 * face into four, pushing every new edge midpoint onto the ellipsoid surface. compute sizes the
 * mesh from getNumTriangles and getNumVertices, returns null if there is no position slot, and
 * otherwise fills it through populateSubdivisionMesh and the recursive subdivide. Midpoints are
 * not shared between neighbouring triangles: every split adds its own three positions, and this is
 * the count getNumVertices assumes. Vertex indices are cast to short, so they only reach positions
 * up to 32767.
 */
package net.dorroria.map3d.core.tessellation.ellipsoids;

import com.badlogic.gdx.graphics.VertexAttribute;

import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.core.tessellation.TessellatedMesh;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;

public class SubdivisionEllipsoidTessellator implements EllipsoidTessellator {
    private static final Logger LOG = LoggerFactory.getLogger(SubdivisionEllipsoidTessellator.class);

    private int numDivisions;

    public SubdivisionEllipsoidTessellator(int numDivisions) {
        this.numDivisions = numDivisions;
    }

    @Override
    public TessellatedMesh compute(Ellipsoid ellipsoid, VertexAttribute... attributes) {
        int numTriangles = getNumTriangles();
        int numVertices = getNumVertices();

        TessellatedMesh tMesh = new TessellatedMesh(numTriangles, numVertices, attributes);

        if (!tMesh.hasPositions()) {
            LOG.error("Tessellated mesh must contain position.");
            return null;
        }

        populateSubdivisionMesh(tMesh, ellipsoid);

        return tMesh;
    }

    private void populateSubdivisionMesh(TessellatedMesh tMesh, Ellipsoid ellipsoid) {
        final double negativeRootTwoOverThree = -Math.sqrt(2) / 3;
        final double negativeOneThird = -1d / 3;
        final double rootSixOverThree = Math.sqrt(6) / 3;

        // These four points are the corners of a regular tetrahedron on the unit sphere; each has
        // length 1, e.g. v1 has 8/9 + 1/9 = 1.
        Vector3d v0 = new Vector3d().set(0, 0, 1);
        Vector3d v1 = new Vector3d().set(0, (2 * Math.sqrt(2)) / 3, negativeOneThird);
        Vector3d v2 = new Vector3d().set(-rootSixOverThree, negativeRootTwoOverThree, negativeOneThird);
        Vector3d v3 = new Vector3d().set(rootSixOverThree, negativeRootTwoOverThree, negativeOneThird);

        v0.scl(ellipsoid.getRadii());
        v1.scl(ellipsoid.getRadii());
        v2.scl(ellipsoid.getRadii());
        v3.scl(ellipsoid.getRadii());

        tMesh.addPosition(v0);
        tMesh.addPosition(v1);
        tMesh.addPosition(v2);
        tMesh.addPosition(v3);

        if (tMesh.hasNormals()) {
            tMesh.addNormal(ellipsoid.getGeodeticSurfaceNormal(v0));
            tMesh.addNormal(ellipsoid.getGeodeticSurfaceNormal(v1));
            tMesh.addNormal(ellipsoid.getGeodeticSurfaceNormal(v2));
            tMesh.addNormal(ellipsoid.getGeodeticSurfaceNormal(v3));
        }

        // The four faces use the first four positions, so the corners must be added in exactly the
        // order above.
        subdivide(tMesh, ellipsoid, new short[] { 0, 1, 2 }, numDivisions);
        subdivide(tMesh, ellipsoid, new short[] { 0, 2, 3 }, numDivisions);
        subdivide(tMesh, ellipsoid, new short[] { 0, 3, 1 }, numDivisions);
        subdivide(tMesh, ellipsoid, new short[] { 1, 3, 2 }, numDivisions);
    }

    private void subdivide(TessellatedMesh tMesh, Ellipsoid ellipsoid, short[] triangle, int level) {
        if (level > 0) {
            Vector3d v0 = tMesh.getPosition(triangle[0]);
            Vector3d v1 = tMesh.getPosition(triangle[1]);
            Vector3d v2 = tMesh.getPosition(triangle[2]);

            // The edge midpoint is normalized to a unit direction and then scaled by the radii,
            // which places it on the ellipsoid surface like the tetrahedron corners.
            Vector3d v01 = new Vector3d().set(v0).add(v1).scl(0.5d).nor().scl(ellipsoid.getRadii());
            Vector3d v12 = new Vector3d().set(v1).add(v2).scl(0.5d).nor().scl(ellipsoid.getRadii());
            Vector3d v20 = new Vector3d().set(v2).add(v0).scl(0.5d).nor().scl(ellipsoid.getRadii());

            tMesh.addPosition(v01);
            tMesh.addPosition(v12);
            tMesh.addPosition(v20);

            if (tMesh.hasNormals()) {
                tMesh.addNormal(ellipsoid.getGeodeticSurfaceNormal(v01));
                tMesh.addNormal(ellipsoid.getGeodeticSurfaceNormal(v12));
                tMesh.addNormal(ellipsoid.getGeodeticSurfaceNormal(v20));
            }

            // The three midpoints were just appended, so they occupy the last three position
            // indices.
            short i01 = (short) (tMesh.getNumPositions() - 3);
            short i12 = (short) (tMesh.getNumPositions() - 2);
            short i20 = (short) (tMesh.getNumPositions() - 1);

            // Each triangle splits into three corner triangles and one central triangle. Recursion
            // ends at level 0, where the triangle is stored as it is.
            level--;
            subdivide(tMesh, ellipsoid, new short[] { triangle[0], i01, i20 }, level);
            subdivide(tMesh, ellipsoid, new short[] { i01, triangle[1], i12 }, level);
            subdivide(tMesh, ellipsoid, new short[] { i01, i12, i20 }, level);
            subdivide(tMesh, ellipsoid, new short[] { i20, i12, triangle[2] }, level);
        } else {
            tMesh.addTriangle(triangle);
        }
    }

    private int getNumTriangles() {
        int numTriangles = 0;

        // Adds up 4^i for i from 0 to numDivisions and multiplies by the four faces, e.g.
        // numDivisions 1 gives (1 + 4) * 4 = 20.
        for (int i = 0; i <= numDivisions; i++) {
            numTriangles += (int) Math.pow(4, i);
        }

        return numTriangles * 4;
    }

    private int getNumVertices() {
        int numVertices = 0;

        // Each subdivide call above level 0 adds 3 positions, and each face makes 4^i such calls
        // at depth i, e.g. numDivisions 1 gives 4 + 12*1 = 16.
        for (int i = 0; i < numDivisions; i++) {
            numVertices += (int) Math.pow(4, i);
        }

        return 4 + 12 * (numVertices);
    }

}
