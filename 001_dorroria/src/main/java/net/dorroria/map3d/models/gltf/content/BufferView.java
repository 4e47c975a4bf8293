/*
 * Describes a slice of a Buffer: the byte offset and length within it, a target code and a byte
 * stride. All are ints that stay 0 when unset.
 */
package net.dorroria.map3d.models.gltf.content;

public class BufferView extends AbstractContentWithId {

    private Buffer buffer;
    private int byteOffset;
    private int byteLength;
    private int target;
    private int byteStride;

    /**
     * Unlike most constructors in this package, this one is public, and so is setByteStride. Code
     * outside the package can therefore create views and change their stride.
     */
    public BufferView(String id) {
        super(id);
    }
    
    public Buffer getBuffer() {
        return buffer;
    }

    void setBuffer(Buffer buffer) {
        this.buffer = buffer;
    }

    public int getByteOffset() {
        return byteOffset;
    }

    void setByteOffset(int byteOffset) {
        this.byteOffset = byteOffset;
    }

    public int getByteLength() {
        return byteLength;
    }

    void setByteLength(int byteLength) {
        this.byteLength = byteLength;
    }

    public int getTarget() {
        return target;
    }

    void setTarget(int target) {
        this.target = target;
    }

    public int getByteStride() {
        return byteStride;
    }

    public void setByteStride(int byteStride) {
        this.byteStride = byteStride;
    }
}
