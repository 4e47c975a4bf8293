/*
 * Builds a latitude/longitude mesh over an ellipsoid: one vertex at each pole plus numStacks-1
 * rings of numSlices vertices each, then triangle fans at the poles and two triangles per quad
 * between neighbouring rings. compute sizes the mesh from getNumTriangles and getNumVertices
 * before filling it, so those formulas must match what the loops add. Positions go in a fixed
 * order (north pole, rings from north to south, south pole), and every triangle index is computed
 * from that order.
 */
package net.dorroria.map3d.core.tessellation.ellipsoids;

import com.badlogic.gdx.graphics.VertexAttribute;

import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.core.tessellation.TessellatedMesh;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;

public class GeographicGridTessellator implements EllipsoidTessellator {
    private static final Logger LOG = LoggerFactory.getLogger(GeographicGridTessellator.class);

    private int numStacks;
    private int numSlices;

    public GeographicGridTessellator(int numStacks, int numSlices) {
        this.numStacks = numStacks;
        this.numSlices = numSlices;
    }

    @Override
    public TessellatedMesh compute(Ellipsoid ellipsoid, VertexAttribute... attributes) {
        int numTriangles = getNumTriangles();
        int numVertices = getNumVertices();

        TessellatedMesh tMesh = new TessellatedMesh(numTriangles, numVertices, attributes);

        // If the requested attributes have no position slot, the mesh is abandoned and null is
        // returned, so callers must check for null.
        if (!tMesh.hasPositions()) {
            LOG.error("Tessellated mesh must contain position.");
            return null;
        }

        // Slice angles are the same for every ring, so their sines and cosines are computed once
        // here and reused inside the stack loop.
        double[] cosTheta = new double[numSlices];
        double[] sinTheta = new double[numSlices];

        for (int j = 0; j < numSlices; j++) {
            double theta = 6.283185307179586 * ((double) j / numSlices);
            cosTheta[j] = MathUtilsD.cos(theta);
            sinTheta[j] = MathUtilsD.sin(theta);
        }

        // North pole at index 0
        Vector3d northPole = new Vector3d(0, 0, ellipsoid.getRadii().z);
        tMesh.addPosition(northPole);
        if (tMesh.hasNormals()) {
            tMesh.addNormal(ellipsoid.getGeodeticSurfaceNormal(northPole));
        }

        for (int i = 1; i < numStacks; i++) {
            // phi runs from 0 at the north pole to pi at the south pole; starting i at 1 and
            // stopping before numStacks leaves the poles out, since they are added separately.
            double phi = 3.141592653589793 * ((double) i / numStacks);
            double sinPhi = MathUtilsD.sin(phi);
            double xSinPhi = ellipsoid.getRadii().x * sinPhi;
            double ySinPhi = ellipsoid.getRadii().y * sinPhi;
            double zCosPhi = ellipsoid.getRadii().z * MathUtilsD.cos(phi);

            for (int j = 0; j < numSlices; j++) {
                Vector3d pos = new Vector3d(cosTheta[j] * xSinPhi, sinTheta[j] * ySinPhi, zCosPhi);
                tMesh.addPosition(pos);

                if (tMesh.hasNormals()) {
                    tMesh.addNormal(ellipsoid.getGeodeticSurfaceNormal(pos));
                }

            }
        }

        Vector3d southPole = new Vector3d(0, 0, -ellipsoid.getRadii().z);
        tMesh.addPosition(southPole);
        if (tMesh.hasNormals()) {
            tMesh.addNormal(ellipsoid.getGeodeticSurfaceNormal(southPole));
        }

        // North cap fan over ring 1, which holds indices 1..numSlices; the triangle after the loop
        // wraps from index numSlices back to 1.
        for (int j = 1; j < numSlices; j++) {
            tMesh.addTriangle(0, j, j + 1);
        }

        tMesh.addTriangle(0, numSlices, 1);

        // Each pass joins ring i to ring i+1; e.g. numStacks 4 and numSlices 8 give rings starting
        // at 1, 9 and 17, and two passes over the bands 1-9 and 9-17.
        for (int i = 0; i < numStacks - 2; i++) {
            int top = i * numSlices + 1;
            int bottom = (i + 1) * numSlices + 1;

            for (int j = 0; j < numSlices - 1; j++) {
                tMesh.addTriangle(bottom + j, bottom + j + 1, top + j + 1);
                tMesh.addTriangle(bottom + j, top + j + 1, top + j);
            }

            tMesh.addTriangle(bottom + numSlices - 1, bottom, top);
            tMesh.addTriangle(bottom + numSlices - 1, top, top + numSlices - 1);
        }

        // The south pole is the last position; with numStacks 4 and numSlices 8 it is 25, and the
        // last ring is 17..24, so the loop emits (25,24,23) down to (25,18,17) and the triangle
        // after it closes (25,17,24).
        int last = tMesh.getNumPositions() - 1;
        for (int j = last - 1; j > last - numSlices; j--) {
            tMesh.addTriangle(last, j, j - 1);
        }

        tMesh.addTriangle(last, last - numSlices, last - 1);

        return tMesh;
    }

    private int getNumVertices() {
        // Two poles plus the rings, e.g. numStacks 4 and numSlices 8 give 2 + 3*8 = 26.
        return 2 + (numStacks - 1) * numSlices;
    }

    private int getNumTriangles() {
        // numSlices triangles per cap and two per quad in each of the numStacks-2 bands, e.g. 2*8
        // + 2*(2*8) = 48.
        return 2 * numSlices + 2 * ((numStacks - 2) * numSlices);
    }

}
