/*
 * Keeps a lock-guarded index of terrain meshes through one eagerly created instance, which
 * registers itself with the Context as mesh collector and render listener. offerMesh copies vertex
 * positions and indices out of the libGDX mesh on the caller's thread, derives geodetic bounds
 * when none are given, and hands indexing to the background work queue. Indexing places a mesh
 * under an already indexed parent or keeps it as a root, then queues foreground work that opens or
 * extends a pending update area. beforeRender flushes settled areas to listeners, getMeshesForTile
 * walks the roots under the lock, and a disposed mesh removes itself through the background queue.
 */
package net.dorroria.map3d.terrain;

import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.utils.Timer;

import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.RenderListener;
import net.dorroria.map3d.core.DisposeListener;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.renderer.hlod.QuadTreeTile;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.util.lock.Lock;
import net.dorroria.map3d.util.lock.LockFactory;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

/**
 * Collects the terrain meshes that are offered, indexes them by id and parent id,
 * and notifies terrain listeners of an updated area once no new mesh has arrived
 * in that area for two seconds. Meshes are dropped from the index when disposed.
 */
public class IndexedMeshCollector extends AbstractTerrainUpdateProvider implements MeshCollector, RenderListener
{
    /**
     * Created when the class loads, so the constructor's Context registration happens then;
     * Context.getInstance() must already be usable at that point.
     */
    private static final IndexedMeshCollector inst = new IndexedMeshCollector();

    /**
     * Guards indexedMeshSet, indexedMeshMap and every childMeshes set; each access to them in this
     * class holds it.
     */
    private Lock meshLock = LockFactory.createLock();
    /**
     * Root meshes, those whose parent was not indexed when they were added; children are reachable
     * only through their parent's childMeshes.
     */
    private Set<IndexedMesh> indexedMeshSet = new HashSet<>();
    /**
     * Every indexed mesh by meshId, roots and children alike, used for parent lookups and removal.
     */
    private Map<String, IndexedMesh> indexedMeshMap = new HashMap<>();
    /**
     * Pending update areas, each waiting for beforeRender to send it.
     */
    private List<BoundsNotification> notifications = new LinkedList<>();
    
    static
    {
        // Starts the shared libGDX timer
        Timer.instance().start();
    }
    
    public static IndexedMeshCollector getInstance()
    {
        return inst;
    }
    
    private IndexedMeshCollector()
    {
        // In order to listen for the meshes that are offered
        Context.getInstance().addMeshCollector(this);
        // In order to send out pending terrain update notifications before rendering
        Context.getInstance().addRenderListener(this);
    }
    
