/*
 * Builds a filled polygon and its closed outline from a feature's ring of double-precision points,
 * for drawing on terrain. Preparation is polled through prepareForRender. A background job first
 * writes the positions, triangulates them by ear clipping on x and y, and writes the fill colour.
 * Foreground jobs then compile the fill, picking and outline shaders and build two meshes over the
 * same vertex array: a triangle fill and a line-strip outline. Shared flags track each stage, and
 * the disposed flag set by dispose makes queued background and build work return early.
 */
package net.dorroria.map3d.models;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ShortArray;

import java.io.IOException;
import java.util.ArrayList;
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

public class FeaturePolygon3D extends Feature3D {

    private List<Vector3d> polygonCoordinates;
    private List<List<Vector3d>> holeCoordinates;

    /**
     * This field hides the inherited vertexAttributes and is never assigned here, so the mesh code
     * reaches the inherited one through super.
     */
    private VertexAttribute[] vertexAttributes;

    private Vector3d centroid;

    /**
     * Used by the outline mesh; the fill mesh uses featureShader.
     */
    private ShaderProgram featureLineShader;

    public FeaturePolygon3D(Feature2D feature, Vector3d _centroid, List<Vector3d> coordinates, List<List<Vector3d>> _holeCoordinates, Map<String, String> _dataMap, Feature3DStyle _style) {
        super(feature, _dataMap, _style);
        drawStateList = new ArrayList<>();

        polygonCoordinates = coordinates;
        // The centroid, not the first ring point, becomes coordinates, so the bounding sphere is
        // centred on it; with a null centroid no sphere is built.
        setCentroid(_centroid);
        this.holeCoordinates = _holeCoordinates;

        pointsLength = polygonCoordinates.size();
        VertexAttributes vA = new VertexAttributes(super.vertexAttributes);
        // Floats per vertex, worked out from the inherited attributes; the code writes offsets
        // 0–9.
        vertexLength = vA.vertexSize / 4;

        if (this.coordinates != null)
            initializeBoundingSphere();
    }

