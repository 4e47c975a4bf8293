/*
 * Builds a pickable line between two points and splits it where the line first meets the scene.
 * The constructor casts a ray from the origin to the end point through getIntersection. That
 * method tests the renderable tiles of enabled terrain and 3D-tiles layers, and the result is
 * baked into a segmented line mesh. Only then can preparShaders attach the draw and pick shaders
 * to the drawable that mesh produced. Hits come from a Möller-Trumbore test that keeps the closest
 * accepted point across every mesh. For picking, the class exposes the visible and hidden lengths
 * and both end heights as feature attributes, and a shader command sends the pick start value to
 * the pick shader.
 */
package net.dorroria.map3d.models;

import com.badlogic.gdx.graphics.VertexAttribute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.cslt3dtiles.Tile;
import net.dorroria.map3d.context.layers.Cslt3DTilesMapLayer;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.LineOfSightLayer;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.vectors.Ray3d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.models.gltf.ShaderCompiler;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.drawables.Drawable;
import net.dorroria.map3d.renderer.drawables.MeshDrawable;
import net.dorroria.map3d.renderer.hlod.QuadTreeTile;
import net.dorroria.map3d.renderer.picking.EntityWithPickableModels;
import net.dorroria.map3d.renderer.picking.FeaturePickManager;
import net.dorroria.map3d.renderer.picking.PickedFeature;
import net.dorroria.map3d.renderer.picking.attributes.StringAttribute;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.shaders.ShaderCommand;
import net.dorroria.map3d.renderer.shaders.ShaderFactory;
import net.dorroria.map3d.renderer.shaders.ShaderProgram;
import net.dorroria.map3d.terrain.TerrainMeshDrawable;

public class LineOfSight implements EntityWithPickableModels, ModelWithSize {
	private Vector3d _losOrigin;
	/**
	 * Holds the end point of the line, not a direction: generateDrawable subtracts the origin from
	 * it to get the ray direction, and getFeatureWithId reports its height as the end point.
	 */
	private Vector3d _losDirection;
	private ShaderProgram lineShader;
	private MeshDrawable drawable;
	private int _id;
	/**
	 * Read by the pick shader's command each time that command runs, so a value set later through
	 * setPickStartValue still reaches the shader.
	 */
	private int _pickStart;
	/**
	 * Distance from the origin to the first hit, or the full line length when nothing is hit.
	 */
	private double _visibleLength ;
	/**
	 * Distance from the first hit to the end point, and 0 when nothing is hit.
	 */
	private double _invisibleLength ;
	private boolean _isDirty;
	/**
	 * Target length of one mesh segment, in the same units as the points; a 95-unit visible part
	 * gets (int)(95/30) = 3 segments, so 4 vertices.
	 */
	private float segmentUnitLength      = 30.0f;
	//pick mesh operative error
	private int pickOperativeError = 5;
	
	
	public LineOfSight(Vector3d losOrigin, Vector3d losDirection, int id) {
		_losOrigin = new Vector3d(losOrigin);
		_losDirection = new Vector3d(losDirection);
		_id = id;
		_isDirty = false;
		// generateDrawable must run before preparShaders, because preparShaders sets its shaders
		// on the drawable that generateDrawable creates.
		generateDrawable();
		preparShaders();
		
	}
	
