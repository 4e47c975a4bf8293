/*
 * Draws a translucent shell around the globe. The shell is an ellipsoid 2.5% larger than the
 * globe's radii, tessellated into a mesh, drawn with alpha blending and shaded from the atmosphere
 * shader assets. One four-component vector carries the camera distance and the atmosphere and
 * globe maximum radii to the shader. prepareScene refreshes the camera distance each frame, and a
 * shader command uploads the vector when the shader runs during render. The context's globe must
 * exist before construction.
 */
package net.dorroria.map3d.context.layers;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.core.math.vectors.Vector4d;
import net.dorroria.map3d.core.tessellation.TessellatedMesh;
import net.dorroria.map3d.core.tessellation.ellipsoids.EllipsoidTessellator;
import net.dorroria.map3d.core.tessellation.ellipsoids.GeographicGridTessellator;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.Renderer;
import net.dorroria.map3d.renderer.drawables.MeshDrawable;
import net.dorroria.map3d.renderer.renderstate.RenderState;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.shaders.ShaderCommand;
import net.dorroria.map3d.renderer.shaders.ShaderFactory;
import net.dorroria.map3d.renderer.shaders.ShaderProgram;

public class AtmosphereLayer extends Layer {

    private Ellipsoid ellipsoid;
    private MeshDrawable atmosphereDrawable;
    private DrawState atmosphereDrawState;
    /**
     * x holds the eye's distance from the origin, updated each frame; y holds the atmosphere
     * maximum radius; z holds the globe maximum radius; w stays 0 here.
     */
    private Vector4d cameraAndRadiiAndDynamicAtmosphereColor;

    /**
     * Default Constructor
     */
    public AtmosphereLayer() {

        EllipsoidTessellator ellipsoidTessellator = new GeographicGridTessellator(256, 256);

        // Scaled by 1.025; for example, a 6,378,137 radius becomes about 6,537,590.
        ellipsoid = new Ellipsoid(
                        "Atmosphere", new Vector3d(Context.getInstance().getGlobe().getRadii())
                        .scl(1.025));

        TessellatedMesh tessellatedAtmosphereMesh =
                ellipsoidTessellator.compute(ellipsoid,
                        new VertexAttribute(Usage.Position, 3, "a_positionHigh"),
                        new VertexAttribute(Usage.Position, 3, "a_positionLow"));

        atmosphereDrawable = new MeshDrawable(tessellatedAtmosphereMesh.generateMesh());

        RenderState renderState = new RenderState();
        // Culling front faces leaves only the faces turned away from the camera, so the far side
        // of the shell is drawn behind the globe.
        renderState.getCullState().setEnabled(true);
        renderState.getCullState().setCullFace(GL20.GL_FRONT);
        renderState.getBlendState().setToAlphaBlend();

        ShaderProgram atmosphereShader = ShaderFactory.getShaderProgramFromAssets(
                "Atmosphere/atmosphere.vert", "Atmosphere/atmosphere.frag");

        cameraAndRadiiAndDynamicAtmosphereColor = new Vector4d(0,
                ellipsoid.getMaxRadius(),
                Context.getInstance().getGlobe().getMaxRadius(),
                0);

        // The command reads the field at execute time, so the camera distance written in
        // prepareScene reaches the shader without re-registering the command.
        atmosphereShader.addShaderCommand(new ShaderCommand() {
            @Override
            public void execute(ShaderProgram shader, SceneState sceneState) {
                shader.setUniform("u_cameraAndRadiiAndDynamicAtmosphereColor",
                        cameraAndRadiiAndDynamicAtmosphereColor);
            }
        });

        atmosphereDrawable.setShaderProgram(atmosphereShader);

        atmosphereDrawState = new DrawState(renderState, atmosphereDrawable);
    }

    /**
     * @return Atmosphere bounding sphere
     */
    @Override
    public BoundingVolume getBoundingVolume() {
        // Uses the enlarged ellipsoid, so the volume covers the whole shell and not just the
        // globe.
        return ellipsoid.getBoundingSphere();
    }

    /**
     * @param sceneState State of the scene
     * @return Unused currently
     */
    @Override
    public SceneAttributes prepareScene(SceneState sceneState) {

        // Must run before render in each frame, or the shader receives the previous frame's camera
        // distance.
        cameraAndRadiiAndDynamicAtmosphereColor.x = sceneState.getCamera().getEye().len();

        return null;
    }

    @Override
    public void reinitialize() {

    }

    @Override
    public void render(Renderer renderer, SceneState sceneState) {

        renderer.draw(atmosphereDrawState, sceneState);
    }

    @Override
    public void dispose() {

        // Only the drawable is released; the draw state and shader are not disposed here.
        atmosphereDrawable.dispose();
    }
}