    @Override
    protected void initializeBoundingSphere() {
        // Tracks the largest squared distance from the centroid and takes its root at the end; a
        // centroid at (0,0,0) with corners at (±2,±2,0) gives 8, so the radius is about 2.83.
        double radius = 0.0;
        double distanceSquared;

        for (Vector3d vertex : polygonCoordinates) {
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

        if (!preparingLoadables) {
            preparingLoadables = true;
            prepareLoadables();
        }

        if (!loadablesPrepared)
            return false;

        prepareShaders();
        // Unlike the line feature, returns here until the shaders are done, before trying to queue
        // the build.
        if (!shaderPrepared)
            return false;

        buildDrawablesForScene();

        return isPrepared;
    }

    protected void prepareShaders() {
        if (preparingShader || shaderPrepared)
            return;

        preparingShader = true;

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

    @Override
    public void dispose() {
        for (Cancellable c : cancellableWork) {
            c.cancel();
        }

        if (label != null) {
            label.dispose();
        }

        cancellableWork.clear();
        drawStateList.clear();

        preparingShader = false;
        shaderPrepared = false;
        preparingDrawables = false;
        // Background and build jobs check this flag, so work that is already running returns at
        // its next check.
        disposed = true;

        drawStates = null;

        verticesArray = null;
        indicesArray = null;
    }

    protected void prepareLoadables() {
        // Allocated on the calling thread; the job's helpers allocate again only if it is null.
        verticesArray = new float[vertexLength * pointsLength];

        WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {

            @Override
            public void performWork() {
                if (disposed)
                    return;
                _prepareLoadables();
                _prepareFillColor();
                // Not reached when disposal happened before the job began; the helpers' own checks
                // only end their loops early.
                loadablesPrepared = true;
            }
        });

    }

    private void _prepareShaders() {
        featureShader = ShaderFactory.getShaderProgramFromAssets("Feature/featurePolygon3d.vert", "Feature/featurePolygon3d.frag");
        featureShader.configureDepthShader();
        String fsString = null;
        String vsString = null;
        try {
            // Log depth is off only while the picking headers are generated.
            ShaderCompiler.setLogDepthBuffer(false);
            vsString = ShaderCompiler.getShaderWithHeader(null, featureShader.getInnerShader().getVertexShaderSource(), true, "u_batchId", false, true);
            fsString = ShaderCompiler.getShaderWithHeader(null, featureShader.getInnerShader().getFragmentShaderSource(), false, "u_batchId", false, true);
            ShaderCompiler.setLogDepthBuffer(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If header generation failed, pickShaderProgram stays null and buildDrawablesForScene
        // never queues the build.
        if (fsString != null && vsString != null) {
            pickShaderProgram = ShaderFactory.getShaderProgramFromGLSL(vsString, fsString);
            // Commands are added only for uniforms the program declares; pickStart and
            // getBatchId() are read each time a command runs.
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

        //------Polygon lines--------
        featureLineShader = ShaderFactory.getShaderProgramFromAssets("Feature/feature3d.vert", "Feature/feature3d.frag");
        featureLineShader.configureDepthShader();
        try {
            ShaderCompiler.setLogDepthBuffer(false);
            vsString = ShaderCompiler.getShaderWithHeader(null, featureLineShader.getInnerShader().getVertexShaderSource(), true, "u_batchId", false, true);
            fsString = ShaderCompiler.getShaderWithHeader(null, featureLineShader.getInnerShader().getFragmentShaderSource(), false, "u_batchId", false, true);
            ShaderCompiler.setLogDepthBuffer(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void _buildDrawablesForScene() {
        // indicesArray still holds the triangle indices here and is replaced by the outline
        // indices further down, so the fill mesh must be built first.
        Mesh pointMesh = new Mesh(true, pointsLength, indicesArray.length, super.vertexAttributes);
        pointMesh.setPrimitiveType(GL20.GL_TRIANGLES);

        pointMesh.setVertices(verticesArray);
        pointMesh.setIndices(indicesArray);
        MeshDrawable pointMeshDrawable = new TerrainMeshDrawable(pointMesh);

        pointMeshDrawable.setShaderProgram(featureShader);
        pointMeshDrawable.setPickingShaderProgram(pickShaderProgram);

        DrawState drawState = new DrawState(featureRenderState, pointMeshDrawable);
        drawStateList.add(drawState);

        //------Polygon lines--------
        indicesArray = new short[pointsLength + 1];
        int index = 0;
        for (int i = 0; i < pointsLength; i++) {
            indicesArray[index++] = (short) i;
        }
        indicesArray[pointsLength] = 0;

        Mesh LineMesh = new Mesh(true, pointsLength, indicesArray.length, super.vertexAttributes);
        LineMesh.setPrimitiveType(GL20.GL_LINE_STRIP);
        // _prepareColor rewrites verticesArray after the fill mesh has been given it and before
        // the outline mesh is.
        _prepareColor();
        LineMesh.setVertices(verticesArray);
        LineMesh.setIndices(indicesArray);
        MeshDrawable lineMeshDrawable = new TerrainMeshDrawable(LineMesh);
        lineMeshDrawable.setShaderProgram(featureLineShader);
        // The outline reuses the fill's picking program.
        lineMeshDrawable.setPickingShaderProgram(pickShaderProgram);
        // Both draw states are built with this same featureRenderState object.
        featureRenderState.setLineWidth((float) this.style.getStrokeWeight());
        DrawState drawStateLines = new DrawState(featureRenderState, lineMeshDrawable);
        drawStateList.add(drawStateLines);

        drawStates = drawStateList.toArray(new DrawState[0]);
    }

    private void _prepareFillColor() {
        if (verticesArray == null)
            verticesArray = new float[vertexLength * pointsLength];

        // Channels come in as 0–255 and are scaled to 0–1 in slots 6–8, with opacity in slot 9;
        // for example, (255,128,0) becomes 1.0, about 0.502, 0.0. A null fill colour leaves those
        // slots as they are.
        int[] fillColor = style.getFillColor();
        if (fillColor != null) {
            for (int i = 0; i < pointsLength; i++) {
                if (disposed)
                    return;
                verticesArray[vertexLength * i + 6] = fillColor[0] / 255.0f;
                verticesArray[vertexLength * i + 7] = fillColor[1] / 255.0f;
                verticesArray[vertexLength * i + 8] = fillColor[2] / 255.0f;
                verticesArray[vertexLength * i + 9] = (float) style.getFillOpacity();
            }
        }
    }

    private void _prepareLoadables() {
        // Only x and y of each point's main part go to the triangulator, so the ring is
        // triangulated as projected onto the x-y plane.
        float[] xyArray = new float[2 * pointsLength];

        Vector3 mainPart;
        Vector3 lowPart;
        Vector3[] splitPoint;
        for (int i = 0; i < pointsLength; i++) {
            // Returning here leaves indicesArray untouched.
            if (disposed)
                return;
            splitPoint = MathUtilsD.doubleToTwoFloats(polygonCoordinates.get(i));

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
            xyArray[2 * i] = mainPart.x;
            xyArray[2 * i + 1] = mainPart.y;

        }

        EarClippingTriangulator triangulator = new EarClippingTriangulator();
        // Ear clipping returns indices into the point list in triples, one per triangle; a
        // four-point ring gives two triangles, so six indices.
        ShortArray triangleIndices = triangulator.computeTriangles(xyArray);
        indicesArray = triangleIndices.toArray();
    }

    protected void buildDrawablesForScene() {
        // Waits for both shaders; preparingDrawables keeps it from queuing twice.
        if (preparingDrawables || pickShaderProgram == null || !shaderPrepared) {
            return;
        }

        cancellableWork.add(WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new SequentialWorker() {

            @Override
            public void performWork() {
                if (disposed)
                    return;
                _buildDrawablesForScene();
                isPrepared = true;
            }

            @Override
            public String getGroup() {
                return "Feature3D";
            }
        }));

        preparingDrawables = true;
    }

    /**
     * Keeps centroid and the inherited coordinates in step; the bounding sphere is not recomputed
     * here.
     */
    public void setCentroid(Vector3d _centroid) {
        this.centroid = _centroid;
        this.coordinates = _centroid;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the centroid position and the style, checked against any
        // Feature3D; the data map and ring points are not compared.
        if (!(obj instanceof Feature3D)) {
            return false;
        }
        Feature3D other;
        other = (Feature3D) obj;
        return other.getCentroidCoordinates().equals(coordinates) && style.equals(other.style);
    }

}
