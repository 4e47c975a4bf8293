/*
 * Builds a GPU line mesh from double-precision vertices and one RGBA color, then sets it up for
 * both normal drawing and picking. The constructor builds the mesh before the shaders, because
 * shader setup attaches to the drawable and is skipped when no mesh was made. Each vertex is split
 * into high and low float parts, and each pair of consecutive vertices becomes one GL_LINES
 * segment. Picking uses a second program compiled from the same shader sources with a header
 * added, and it is fed the current pick start value each time it runs. Picked features carry the
 * line id and its attribute map as strings.
 */
package net.dorroria.map3d.models;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.math.Vector3;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.models.gltf.ShaderCompiler;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.drawables.Drawable;
import net.dorroria.map3d.renderer.drawables.MeshDrawable;
import net.dorroria.map3d.renderer.picking.EntityWithPickableModels;
import net.dorroria.map3d.renderer.picking.FeaturePickManager;
import net.dorroria.map3d.renderer.picking.PickedFeature;
import net.dorroria.map3d.renderer.picking.attributes.StringAttribute;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.shaders.ShaderCommand;
import net.dorroria.map3d.renderer.shaders.ShaderFactory;
import net.dorroria.map3d.renderer.shaders.ShaderProgram;

public class Line implements EntityWithPickableModels, ModelWithSize {

    private ShaderProgram lineShader;
    private MeshDrawable drawable;
    private int _id;
    private int _pickStart;
    private boolean _isDirty;
    private List<Vector3d> verticies;
    private float[] color;
    private Map<String, Object> attributes;

    public Line(List<Vector3d> verticies, float[] color, int id) {
        _id = id;
        // The pick start begins equal to the id and can be replaced through setPickStartValue; the
        // picking shader command reads this field on each run, so later changes reach the uniform.
        _pickStart = id;
        _isDirty = false;
        this.verticies = verticies;
        this.color = color;
        // Must come before preparShaders, which does nothing while drawable is still null.
        generateDrawable();
        preparShaders();
    }

