/*
 * Builds a terrain height map from the meshes the context offers it, and answers height queries
 * from that map. The single instance registers itself as a mesh collector when the class loads. On
 * the caller's thread, offerMesh copies each mesh's vertex positions into world space. A
 * background worker then converts each triangle to geodetic coordinates, writes it into the shared
 * height map and arms a one-second timer.
 */
package net.dorroria.map3d.terrain;

import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.utils.Timer;

import java.nio.FloatBuffer;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.util.lock.Lock;
import net.dorroria.map3d.util.lock.LockFactory;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

public class DynamicHeightMapBuilder extends AbstractTerrainUpdateProvider implements TerrainHeightProvider, MeshCollector {

    private static final DynamicHeightMapBuilder inst = new DynamicHeightMapBuilder();

    private HeightMap heightMap = new HeightMap(512, new Rectangle(-2.059488517353309, 0.5759586531581288, -2.0420352248333655, 0.5934119456780721));
    private Lock smoothingLock = LockFactory.createLock();

    static {
        // The libgdx Timer must be running for the task scheduled in scheduleHeightmapSmoothing to
        // fire.
        Timer.instance().start();
    }

    /**
     * Set under smoothingLock while a timer task is pending, so a burst of meshes arms only one
     * timer.
     */
    private boolean smoothingScheduled = false;

    public static DynamicHeightMapBuilder getInstance() {
        return inst;
    }

    private DynamicHeightMapBuilder() {
        Context.getInstance().addMeshCollector(this);
    }

    @Override
    public void offerMesh(Mesh mesh, Matrix4d transform, final String meshId, String parentMeshId) {
        final com.badlogic.gdx.graphics.Mesh innerMesh = mesh.getInnerMesh();
        VertexAttribute positionAttribute = innerMesh.getVertexAttribute(VertexAttributes.Usage.Position);
        if (positionAttribute == null) {
            return;
        }
        // A null or identity transform leaves transformVal null, which skips the per-vertex matrix
        // product.
        boolean isIdentity = transform == null || transform.equals(Matrix4d.IDENTITY);
        final double[] transformVal = isIdentity ? null : transform.val;
        FloatBuffer verts = innerMesh.getVerticesBuffer();
        // vertexSize and the attribute offset are in bytes, and dividing by 4 turns them into
        // float indices. For example, a 32-byte vertex with its position at byte 0 reads floats
        // 0–2, 8–10 and 16–18.
        final int vertexSize = innerMesh.getVertexAttributes().vertexSize / 4;
        final int numVertices = innerMesh.getNumVertices();
        int offset = positionAttribute.offset / 4;
        int idx = offset;
        double[] positions = new double[numVertices*3];
        int posIdx = 0;
        for (int i=0; i<numVertices; i++) {
            double x = verts.get(idx);
            double y = verts.get(idx + 1);
            double z = verts.get(idx + 2);
            if (transformVal != null) {
                // val is read column-major: the rows come from indices 0/4/8, 1/5/9 and 2/6/10,
                // and the translation from 12, 13 and 14.
                double tx = (x * transformVal[0]) + (y * transformVal[4]) + (z * transformVal[8]) + transformVal[12];
                double ty = (x * transformVal[1]) + (y * transformVal[5]) + (z * transformVal[9]) + transformVal[13];
                double tz = (x * transformVal[2]) + (y * transformVal[6]) + (z * transformVal[10]) + transformVal[14];
                x = tx;
                y = ty;
                z = tz;
            }
            positions[posIdx++] = x;
            positions[posIdx++] = y;
            positions[posIdx++] = z;
            idx += vertexSize;
        }
        // Positions and indices are copied into plain arrays here, so the background worker never
        // reads the mesh itself.
        final short[] indices = new short[mesh.getNumIndices()];
        innerMesh.getIndices(indices);
        WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {
            @Override
            public void performWork() {
                process(positions, indices);
            }
        });
    }

    private void process(double[] positions, short[] indices) {
        if (positions == null || positions.length == 0 || indices == null || indices.length == 0) {
            return;
        }
        Ellipsoid globe = Context.getInstance().getGlobe();
        Geodetic3d g3d1 = new Geodetic3d(0, 0);
        Geodetic3d g3d2 = new Geodetic3d(0, 0);
        Geodetic3d g3d3 = new Geodetic3d(0, 0);
        // Indices are read three at a time as triangles, and each index selects three consecutive
        // doubles: index 5 reads positions 15, 16 and 17.
        for (int i=0; i<indices.length; i+=3) {
            int posIdx = indices[i]*3;
            globe.toGeodetic3d(positions[posIdx], positions[posIdx + 1], positions[posIdx + 2], g3d1);
            // A triangle is skipped as soon as any vertex has negative height, so only triangles
            // entirely at or above the ellipsoid are written.
            if (g3d1.height < 0) continue;
            posIdx = indices[i+1]*3;
            globe.toGeodetic3d(positions[posIdx], positions[posIdx + 1], positions[posIdx + 2], g3d2);
            if (g3d2.height < 0) continue;
            posIdx = indices[i+2]*3;
            globe.toGeodetic3d(positions[posIdx], positions[posIdx + 1], positions[posIdx + 2], g3d3);
            if (g3d3.height < 0) continue;
            heightMap.setTriangle(
                g3d1.longitude, g3d1.latitude, (float)g3d1.height,
                g3d2.longitude, g3d2.latitude, (float)g3d2.height,
                g3d3.longitude, g3d3.latitude, (float)g3d3.height
            );
        }
        scheduleHeightmapSmoothing();
    }

    private void scheduleHeightmapSmoothing() {
        // The lock makes the check-and-set of smoothingScheduled atomic across background workers,
        // so two meshes finishing together cannot both arm a timer.
        smoothingLock.lock();
        try {
            if (smoothingScheduled) {
                return;
            }
            smoothingScheduled = true;
            // libgdx Timer delays are in seconds, so the task fires about one second after the
            // mesh that armed it. Clearing the flag there lets the next mesh arm a new timer.
            Timer.schedule(new Timer.Task() {
                public void run() {
                    smoothingScheduled = false;
                    WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {
                        @Override
                        public void performWork() {
                        }
                    });
                }
            }, 1);
        } finally {
            smoothingLock.unlock();
        }
    }

    /**
     * The height map is indexed longitude first, so the two coordinates are passed in swapped
     * order.
     */
    @Override public double getHeight(double latitude, double longitude, boolean isSkirt) {
        // Raise the terrain slightly above the height map.
        return heightMap.getHeight(longitude, latitude) + 5;
    }
}
