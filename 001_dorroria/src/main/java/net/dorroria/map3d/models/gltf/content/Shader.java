/*
 * Describes a shader by a URI and an integer type code; two factories build the default vertex and
 * fragment shaders.
 */
package net.dorroria.map3d.models.gltf.content;

public class Shader extends AbstractContentWithId {

    /**
     * A location string for the shader source; the defaults point at file URIs.
     */
    private String uri;
    private int type;

    /**
     * Builds a fresh instance on each call, so callers may change the result without affecting
     * other users; the type code and URI are fixed.
     */
    public static Shader getDefaultVertexShader() {
        Shader DEFAULT_VERTEX_SHADER = new Shader("_default_vertex_shader");
        DEFAULT_VERTEX_SHADER.setName("defaultVS");
        DEFAULT_VERTEX_SHADER.setType(0x8B31);
        DEFAULT_VERTEX_SHADER.setUri("file:///shaders/DefaultMaterial/defaultMaterial.vert");
        return DEFAULT_VERTEX_SHADER;
    }

    public static Shader getDefaultFragmentShader() {
        Shader DEFAULT_FRAGMENT_SHADER = new Shader("_default_fragment_shader");
        DEFAULT_FRAGMENT_SHADER.setName("defaultFS");
        DEFAULT_FRAGMENT_SHADER.setType(0x8B30);
        DEFAULT_FRAGMENT_SHADER.setUri("file:///shaders/DefaultMaterial/defaultMaterial.frag");
        return DEFAULT_FRAGMENT_SHADER;
    }

    Shader(String id) {
        super(id);
    }

    public String getUri() {
        return uri;
    }

    void setUri(String uri) {
        this.uri = uri;
    }

    public int getType() {
        return type;
    }

    void setType(final int type) {
        this.type = type;
    }
}
