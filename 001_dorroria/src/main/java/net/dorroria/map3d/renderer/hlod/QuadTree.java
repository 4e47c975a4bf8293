/*
 * Chooses, each frame, which quadtree tiles of a globe to draw. It starts from a grid of
 * level-zero tiles sorted by distance to the camera and culls each tile against the view volume
 * and a list of cull ops. A visible tile whose screen-space error is at or above the threshold is
 * split into its four children, recursing. Tiles flagged needsProcessing go to a loading queue.
 * renderableTiles and prevRenderableTiles carry the selection from one frame to the next, so the
 * previous picture stays up while new tiles still lack imagery or meshes.
 */
package net.dorroria.map3d.renderer.hlod;

import com.badlogic.gdx.graphics.VertexAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.context.imagery.wms.WmsImageTileProvider;
import net.dorroria.map3d.core.geometry.BoundingVolumeIntersection;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.tessellation.TessellatedMesh;
import net.dorroria.map3d.renderer.hlod.culling.CullOp;
import net.dorroria.map3d.renderer.hlod.culling.EllipsoidCullOp;
import net.dorroria.map3d.renderer.hlod.queue.quadtree.QuadTreeTileLoadingQueue;
import net.dorroria.map3d.renderer.hlod.tessellation.SimpleTileTessellator;
import net.dorroria.map3d.renderer.hlod.tessellation.TileTessellator;
import net.dorroria.map3d.renderer.hlod.tilingsystems.TilingSystem;
import net.dorroria.map3d.renderer.scene.CullingVolume;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.terrain.TerrainHeightProvider;
import net.dorroria.map3d.terrain.TerrainTileTessellator;
import net.dorroria.map3d.util.ScratchPool;
import net.dorroria.map3d.util.ScratchPool.PooledObjectCreator;
import net.dorroria.map3d.util.threads.ThreadLocalFactory;

public class QuadTree {

    /**
     * Collects tiles flagged needsProcessing during selection; it is drained only at the end of a
     * frame whose selected tiles are all ready.
     */
    private QuadTreeTileLoadingQueue tileQueue = new QuadTreeTileLoadingQueue();

	TilingSystem tilingSystem;
	VertexAttribute[] vertexAttributes;
	int pixelWidth;
	int pixelHeight;
	ImageTileProvider imageTileProvider;
    private List<QuadTreeTile> levelZeroTiles;
    
    /**
     * Selection built by the latest getRenderableTiles call, possibly with older tiles merged back
     * in; prevRenderableTiles is the last selection returned after all its tiles had imagery and a
     * mesh.
     */
    private Set<QuadTreeTile> renderableTiles = new LinkedHashSet<QuadTreeTile>();
    private Set<QuadTreeTile> prevRenderableTiles = new LinkedHashSet<QuadTreeTile>();
    
    TileTessellator tileTessellator;
    TileTessellator lowLevelTileTessellator;
    List<CullOp> 	cullOps;
    private double maxScreenSpaceError;
    double maxGeometricErrorAtLevelZero;
	TerrainHeightProvider terrainHeightProvider;
	private PooledObjectCreator<TessellatedMesh> meshCreator;
	private PooledObjectCreator<ScratchPool<TessellatedMesh>> meshPoolCreator;

	net.dorroria.map3d.util.threads.ThreadLocal<ScratchPool<TessellatedMesh>> meshPool;
	
    public QuadTree(TilingSystem tilingSystem, VertexAttribute... vertexAttributes) {
    	// Uses 255 as the default tile pixel size.
    	this(tilingSystem, 255, vertexAttributes);
    }
    
