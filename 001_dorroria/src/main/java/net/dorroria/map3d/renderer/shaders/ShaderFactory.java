package net.dorroria.map3d.renderer.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;

/**
 * Compiles and delivers GLSL programs, supporting shared instances of identical programs
 * to minimize the number of compilations required.
 */

public class ShaderFactory {

    private static final Logger LOG = LoggerFactory.getLogger(ShaderFactory.class);

    /**
     * Cache of compiled programs keyed by vertex and fragment source. An entry stays until its
     * reference count falls to zero.
     */
    static Map<String, ReferenceCountedShaderProgram> shaderPrograms =
        new HashMap<String, ReferenceCountedShaderProgram>();

    public interface ShaderPreprocessor {
        String preprocessShader(String shaderSource);
    }

    public static ShaderProgram getShaderProgramFromAssets(String vertexShaderName,
                                                           String fragmentShaderName) {
        return getShaderProgramFromAssets(vertexShaderName, fragmentShaderName,null);
    }

    /**
     * Loads vertex and fragment shaders from the "shaders/" assets folder, optionally runs them
     * through a preprocessor, and returns a shared program for the resulting sources.
     *
     * @param vertexShaderSourceFile name of the vertex shader asset
     * @param fragmentShaderSourceFile name of the fragment shader asset
     * @param preprocessor optional preprocessor applied to both sources, may be null
     * @return the shader program, or null if a shader asset could not be located
     */
    public static ShaderProgram getShaderProgramFromAssets(String vertexShaderSourceFile,
                                                           String fragmentShaderSourceFile,
                                                           ShaderPreprocessor preprocessor) {

        String vs, fs;

        FileHandle fh = Gdx.files.internal("shaders/" + vertexShaderSourceFile );
        // Returning null here compiles nothing and leaves every reference count unchanged.
        if (fh != null) {
            vs = fh.readString();
        } else {
            LOG.error("Unable to locate shader with name: " + vertexShaderSourceFile);
            return null;
        }

        fh = Gdx.files.internal("shaders/" + fragmentShaderSourceFile);
        if (fh != null) {
            fs = fh.readString();
        } else {
            LOG.error("Unable to locate shader with name: " + fragmentShaderSourceFile);
            return null;
        }

        // Preprocessing happens before lookup, so the preprocessed text becomes part of the cache
        // key.
        if (preprocessor != null) {
            vs = preprocessor.preprocessShader(vs);
            fs = preprocessor.preprocessShader(fs);
        }

        return getShaderProgramFromGLSL(vs, fs);
    }


    public static ShaderProgram getShaderProgramFromGLSL(String vertexShader,
                                                         String fragmentShader) {

        // The key is built from the sources before #include expansion. Two requests with identical
        // top-level text share one program.
        String key = "VS:" + vertexShader + "|FS:" + fragmentShader;
        ReferenceCountedShaderProgram sp = shaderPrograms.get(key);

        if (sp != null) {
            sp.incrementRefCount();
            // Every caller gets its own wrapper around the shared compiled program, and each
            // wrapper accounts for one reference.
            return new ShaderProgram(sp);
        }

        String vs = processShaderString(vertexShader);
        String fs = processShaderString(fragmentShader);

        sp = new ReferenceCountedShaderProgram(vs, fs, key);
        shaderPrograms.put(key, sp);
        sp.incrementRefCount();
        return new ShaderProgram(sp);
    }

    /**
     * Processes a GLSL shader string for preprocessed commands.
     *
     * @param glsl string containing source code for shader
     * @return source code with preprocessed commands removed and/or processed
     */
    private static String processShaderString(String glsl) {
        StringBuilder sb = new StringBuilder();

        // Create a StringReader on the string
        try (BufferedReader br = new BufferedReader(new StringReader(glsl))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Check if the line starts with #include
                if (line.startsWith("#include")) {
                    sb.append(handleInclude(line));
                } else {
                    sb.append(line);
                }
                // Every line gets a trailing newline, so the result always ends with "\n" even
                // when the input does not.
                sb.append("\n");
            }
        } catch (IOException e) {
            // Should never happen with a StringReader, but handle just in case
            LOG.error(e.getMessage(), e);
            // Falls back to the unexpanded source.
            return glsl;
        }

        return sb.toString();
    }

    private static String handleInclude(String include) {
        // Extracts the quoted path, so #include "a.glsl" becomes a.glsl. If the line does not
        // match this pattern, the whole line is used as the path.
        String path = include.replaceFirst("#include \"([^\"]+)\"", "$1");
        return Gdx.files.internal("shaders/" + path).readString();
    }

}
