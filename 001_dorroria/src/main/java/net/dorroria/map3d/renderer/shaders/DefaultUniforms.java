/*
 * Turns a shader program's list of uniform names into per-draw update commands. setDefaultUniforms
 * walks the names once. For each name that matches one of the known constants, it appends a
 * ShaderCommand to the program's defaultUniformCommands list; names that match none are skipped.
 * Each command, when later executed with a SceneState, reads the current camera, matrix, lighting
 * or sun values from it and writes them into the uniform. The values are therefore read at
 * execution time rather than when the commands are built, so one set of commands serves every
 * draw.
 */
package net.dorroria.map3d.renderer.shaders;

import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.scene.SceneState;

/**
 * Sets non-custom uniforms that are known from scene data prior to a draw call.
 */

class DefaultUniforms {

    /**
     * Uniform names are matched exactly against the program's uniform list, so a shader must
     * declare these precise names to receive the values.
     */
    private static final String MODEL_VIEW_PERSPECTIVE_MATRIX = "cslt_modelViewPerspectiveMatrix";
    private static final String MODEL_VIEW_PERSPECTIVE_MATRIX_RTE = "cslt_modelViewPerspectiveMatrixRTE";
    private static final String PERSPECTIVE_FAR_PLANE_DISTANCE = "cslt_perspectiveFarPlaneDistance";

    private static final String CAMERA_EYE = "cslt_cameraEye";
    private static final String CAMERA_EYE_HIGH = "cslt_cameraEyeHigh";
    private static final String CAMERA_EYE_LOW = "cslt_cameraEyeLow";
    private static final String CAMERA_DIRECTION = "cslt_cameraDirection";
    private static final String CAMERA_LIGHT_POSITION = "cslt_cameraLightPosition";
    private static final String LIGHTING_COEFFICIENTS = "cslt_lightingCoefficients";
    private static final String LOG_DEPTH_CONSTANT = "cslt_logarithmicDepthConstant";
    /**
     * This name and the next are handled by the same branch, so a shader may use either spelling
     * and receive the same sun direction.
     */
    private static final String CSLT_SUNDIRECTION = "cslt_sunDirectionWC";
    private static final String CZM_SUNDIRECTION = "czm_sunDirectionWC";
    private static final String CZM_SUNDIRECTION_RTE = "czm_sunDirectionEC";

    /**
     * Matched like the others, but its command is the only one that checks the scene value for
     * null before setting it.
     */
    private static final String TILES_3D_TRANSFORM_MATRIX = "tiles3d_modelTransformMatrix";