    public QuadTree(TilingSystem tilingSystem, int tilePixelSize, VertexAttribute... vertexAttributes) {

    	this.tilingSystem = tilingSystem;
    	this.pixelWidth = tilePixelSize;
    	this.pixelHeight = tilePixelSize;
    	this.vertexAttributes = vertexAttributes;
    	
        // Integer division, so 255 gives 7 samples per side.
        int xResolution = tilePixelSize / 32;
        int yResolution = tilePixelSize / 32;
        this.tileTessellator = new SimpleTileTessellator(xResolution, yResolution);
    	
    	meshCreator = new PooledObjectCreator<TessellatedMesh>() {
			@Override
			public TessellatedMesh create() {
				// With 7 samples per side: 6x6 partitions, 49 vertices, 216 indices, which is 72
				// triangles.
				int xPartitions = xResolution - 1;
				int yPartitions = yResolution - 1;
                
				int numVertices = xResolution * yResolution;
				int numIndices = xPartitions * yPartitions * 6;
				
				TessellatedMesh tMesh = new TessellatedMesh(numIndices / 3, numVertices);
                tMesh.setScratchPool(meshPool.get());

				return tMesh;
			}
		};
    	this.meshPoolCreator = new PooledObjectCreator<ScratchPool<TessellatedMesh>>() {
			@Override
			public ScratchPool<TessellatedMesh> create() {
				// Each pool holds up to 100 meshes, built through meshCreator.
				return new ScratchPool<TessellatedMesh>(100, meshCreator);
			}
		};

		meshPool = ThreadLocalFactory.getInstance().createThreadLocal(meshPoolCreator);
		// The coarser tessellator samples tilePixelSize/8 per side, which is 31 for 255.
		this.lowLevelTileTessellator = new SimpleTileTessellator(tilePixelSize/8, tilePixelSize/8);

    	this.cullOps = new LinkedList<CullOp>();
    	// isTileVisible consults this list after the culling-volume test, so every op added here
    	// can reject a tile.
    	this.cullOps.add(new EllipsoidCullOp(tilingSystem.getProjection().getEllipsoid()));
        
    	Ellipsoid ellipsoid = tilingSystem.getProjection().getEllipsoid();
        // A quarter of the circumference at the ellipsoid's largest radius, divided by (level-zero
        // tiles across × tilePixelSize/4), then by 1.5. The product is integer division: 2 tiles
        // at 255 gives 510/4 = 127. For a radius of 1 this is 1.5708 / 127 / 1.5 ≈ 0.00825.
        maxGeometricErrorAtLevelZero = ellipsoid.getMaxRadius()*Math.PI*2 * 0.25 / (tilingSystem.getNumLevelZeroTilesX()*tilePixelSize/4) / 1.5;
        
        // processVisibleTile keeps a tile only when its screen-space error is below this value.
        this.maxScreenSpaceError = 1.5f;
        
        initLevelZeroTiles();
    }

    public void setImageTileProvider(ImageTileProvider imageTileProvider) {
        this.imageTileProvider = imageTileProvider;
        
        // A lower threshold makes tiles refine at smaller errors, so WMS imagery is drawn with
        // more tiles.
        if(imageTileProvider instanceof WmsImageTileProvider){
        	maxScreenSpaceError = 1;
        }
    }
    
    public ImageTileProvider getImageTileProvider() {
		return imageTileProvider;
	}

    public void setTerrainHeightProvider(TerrainHeightProvider terrainHeightProvider) {
    	this.terrainHeightProvider = terrainHeightProvider;
    	// Only a SimpleTileTessellator receives the height provider. A tessellator set later
    	// through setTileTessellator does not receive it, so call this afterwards when heights are
    	// needed. lowLevelTileTessellator is never given one.
    	if(this.tileTessellator instanceof SimpleTileTessellator){
    		((SimpleTileTessellator)tileTessellator).setTerrainHeightProvider(terrainHeightProvider);
    	}
    }

    
    public TileTessellator getTileTessellator() {
    	return tileTessellator;
    }
    public void setTileTessellator(TileTessellator tileTessellator) {
    	this.tileTessellator = tileTessellator;
    }
    
