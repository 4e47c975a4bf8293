/*
 * Builds GLSL ES 3.00 source for glTF programs by wrapping each shader's text. It strips the
 * shader's version line and first precision line and renames its main to gltfMainFunc. It then
 * puts declarations before the shader text: fragment colour inputs, log-depth uniforms and
 * function, CityGML eye uniforms, automatic uniforms and functions, and picking variables. After
 * the text it adds a new main that calls the renamed one and then does post-processing. In picking
 * mode the fragment main skips the original and writes the batch id as a colour.
 * compileShaderProgram loads both texts through the DataResolver, wraps them and links them with
 * ShaderFactory.
 */
package net.dorroria.map3d.models.gltf;

import com.badlogic.gdx.Gdx;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.models.gltf.content.Program;
import net.dorroria.map3d.models.gltf.content.Technique;
import net.dorroria.map3d.models.gltf.data.DataResolver;
import net.dorroria.map3d.renderer.shaders.ShaderFactory;
import net.dorroria.map3d.renderer.shaders.ShaderProgram;
import net.dorroria.map3d.util.regex.Regex;

/**
 * Compiles a shader from {@link Program} descriptions.
 *
 */
public class ShaderCompiler {

    /**
     * This is read on every wrapping call, so a change made with setLogDepthBuffer affects only
     * shaders built after it.
     */
    private static boolean ENABLE_LOG_DEPTH_BUFFER = true;

    public static final String PICK_START_UNIFORM = "cslt_pick_start";
    public static final String BATCH_ID_UNIFORM = "u_batchId";

    /**
     * Read once during class initialisation through libGDX internal files, so Gdx.files must be
     * ready before this class is first used.
     */
    private static final String LOG_DEPTH_BUFFER_FUNCTION = Gdx.files.internal("shaders/Functions/logarithmicDepthBuffer.glsl").readString();

    /**
     * Each entry is {name, GLSL type}. A declaration is added only when the shader uses the name
     * and doesn't already declare it in exactly that form.
     */
    private static final List<String[]> AUTO_UNIFORMS = new LinkedList<String[]>();
    /**
     * Each entry is {function name, GLSL source}, and the source is prepended when the name
     * appears anywhere in the shader text.
     */
    private static final List<String[]> AUTO_FUNCTIONS;

    static {
        AUTO_UNIFORMS.add(new String[]{"czm_sunDirectionEC", "vec3"});
        AUTO_UNIFORMS.add(new String[]{"czm_sunDirectionWC", "vec3"});
        AUTO_UNIFORMS.add(new String[]{"czm_moonDirectionWC", "vec3"});
        AUTO_UNIFORMS.add(new String[]{"czm_moonDirectionEC", "vec3"});

        AUTO_FUNCTIONS = new LinkedList<String[]>();
        AUTO_FUNCTIONS.add(new String[]{"czm_getLambertDiffuse", Gdx.files.internal("shaders/Functions/Cesium/czm_getLambertDiffuse.glsl").readString()});
        AUTO_FUNCTIONS.add(new String[]{"czm_getSpecular", Gdx.files.internal("shaders/Functions/Cesium/czm_getSpecular.glsl").readString()});
    }

    /**
     * Both shader texts are trimmed before wrapping, and hasInstances is passed on as
     * hasUniformPickId, so instanced models read the pick id from a uniform.
     */
    static ShaderProgram compileShaderProgram(Program program, DataResolver dataResolver, GLTF gltf, String pickAttribute, boolean isCityGML, boolean hasInstances) throws IOException {

        String vs = dataResolver.getShaderData(program.getVertexShader()).asUTF8String().trim();
        String fs = dataResolver.getShaderData(program.getFragmentShader()).asUTF8String().trim();

        String vsString = getShaderWithHeader(program, vs, true, pickAttribute, isCityGML, hasInstances);
        String fsString = getShaderWithHeader(program, fs, false, pickAttribute, isCityGML, hasInstances);

        // configureDepthShader is called on the linked program before it is returned.
        ShaderProgram sp = ShaderFactory.getShaderProgramFromGLSL(vsString, fsString);
        sp.configureDepthShader();
        return sp;
    }

    /**
     * With no program, all three technique uniform checks are false. A non-picking fragment shader
     * therefore gets the model_color uniform, and CityGML uniforms and the uniform pick id are
     * off.
     */
    public static String getShaderWithHeader(String shaderString, boolean isVertexShader, String pickAttribute) throws IOException {
        return getShaderWithHeader(null, shaderString, isVertexShader, pickAttribute, false, false);
    }

