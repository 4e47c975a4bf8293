/*
 * Records a raw data buffer by id: its type string, its declared byte length and the uri it refers
 * to; it holds no bytes itself.
 */
package net.dorroria.map3d.models.gltf.content;

public class Buffer extends AbstractContentWithId {

    private String type;
    private int byteLength;
    private String uri;


    Buffer(String id) {
        super(id);
    }

    public String getType() {
        return type;
    }

    void setType(String type) {
        this.type = type;
    }

    public int getByteLength() {
        return byteLength;
    }

    void setByteLength(int byteLength) {
        this.byteLength = byteLength;
    }

    public String getUri() {
        return uri;
    }

    void setUri(String uri) {
        this.uri = uri;
    }
}