    /**
     * Row-major order, y outer and x inner: a 2x1 grid yields (0,0) then (1,0). clearTiles calls
     * this again to rebuild the grid.
     */
    private void initLevelZeroTiles() {
        int xTiles = tilingSystem.getNumLevelZeroTilesX();
        int yTiles = tilingSystem.getNumLevelZeroTilesY();

        levelZeroTiles = new ArrayList<QuadTreeTile>(xTiles * yTiles);

        for (int y = 0; y < yTiles; ++y) {
            for (int x = 0; x < xTiles; ++x) {
                levelZeroTiles.add(new QuadTreeTile(this, x, y, 0));
            }
        }
    }
    
    public Set<QuadTreeTile> getRenderableTiles(SceneState sceneState) {
        // During depth picking the last selection is reused; cull ops, the queue and both sets are
        // left untouched.
        if (sceneState.isDepthPicking()) {
            return renderableTiles;
        }
        for (CullOp cullOp : cullOps) {
			cullOp.update(sceneState);
		}

        // Snapshot of the previous selection, used both to fall back to and to find the tiles that
        // were dropped.
        Set<QuadTreeTile> oldTiles = new LinkedHashSet<QuadTreeTile>(renderableTiles);
        renderableTiles.clear();
        // Sorting nearest-first means nearer level-zero tiles, and their subtrees, reach the queue
        // first.
        sortLevelZeroTiles(sceneState);

        for (QuadTreeTile tile : levelZeroTiles) {
        	// Level-zero tiles are queued before the visibility test, so they load even when
        	// culled.
        	if(tile.needsProcessing) {
        		tileQueue.addTile(tile);
        	}
            processTileIfVisible(tile, sceneState);
        }

        boolean allTilesReady = true;
        for(QuadTreeTile tile : renderableTiles){
        	tile.setCurrent(true);
        	if(tile.getImageTiles() == null || tile.getTileMesh() == null){
        		allTilesReady = false;
        	}
        }
        
        // Keep showing the previous frame's tiles until every new tile has its imagery and mesh
        if(!allTilesReady){
        	// Disposes old tiles that are in neither the new selection nor the last committed one.
        	// The remaining old tiles are merged into renderableTiles, so the next frame's
        	// snapshot still contains them. The queue is not processed on this path.
        	Set<QuadTreeTile> toCancel = new HashSet<QuadTreeTile>(oldTiles);
        	toCancel.removeAll(renderableTiles);
        	toCancel.removeAll(prevRenderableTiles);
        	for (QuadTreeTile oldTile : toCancel) {
        		oldTile.dispose();
        	}
        	renderableTiles.addAll(oldTiles);
        	return prevRenderableTiles;
        }
        
        
        // oldTiles now holds only the tiles dropped this frame; level-zero tiles are excluded, so
        // they are never disposed here.
        oldTiles.removeAll(renderableTiles);
        oldTiles.removeAll(levelZeroTiles);
        if(!oldTiles.isEmpty()){
        	List<QuadTreeTile> tilesToReAdd = null;
        	Iterator<QuadTreeTile> it = renderableTiles.iterator();
        	while(it.hasNext()){
        		boolean removed = false;
        		QuadTreeTile tile = it.next();
        		// An unready new tile gives way to dropped tiles whose imagery is ready and whose
        		// rectangle overlaps it. Those old tiles are rescued from disposal and the new
        		// tile is removed. Example: a parent is split into four children and the first
        		// child lacks imagery, so the parent is kept and that child dropped. The parent
        		// has already left oldTiles, so later unready siblings find no match and stay in
        		// the set.
        		if(tile.isAllImageTilesReady() == false){
        			GeodeticRectangle tileRect = tile.getRectangle();
        			Iterator<QuadTreeTile> oldIt = oldTiles.iterator();
        			while(oldIt.hasNext()){
        				QuadTreeTile oldTile = oldIt.next();
        				if(oldTile.isAllImageTilesReady() && oldTile.getRectangle().computeIntersection(tileRect) != null){
        					oldIt.remove();
        					if(removed == false){
        						it.remove();
        						removed = true;
        					}

        					if(tilesToReAdd == null){
        						tilesToReAdd = new LinkedList<QuadTreeTile>();
        					}
        					oldTile.setCurrent(false);
        					tilesToReAdd.add(oldTile);
        				}
        			}
        		}
        	}
        	
        	// Added only after iteration, because adding while iterating renderableTiles would
        	// break the iterator.
        	if(tilesToReAdd != null){
        		renderableTiles.addAll(tilesToReAdd);
        	}

        	// Whatever was not rescued is released.
        	for (QuadTreeTile oldTile : oldTiles) {
        		oldTile.dispose();
        	}
        }
        
        // The queue is processed together with the tiles just disposed.
        tileQueue.processQueue(oldTiles);

        // Records this frame as the fallback returned while a later frame's tiles are still
        // loading.
        prevRenderableTiles.clear();
        prevRenderableTiles.addAll(renderableTiles);

        return renderableTiles;
    }
    

