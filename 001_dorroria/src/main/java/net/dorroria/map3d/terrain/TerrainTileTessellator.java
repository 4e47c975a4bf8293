/*
 * Builds a quadtree tile's mesh from the indexed meshes the shared collector has gathered for that
 * tile, and hands the tile to the fallback tessellator when there are none. compute walks each
 * mesh's triangles, transforms each corner and converts it to longitude and latitude on the
 * context globe. It keeps a triangle when at least one corner lies inside the tile rectangle or
 * was already emitted. Kept corners are deduplicated within each source mesh, given texture
 * coordinates normalised to the tile rectangle, and copied into a TessellatedMesh. Listener
 * registration and clearing are passed straight through to the same collector.
 */
package net.dorroria.map3d.terrain;

import com.badlogic.gdx.graphics.VertexAttribute;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.context.layers.ElevationProvider;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.vectors.Vector2d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.core.tessellation.TessellatedMesh;
import net.dorroria.map3d.renderer.hlod.QuadTreeTile;
import net.dorroria.map3d.renderer.hlod.tessellation.TileTessellator;

public class TerrainTileTessellator implements TileTessellator, ProvidesTerrainUpdates {
    /**
     * Source of per-tile meshes; the same instance also receives the listener and clear calls
     * below.
     */
    private IndexedMeshCollector meshCollector;
    private TileTessellator fallbackTessellator;

    public TerrainTileTessellator(TileTessellator fallbackTessellator) {
        this.fallbackTessellator = fallbackTessellator;
        meshCollector = IndexedMeshCollector.getInstance();
    }

    public TileTessellator getFallbackTessellator() {
        return fallbackTessellator;
    }