    /**
     * Adds the header declarations and a wrapping main function to a shader
     *
     * @param shaderString     Shader String to extend
     * @param isVertexShader   is a vertex shader?
     * @param isCityGML        CityModels use a other extra uniforms
     * @param hasUniformPickId true: read pickId from uniform, false: use attribute, when vertex shader
     * @return extended Shader String
     */
    public static String getShaderWithHeader(Program program, String shaderString, boolean isVertexShader, String pickAttribute, boolean isCityGML, boolean hasUniformPickId) throws IOException {
        // A null program or technique makes all three flags false.
        boolean hasAlphaCutoff = hasUniform(program, Technique.Parameter.WKP.ALPHA_CUTOFF.getName());
        boolean hasBaseColorFactor = hasUniform(program, Technique.Parameter.WKP.PBR_MR_BASE_COLOR_FACTOR.getName());
        boolean hasTexture = hasUniform(program, Technique.Parameter.WKP.TEXTURE_SAMPLER.getName());
        // Every "a_" in the name becomes "u_", so "a_batchId" becomes "u_batchId" when the id
        // comes from a uniform.
        pickAttribute = hasUniformPickId && pickAttribute != null ? pickAttribute.replace("a_", "u_") : pickAttribute;
        StringBuilder sb = new StringBuilder();
        // The version directive has to come first in GLSL ES, which is why the shader's own
        // version line is removed below.
        sb.append("#version 300 es\n");

        // remove version, precision
        shaderString = shaderString.replaceFirst("#version.*\\s", "");
        // The pattern removes text from the first "precision" to the end of that line, newline
        // included, because .* stops at a line break. Any later precision lines are kept.
        shaderString = shaderString.replaceFirst("precision.*\\s", "");

        // This single precision line replaces the one removed from the shader.
        sb.append("precision highp float;\n");
        // rename main-func, so we can call it from our own main-function
        shaderString = shaderString.replace("void main", "void gltfMainFunc");

        // add uniforms for fragment-shader defined in manual and automatic way
        if (!isVertexShader && pickAttribute == null) {
            // The alpha cutoff is declared on its own. The base colour factor wins over the
            // texture, and model_color is declared only when neither is present.
            if (hasAlphaCutoff)
                sb.append("uniform float " + Technique.Parameter.WKP.ALPHA_CUTOFF.getName() +";\n");
            if (hasBaseColorFactor)
                sb.append("uniform vec4 " + Technique.Parameter.WKP.PBR_MR_BASE_COLOR_FACTOR.getName() +";\n");
            else if (hasTexture) {
                // The texture coordinate is declared as an input, so the vertex stage has to
                // output a variable with the same name.
                sb.append("uniform sampler2D " + Technique.Parameter.WKP.TEXTURE_SAMPLER.getName() +";\n");
                sb.append("in vec2 " + Technique.Parameter.WKP.TEXTURE_COORD.getName() +";\n");
            }else
                sb.append("uniform vec4 model_color;\n");
        }

        // logarithmic depth buffer uniforms and function
        if (isVertexShader && ENABLE_LOG_DEPTH_BUFFER) {
            // These uniforms feed applyLogarithmicDepth, which the generated main calls at the end
            // of the vertex shader.
            sb.append("uniform float cslt_perspectiveFarPlaneDistance;\n");
            sb.append("uniform float cslt_logarithmicDepthConstant;\n");
            sb.append(LOG_DEPTH_BUFFER_FUNCTION);
            sb.append("\n");
        }

        // Relative-to-eye uniforms are added for CityGML vertex shaders only.
        if (isVertexShader && isCityGML) {
            sb.append("uniform vec3 cslt_cameraEyeHigh;\n");
            sb.append("uniform vec3 cslt_cameraEyeLow;\n");
            sb.append("\nuniform mat4 cslt_modelViewPerspectiveMatrixRTE;\n");
        }

        for (String[] autoUniform : AUTO_UNIFORMS) {
            if (shaderString.contains(autoUniform[0])) {
                // [\D\d]* matches any characters, newlines included, so this checks for the exact
                // text "uniform <type> <name>;" anywhere in the shader. A declaration with
                // different spacing doesn't match and is declared a second time.
                Regex regex = Regex.compile("[\\D\\d]*uniform " + autoUniform[1] + " " + autoUniform[0] + ";[\\D\\d]*");
                if (!regex.matches(shaderString))
                    sb.append("uniform ").append(autoUniform[1]).append(" ").append(autoUniform[0]).append(";\n");
            }
        }
        // The plain substring test also matches names that appear inside comments.
        for (String[] autoFunction : AUTO_FUNCTIONS ) {
            if (shaderString.contains(autoFunction[0]))
                sb.append(autoFunction[1]).append("\n");
        }

        // Only the vertex stage declares the pick id, and only if the shader doesn't already
        // mention it. Both stages get the pick start uniform, and cslt_batch_id carries the id
        // from vertex to fragment.
        if (pickAttribute != null) {
            if (isVertexShader && !shaderString.contains(pickAttribute))
                sb.append(hasUniformPickId ? "uniform" : "attribute").append(" float ").append(pickAttribute).append(";\n");
            sb.append("uniform float ").append(PICK_START_UNIFORM).append(";\n");
            if (isVertexShader)
                sb.append("out float cslt_batch_id;\n");
            else
                sb.append("in float cslt_batch_id;\n");
        }

        // original shader
        sb.append(shaderString);

        // main function
        sb.append("\nvoid main() {\n");

        // For example, id 70000 gives r = floor(70000/65536) = 1, g = floor(4464/256) = 17 and b =
        // 4464 - 4352 = 112, and each is divided by 255. The original fragment main is not called
        // in this mode.
        if (!isVertexShader && pickAttribute != null) {
            /*
            * Encode the id in the pick color allowing for 256*256*256 = 16777216 ids
            */
            sb.append("const float tfs = 256.0;\n");
            sb.append("const float tff = 255.0;\n");
            sb.append("vec4 res;\n");
            sb.append("res.r = floor(cslt_batch_id / (tfs * tfs));\n");
            sb.append("res.g = floor((cslt_batch_id - (res.r * tfs * tfs)) / tfs);\n");
            sb.append("res.b = cslt_batch_id - (res.r * tfs * tfs) - (res.g * tfs);\n");
            sb.append("res.r = res.r / tff;\n");
            sb.append("res.g = res.g / tff;\n");
            sb.append("res.b = res.b / tff;\n");
            sb.append("res.a = 1.0;\n");
            sb.append("o_fragColor = res;\n");
        } else {
            // The original main runs first, so the code added after it can overwrite o_fragColor
            // and gl_Position.
            sb.append("\tgltfMainFunc();\n");

            if (!isVertexShader && pickAttribute == null) {
                // The base colour factor replaces whatever the original wrote, or else the texture
                // is sampled. With neither, the original output stays.
                if (hasBaseColorFactor)
                    sb.append(" o_fragColor = "+ Technique.Parameter.WKP.PBR_MR_BASE_COLOR_FACTOR.getName() +";\n");
                else if (hasTexture){
                    sb.append("\to_fragColor = texture("+ Technique.Parameter.WKP.TEXTURE_SAMPLER.getName() +", " + Technique.Parameter.WKP.TEXTURE_COORD.getName() + ");\n");
                }
            }
            // The discard test runs after the final colour is chosen, so it tests the replaced
            // alpha.
            if (!isVertexShader && pickAttribute == null && hasAlphaCutoff) {
                sb.append("\tif ( o_fragColor.a < "+ Technique.Parameter.WKP.ALPHA_CUTOFF.getName() +" ){ discard; }\n");
            }
        }
        // This is applied after the original main, so it changes the final clip-space position.
        if (isVertexShader && ENABLE_LOG_DEPTH_BUFFER)
            sb.append("gl_Position = applyLogarithmicDepth(gl_Position, ")
                    .append("cslt_logarithmicDepthConstant, cslt_perspectiveFarPlaneDistance);\n");

        // For example, a pick start of 1000 plus a per-vertex id of 5 gives batch id 1005.
        if (isVertexShader && pickAttribute != null)
            sb.append("cslt_batch_id = float(").append(PICK_START_UNIFORM).append(") + ").append(pickAttribute).append(";\n");

        sb.append("}");
        return sb.toString();
    }

    /**
     * Returns false when there is no program or technique, and otherwise asks the technique
     * whether the uniform is declared.
     */
    private static boolean hasUniform(Program program, String name) {
        if (program == null || program.getTechnique() == null)
            return false;
        Technique technique = program.getTechnique();
        if (technique != null) {
            return technique.hasUniform(name);
        }

        return false;
    }

    /**
     * The flag is static, so this changes every shader wrapped after the call.
     */
    public static void setLogDepthBuffer(boolean enable) {
        ENABLE_LOG_DEPTH_BUFFER = enable;
    }

}