    /**
     * Releases the current tiles but leaves them in the set.
     */
    public void disposeTiles() {
        if(renderableTiles != null) {
            for (QuadTreeTile renderableTile : renderableTiles) {
                renderableTile.dispose();
            }
        }
    }

    /**
     * Calls dispose(true) on the current, previous and level-zero tiles, empties all three
     * collections, and then rebuilds a fresh level-zero grid. A tile held in more than one
     * collection gets dispose(true) once per collection.
     */
    public void clearTiles(){
    	if(renderableTiles != null){
			for (QuadTreeTile renderableTile : renderableTiles) {
				renderableTile.dispose(true);
			}
    	}
    	renderableTiles.clear();
    	if(prevRenderableTiles != null){
			for (QuadTreeTile renderableTile : prevRenderableTiles) {
				renderableTile.dispose(true);
			}
    	}
		prevRenderableTiles.clear();
		if(levelZeroTiles != null){
			for (QuadTreeTile renderableTile : levelZeroTiles) {
				renderableTile.dispose(true);
			}
		}

		levelZeroTiles.clear();
		initLevelZeroTiles();
    	
    }
    
    
    private void processVisibleTile(QuadTreeTile tile, SceneState sceneState) {
        double sse = calculateScreenSpaceError(tile, sceneState);
        
        // A tile refined into children is neither queued nor added itself; only tiles below the
        // threshold become renderable.
        if (sse < maxScreenSpaceError) {
        	if(tile.needsProcessing) {
        		tileQueue.addTile(tile);
        	}
        	
            renderableTiles.add(tile);
            
        } else {
            QuadTreeTile southwest = tile.getSouthwestChild();
            QuadTreeTile southeast = tile.getSoutheastChild();
            QuadTreeTile northwest = tile.getNorthwestChild();
            QuadTreeTile northeast = tile.getNortheastChild();

            Geodetic3d cameraGeodetic = sceneState.getCameraGeodetic3d();
            // Visit the children nearest to the camera first
            if (cameraGeodetic.longitude <= southwest.rectangle.east) {
                if (cameraGeodetic.latitude <= southwest.rectangle.north) {
                    processTileIfVisible(southwest, sceneState);
                    processTileIfVisible(southeast, sceneState);
                    processTileIfVisible(northwest, sceneState);
                    processTileIfVisible(northeast, sceneState);
                } else {
                    processTileIfVisible(northwest, sceneState);
                    processTileIfVisible(southwest, sceneState);
                    processTileIfVisible(northeast, sceneState);
                    processTileIfVisible(southeast, sceneState);
                }
            } else {
                if (cameraGeodetic.latitude <= southwest.rectangle.north) {
                    processTileIfVisible(southeast, sceneState);
                    processTileIfVisible(southwest, sceneState);
                    processTileIfVisible(northeast, sceneState);
                    processTileIfVisible(northwest, sceneState);
                } else {
                    processTileIfVisible(northeast, sceneState);
                    processTileIfVisible(northwest, sceneState);
                    processTileIfVisible(southeast, sceneState);
                    processTileIfVisible(southwest, sceneState);
                }
            }
        }
    }