    @Override
    public void offerMesh(Mesh mesh, Matrix4d transform, String meshId, String parentMeshId)
    {
        com.badlogic.gdx.graphics.Mesh _mesh = mesh.getInnerMesh();
        VertexAttribute positionAttribute = _mesh.getVertexAttribute(Usage.Position);
        
        // Meshes without a position attribute are ignored and never indexed.
        if (positionAttribute == null) return;
        
        GeodeticRectangle bounds = mesh.getBounds();
        // A null or identity transform is stored as null, and transformVal stays null so the
        // bounds loop skips the multiply.
        boolean isIdentity = transform == null || transform.equals(Matrix4d.IDENTITY);
        double[] transformVal = isIdentity ? null : transform.val;
        
        FloatBuffer verts = _mesh.getVerticesBuffer();
        // libGDX gives vertexSize and attribute offsets in bytes; dividing by 4 turns them into
        // float counts, e.g. position, normal and two texture coordinates make 32 bytes, a stride
        // of 8 floats.
        int vertexSize = _mesh.getVertexAttributes().vertexSize / 4;
        int numVertices = _mesh.getNumVertices();
        int offset = positionAttribute.offset / 4;
        int idx = offset;
        // Positions are kept untransformed, in mesh-local coordinates, as consecutive x, y, z
        // triples.
        double[] positions = new double[numVertices * 3];
        // Reused as the output of every toGeodetic2d call in the loop.
        Geodetic2d g2d = new Geodetic2d(0, 0);
        Ellipsoid globe = Context.getInstance().getGlobe();
        // Starting at the opposite extremes lets the first vertex set all four edges.
        double west = Double.MAX_VALUE;
        double south = Double.MAX_VALUE;
        double east = -Double.MAX_VALUE;
        double north = -Double.MAX_VALUE;
        
        int posIdx = 0;
        
        for (int i = 0; i < numVertices; i++)
        {
            double x = verts.get(idx);
            double y = verts.get(idx + 1);
            double z = verts.get(idx + 2);
            positions[posIdx++] = x;
            positions[posIdx++] = y;
            positions[posIdx++] = z;
            
            // Only if no bounds are specified, make note of these bounds
            if (bounds == null)
            {
                if (transformVal != null)
                {
                    // Applies the transform reading val column-major: 0, 4 and 8 form the first
                    // row, and 12, 13, 14 are the translation.
                    double _x = x * transformVal[0] + y * transformVal[4] + z * transformVal[8] + transformVal[12];
                    double _y = x * transformVal[1] + y * transformVal[5] + z * transformVal[9] + transformVal[13];
                    double _z = x * transformVal[2] + y * transformVal[6] + z * transformVal[10] + transformVal[14];
                    
                    x = _x;
                    y = _y;
                    z = _z;
                }
                
                globe.toGeodetic2d(x, y, z, g2d);

                if (g2d.latitude > north) north = g2d.latitude;
                if (g2d.latitude < south) south = g2d.latitude;
                if (g2d.longitude > east) east = g2d.longitude;
                if (g2d.longitude < west) west = g2d.longitude;
            }
            
            idx += vertexSize;
        }
        
        // Derived bounds are the minimum and maximum latitude and longitude over all transformed
        // vertices.
        if (bounds == null)
            bounds = new GeodeticRectangle(west, south, east, north);

        // Copies the indices into a fresh array sized by the wrapper's index count.
        short[] indices = new short[mesh.getNumIndices()];
        
        _mesh.getIndices(indices);
        
        // TODO: Normals here, rather than null.
        IndexedMesh imesh = new IndexedMesh(mesh, positions, null, indices, isIdentity ? null : transform, bounds, meshId, parentMeshId);
        
        // Indexing is deferred, so getMeshesForTile may not return a mesh right after offerMesh
        // returns, although the IndexedMesh and its dispose listener already exist.
        WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker()
        {
            @Override
            public void performWork()
            {
                // Add the mesh to the index under the lock
                meshLock.lock();
                
                try
                {
                    addMeshToIndex(imesh);
                }
                finally
                {
                    meshLock.unlock();
                }
            }
        });
    }
    
    /**
     * Runs only with meshLock held. A parent is found only if it was indexed earlier; otherwise
     * the mesh becomes a root and is not moved under that parent when it arrives later.
     */
    private void addMeshToIndex(IndexedMesh imesh)
    {
        IndexedMesh parent = null;
        
        if (imesh.parentMeshId != null)
            parent = indexedMeshMap.get(imesh.parentMeshId);
        
        if (parent != null)
        {
            Set<IndexedMesh> children = parent.childMeshes;

            if (children == null)
            {
                // Child sets are created with the first child.
                children =  new HashSet<>();
                parent.childMeshes = children;
            }

            children.add(imesh);
        }
        else
            indexedMeshSet.add(imesh);

        // A repeated meshId replaces only this map entry; the earlier mesh stays in its root or
        // child set.
        indexedMeshMap.put(imesh.meshId, imesh);
        
        // New mesh added, record its area so listeners are notified once the area settles
        WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new Worker()
        {
            @Override
            public void performWork()
            {
                boolean found = false;
                
                // Each pending area that fully contains the new bounds has its wait restarted; an
                // area that merely overlaps does not, so the mesh then opens an area of its own.
                for (BoundsNotification n : notifications)
                {
                    if (n.bounds.contains(imesh.bounds))
                    {
                        n.timestamp = System.currentTimeMillis();
                        found = true;
                    }
                }
                
                // If we didn't find an existing notification area covering this region
                // (which started during this block of time where we'd not notified),
                // add a new one
                if (!found)
                    notifications.add(new BoundsNotification(imesh.bounds));
            }
        });
    }
    
    /**
     * Returns a new list built under meshLock; it holds the indexed IndexedMesh objects
     * themselves.
     */
    Collection<IndexedMesh> getMeshesForTile(QuadTreeTile tile)
    {
        Collection<IndexedMesh> meshes = new LinkedList<>(); 
        
        meshLock.lock();
        
        try
        {
            // Recurses into the child meshes
            populateWithChildMeshes(tile, indexedMeshSet, meshes);
        }
        finally
        {
            meshLock.unlock();
        }
        
        return meshes;
    }
    
    private void populateWithChildMeshes(QuadTreeTile tile, Set<IndexedMesh> meshes, Collection<IndexedMesh> meshesToPopulate)
    {
        GeodeticRectangle tileRect = tile.getRectangle();
        // For coarser tiles, a parent mesh is used instead of its children once
        // more than this many child meshes are found. Zero means no limit.
        int threshold = 0;
        
        // Levels up to 13 use a threshold of 1, levels 14 to 16 use 4, and deeper levels 0. At
        // level 15 a parent whose descendants yield 5 meshes is used itself, while 3 meshes would
        // be used in its place.
        if (tile.getLevel() <= 13)
            threshold = 1;
        else if (tile.getLevel() <= 16)
            threshold = 4;

        for (IndexedMesh mesh : meshes)
        {
            if (mesh.bounds.intersects(tileRect))
            {
                if (mesh.childMeshes != null && !mesh.childMeshes.isEmpty())
                {
                    List<IndexedMesh> _meshesToPopulate = new LinkedList<>();
                    
                    // The count checked against threshold is what the recursion returned, leaves
                    // or substituted parents at any depth, not the direct children. If no child
                    // intersects the tile, the list is empty and the parent is left out too.
                    populateWithChildMeshes(tile, mesh.childMeshes, _meshesToPopulate);

                    // If too many child meshes were found
                    if (threshold > 0 && _meshesToPopulate.size() > threshold)
                    {
                        // Populate with the parents instead (i.e. this)
                        meshesToPopulate.add(mesh);
                    }
                    else
                        meshesToPopulate.addAll(_meshesToPopulate);
                }
                else
                    meshesToPopulate.add(mesh);
            }
        }
    }
    
    @Override
    public void beforeRender(SceneState sceneState)
    {
        // Called before each render; sent areas are removed through the iterator, and the rest
        // wait for a later frame.
        if (!notifications.isEmpty())
        {
            long curTime = System.currentTimeMillis();
            Iterator<BoundsNotification> it = notifications.iterator();
            
            while (it.hasNext())
            {
                BoundsNotification n = it.next();
                
                // Strictly more than 2000 ms since the last refresh, so an area that keeps
                // receiving contained meshes is held back until they stop.
                if (curTime - n.timestamp > 2000)
                {
                    notifyListeners(n.bounds);
                    it.remove();
                }
            }
        }
    }

    @Override
    public void afterRender(SceneState sceneState) 
    {
        
    }
    
    /**
     * Record for one indexed mesh; as an inner class, its dispose worker uses the collector's lock
     * and maps.
     */
    public class IndexedMesh implements DisposeListener
    {
        private Mesh mesh;
        /**
         * Flat x, y, z triples in mesh-local coordinates; transform, when set, maps them into the
         * frame the bounds were derived in.
         */
        private double[] positions;
        /**
         * offerMesh always passes null here.
         */
        private double[] normals;
        private short[] indices;
        private GeodeticRectangle bounds;
        /**
         * Null when offerMesh saw a null or identity transform.
         */
        private Matrix4d transform;
        /**
         * Null until the first child is indexed; guarded by meshLock.
         */
        private Set<IndexedMesh> childMeshes;
        private String meshId;
        private String parentMeshId;
        
        private IndexedMesh(Mesh mesh, double[] positions, double[] normals, short[] indices, 
                            Matrix4d transform, GeodeticRectangle bounds, String meshId, 
                            String parentMeshId)
        {
            this.mesh = mesh;
            this.positions = positions;
            this.normals = normals;
            this.indices = indices;
            this.transform = transform;
            this.bounds = bounds;
            this.meshId = meshId;
            this.parentMeshId = parentMeshId;
            
            // Dispose listener so that once the mesh is disposed, we update the cache
            // of meshes
            mesh.addDisposeListener(this);
        }
        
        public Mesh getMesh() { return mesh; }
        public double[] getPositions() { return positions; }
        public double[] getNormals() { return normals; }
        public short[] getIndices() { return indices; }
        public GeodeticRectangle getBounds() { return bounds; }
        public Matrix4d getTransform() { return transform; }
        
        @Override
        public void isDisposed(Object obj)
        {
            // Reacts only to the mesh this record wraps, compared by identity.
            if (obj == mesh)
            {
                WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker()
                {
                    @Override
                    public void performWork()
                    {
                        // Queued on the same work queue as the adding, so it runs after it
                        meshLock.lock();
                        
                        try
                        {
                            // Removes the record from the map, from its parent's child set if the
                            // parent is still indexed, and from the root set; removing what a set
                            // lacks does nothing, so roots and children share this path.
                            indexedMeshMap.remove(meshId);

                            if (parentMeshId != null)
                            {
                                IndexedMesh parent = indexedMeshMap.get(parentMeshId);

                                if (parent != null && parent.childMeshes != null)
                                    parent.childMeshes.remove(IndexedMesh.this);
                            }
                            
                            indexedMeshSet.remove(IndexedMesh.this);
                        }
                        finally
                        {
                            meshLock.unlock();
                        }
                    }
                });
            }
        }
    }
    
    private class BoundsNotification
    {
        private GeodeticRectangle bounds;
        /**
         * Set at creation and reset whenever a contained mesh arrives; beforeRender measures the
         * wait from it.
         */
        private long timestamp;
        
        private BoundsNotification(GeodeticRectangle bounds)
        {
            this.bounds = bounds;
            timestamp = System.currentTimeMillis();
        }
    }
    
    /**
     * Empties the index and pending areas under meshLock. Indexing work already queued still runs
     * afterwards and adds its meshes, and dispose listeners stay registered on the meshes.
     */
    public void clear()
    {
        try
        {
            meshLock.lock();
            
            indexedMeshMap.clear();
            indexedMeshSet.clear();
            notifications.clear();
        }
        finally
        {
            meshLock.unlock();
        }
    }
}
