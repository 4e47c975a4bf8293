/*
 * Renders one Mesh with a shader picked per draw: the picking shader while the SceneState is
 * picking, otherwise the normal one. With model matrices set, draw repeats the whole
 * bind-and-render sequence once per matrix, each time with a cached SceneState copy carrying that
 * matrix; without them it renders once. Mapped textures go to consecutive units, and an optional
 * listener runs before each render. setModelMatrices and addModelMatrix mark the cached scene
 * states for rebuilding on the next draw.
 */
package net.dorroria.map3d.renderer.drawables;

import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.map3d.core.Disposable;
import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.shaders.ShaderProgram;

public class MeshDrawable implements Drawable, Disposable {
    protected Mesh mesh;
    private ShaderProgram shaderProgram;
    private ShaderProgram pickingShaderProgram;
    /**
     * Uniform name to texture, created on the first setTexture; LinkedHashMap keeps insertion
     * order, which fixes the unit each entry gets.
     */
    private Map<String, Texture> textureMap;

    private OnBeforeDrawListener onBeforeDrawListener;

    /**
     * Instance i draws with modelMatrices[i], customSceneStates[i] and, while picking,
     * instanceUniforms[i].
     */
    private List<Matrix4d> modelMatrices;
    private List<Map<String, Object>> instanceUniforms;
    private List<SceneState> customSceneStates;

    private SceneState customSceneState;
    /**
     * Set by setModelMatrices and addModelMatrix; draw clears it after starting a fresh
     * scene-state cache.
     */
    private boolean customSceneStateNeedsInit;

    public MeshDrawable(Mesh mesh) {
        customSceneStateNeedsInit = false;

        this.mesh = mesh;
    }

    public void setShaderProgram(ShaderProgram shaderProgram) {
        this.shaderProgram = shaderProgram;
    }

    public void setPickingShaderProgram(ShaderProgram pickingShaderProgram) {
        this.pickingShaderProgram = pickingShaderProgram;
    }

    public void setMesh(Mesh mesh) {
        this.mesh = mesh;
    }

    public void setOnBeforeDrawListener(OnBeforeDrawListener onBeforeDrawListener) {
        this.onBeforeDrawListener = onBeforeDrawListener;
    }

    /**
     * Empties the map but keeps it, so later setTexture calls reuse it.
     */
    public void clearTextures() {
        if (textureMap != null) {
            textureMap.clear();
        }
    }

    public void setTexture(String textureUniformName, Texture texture) {
        if (textureMap == null) {
            textureMap = new LinkedHashMap<>();
        }
        textureMap.put(textureUniformName, texture);
    }

