/*
 * Turns a feature's list of double-precision points into one line-strip mesh, built in stages
 * across work queues. prepareForRender is meant to be polled. The first call queues a background
 * job that fills verticesArray and indicesArray. Later calls queue shader compilation and then
 * mesh building on the foreground queue, and the method returns true only after the drawable has
 * been built. Shared flags (preparingLoadables, loadablesPrepared, preparingShader,
 * shaderPrepared, preparingDrawables, isPrepared) keep a stage from being queued again while it is
 * pending or done. dispose cancels the queued foreground work and drops the arrays.
 */
package net.dorroria.map3d.models;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.math.Vector3;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dorroria.map3d.context.layers.Feature3DStyle;
import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.models.gltf.ShaderCompiler;
import net.dorroria.map3d.models.model2d.Feature2D;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.drawables.MeshDrawable;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.shaders.ShaderCommand;
import net.dorroria.map3d.renderer.shaders.ShaderFactory;
import net.dorroria.map3d.renderer.shaders.ShaderProgram;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.terrain.TerrainMeshDrawable;
import net.dorroria.map3d.workqueue.SequentialWorker;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

public class FeatureLine3D extends Feature3D {

	private List<Vector3d> lineCoordinates;

	public FeatureLine3D(Feature2D feature, List<Vector3d> coordinates, Map<String, String> _dataMap, Feature3DStyle _style) {
		super(feature, _dataMap, _style);

		this.lineCoordinates = coordinates;
		// The first point becomes the feature's reference position and bounding-sphere centre; an
		// empty coordinate list throws an IndexOutOfBoundsException here.
		this.coordinates = coordinates.get(0);

		pointsLength = lineCoordinates.size();
		VertexAttributes vA = new VertexAttributes(vertexAttributes);
		// vertexSize is in bytes, so dividing by 4 gives the number of floats per vertex; the code
		// writes up to offset 9 of each vertex.
		vertexLength = vA.vertexSize / 4;

		if (this.coordinates != null)
			initializeBoundingSphere();
	}

	@Override
	protected void initializeBoundingSphere() {
		// radius holds the largest squared distance from the first point and is rooted once at the
		// end; for example, points (0,0,0) and (3,4,0) give 25, so the radius is 5.
		double radius = 0.0;
		double distanceSquared;

		Vector3d vertex;
		for (Iterator<Vector3d> iterator = lineCoordinates.iterator(); iterator.hasNext();) {
			vertex = iterator.next();
			distanceSquared = coordinates.dst2(vertex);
			if (distanceSquared > radius) {
				radius = distanceSquared;
			}
		}

		boundingSphere = new Sphere(coordinates, Math.sqrt(radius));
	}

	@Override
	public boolean prepareForRender() {
		if (isPrepared)
			return isPrepared;

		// The background job is started only on the first call; later calls only check whether it
		// has finished.
		if (!preparingLoadables) {
			preparingLoadables = true;
			prepareLoadables();
		}

		if (!loadablesPrepared) {
			return false;
		}

		// Both are called on every poll after loading; each returns early while its work is
		// pending or done.
		prepareShaders();

		buildDrawablesForScene();

		return isPrepared;
	}