    @Override
    public TessellatedMesh compute(QuadTreeTile tile, VertexAttribute... attributes) {

        // Null and empty both mean there is no terrain for this tile, so the whole tile is built
        // by the fallback instead.
        Collection<IndexedMeshCollector.IndexedMesh> meshes = meshCollector.getMeshesForTile(tile);
        
        if (meshes == null || meshes.isEmpty()) {
            return fallbackTessellator.compute(tile, attributes);
        }

        GeodeticRectangle tileRect = tile.getRectangle();
        // These scale texture coordinates so the west and south edges map to 0 and the east and
        // north edges map to 1.
        double tileWidth = tileRect.getWidth();
        double tileHeight = tileRect.getHeight();
        
        List<Vector3d> positions = new LinkedList<>();
        List<Vector2d> textureCoords = new LinkedList<>();
        List<Short> indices = new LinkedList<>();
        int triangleCount = 0;

        Ellipsoid globe = Context.getInstance().getGlobe();
        Geodetic2d g2d = new Geodetic2d(0, 0);
        
        // Maps a vertex index in the current source mesh to its index in the output lists, so a
        // vertex shared by several kept triangles is emitted once.
        Map<Short, Short> indexMap = new HashMap<>();
        // Scratch slots, one per triangle corner, reused for every triangle; kept values are
        // copied out before the next triangle overwrites them.
        Vector3d tmpPositions[] = {new Vector3d(), new Vector3d(), new Vector3d() };
        Vector2d tmpTexCoords[] = {new Vector2d(), new Vector2d(), new Vector2d() };
        short tmpIndices[] = new short[3];
        Vector3d scratch = new Vector3d();
        double[] x = new double[3];
        double[] y = new double[3];
        double[] z = new double[3];
        float heightExaggeration = 1;
        
        for (IndexedMeshCollector.IndexedMesh imesh : meshes) {
            // Source indices are local to each mesh's positions array, so the map is reset per
            // mesh; otherwise an index from one mesh would resolve to another mesh's vertex.
            indexMap.clear();
            double[] positionsArray = imesh.getPositions();
            Matrix4d transform = imesh.getTransform();
            short[] indicesArray = imesh.getIndices();
            
            for (int i = 0; i < indicesArray.length; i += 3) {
                boolean valid = false;
                
                // A value of -1 marks a corner not yet emitted; the emit loop uses the sign to
                // choose between reusing an index and adding a new vertex.
                tmpIndices[0] = -1;
                tmpIndices[1] = -1;
                tmpIndices[2] = -1;
                
                for (int j = 0; j < 3; j++) {
                    short idx = indicesArray[i + j];
                    Short p = indexMap.get(idx);
                    
                    // A corner already emitted makes the triangle valid even if none of its new
                    // corners is inside the tile, so triangles sharing a kept vertex are also
                    // kept.
                    if (p != null) {
                        tmpIndices[j] = p;
                        valid = true;
                    } else {                        
                        // Positions are packed as x, y, z triples, so source index 5 reads
                        // elements 15, 16 and 17.
                        int posIdx = idx * 3;
                        x[j] = positionsArray[posIdx];
                        y[j] = positionsArray[posIdx + 1];
                        z[j] = positionsArray[posIdx + 2];

                        Vector3d v = tmpPositions[j];
                        v.set(x[j], y[j], z[j]);
                        // With a transform, the output positions are the transformed coordinates
                        // rather than the stored ones.
                        if (transform != null) {
                            v.mul(transform);
                        }
                        
                        globe.toGeodetic2d(v.x, v.y, v.z, g2d, scratch);
                        // One corner inside the tile is enough to keep the whole triangle, so kept
                        // geometry can reach past the tile edges.
                        if (tileRect.contains(g2d)) {
                            valid = true;
                        }

                        Vector2d texCoord = tmpTexCoords[j];
                        // Example: west 10, width 2 and longitude 11 give 0.5; corners outside the
                        // tile get values below 0 or above 1.
                        texCoord.x = (g2d.longitude - tileRect.west) / tileWidth;
                        texCoord.y = (g2d.latitude - tileRect.south) / tileHeight;
                    }
                }

                if (valid) {
                    for (int j = 0; j < 3; j++) {
                        if (tmpIndices[j] >= 0) {
                            indices.add(tmpIndices[j]);
                        } else {
                            // Copies are needed because the scratch vectors are overwritten by the
                            // next triangle.
                            positions.add(new Vector3d(tmpPositions[j]));
                            textureCoords.add(new Vector2d(tmpTexCoords[j]));
                            // The new vertex is the last list entry, so its index is size minus
                            // one; the first vertex gets 0.
                            short p = (short) (positions.size() - 1);
                            indices.add(p);
                            indexMap.put(indicesArray[i + j], p);
                        }
                    }
                    triangleCount++;
                }
            }
        }
        
        // Positions and texture coordinates are added in the same order, so entry k of each list
        // describes vertex k.
        TessellatedMesh tMesh = new TessellatedMesh(triangleCount, positions.size(), attributes);
        tMesh.setHeightExaggeration(heightExaggeration);
        
        for (Vector3d position : positions) {
            tMesh.addPosition(position);
        }
        
        for (Vector2d texCoord : textureCoords) {
            tMesh.addTextureCoordinate(texCoord);
        }
        
        Short indicesArray[] = indices.toArray(new Short[0]);
        // Each kept triangle adds exactly three indices, so the list splits cleanly into
        // triangles.
        for (int i = 0; i < indicesArray.length; i += 3) {
            tMesh.addTriangle(indicesArray[i], indicesArray[i + 1], indicesArray[i + 2]);
        }

        return tMesh;
    }
    
    @Override 
    public void registerTerrainListener(TerrainListener listener) {
        meshCollector.registerTerrainListener(listener);
    }

    @Override 
    public void unregisterTerrainListener(TerrainListener listener) {
        meshCollector.unregisterTerrainListener(listener);
    }
    
    public void clear() {
        meshCollector.clear();
    }

    @Override
    public double getMaxHeight(QuadTreeTile tile) {
        return 0;
    }

    @Override
    public void updateElevationProviders(List<ElevationProvider> elevationProviders) {

    }

    @Override
    public void removeElevationProviders(List<ElevationProvider> elevationProviders) {

    }

    @Override
    public double getElevation(Geodetic2d vector, ImageTileProvider imageTileProvider) {
        return 0;
    }
}
