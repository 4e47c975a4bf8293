package net.dorroria.map3d.models.gltf.content;

/**
 * A glTF image: a URI, or a buffer view of the binary body with its MIME type.
 */
public class Image extends AbstractContentWithId {

    private String uri;
    private Integer bufferView;
    private String mimeType;

    Image(String id) {
        super(id);
    }

    public String getUri() {
        return uri;
    }

    void setUri(String uri) {
        this.uri = uri;
    }

    public Integer getBufferView() {
        return bufferView;
    }

    void setBufferView(Integer bufferView) {
        this.bufferView = bufferView;
    }

    public String getMimeType() {
        return mimeType;
    }

    void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
