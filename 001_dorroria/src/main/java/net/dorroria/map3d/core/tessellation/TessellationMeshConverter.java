/*
 * Turns a TessellatedMesh into an interleaved float vertex buffer and a Mesh. init scans the
 * vertex attributes once, recording which slot holds each usage and how many floats each vertex
 * needs, and asks the tessellated mesh to allocate the matching lists. prepareVertices builds the
 * buffer on a background work queue and caches it. generateMesh builds the buffer synchronously if
 * it is not cached, uploads it with the written indices, then clears the cache so the next mesh is
 * rebuilt from current data.
 */
package net.dorroria.map3d.core.tessellation;

import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.math.Vector3;

import java.util.List;

import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Vector2d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

class TessellationMeshConverter {

    private static final Logger LOG = LoggerFactory.getLogger(TessellationMeshConverter.class);

    private TessellatedMesh tMesh;
    private VertexAttribute[] attributes;

    private int numVertices;
    private int numTriangles;

    /**
     * Attribute slots per usage, -1 when absent; a second Position attribute goes in posIdx2 and
     * switches positions to a two-float split.
     */
    private int posIdx = -1;
    private int posIdx2 = -1;
    private int normIdx = -1;
    private int texIdx = -1;
    /**
     * Floats per vertex, the sum of numComponents over the recognised attributes.
     */
    private int vertexSize = 0;

    private float[] vertices;
    /**
     * Keeps prepareVertices from queuing a second build while one is pending.
     */
    private boolean isPreparingVertices;

    TessellationMeshConverter(TessellatedMesh tMesh, int numVertices, int numTriangles, final VertexAttribute... attributes) {
        this.tMesh = tMesh;
        this.numVertices = numVertices;
        this.numTriangles = numTriangles;
        this.attributes = attributes;
    }

    void setAttributes(final VertexAttribute... attributes) {
        this.attributes = attributes;
        init();
    }

    void init() {
        posIdx = -1;
        posIdx2 = -1;
        normIdx = -1;
        texIdx = -1;
        vertexSize = 0;
        isPreparingVertices = false;
        vertices = null;
        // Requires non-null attributes; the constructor skips init when they are null.
        for (int i = 0; i < attributes.length; i++) {
            final VertexAttribute attribute = attributes[i];
            if (attribute.usage == Usage.Position) {
                if (posIdx < 0) {
                    tMesh.initPositions(numVertices);
                    tMesh.initIndices(numTriangles * 3);
                    posIdx = i;
                } else {
                    // Each further Position attribute overwrites this slot, so only the last one
                    // is used.
                    posIdx2 = i;
                }
            } else if (attribute.usage == Usage.Normal) {
                tMesh.initNormals(numVertices);
                normIdx = i;
            } else if (attribute.usage == Usage.TextureCoordinates) {
                texIdx = i;
            } else {
                LOG.error("Vertex attribute " + attribute.alias + " is invalid for this tessellation implementation");
                // Stops here, so attributes after an unsupported one get no slot and are left out
                // of vertexSize.
                return;
            }
            vertexSize += attribute.numComponents;
        }
    }

    void resetVertices() {
        vertices = null;
    }

    boolean verticesPrepared() {
        return vertices != null;
    }

    boolean prepareVertices() {
        if (vertices == null && !isPreparingVertices) {
            isPreparingVertices = true;
            WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {
                @Override
                public void performWork() {
                    try {
                        prepareVerticesSynchronous();
                    } finally {
                        isPreparingVertices = false;
                    }

                }
            });
        }
        return vertices != null;
    }

    private void prepareVerticesSynchronous() {
        List<Vector2d> textureCoordinates = tMesh.getTextureCoordinates();
        // Leaves vertices null when texture coordinates are requested but absent.
        if (texIdx > -1 && textureCoordinates == null) {
            return;
        }
        // The buffer is built in a local array and stored in the field only at the end, so
        // verticesPrepared stays false until every vertex is written.
        float[] vertices = new float[tMesh.getNumPositions() * vertexSize];
        for (int i = 0; i < tMesh.getNumPositions(); i++) {
            Vector3d pos = tMesh.getPosition(i);
            Vector3 posHigh = null;
            Vector3 posLow = null;
            if (posIdx2 > -1) {
                // Element 0 of each pair fills the first Position slot and element 1 the second;
                // without a second slot, positions are simply cast to float.
                float[] fx = MathUtilsD.doubleToTwoFloats(pos.x);
                float[] fy = MathUtilsD.doubleToTwoFloats(pos.y);
                float[] fz = MathUtilsD.doubleToTwoFloats(pos.z);
                posHigh = new Vector3(fx[0], fy[0], fz[0]);
                posLow = new Vector3(fx[1], fy[1], fz[1]);
            }
            int vIdx = i * vertexSize;
            // Writes in attribute order: three floats for a position or normal slot and two for
            // texture coordinates, so numComponents must match those counts. Example: Position,
            // Normal and TextureCoordinates give vertexSize 8, and vertex 2 starts at float 16.
            for (int j = 0; j < attributes.length; j++) {
                if (posIdx == j) {
                    if (posIdx2 < 0) {
                        vertices[vIdx++] = (float) pos.x;
                        vertices[vIdx++] = (float) pos.y;
                        vertices[vIdx++] = (float) pos.z;
                    } else {
                        vertices[vIdx++] = posHigh.x;
                        vertices[vIdx++] = posHigh.y;
                        vertices[vIdx++] = posHigh.z;
                    }
                } else if (posIdx2 == j) {
                    vertices[vIdx++] = posLow.x;
                    vertices[vIdx++] = posLow.y;
                    vertices[vIdx++] = posLow.z;
                } else if (normIdx == j) {
                    Vector3d n = tMesh.getNormal(i);
                    vertices[vIdx++] = (float) n.x;
                    vertices[vIdx++] = (float) n.y;
                    vertices[vIdx++] = (float) n.z;
                } else if (texIdx == j) {
                    Vector2d t = textureCoordinates.get(i);
                    vertices[vIdx++] = (float) t.x;
                    vertices[vIdx++] = (float) t.y;
                }
            }
        }
        this.vertices = vertices;
    }

    Mesh generateMesh() {
        Mesh mesh = new Mesh(true, tMesh.getNumPositions(), tMesh.getIndexCount(), attributes);
        if (vertices == null) {
            prepareVerticesSynchronous();
        }
        mesh.setVertices(vertices);
        mesh.setIndices(tMesh.getIndices(), 0, tMesh.getIndexCount());
        if (tMesh.getHeightExaggeration() != null) {
            mesh.setHeightExaggeration(tMesh.getHeightExaggeration());
        }
        // Drops the cached buffer so a later prepareVertices or generateMesh rebuilds it from the
        // mesh's current data.
        resetVertices();
        return mesh;
    }
}