    private void preparShaders() {
        if (drawable != null) {
            lineShader = ShaderFactory.getShaderProgramFromAssets("LineOfSightLayer/lineOfSight.vert", "LineOfSightLayer/lineOfSight.frag");
            lineShader.configureDepthShader();

            drawable.setShaderProgram(lineShader);
            String fsString = null;
            String vsString = null;

            try {
                // Log depth buffering is turned off only while the pick shader headers are
                // generated, and turned back on afterwards.
                ShaderCompiler.setLogDepthBuffer(false);
                vsString = ShaderCompiler.getShaderWithHeader(lineShader.getInnerShader().getVertexShaderSource(), true, "line_Id");
                fsString = ShaderCompiler.getShaderWithHeader(lineShader.getInnerShader().getFragmentShaderSource(), false, "line_Id");
                ShaderCompiler.setLogDepthBuffer(true);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // If either source failed to load, the drawable gets no picking program, but its
            // normal shader is still set.
            if (fsString != null && vsString != null) {
                ShaderProgram pickShaderProgram = ShaderFactory.getShaderProgramFromGLSL(vsString, fsString);
                // The pick start command is added only when the compiled program declares that
                // uniform.
                if (pickShaderProgram.hasUniform("cslt_pick_start")) {

                    pickShaderProgram.addShaderCommand(new ShaderCommand() {

                        @Override
                        public void execute(ShaderProgram shader, SceneState sceneState) {
                            shader.setUniform("cslt_pick_start", (float) _pickStart);
                        }
                    });
                }

                drawable.setPickingShaderProgram(pickShaderProgram);
            }

        }
    }

    private void generateDrawable() {

        // A null or empty vertex list, or a null color, produces no mesh, so drawable stays null.
        if (verticies != null && !verticies.isEmpty() && color != null) {
            // The index count is two per segment: 4 vertices give 3 segments and 6 indices (0-1,
            // 1-2, 2-3); a single vertex gives 0 indices.
            Mesh lineMesh = new Mesh(
                    true,
                    verticies.size(),
                    (verticies.size() - 1) * 2,
                    new VertexAttribute(Usage.Position, 3, "a_positionHigh"),
                    new VertexAttribute(Usage.Position, 3, "a_positionLow"),
                    new VertexAttribute(Usage.ColorUnpacked, 4, "a_color"),
                    new VertexAttribute(Usage.Generic, 1, "a_lineId"));

            lineMesh.setPrimitiveType(GL20.GL_LINES);
            Integer i = 0;
            // 11 floats per vertex: position high (3), position low (3), color (4), line id (1)
            float[] verticiesArray = new float[verticies.size() * 11];
            short[] indiciesArray = new short[(verticies.size() - 1) * 2];

            for (Vector3d vertex : verticies) {
                // Element 0 holds the high part and goes into a_positionHigh; element 1 holds the
                // low part and goes into a_positionLow, matching the attribute order above.
                Vector3[] floatVertex = MathUtilsD.doubleToTwoFloats(vertex);

                int index = i * 11;
                int indicieIndex = i * 2;

                verticiesArray[index] = floatVertex[0].x;
                verticiesArray[index + 1] = floatVertex[0].y;
                verticiesArray[index + 2] = floatVertex[0].z;
                verticiesArray[index + 3] = floatVertex[1].x;
                verticiesArray[index + 4] = floatVertex[1].y;
                verticiesArray[index + 5] = floatVertex[1].z;
                verticiesArray[index + 6] = color[0];
                verticiesArray[index + 7] = color[1];
                verticiesArray[index + 8] = color[2];
                verticiesArray[index + 9] = color[3];
                // Every vertex stores the same id as a float in a_lineId, so the whole line shares
                // one id.
                verticiesArray[index + 10] = _id;

                // The last vertex starts no segment, and the index array has no slot for one, so
                // it is skipped here.
                if (i != (verticies.size() - 1)) {
                    indiciesArray[indicieIndex] = i.shortValue();
                    indiciesArray[indicieIndex + 1] = ((Integer) (i + 1)).shortValue();
                }
                i++;
            }

            lineMesh.setVertices(verticiesArray);
            lineMesh.setIndices(indiciesArray);
            drawable = new MeshDrawable(lineMesh);
        }

    }

    @Override
    public boolean prepareForRender() {
        return false;
    }

    @Override
    public DrawState[] getDrawStates() {
        return null;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Frees the line shader and removes this entity from the shared pick manager.
     */
    @Override
    public void dispose() {
        if (lineShader != null) {
            lineShader.dispose();
        }
        FeaturePickManager.getInstance().removeEntity(this);
    }

    @Override
    public long getSizeInBytes() {
        return 0;
    }

    /**
     * Counts one pickable per vertex of the current list, even though all vertices carry the same
     * id.
     */
    @Override
    public int getNumberOfPickables() {
        return verticies.size();
    }

    @Override
    public int getPickStartValue() {
        return _pickStart;
    }

    @Override
    public void setPickStartValue(int pickStart) {
        _pickStart = pickStart;
    }

    /**
     * The featureId argument is not used: each call builds a new feature from _id. Each attribute
     * value is converted with toString, and a null value becomes a StringAttribute holding null.
     */
    @Override
    public PickedFeature getFeatureWithId(int featureId) {
        PickedFeature pickedFeature = new PickedFeature(_id);
        pickedFeature.setFeatureType(this);
        if (attributes != null) {
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                pickedFeature.setAttribute(entry.getKey(), new StringAttribute(entry.getValue() == null ? null : entry.getValue().toString()));
            }
        }

        return pickedFeature;
    }

    public int getId() {
        return _id;
    }

    public boolean isDirty() {
        return _isDirty;
    }

    /**
     * The flag is only stored here; nothing in this class reads it.
     */
    public void setIsDirty(boolean isDirty) {
        _isDirty = isDirty;
    }

    public List<Vector3d> getVerticies() {
        return verticies;
    }

    /**
     * Replacing the vertices or the color does not rebuild the drawable, which keeps the mesh made
     * in the constructor. getNumberOfPickables does read the new list.
     */
    public void setVerticies(List<Vector3d> verticies) {
        this.verticies = verticies;
    }

    public float[] getColor() {
        return color;
    }

    public void setColor(float[] color) {
        this.color = color;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

}
