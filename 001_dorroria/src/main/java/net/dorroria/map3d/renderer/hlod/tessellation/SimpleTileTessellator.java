package net.dorroria.map3d.renderer.hlod.tessellation;

import com.badlogic.gdx.graphics.VertexAttribute;

import java.util.List;

import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.context.layers.ElevationProvider;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Vector2d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.core.tessellation.TessellatedMesh;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.renderer.hlod.QuadTreeTile;
import net.dorroria.map3d.renderer.hlod.tilingsystems.GeographicTilingSystem;
import net.dorroria.map3d.renderer.hlod.tilingsystems.TilingSystem;
import net.dorroria.map3d.terrain.TerrainHeightProvider;

/**
 * This implementation of the TileTessellator interface computes a regular grid
 * mesh over a tile's geodetic rectangle, with two triangles per grid cell and
 * optional skirts along the edges.
 */
public class SimpleTileTessellator implements TileTessellator {

    private static final Logger LOG = LoggerFactory.getLogger(SimpleTileTessellator.class);

    /**
     * The vertex count along the x-axis.
     */
    private int xResolution;

    /**
     * The vertex count along the y-axis.
     */
    private int yResolution;

    /**
     * The optional terrain height provider, used to calculate the height of
     * each tessellated vertex.
     */
    private TerrainHeightProvider terrainHeightProvider;

    /**
     * True by default; this flag determines if geometry skirts should be added
     * to the mesh.
     */
    private boolean addSkirts = true;
    
    /**
     * Resolutions are vertex counts, so each side has resolution - 1 cells.
     */
    public SimpleTileTessellator(int xResolution, int yResolution) {
        this.xResolution = xResolution;
        this.yResolution = yResolution;
    }
    
    /**
     * An extended tessellated maker that can change whether it automatically adds
     * additional vertices to avoid seams between adjacent tiles.
     * 
     * @param xResolution the number of vertices along the width of the mesh
     * @param yResolution the number of vertices along the height of the mesh
     * @param addSkirts whether to add vertices that overlap neighbouring meshes 
     */
    public SimpleTileTessellator(int xResolution, int yResolution, boolean addSkirts) {
        this.xResolution = xResolution;
        this.yResolution = yResolution;
        this.addSkirts = addSkirts;
    }

    /**
     * If there is no terrain height provider set, the tessellated triangles
     * will lie on the ellipsoid surface. With a terrain height provider, the
     * vertex heights will be taken from the provider.
     * @param terrainHeightProvider
     *            The optional terrain height provider.
     */
    public void setTerrainHeightProvider(
            TerrainHeightProvider terrainHeightProvider) {
        this.terrainHeightProvider = terrainHeightProvider;
    }