    @Override
    public void draw(SceneState sceneState) {
        if (modelMatrices != null) {
            if (customSceneStateNeedsInit) {
                // Dropping the old cache gives every instance a new copy of the incoming scene
                // state on this draw.
                customSceneStates = new ArrayList<>();

                customSceneStateNeedsInit = false;
            }

            int i = 0;
            SceneState renderSceneState = null;

            // Iterating a snapshot keeps the loop valid if modelMatrices is changed while it runs,
            // e.g. from the before-draw listener.
            List<Matrix4d> currentMatrices = new ArrayList<>();
            currentMatrices.addAll(modelMatrices);
            for (Matrix4d modelMatrix : currentMatrices) {
                SceneState customSceneState;
                // A copy is made only when the cache has no entry for index i yet; with 3 matrices
                // and an empty cache, copies are made at i = 0, 1, 2 and reused on later draws.
                if (customSceneStates == null || customSceneStates.size() < i + 1) {
                    customSceneState = new SceneState(sceneState);
                    customSceneStates.add(customSceneState);
                } else {
                    customSceneState = customSceneStates.get(i);
                }
                customSceneState.setModelMatrix(modelMatrix);

                if (customSceneState != null) {
                    // The cached copy is updated from the incoming scene state on every draw.
                    customSceneState.update(sceneState);
                    renderSceneState = customSceneState;
                }

                ShaderProgram shaderProgram;

                if (renderSceneState.isPicking()) {
                    // Without a picking shader the method returns, so no remaining instance is
                    // drawn in this pass.
                    if ((shaderProgram = pickingShaderProgram) == null) {
                        return;
                    }
                } else {
                    shaderProgram = this.shaderProgram;
                }

                if (shaderProgram != null) {
                    shaderProgram.begin(renderSceneState);

                    // Per-instance float uniforms are only applied while picking
                    if (renderSceneState.isPicking() && instanceUniforms != null && instanceUniforms.size() >= i + 1) {
                        // Only Float values are set; other value types are ignored, and instances
                        // past the list's end get no extra uniforms.
                        Map<String, Object> instanceUniform = instanceUniforms.get(i);
                        for (Map.Entry<String, Object> entry : instanceUniform.entrySet()) {
                            String key = entry.getKey();
                            Object value = entry.getValue();
                            if (value instanceof Float) {
                                shaderProgram.setUniform(key, ((Float) value).floatValue());
                            }
                        }
                    }
                }

                int textureIdx = 0;
                if (textureMap != null) {
                    for (Map.Entry<String, Texture> e : textureMap.entrySet()) {
                        // Textures whose uniform the shader lacks use no unit: entries a, b, c
                        // with only a and c declared bind a to unit 0 and c to unit 1.
                        if (shaderProgram != null && shaderProgram.hasUniform(e.getKey())) {
                            e.getValue().bind(textureIdx);
                            shaderProgram.setUniform(e.getKey(), textureIdx++);
                        }
                    }
                }

                if (onBeforeDrawListener != null) {
                    onBeforeDrawListener.beforeDraw();
                }

                if (shaderProgram != null && mesh != null && mesh.getInnerMesh() != null) {
                    mesh.getInnerMesh().render(shaderProgram.getInnerShader(), mesh.getPrimitiveType(), mesh.getOffset(), mesh.getNumIndices());
                }

                if (shaderProgram != null) {
                    shaderProgram.end();
                }

                i++;
            }
        } else {

            if (customSceneStateNeedsInit) {
                // Reached only after setModelMatrices(null): one copy with a null model matrix is
                // made here and reused on later draws.
                customSceneState = new SceneState(sceneState);
                customSceneState.setModelMatrix(null);

                customSceneStateNeedsInit = false;
            }

            if (customSceneState != null) {
                customSceneState.update(sceneState);
                // From here on, the local sceneState is the copy, so the shader begins with it
                // instead of the caller's state.
                sceneState = customSceneState;
            }

            ShaderProgram shaderProgram;

            if (sceneState.isPicking()) {
                if ((shaderProgram = pickingShaderProgram) == null) {
                    return;
                }
            } else {
                shaderProgram = this.shaderProgram;
            }

            // With no shader, no texture is bound and nothing is rendered, but the listener still
            // runs.
            if (shaderProgram != null) {
                shaderProgram.begin(sceneState);
            }

            int textureIdx = 0;
            if (textureMap != null) {
                for (Map.Entry<String, Texture> e : textureMap.entrySet()) {
                    if (shaderProgram != null && shaderProgram.hasUniform(e.getKey())) {
                        e.getValue().bind(textureIdx);
                        shaderProgram.setUniform(e.getKey(), textureIdx++);
                    }
                }
            }

            if (onBeforeDrawListener != null) {
                onBeforeDrawListener.beforeDraw();
            }

            if (shaderProgram != null && mesh != null && mesh.getInnerMesh() != null) {
                mesh.getInnerMesh().render(shaderProgram.getInnerShader(), mesh.getPrimitiveType(), mesh.getOffset(), mesh.getNumIndices());
            }

            if (shaderProgram != null) {
                shaderProgram.end();
            }
        }
    }

    @Override
    public void dispose() {
        // Only the mesh is disposed; shaders and textures are not released here.
        if (mesh != null) {
            mesh.dispose();
        }
    }

    public List<Matrix4d> getModelMatrices() {
        return modelMatrices;
    }

    public void setModelMatrices(List<Matrix4d> modelMatrices) {
        this.modelMatrices = modelMatrices;
        this.customSceneStateNeedsInit = true;
    }

    /**
     * Creates the list on first use; each call adds one instance and also forces the cache
     * rebuild.
     */
    public void addModelMatrix(Matrix4d modelMatrix) {
        if (modelMatrices == null) {
            modelMatrices = new ArrayList<>();
        }

        modelMatrices.add(modelMatrix);
        this.customSceneStateNeedsInit = true;
    }

    public List<Map<String, Object>> getInstanceUniforms() {
        return instanceUniforms;
    }

    public void setInstanceUniforms(List<Map<String, Object>> instanceUniforms) {
        this.instanceUniforms = instanceUniforms;
    }

}
