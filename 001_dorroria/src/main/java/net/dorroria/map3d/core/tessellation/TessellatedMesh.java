/*
 * Holds a reusable buffer of preallocated position, normal and texture-coordinate vectors plus a
 * short index array, which a tessellator fills through write cursors and hands to
 * TessellationMeshConverter to build the final Mesh. The attribute list passed at construction or
 * to init drives allocation: the converter calls back into initPositions, initNormals and
 * initIndices for the attributes present. Reuse through a scratch pool needs init before each
 * fill, because dispose only returns the instance and does not rewind the cursors.
 */
package net.dorroria.map3d.core.tessellation;

import com.badlogic.gdx.graphics.VertexAttribute;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.map3d.core.Disposable;
import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.math.vectors.Vector2d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.util.ScratchPool;

/**
 * Model of a low level tessellation mesh
 * 
 * when managed by a scratch pool, an instance of {@link TessellatedMesh} can be used as temporary buffer, borrowed
 * from the scratch pool and returned to it again via the {@link #dispose()} method. {@link TessellatedMesh} implements
 * {@link Disposable} for this purpose.
 * 
 * it can also be used to allocate a vertex and index buffer for a tessellation the implementation simply needs to
 * instantiate the {@link TessellatedMesh} and set the positions, normals, texture coordinates and triangle indices.
 * 
 * Ownership of the {@link TessellatedMesh} instance after generating the final mesh and returning it should drop to the
 * implementation, which simply needs to dispose of it or let it get collected again.
 */
public class TessellatedMesh implements Disposable {

    /**
     * Allocated once with a fixed count of vector objects that the add methods overwrite in place,
     * so the list size is the capacity, not the number written.
     */
    private List<Vector3d> positions;
    private List<Vector3d> normals;
    private List<Vector2d> textureCoordinates;
    /**
     * Write cursors for the add methods; only init rewinds them.
     */
    private int posIdx;
    private int normalIdx;
    private int uvIdx;
    private short[] indices;
    /**
     * Number of index slots written so far; generateMesh copies only this many.
     */
    private int idxCount = 0;

    /**
     * Null means no exaggeration; the converter forwards it to the Mesh only when it is set.
     */
    private Float heightExaggeration;

    private TessellationMeshConverter converter;

    private ScratchPool<TessellatedMesh> scratchPool;

    /**
     * Without attributes nothing is allocated, so init must be called with attributes before any
     * add method.
     */
    public TessellatedMesh(int numTriangles, int numVertices) {
        this(numTriangles, numVertices, (VertexAttribute[]) null);
    }

    public TessellatedMesh(int numTriangles, int numVertices, final VertexAttribute... attributes) {
        converter = new TessellationMeshConverter(this, numVertices, numTriangles, attributes);
        if (attributes != null) {
            converter.init();
        }
    }

    public void init(final VertexAttribute... attributes) {
        this.posIdx = 0;
        this.normalIdx = 0;
        this.uvIdx = 0;
        this.idxCount = 0;
        converter.setAttributes(attributes);
    }

    /**
     * Allocates only on the first call, so later calls with another count keep the first size.
     * Texture coordinates are allocated here alongside positions.
     */
    public void initPositions(int numVertices) {
        if (positions == null) {
            positions = new ArrayList<>(numVertices);
            textureCoordinates = new ArrayList<>(numVertices);
            for (int i = 0; i < numVertices; i++) {
                positions.add(new Vector3d());
                textureCoordinates.add(new Vector2d());
            }
        }
    }

    public void initNormals(int numVertices) {
        if (normals == null) {
            normals = new ArrayList<>(numVertices);
            for (int i = 0; i < numVertices; i++) {
                normals.add(new Vector3d());
            }
        }
    }

    public void initIndices(int numIndices) {
        if (indices == null) {
            indices = new short[numIndices];
        }
    }

    public boolean hasPositions() {
        return positions != null;
    }

    public Vector3d getPosition(int index) {
        return positions.get(index);
    }

    public List<Vector3d> getPositions() {
        return positions;
    }