	private void prepareLoadables() {
		// Allocated on the calling thread before the job is queued; the job allocates again only
		// if dispose has set it to null in the meantime.
		verticesArray = new float[vertexLength * pointsLength];

		WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {

			@Override
			public void performWork() {
				_prepareLoadables();
				_prepareColor();
				// Set only after the vertices, indices and colours have been written.
				loadablesPrepared = true;
			}
		});

	}

	private void prepareShaders() {
		if (preparingShader || shaderPrepared) {
			return;
		}

		preparingShader = true;

		// The returned handle goes into cancellableWork so dispose can cancel the job if it has
		// not run yet.
		cancellableWork.add(WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new SequentialWorker() {

			@Override
			public void performWork() {
				_prepareShaders();
				preparingShader = false;
				shaderPrepared = true;
			}

			@Override
			public String getGroup() {
				return "GLTF";
			}
		}));
	}

	private void buildDrawablesForScene() {
		// If header generation failed, pickShaderProgram stays null and this never queues the
		// build, so prepareForRender keeps returning false.
		if (preparingDrawables || pickShaderProgram == null || !shaderPrepared) {
			return;
		}

		cancellableWork.add(WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new SequentialWorker() {

			@Override
			public void performWork() {
				_buildDrawablesForScene();
				isPrepared = true;
			}

			@Override
			public String getGroup() {
				return "Feature3D";
			}
		}));

		// Set after queuing, so later polls do not queue a second build.
		preparingDrawables = true;
	}

	private void _prepareLoadables() {
		Vector3 mainPart;
		Vector3 lowPart;
		Vector3[] splitPoint;
		for (int i = 0; i < pointsLength; i++) {
			// Each double coordinate comes back as a main and a low float vector, stored in slots
			// 0–2 and 3–5 of the vertex.
			splitPoint = MathUtilsD.doubleToTwoFloats(lineCoordinates.get(i));

			mainPart = splitPoint[0];
			lowPart = splitPoint[1];

			if (verticesArray == null)
				verticesArray = new float[vertexLength * pointsLength];

			verticesArray[vertexLength * i] = mainPart.x;
			verticesArray[vertexLength * i + 1] = mainPart.y;
			verticesArray[vertexLength * i + 2] = mainPart.z;
			verticesArray[vertexLength * i + 3] = lowPart.x;
			verticesArray[vertexLength * i + 4] = lowPart.y;
			verticesArray[vertexLength * i + 5] = lowPart.z;
		}

		// The indices are just 0..n-1 in order, so the strip follows the input point order.
		indicesArray = new short[pointsLength];
		int index = 0;
		for (int i = 0; i < pointsLength; i++) {
			indicesArray[index++] = (short) i;
		}
	}

	private void _prepareShaders() {
		featureShader = ShaderFactory.getShaderProgramFromAssets("Feature/feature3d.vert", "Feature/feature3d.frag");
		featureShader.configureDepthShader();
		String fsString = null;
		String vsString = null;
		try {
			// The log-depth flag is turned off only while the picking headers are generated, then
			// turned back on.
			ShaderCompiler.setLogDepthBuffer(false);
			vsString = ShaderCompiler.getShaderWithHeader(null, featureShader.getInnerShader().getVertexShaderSource(), true, "u_batchId", false, true);
			fsString = ShaderCompiler.getShaderWithHeader(null, featureShader.getInnerShader().getFragmentShaderSource(), false, "u_batchId", false, true);
			ShaderCompiler.setLogDepthBuffer(true);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (fsString == null || vsString == null)
			return;

		pickShaderProgram = ShaderFactory.getShaderProgramFromGLSL(vsString, fsString);
		// A uniform command is registered only if the program declares that uniform; pickStart and
		// getBatchId() are read when the command runs, not now.
		if (pickShaderProgram.hasUniform("cslt_pick_start")) {
			pickShaderProgram.addShaderCommand(new ShaderCommand() {
				@Override
				public void execute(ShaderProgram shader, SceneState sceneState) {
					shader.setUniform("cslt_pick_start", (float) pickStart);
				}
			});
		}
		if (pickShaderProgram.hasUniform("u_batchId")) {
			pickShaderProgram.addShaderCommand(new ShaderCommand() {
				@Override
				public void execute(ShaderProgram shader, SceneState sceneState) {
					shader.setUniform("u_batchId", (float) getBatchId());
				}
			});
		}
	}

	private void _buildDrawablesForScene() {
		// line
		Mesh pointMesh = new Mesh(true, pointsLength, indicesArray.length, vertexAttributes);
		// The line width is set on featureRenderState, which the draw state below is built with.
		pointMesh.setPrimitiveType(GL20.GL_LINE_STRIP);
		featureRenderState.setLineWidth((float) this.style.getStrokeWeight());
		pointMesh.setVertices(verticesArray);
		pointMesh.setIndices(indicesArray);

		MeshDrawable pointMeshDrawable = new TerrainMeshDrawable(pointMesh);
		pointMeshDrawable.setShaderProgram(featureShader);
		pointMeshDrawable.setPickingShaderProgram(pickShaderProgram);

		DrawState drawState = new DrawState(featureRenderState, pointMeshDrawable);
		drawStateList.add(drawState);

		// drawStates is rebuilt from the whole list, so it also includes any earlier entries.
		drawStates = drawStateList.toArray(new DrawState[0]);
	}

	protected void _removeColor() {
		for (int i = 0; i < pointsLength; i++) {
			// Zeroes offset 9 of every vertex, the slot that FeaturePolygon3D fills with fill
			// opacity.
			verticesArray[vertexLength * i + 9] = 0.0f;
		}
	}

	@Override
	public void dispose() {
		// Only foreground jobs are held in cancellableWork, so the background loadables job is not
		// cancelled here.
		for (Cancellable c : cancellableWork) {
			c.cancel();
		}

		if (label != null) {
			label.dispose();
		}

		cancellableWork.clear();
		drawStateList.clear();

		// isPrepared and the loadables flags are left as they are.
		preparingShader = false;
		shaderPrepared = false;
		preparingDrawables = false;

		drawStates = null;

		verticesArray = null;
		indicesArray = null;
	}
}