    private void processTileIfVisible(QuadTreeTile tile, SceneState sceneState) {
        if (isTileVisible(tile, sceneState)) {
            processVisibleTile(tile, sceneState);
        }
    }

    private double calculateScreenSpaceError(QuadTreeTile tile, SceneState sceneState) {
        double maxGeometricError = tile.getMaxGeometricError();
        double distance = tile.getDistanceToTile(sceneState);
        int height = sceneState.getViewport().getHeight();
        double sseDenom = sceneState.getCamera().getPerspectiveFrustum().getScreenSpaceErrorDenom();
        // Example: geometric error 0.01, viewport height 1000, distance 5, denominator 1 gives
        // 2.0, which is at least 1.5, so the tile is refined. A zero distance with positive error
        // yields Infinity, so the tile always refines.
        return (maxGeometricError * height) / (distance * sseDenom);
    }

    private void sortLevelZeroTiles(SceneState sceneState) {
        final Geodetic3d cameraGeo = sceneState.getCameraGeodetic3d();
        Collections
                .sort(
                        levelZeroTiles,
                        new Comparator<QuadTreeTile>() {
							@Override
							public int compare(QuadTreeTile t1, QuadTreeTile t2) {
                                // Distance is the squared difference of latitude and longitude
                                // between the tile centre and the camera, treated as planar; the
                                // comparator returns only 1 or -1.
                                Geodetic2d center = t1.rectangle.getCenter();
                                double t1lat = center.getLatitude() - cameraGeo.getLatitude();
                                double t1lon = center.getLongitude() - cameraGeo.getLongitude();

								center = t2.rectangle.getCenter();
                                double t2lat = center.getLatitude() - cameraGeo.getLatitude();
                                double t2lon = center.getLongitude() - cameraGeo.getLongitude();

                                double cmp = (t1lat * t1lat + t1lon * t1lon) - (t2lat * t2lat + t2lon * t2lon);
                                return (cmp > 0) ? 1 : -1;
							}
						});
    }

    private boolean isTileVisible(QuadTreeTile tile, SceneState sceneState) {
        CullingVolume cullingVolume = sceneState.getCullingVolume();
        BoundingVolumeIntersection intersection = null;
         Sphere boundingSphere = tile.getBoundingSphere();
         intersection = cullingVolume.computeIntersection(boundingSphere);
        // A sphere that merely intersects the volume counts as visible. An OUTSIDE result is
        // retried once with the radius enlarged by the tessellator's maximum height for the tile,
        // so raised terrain near the edge of view is not culled.
        if(intersection == BoundingVolumeIntersection.OUTSIDE){
            // Retry with the sphere grown by the tile's maximum terrain height
            boundingSphere = new Sphere(boundingSphere.getCenter(), boundingSphere.getRadius()+tileTessellator.getMaxHeight(tile));
            intersection = cullingVolume.computeIntersection(boundingSphere);
            if(intersection == BoundingVolumeIntersection.OUTSIDE){
                return false;
            }
        }

        if (cullOps != null) {
			for (CullOp cullOp : cullOps) {
				// Every cull op must accept the tile; the first rejection ends the check.
				if (!cullOp.isTileVisible(tile)) {
					return false;
				}
			}
		}
		
        return true;
    }

	public void clearDrapedMeshes() {
		// Has an effect only when the tessellator is a TerrainTileTessellator.
		if(this.tileTessellator instanceof TerrainTileTessellator){
			((TerrainTileTessellator)this.tileTessellator).clear();
		}
	}
}
