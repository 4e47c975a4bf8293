/*
 * Describes a shader program by its vertex and fragment shaders, its ordered attribute names and
 * an optional technique. getDefaultProgram assembles a fixed default from Shader's default
 * factories.
 */
package net.dorroria.map3d.models.gltf.content;

import java.util.LinkedList;
import java.util.List;

public class Program extends AbstractContentWithId {

    private List<String> attributes;
    private Shader fragmentShader;
    private Shader vertexShader;
    private Technique technique;

    /**
     * Returns a new Program on each call, with its technique left null. After the three adds, the
     * attribute list reads a_position, a_texCoord0, a_batchId.
     */
    public static Program getDefaultProgram() {
        Program DEFAULT_PROGRAM = new Program("_default_program");
        DEFAULT_PROGRAM.setName("defaultProgram");
        DEFAULT_PROGRAM.addAttribute("a_position");
        DEFAULT_PROGRAM.addAttribute("a_texCoord0");
        DEFAULT_PROGRAM.addAttribute("a_batchId");
        DEFAULT_PROGRAM.setVertexShader(Shader.getDefaultVertexShader());
        DEFAULT_PROGRAM.setFragmentShader(Shader.getDefaultFragmentShader());
        return DEFAULT_PROGRAM;
    }

    Program(String id) {
        super(id);
    }

    public List<String> getAttributes() {
        return attributes;
    }

    /**
     * A name whose lowercase form contains "pos" goes in at index 0, and any other name goes at
     * the end. For example, adding "a_texCoord0" and then "POSITION" gives [POSITION,
     * a_texCoord0]. Duplicates are kept, and a null name fails at toLowerCase.
     */
    void addAttribute(String attribute) {
        if (attributes == null) {
            attributes = new LinkedList<>();
        }
        if ((attribute.toLowerCase()).contains("pos")) {
            attributes.add(0, attribute);
        } else {
            attributes.add(attribute);
        }
    }

    public Shader getFragmentShader() {
        return fragmentShader;
    }

    void setFragmentShader(Shader fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    public Shader getVertexShader() {
        return vertexShader;
    }

    void setVertexShader(Shader vertexShader) {
        this.vertexShader = vertexShader;
    }

    public Technique getTechnique() {
        return technique;
    }

    public void setTechnique(Technique technique) {
        this.technique = technique;
    }
}