    /**
     * Copies into the next preallocated vector; writing past the preallocated count throws from
     * List.get.
     */
    public void addPosition(Vector3d v3d) {
        positions.get(posIdx++).set(v3d);
    }

    /**
     * Returns the preallocated count rather than the number added, and the converter emits a
     * vertex for each.
     */
    public int getNumPositions() {
        return positions.size();
    }

    public Vector3d getNormal(int index) {
        return normals.get(index);
    }

    public List<Vector3d> getNormals() {
        return normals;
    }

    public boolean hasNormals() {
        return normals != null;
    }

    public void addNormal(Vector3d v3d) {
        normals.get(normalIdx++).set(v3d);
    }

    public Vector2d getTextureCoordinate(int index) {
        return textureCoordinates == null ? null : textureCoordinates.get(index);
    }

    public List<Vector2d> getTextureCoordinates() {
        return textureCoordinates;
    }

    public void addTextureCoordinate(Vector2d textureCoordinate) {
        textureCoordinates.get(uvIdx++).set(textureCoordinate);
    }

    public void addTriangle(int a, int b, int c) {
        // Casting to short keeps only the low 16 bits, so vertex indices must fit in a short.
        indices[idxCount++] = (short) a;
        indices[idxCount++] = (short) b;
        indices[idxCount++] = (short) c;
    }

    public void addTriangle(short a, short b, short c) {
        indices[idxCount++] = a;
        indices[idxCount++] = b;
        indices[idxCount++] = c;
    }

    /**
     * Reads only the first three elements of the array.
     */
    public void addTriangle(short[] triangle) {
        indices[idxCount++] = triangle[0];
        indices[idxCount++] = triangle[1];
        indices[idxCount++] = triangle[2];
    }

    public short[] getIndices() {
        return indices;
    }

    public void setIndices(short[] indices) {
        this.indices = indices;
    }

    public int getIndexCount() {
        return idxCount;
    }

    /**
     * Pairs with setIndices when an index array filled elsewhere is supplied, and sets how many
     * entries generateMesh uploads.
     */
    public void setIndexCount(int idxCount) {
        this.idxCount = idxCount;
    }

    public void resetVertices() {
        converter.resetVertices();
    }

    public boolean verticesPrepared() {
        return converter.verticesPrepared();
    }

    /**
     * Queues vertex building in the background and reports whether the buffer is ready now; poll
     * until it returns true, or let generateMesh build the buffer synchronously.
     */
    public boolean prepareVertices() {
        return converter.prepareVertices();
    }

    public Mesh generateMesh() {
        return converter.generateMesh();
    }

    public void setScratchPool(ScratchPool<TessellatedMesh> scratchPool) {
        this.scratchPool = scratchPool;
    }

    public Float getHeightExaggeration() {
        return heightExaggeration;
    }

    public void setHeightExaggeration(Float heightExaggeration) {
        this.heightExaggeration = heightExaggeration;
    }

    /**
     * Without a pool this does nothing, and the instance is left for garbage collection.
     */
    @Override
    public void dispose() {
        if (scratchPool != null) {
            scratchPool.release(this);
        }
    }

    @Override
    public String toString() {
        return "Positions : " + positions + " Texture Coordinates : " + textureCoordinates;
    }

    public void printStats() {
        // Starts at -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive value;
        // with no positions the extremes stay at these sentinels.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;

        for (Vector3d position : positions) {
            if (position.x < minX) {
                minX = position.x;
            }
            if (position.y < minY) {
                minY = position.y;
            }
            if (position.z < minZ) {
                minZ = position.z;
            }

            if (position.x > maxX) {
                maxX = position.x;
            }
            if (position.y > maxY) {
                maxY = position.y;
            }
            if (position.z > maxZ) {
                maxZ = position.z;
            }

        }

        System.out.println("Mesh Stats :"
                + " Min X : " + minX + " Max X : " + maxX
                + " Min Y : " + minY + " Max Y : " + maxY
                + " Min Z : " + minZ + " Max Z : " + maxZ);
    }
}