    /**
     * Compute tessellated mesh for the given tile and the preferred vertex
     * attributes.
     * @param tile
     *            The tile.
     * @param tMesh
     *            An optional saved tessellated mesh, if the state has not
     *            changed.
     * @param attributes
     *            The preferred set of vertex attributes.
     * @return The tessellated mesh with at least position vertex attribute. If
     *         this tessellator supports texture coordinates, those are also
     *         included.
     */
    public TessellatedMesh compute(QuadTreeTile tile, TessellatedMesh tMesh,
            final VertexAttribute... attributes) {
        // Calculate the number of partitions (cells) along each edge.
        final int xPartitions = this.xResolution - 1;
        final int yPartitions = this.yResolution - 1;
        
        // Calculate whether we should add skirts and the row/column of
        // extra indexes, if so
        final boolean addSkirts = this.addSkirts && tMesh == null && terrainHeightProvider != null;
        // One extra row and column on each side.
        final int skirtLength = addSkirts ? 2 : 0;
        
        // If a mesh isn't provided, allocate a new mesh.
        if (tMesh == null) {
            // With 3x3 resolution and skirts there are 5*5 = 25 vertices and 4*4*6 = 96 indices.
            // Without skirts there are 9 vertices and 24 indices.
            final int numVertices = (xResolution + skirtLength) * (yResolution + skirtLength);
            final int numIndices = (xPartitions + skirtLength)
                    * (yPartitions + skirtLength) * 6;
            // The first argument is the triangle count, three indices each.
            tMesh = new TessellatedMesh(numIndices / 3, numVertices, attributes);
        }

        // Currently, we need to at minimum have a position.
        if (!tMesh.hasPositions()) {
            LOG.error("Tessellated mesh must contain position.");
            return null;
        }

        // Bounds of the tile used for creating the tessellated vertices.
        GeodeticRectangle rectangle = tile.getRectangle();
        final Geodetic2d southwest = rectangle.getSouthwest();
        final Geodetic2d northeast = rectangle.getNortheast();
        final Geodetic2d toNortheast = new Geodetic2d(
            northeast.getLatitude() - southwest.getLatitude(),
            northeast.getLongitude() - southwest.getLongitude());
        final Ellipsoid ellipsoid = tile.getEllipsoid();
        
        // Geographic texture-coordinate calculations will use these
        // variables as the bounding box.
        double west = southwest.longitude;
        double east = northeast.longitude;
        double north = northeast.latitude;
        double south = southwest.latitude;
        
        TilingSystem tilingSystem = tile.getImageProviderTilingSystem();
        
        // Cache a couple of calculations we will re-use.
        final boolean isGeographic = tilingSystem instanceof GeographicTilingSystem;
        double nativeWest = 0.0;
        double nativeEast = 0.0;
        double nativeNorth = 0.0;
        double nativeSouth = 0.0;
        
        // Non-geographic tiling systems need the tile bounds in native units for u,v. They are
        // computed once per tile.
        if (!isGeographic) {                            
            GeodeticRectangle nativeRect = tilingSystem.rectToNativeRect(rectangle);
            nativeWest = nativeRect.west;
            nativeEast = nativeRect.east;
            nativeNorth = nativeRect.north;
            nativeSouth = nativeRect.south;
        }

        // Reusable points for 2d and 3d coordinates.
        Vector2d v2d = Vector2d.getPooledInstance();
        Vector3d v3d = Vector3d.getPooledInstance();
        
        final int startY = addSkirts ? -1 : 0;
        final int startX = addSkirts ? -1 : 0;
        final int endY = addSkirts ? yPartitions + 1 : yPartitions;
        // Skirts extend the loops from -1 to partitions + 1. The clamp bounds on deltaY and deltaX
        // use integer division: for 2 partitions, -7/8 is 0 and 9/8 is 1. Skirt vertices therefore
        // repeat the edge coordinates.
        final int endX = addSkirts ? xPartitions + 1 : xPartitions;

        // Loop across the cartesian space from the south to the north, and the
        // west to the east edges of the tile.
        for (int y = startY; y <= endY; y++) {
            // Normalized distance to the north for this current partition.
            double deltaY = addSkirts ? MathUtilsD.clamp( y / (double) yPartitions, (-4*yPartitions+1) / (4*yPartitions), (4*yPartitions+1) / (4*yPartitions) ) :  y / (double) yPartitions;     
            // Latitudinal distance.
            final double curY = southwest.latitude + deltaY * toNortheast.latitude;

            for (int x = startX; x <= endX; x++) {
                // Normalized distance to the east for this current partition.
                double deltaX = addSkirts ? MathUtilsD.clamp( x / (double) xPartitions, (-4*xPartitions+1) / (4*xPartitions), (4*xPartitions+1) / (4*xPartitions) ) : x / (double) xPartitions;            
                // Longitudinal distance.
                final double curX = southwest.longitude + deltaX * toNortheast.longitude;
                // Height above the ellipsoid surface; skirt vertices stay at 0.
                double height = 0.0;

                if (this.terrainHeightProvider != null) {
                    // Vertices outside the grid are the skirts. Height 0 puts them on the
                    // ellipsoid surface, below the terrain edge.
                    if (y > yPartitions || x > xPartitions || y < 0 || x < 0)
                        height = 0.0;
                    else                    
                        height = this.terrainHeightProvider.getHeight(curY, curX, false);
                }

                // Geographic 3d position.
                Geodetic3d g3d = new Geodetic3d(curY, curX, height);
                // Geodetic position converted into cartesian space.
                tMesh.addPosition(ellipsoid.toVector3d(g3d, v3d));

                // u and v are clamped to [0, 1], so skirt vertices reuse the edge texels.
                if (isGeographic) {
                    // If the projection is geographic, then the tile is already
                    // in u,v space.
                    double u = MathUtilsD.clamp((curX - west) / (east - west), 0.0, 1.0);
                    double v = MathUtilsD.clamp((curY - south) / (north - south), 0.0, 1.0);

                    tMesh.addTextureCoordinate(v2d.set(u, v));
                } else {
                    // If it is not geographic, we need to project it into its
                    // native space and again into u,v space.
                    Vector3d projectedV3d = tilingSystem.getProjection().project(g3d);                  
                    double projectedX = projectedV3d.x;
                    double projectedY = projectedV3d.y;
                    
                    double u = MathUtilsD.clamp((projectedX - nativeWest) / (nativeEast - nativeWest), 0.0, 1.0);
                    double v = MathUtilsD.clamp((projectedY - nativeSouth) / (nativeNorth - nativeSouth), 0.0, 1.0);

                    tMesh.addTextureCoordinate(v2d.set(u, v));
                }
            }
        }

        // Pooled vectors are returned once every vertex has been written.
        v2d.dispose();
        v3d.dispose();

        // Set up triangles - two per partition.
        
        // Index delta for a single row of vertices. This allows us to
        // calculate the triangular mesh from a row-major stream of positions.
        final short rowDelta = (short) (xPartitions + (skirtLength + 1));
        // rowDelta is the vertex count of one row. For 3x3 without skirts it is 3, and the first
        // cell gives triangles (0,1,4) and (0,4,3). Indices are shorts, so the vertex count must
        // stay within the short range.
        short i = 0;

        // Each side has partitions + skirtLength cells.
        for (int y = 0; y <= yPartitions + (skirtLength-1); y++) {
            for (int x = 0; x <= xPartitions + (skirtLength-1); x++) {
                tMesh.addTriangle(i, (short) (i + 1), (short) (rowDelta + (i + 1)));
                tMesh.addTriangle(i, (short) (rowDelta + (i + 1)), (short) (rowDelta + i));
                i++;
            }

            // The last vertex of a row starts no cell, so it is skipped.
            i++;
        }

        return tMesh;
    }

    @Override
    public TessellatedMesh compute(QuadTreeTile tile,
            final VertexAttribute... attributes) {
        // Passing no mesh always allocates a new one, which is the only case where skirts can be
        // added.
        return compute(tile, null, attributes);
    }

    @Override
    public double getMaxHeight(QuadTreeTile tile) {
        // This always returns 0, even when a terrain height provider is set.
        return 0;
    }

    /**
     * Elevation providers are ignored here; heights come only from the terrain height provider.
     */
    @Override
    public void updateElevationProviders(
            List<ElevationProvider> elevationProviders) {

    }

    @Override
    public void removeElevationProviders(List<ElevationProvider> removed) {
    }

    @Override
    public double getElevation(Geodetic2d vector,
            ImageTileProvider imageProvider) {
        return 0;
    }
}
