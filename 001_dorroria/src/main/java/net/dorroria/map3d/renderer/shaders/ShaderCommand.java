package net.dorroria.map3d.renderer.shaders;

import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.renderer.scene.SceneState;

/**
 * Provides means of using custom logic to populate shader programs with actual data used for rendering
 * for a given Renderable (i.e. ColoredRenderable, TextureRenderable, etc.) just before draw methods
 * are called.
 */

public interface ShaderCommand {

    /**
     * Called just before a draw so the command can push its values into the program.
     */
    void execute(ShaderProgram shader, SceneState sceneState);

    class Factory {

        /**
         * Creates a ShaderCommand object that will add a boolean uniform at the time
         * the method is invoked.
         *
         * @param uniformName name of the uniform as defined in the shader program
         * @param val value to send to shader
         * @return a ShaderCommand object encapsulating the logic
         */
        public static ShaderCommand booleanUniformCommand(final String uniformName, final boolean val) {
            return new ShaderCommand() {
                @Override
                public void execute(ShaderProgram shader, SceneState sceneState) {
                    // A uniform the program lacks is skipped without error, so one command can be
                    // applied to programs that do not all declare it.
                    if (shader.hasUniform(uniformName)) {
                        // The value is fixed when the factory method is called, not read at
                        // execution.
                        shader.setUniform(uniformName, val);
                    }
                }
            };
        }

        /**
         * Creates a ShaderCommand object that will add a double uniform at the time
         * the method is invoked.
         *
         * @param uniformName name of the uniform as defined in the shader program
         * @param val value to send to shader
         * @return a ShaderCommand object encapsulating the logic
         */
        public static ShaderCommand doubleUniformCommand(final String uniformName, final double val) {
            return new ShaderCommand() {
                @Override
                public void execute(ShaderProgram shader, SceneState sceneState) {
                    if (shader.hasUniform(uniformName)) {
                        shader.setUniform(uniformName, val);
                    }
                }
            };
        }

        public static ShaderCommand vec2UniformCommand(final String uniformName, final double[] val) {
            return new ShaderCommand() {
                @Override
                public void execute(ShaderProgram shader, SceneState sceneState) {
                    if (shader.hasUniform(uniformName)) {
                        // The array is converted to floats on every execution rather than when the
                        // command is created, and doubles are narrowed to float precision. The
                        // count of 1 sends one vec2, so val is expected to hold 2 elements.
                        shader.setUniform2fv(uniformName, MathUtilsD.toFloatArray(val), 1);
                    }
                }
            };
        }

        public static ShaderCommand vec3UniformCommand(final String uniformName, final double[] val) {
            return new ShaderCommand() {
                @Override
                public void execute(ShaderProgram shader, SceneState sceneState) {
                    if (shader.hasUniform(uniformName)) {
                        // One vec3 per call, so val is expected to hold 3 elements.
                        shader.setUniform3fv(uniformName, MathUtilsD.toFloatArray(val), 1);
                    }
                }
            };
        }

        public static ShaderCommand vec4UniformCommand(final String uniformName, final double[] val) {
            return new ShaderCommand() {
                @Override
                public void execute(ShaderProgram shader, SceneState sceneState) {
                    if (shader.hasUniform(uniformName)) {
                        // One vec4 per call, so val is expected to hold 4 elements.
                        shader.setUniform4fv(uniformName, MathUtilsD.toFloatArray(val), 1);
                    }
                }
            };
        }

        public static ShaderCommand mat2UniformCommand(final String uniformName, final double[] val) {
            return new ShaderCommand() {
                @Override
                public void execute(ShaderProgram shader, SceneState sceneState) {
                    if (shader.hasUniform(uniformName)) {
                        // One 2x2 matrix, so 4 elements, in the order the GL call expects.
                        shader.setUniformMatrix2fv(uniformName, MathUtilsD.toFloatArray(val), 1);
                    }
                }
            };
        }

        public static ShaderCommand mat3UniformCommand(final String uniformName, final double[] val) {
            return new ShaderCommand() {
                @Override
                public void execute(ShaderProgram shader, SceneState sceneState) {
                    if (shader.hasUniform(uniformName)) {
                        // One 3x3 matrix, so 9 elements.
                        shader.setUniformMatrix3fv(uniformName, MathUtilsD.toFloatArray(val), 1);
                    }
                }
            };
        }

        public static ShaderCommand mat4UniformCommand(final String uniformName, final double[] val) {
            return new ShaderCommand() {
                @Override
                public void execute(ShaderProgram shader, SceneState sceneState) {
                    if (shader.hasUniform(uniformName)) {
                        // One 4x4 matrix, so 16 elements.
                        shader.setUniformMatrix4fv(uniformName, MathUtilsD.toFloatArray(val), 1);
                    }
                }
            };
        }

    }

}