    /**
     * Each call appends to the existing command list without clearing it. Calling it twice, or
     * with a name repeated in the uniform list, adds duplicate commands that set the same uniform
     * more than once per draw.
     */
    static void setDefaultUniforms(final ShaderProgram sp) {

        // A null array means no commands are added and the method returns without error.
        final String[] uniforms = sp.getUniforms();
        if (uniforms != null) {
            // The enhanced-for variable is a fresh final binding on each pass, so every anonymous
            // command captures its own uniform name rather than the last one in the loop.
            for (final String uniform : uniforms) {
                if (MODEL_VIEW_PERSPECTIVE_MATRIX.equals(uniform)) {
                    // The command writes through the captured sp, not its shader parameter, so it
                    // always updates the program it was built for whichever program it is executed
                    // with.
                    sp.defaultUniformCommands.add(new ShaderCommand() {
                        @Override
                        public void execute(ShaderProgram shader, SceneState sceneState) {
                            // The name is checked again at execution, so a uniform the program
                            // does not report at that time is skipped instead of set.
                            if (sp.hasUniform(uniform))
                                sp.setUniform(uniform, sceneState.getModelViewPerspectiveMatrix());
                        }
                    });
                } else if (MODEL_VIEW_PERSPECTIVE_MATRIX_RTE.equals(uniform)) {
                    sp.defaultUniformCommands.add(new ShaderCommand() {
                        @Override
                        public void execute(ShaderProgram shader, SceneState sceneState) {
                            if (sp.hasUniform(uniform))
                                sp.setUniform(uniform, sceneState.getModelViewPerspectiveMatrixRTE());
                        }
                    });
                } else if (PERSPECTIVE_FAR_PLANE_DISTANCE.equals(uniform)) {
                    sp.defaultUniformCommands.add(new ShaderCommand() {
                        @Override
                        public void execute(ShaderProgram shader, SceneState sceneState) {
                            if (sp.hasUniform(uniform))
                                sp.setUniform(uniform, sceneState.getCamera().getPerspectiveFar());
                        }
                    });
                } else if (CAMERA_EYE.equals(uniform)) {
                    sp.defaultUniformCommands.add(new ShaderCommand() {
                        @Override
                        public void execute(ShaderProgram shader, SceneState sceneState) {
                            if (sp.hasUniform(uniform))
                                sp.setUniform(uniform, sceneState.getCamera().getEye());
                        }
                    });
                } else if (CAMERA_EYE_HIGH.equals(uniform)) {
                    sp.defaultUniformCommands.add(new ShaderCommand() {
                        @Override
                        public void execute(ShaderProgram shader, SceneState sceneState) {
                            if (sp.hasUniform(uniform)) {
                                final Vector3d v3d = sceneState.getCamera().getEye();
                                // doubleToTwoFloats returns two parts. Index 0 goes to the high
                                // uniform here, and index 1 goes to the low one in the next
                                // branch. The split is recomputed inside each command, so a shader
                                // declaring both uniforms computes it twice per draw.
                                sp.setUniform(uniform, MathUtilsD.doubleToTwoFloats(v3d)[0]);
                            }
                        }
                    });
                } else if (CAMERA_EYE_LOW.equals(uniform)) {
                    sp.defaultUniformCommands.add(new ShaderCommand() {
                        @Override
                        public void execute(ShaderProgram shader, SceneState sceneState) {
                            if (sp.hasUniform(uniform)) {
                                final Vector3d v3d = sceneState.getCamera().getEye();
                                // Takes index 1 of the same split, so the high and low uniforms
                                // together carry both parts derived from one eye position.
                                sp.setUniform(uniform, MathUtilsD.doubleToTwoFloats(v3d)[1]);
                            }
                        }
                    });
                } else if (CAMERA_DIRECTION.equals(uniform)) {
                    sp.defaultUniformCommands.add(new ShaderCommand() {
                        @Override
                        public void execute(ShaderProgram shader, SceneState sceneState) {
                            if (sp.hasUniform(uniform))
                                sp.setUniform(uniform, sceneState.getCamera().getForward());
                        }
                    });
                } else if (CAMERA_LIGHT_POSITION.equals(uniform)) {
                    sp.defaultUniformCommands.add(new ShaderCommand() {
                        @Override
                        public void execute(ShaderProgram shader, SceneState sceneState) {
                            if (sp.hasUniform(uniform))
                                sp.setUniform(uniform, sceneState.getCameraLightPosition());
                        }
                    });
                } else if (LIGHTING_COEFFICIENTS.equals(uniform)) {
                    sp.defaultUniformCommands.add(new ShaderCommand() {
                        @Override
                        public void execute(ShaderProgram shader, SceneState sceneState) {
                            // The scene's lighting coefficients are converted to a four-component
                            // vector before upload.
                            if (sp.hasUniform(uniform))
                                sp.setUniform(uniform, sceneState.getLightingCoefficients().toVector4d());
                        }
                    });
                } else if (LOG_DEPTH_CONSTANT.equals(uniform)) {
                    sp.defaultUniformCommands.add(new ShaderCommand() {
                        @Override
                        public void execute(ShaderProgram shader, SceneState sceneState) {
                            // A fixed constant, independent of the scene state and camera passed
                            // in.
                            if (sp.hasUniform(uniform))
                                sp.setUniform(uniform, 0.1);
                        }
                    });
                } else if (CZM_SUNDIRECTION.equals(uniform) || CSLT_SUNDIRECTION.equals(uniform)) {
                    sp.defaultUniformCommands.add(new ShaderCommand() {
                        @Override
                        public void execute(ShaderProgram shader, SceneState sceneState) {
                            if (sp.hasUniform(uniform))
                                sp.setUniform(uniform, sceneState.getSunDirection());
                        }
                    });
                } else if (CZM_SUNDIRECTION_RTE.equals(uniform)) {
                    sp.defaultUniformCommands.add(new ShaderCommand() {
                        @Override
                        public void execute(ShaderProgram shader, SceneState sceneState) {
                            if (sp.hasUniform(uniform))
                                sp.setUniform(uniform, sceneState.getSunDirectionRTE());
                        }
                    });
                } else if (TILES_3D_TRANSFORM_MATRIX.equals(uniform)) {
                    sp.defaultUniformCommands.add(new ShaderCommand() {
                        @Override
                            public void execute(ShaderProgram shader, SceneState sceneState) {
                            if (sp.hasUniform(uniform)) {
                                // When the scene has no tiles transform, nothing is set, and the
                                // uniform keeps whatever value the program last held.
                                if (sceneState.get3dTilesModelTransformMatrix() != null)
                                    sp.setUniform(uniform, sceneState.get3dTilesModelTransformMatrix());
                            }
                        }
                    } );
                }
            }
        }
    }

}