	private void preparShaders() {
		lineShader = ShaderFactory.getShaderProgramFromAssets("LineOfSightLayer/lineOfSight.vert", "LineOfSightLayer/lineOfSight.frag");
		lineShader.configureDepthShader();
		drawable.setShaderProgram(lineShader);
		String fsString = null;
		String vsString = null;
		try {
			// The log-depth-buffer setting is turned off only while the picking variants of both
			// shader sources are built, and turned back on after both succeed.
			ShaderCompiler.setLogDepthBuffer(false);
			vsString = ShaderCompiler.getShaderWithHeader(lineShader.getInnerShader().getVertexShaderSource(), true, "line_Id");
			fsString = ShaderCompiler.getShaderWithHeader(lineShader.getInnerShader().getFragmentShaderSource(), false, "line_Id");
			ShaderCompiler.setLogDepthBuffer(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If either source could not be built, the drawable is given no picking shader.
		if (fsString != null && vsString != null) {
			ShaderProgram pickShaderProgram = ShaderFactory.getShaderProgramFromGLSL(vsString, fsString);
			// The uniform is only fed when the compiled pick shader actually declares it.
			if (pickShaderProgram.hasUniform("cslt_pick_start")) {
				pickShaderProgram.addShaderCommand(new ShaderCommand() {

					@Override
					public void execute(ShaderProgram shader, SceneState sceneState) {
						shader.setUniform("cslt_pick_start", (float)_pickStart); 
						
					}
				});
			}
			drawable.setPickingShaderProgram(pickShaderProgram);
		}
	}

	private void generateDrawable() {
		// The direction is the whole origin-to-end vector, so ray parameter 0 is the origin and 1
		// is the end point; the t range check in intersectRayTriangle relies on this.
		Vector3d direction = Vector3d.getPooledInstance().set(_losDirection).sub(_losOrigin);
		Ray3d ray = new Ray3d();
		ray.setOrigin(_losOrigin);
		ray.setDirection(direction);
		// A zero vector back from getIntersection means no surface was hit.
		Vector3d intersection = new Vector3d(getIntersection(ray));
		Mesh lineMesh;
		// On a hit, the line gets two vertex runs, origin to hit and hit to end, each split into
		// segments of about segmentUnitLength.
		if(! intersection.isZero()) {
			Vector3d visibleDirection = Vector3d.getPooledInstance().set(intersection).sub(_losOrigin);
			_visibleLength = visibleDirection.len();
			// Example: a visible part of 95 units gives 3 segments, with vertices at t = 0, 1/3,
			// 2/3 and 1 along visibleRay.
			int visibleSegNum = (int) (visibleDirection.len() / segmentUnitLength);
			Ray3d visibleRay = new Ray3d(_losOrigin, visibleDirection);
			Vector3d invisibleDirection = Vector3d.getPooledInstance().set(_losDirection).sub(intersection);
			_invisibleLength = invisibleDirection.len();
			int invisibleSegNum = (int) (invisibleDirection.len() / segmentUnitLength);
			Ray3d invisibleRay = new Ray3d(intersection, invisibleDirection);
			List<Float> verticesList = new ArrayList<>();
			// Each vertex is 11 floats: the position split into high and low floats, an RGBA color
			// and then the line id. The visible run uses color 0,1,0,1.
			for (int j = 0; j < visibleSegNum + 1; j++) {
				float[] x = MathUtilsD.doubleToTwoFloats(visibleRay.getPoint((1.0 / visibleSegNum) * j).x);
				float[] y = MathUtilsD.doubleToTwoFloats(visibleRay.getPoint((1.0 / visibleSegNum) * j).y);
				float[] z = MathUtilsD.doubleToTwoFloats(visibleRay.getPoint((1.0 / visibleSegNum) * j).z);
				verticesList.add(x[0]);
				verticesList.add(y[0]);
				verticesList.add(z[0]);
				verticesList.add(x[1]);
				verticesList.add(y[1]);
				verticesList.add(z[1]);
				verticesList.add(0.0f);
				verticesList.add(1.0f);
				verticesList.add(0.0f);
				verticesList.add(1.0f);
				verticesList.add((float)_id);
			}
			// The hidden run starts again at the hit point and uses color 1,0,0,1, so the two runs
			// are joined by a zero-length segment at the hit.
			for (int j = 0; j < invisibleSegNum + 1; j++) {
				float[] x = MathUtilsD.doubleToTwoFloats(invisibleRay.getPoint((1.0 / invisibleSegNum) * j).x);
				float[] y = MathUtilsD.doubleToTwoFloats(invisibleRay.getPoint((1.0 / invisibleSegNum) * j).y);
				float[] z = MathUtilsD.doubleToTwoFloats(invisibleRay.getPoint((1.0 / invisibleSegNum) * j).z);
				verticesList.add(x[0]);
				verticesList.add(y[0]);
				verticesList.add(z[0]);
				verticesList.add(x[1]);
				verticesList.add(y[1]);
				verticesList.add(z[1]);
				verticesList.add(1.0f);
				verticesList.add(0.0f);
				verticesList.add(0.0f);
				verticesList.add(1.0f);
				verticesList.add( (float)_id);
			}
			
			float[] verticesArray = new float[verticesList.size()];
			int k = 0;
			for (Float f : verticesList) {
				verticesArray[k++] = f;
			}
			// 11 is the number of floats written per vertex above.
			int verticesNum = verticesList.size() / 11;
			
			// Primitive type 1 is GL_LINES, so 2n-2 indices give one index pair for each pair of
			// neighbouring vertices.
			lineMesh = new Mesh(true, verticesNum, verticesNum * 2 - 2, new VertexAttribute(1,3,"a_positionHigh"),
					new VertexAttribute(1,3,"a_positionLow"),
					new VertexAttribute(2, 4, "a_color"),
					new VertexAttribute(32, 1, "a_lineId"));
			lineMesh.setPrimitiveType(1);
			lineMesh.setVertices(verticesArray);
			
			// Interior vertices are written twice and the first and last vertices once; for 4
			// vertices this yields 0,1,1,2,2,3.
			short[] indicesArray = new short[verticesNum * 2 - 2];
			int index = 0;
			for (int j = 0; j < verticesNum * 2 - 2; j++) {
				indicesArray[j] = (short) index;
				if(index != 0 && index != verticesNum - 1) {
					indicesArray[++j] = (short) index;
				}
				index++;
			}
			lineMesh.setIndices(indicesArray);
			visibleDirection.dispose();
			visibleRay.dispose();
			invisibleDirection.dispose();
			invisibleRay.dispose();
			verticesList.clear();
		} else {
			// With no hit, the whole line counts as visible and only one vertex run is built.
			_visibleLength = direction.len();
			_invisibleLength = 0.0;
			Ray3d visibleRay = new Ray3d(_losOrigin, direction);
			// The segment count stays fractional here, and one is added when the leftover length
			// exceeds pickOperativeError; a 60-unit line gives 2.0 with no leftover, so vertices
			// fall at t = 0, 0.5 and 1.
			float visibleSegNum = (float) (direction.len() / segmentUnitLength);
			if(direction.len() % segmentUnitLength > pickOperativeError) {
				visibleSegNum++;
			}
			List<Float> verticesList = new ArrayList<>();
			for (int j = 0; j < visibleSegNum + 1; j++) {
				float[] x = MathUtilsD.doubleToTwoFloats(visibleRay.getPoint((1.0 / visibleSegNum) * j).x);
				float[] y = MathUtilsD.doubleToTwoFloats(visibleRay.getPoint((1.0 / visibleSegNum) * j).y);
				float[] z = MathUtilsD.doubleToTwoFloats(visibleRay.getPoint((1.0 / visibleSegNum) * j).z);
				verticesList.add(x[0]);
				verticesList.add(y[0]);
				verticesList.add(z[0]);
				verticesList.add(x[1]);
				verticesList.add(y[1]);
				verticesList.add(z[1]);
				verticesList.add(0.0f);
				verticesList.add(1.0f);
				verticesList.add(0.0f);
				verticesList.add(1.0f);
				verticesList.add((float)_id);
			}
			
			float[] verticesArray = new float[verticesList.size()];
			int k = 0;
			for (Float f : verticesList) {
				verticesArray[k++] = f;
			}
			
			int verticesNum = verticesList.size() / 11;
			
			lineMesh = new Mesh(true, verticesNum, verticesNum * 2 - 2, new VertexAttribute(1,3,"a_positionHigh"),
					new VertexAttribute(1,3,"a_positionLow"),
					new VertexAttribute(2, 4, "a_color"),
					new VertexAttribute(32, 1, "a_lineId"));
			lineMesh.setPrimitiveType(1);
			lineMesh.setVertices(verticesArray);
			short[] indicesArray = new short[verticesNum * 2 - 2];
			int index = 0;
			for (int j = 0; j < verticesNum * 2 - 2; j++) {
				indicesArray[j] = (short) index;
				if(index != 0 && index != verticesNum - 1) {
					indicesArray[++j] = (short) index;
				}
				index++;
			}
			lineMesh.setIndices(indicesArray);
			visibleRay.dispose();
			verticesList.clear();
		}
		intersection.dispose();
		drawable = new MeshDrawable(lineMesh);
		direction.dispose();
		ray.dispose();
	}

	@Override
	public boolean prepareForRender() {
		// Returns false here and no draw states below; the line mesh is exposed only through
		// getDrawable.
		return false;
	}

	@Override
	public DrawState[] getDrawStates() {
		return null;
	}
	
	public Drawable getDrawable() {
		return drawable;
	}

	@Override
	public void dispose() {
		_losOrigin.dispose();
		_losDirection.dispose();
		lineShader.dispose();
		FeaturePickManager.getInstance().removeEntity(this);
	}

	@Override
	public long getSizeInBytes() {
		return 0;
	}

	@Override
	public int getNumberOfPickables() {
		// The pick range is sized from the number of origins held by the shared LineOfSightLayer
		// plus one, not from this line alone.
		return LineOfSightLayer.getInstance().getOrigins().size() + 1;
	}

	@Override
	public int getPickStartValue() {
		return _pickStart;
	}

	@Override
	public void setPickStartValue(int pickStart) {
		_pickStart = pickStart;
	}

	@Override
	public PickedFeature getFeatureWithId(int featureId) {
		PickedFeature pickedFeature = new PickedFeature(_id);
		StringAttribute visibleAttribute = new StringAttribute(Double.toString(_visibleLength));
		StringAttribute invisibleAttribute = new StringAttribute(Double.toString(_invisibleLength));
		StringAttribute titleAttribute = new StringAttribute("Line of Sight: "+_id);
		Ellipsoid globe = Context.getInstance().getGlobe();
		// Each height comes from converting that point to geodetic coordinates on the context's
		// globe, and both height attributes are marked editable.
		StringAttribute oriPointHeight = new StringAttribute(Double.toString(globe.toGeodetic3d(_losOrigin).height));
		oriPointHeight.setIsEditable(true);
		StringAttribute endPointHeight = new StringAttribute(Double.toString(globe.toGeodetic3d(_losDirection).height));
		endPointHeight.setIsEditable(true);
		pickedFeature.setFeatureType(this);
		
		pickedFeature.setAttribute("name", titleAttribute);
		pickedFeature.setAttribute("Visible_Distance", visibleAttribute);
		pickedFeature.setAttribute("Invisible_Distance", invisibleAttribute);
		pickedFeature.setAttribute("Modify origin point", oriPointHeight);
		pickedFeature.setAttribute("Modify end point", endPointHeight);
		return pickedFeature;
	}
	
	private Vector3d getIntersection(Ray3d ray) {
		// intersection keeps the closest hit across all layers. _intersection is the working value
		// handed to every mesh test and is never reset here, so each later mesh only reports hits
		// closer than the best found so far. Both start as the zero vector.
		Vector3d intersection = new Vector3d();
		Vector3d _intersection = new Vector3d();
		for (Layer layer : Context.getInstance().getDynamicMapLayers()) {
			// For terrain, only enabled TiledMapLayer instances are tested, against the tiles
			// their quad tree currently returns as renderable, with positions used untransformed.
			if (layer instanceof TiledMapLayer && layer.isEnabled()) {
				Matrix4d matrix = Matrix4d.IDENTITY;
				Set<QuadTreeTile> quadTreeTiles = ((TiledMapLayer) layer).getQuadTree().getRenderableTiles(Context.getInstance().getSceneController().getSceneState());
				for (QuadTreeTile quadTreeTile : quadTreeTiles) {
					// The first tile without a mesh ends the scan of this layer's remaining tiles.
					if(quadTreeTile.getTileMesh() == null) {
						break;
					}
					com.badlogic.gdx.graphics.Mesh _mesh = quadTreeTile.getTileMesh().getInnerMesh();
					// Vertex size is in bytes, so dividing by 4 gives floats per vertex; the first
					// three floats of each vertex are read as its position.
					float[] verts = new float[_mesh.getNumVertices() * _mesh.getVertexSize() / 4];
					_mesh.getVertices(verts);
					double[] vertices1 = new double[verts.length];
					for(int i =0; i < verts.length; i++) {
						vertices1[i] = verts[i];
					}
					short[] indices = new short[_mesh.getNumIndices()];
					_mesh.getIndices(indices);
					intersectRayTriangles(ray, vertices1, indices, _mesh.getVertexSize() / 4, matrix, _intersection);
					Vector3d intersectionDistance = Vector3d.getPooledInstance().set(intersection).sub(ray.getOrigin());
					Vector3d _intersectionDistance = Vector3d.getPooledInstance().set(_intersection).sub(ray.getOrigin());
					// A zero working value still means no hit, and the best hit only moves to a
					// strictly closer point.
					if(! _intersection.isZero() && _intersectionDistance.len() < intersectionDistance.len()) {
						intersection.set(_intersection);
					}
					intersectionDistance.dispose();
					_intersectionDistance.dispose();
				}
			}
		}
		
		for (Layer layer : Context.getInstance().getModelLayers()) {
			// Model layers are tested as well, except LineOfSightLayer instances, so meshes from
			// that layer never block a ray.
			if (layer instanceof Cslt3DTilesMapLayer && layer.isEnabled() && !(layer instanceof LineOfSightLayer)) {
				Set<Tile> tiles = ((Cslt3DTilesMapLayer)layer).getDataset().selectRenderableTiles(Context.getInstance().getSceneController().getSceneState());
				if(tiles == null) continue;
				for (Tile tile : tiles) {
					Model model = tile.getModel();
					DrawState[] _drawStates = model.getDrawStates();
					if(_drawStates == null) continue;
					for (DrawState _drawState : _drawStates) {
						for (Drawable _drawable : _drawState.getDrawables()) {
							List<Matrix4d> modelMatricies = ((MeshDrawable)_drawable).getModelMatrices();
							Matrix4d matrix = null;
							if(modelMatricies != null && !modelMatricies.isEmpty()) {
								matrix = modelMatricies.get(0);
							}
							// Only the first model matrix is used. A missing or identity matrix
							// ends the scan of this draw state's remaining drawables.
							if(matrix == null || matrix == Matrix4d.IDENTITY) {
								break;
							}
							// The drawable is cast to both MeshDrawable and TerrainMeshDrawable,
							// so every drawable that reaches this point must be a
							// TerrainMeshDrawable.
							Mesh mesh = ((TerrainMeshDrawable)_drawable).getMesh();
							com.badlogic.gdx.graphics.Mesh _mesh = mesh.getInnerMesh();
							float[] verts = new float[_mesh.getNumVertices() * _mesh.getVertexSize() / 4];
							_mesh.getVertices(verts);
							double[] vertices1 = new double[verts.length];
							for(int i =0; i < verts.length; i++) {
								vertices1[i] = verts[i];
							}
							short[] indices = new short[_mesh.getNumIndices()];
							// Indices are read starting at the mesh's own offset.
							_mesh.getIndices(indices, mesh.getOffset());
							intersectRayTriangles(ray, vertices1, indices, _mesh.getVertexSize() / 4, matrix, _intersection);
							Vector3d intersectionDistance = Vector3d.getPooledInstance().set(intersection).sub(ray.getOrigin());
							Vector3d _intersectionDistance = Vector3d.getPooledInstance().set(_intersection).sub(ray.getOrigin());
							if(! _intersection.isZero() && _intersectionDistance.len() < intersectionDistance.len()) {
								intersection.set(_intersection);
							}
							intersectionDistance.dispose();
							_intersectionDistance.dispose();
						}
					}
				}
			}
		}
		return intersection;
	}
	
	private void intersectRayTriangles(Ray3d ray, double[] vertices, short[] indices, int vertexSize, Matrix4d matrix,
			Vector3d intersection) {
		// tmp starts at the incoming best hit and moves only on accepted, closer hits, so it ends
		// at the closest hit among triangles that beat that value.
		Vector3d tmp = new Vector3d(intersection.x, intersection.y, intersection.z);
		if (indices.length % 3 != 0)
			throw new RuntimeException("triangle list size is not a multiple of 3");
		for (int i = 0; i < indices.length; i += 3) {
			// Each index is multiplied by the floats-per-vertex count to locate that vertex's
			// position in the flat array.
			int i1 = (Math.abs( indices[i] )) * vertexSize;
			int i2 = (Math.abs( indices[i+1] )) * vertexSize;
			int i3 = (Math.abs( indices[i+2] )) * vertexSize;
			// Each corner is transformed by matrix before the test, which puts model-space
			// vertices in the same space as the ray.
			boolean result = intersectRayTriangle(ray, Vector3d.getPooledInstance().set((vertices[i1]), (vertices[i1 + 1]), (vertices[i1 + 2])).mul(matrix),
					Vector3d.getPooledInstance().set((vertices[i2]), (vertices[i2 + 1]), (vertices[i2 + 2])).mul(matrix),
					Vector3d.getPooledInstance().set((vertices[i3]), (vertices[i3 + 1]), (vertices[i3 + 2])).mul(matrix), tmp);
			if (result)
				intersection.set(tmp);
		}
		tmp.dispose();
	}
	
	/** Ray/triangle intersection using the Möller-Trumbore algorithm. Only hits within the ray's direction vector
	 * (0 <= t <= 1) count. On a hit, intersection is set to the hit point if it is closer to the ray origin than its
	 * current value and not within pickOperativeError of the origin.
	 * @param t1 The first vertex of the triangle.
	 * @param t2 The second vertex of the triangle.
	 * @param t3 The third vertex of the triangle.
	 * @param intersection The {@link Vector3d} that holds the closest intersection found so far.
	 * @return true if the ray hits the triangle and the hit was accepted, false otherwise. */
	public boolean intersectRayTriangle(Ray3d ray, Vector3d t1, Vector3d t2, Vector3d t3, Vector3d intersection) {
		Vector3d edge1 = Vector3d.getPooledInstance().set(t2).sub(t1);
		Vector3d edge2 = Vector3d.getPooledInstance().set(t3).sub(t1);
		Vector3d pvec = Vector3d.getPooledInstance().set(ray.getDirection()).crs(edge2);
		double det = edge1.dot(pvec);
		// A zero determinant means the ray runs parallel to the triangle's plane.
		if (det == 0d) {
			return false;
		}
		det = 1.0d / det;
		Vector3d tvec = Vector3d.getPooledInstance().set(ray.getOrigin()).sub(t1);
		double u = tvec.dot(pvec) * det;
		// u and v are barycentric coordinates; the point lies inside the triangle only when u >=
		// 0, v >= 0 and u + v <= 1.
		if (u < 0.0D || u > 1.0D) {
			return false;
		}
		Vector3d qvec = tvec.crs(edge1);
		double v = Vector3d.getPooledInstance().set(ray.getDirection()).dot(qvec) * det;
		if (v < 0.0D || u + v > 1.0D) {
			return false;
		}
		double t = edge2.dot(qvec) * det;
		// Because the direction spans origin to end, t outside 0..1 is a hit behind the origin or
		// past the end point.
		if( t < 0d || t > 1.0d)
			return false;
		if(intersection != null) {
			// A hit at the origin itself is taken directly, without the distance checks below.
			if ((t > -0.000001f) && (t <= 0.000001f)) {
				intersection.set(ray.getOrigin());
			} else {
				Vector3d previous = Vector3d.getPooledInstance().set(intersection).sub(ray.getOrigin());
				Vector3d current = Vector3d.getPooledInstance().set(ray.getPoint(t)).sub(ray.getOrigin());
				// Rejects hits no closer than the current value, and hits within
				// pickOperativeError of the origin.
				if( current.len() >= previous.len() || current.len() < pickOperativeError) {
					return false;
				}
				intersection.set(ray.getPoint(t));
				previous.dispose();
				current.dispose();
			}
		}
		edge1.dispose();
		edge2.dispose();
		pvec.dispose();
		tvec.dispose();
		qvec.dispose();
		t1.dispose();
		t2.dispose();
		t3.dispose();
		return true;
	}
	
	public int getId() {
		return _id;
	}
	
	public boolean isDirty() {
		// Starts false and changes only through setIsDirty; nothing in this class reads it.
		return _isDirty;
	}
	
	public void setIsDirty(boolean isDirty) {
		_isDirty = isDirty;
	}
}
