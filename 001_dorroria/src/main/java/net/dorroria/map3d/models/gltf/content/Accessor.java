/*
 * Describes a typed view over buffer data: which BufferView it reads, the offset and stride, how
 * many elements there are, their component and element type, and optional per-component bounds.
 * Setters are package-private, so only code in this package fills an Accessor in; other code reads
 * it through the getters.
 */
package net.dorroria.map3d.models.gltf.content;

public class Accessor extends AbstractContentWithId {

    private BufferView bufferView;
    /**
     * Like the other int fields, stays 0 until its setter is called.
     */
    private int byteOffset;
    private int byteStride;
    private int componentType;
    private int count;
    private String type;
    /**
     * The max and min arrays are stored and returned as given, with no copy, so a caller changing
     * them changes this accessor.
     */
    private double[] max;
    private double[] min;

 
    Accessor(String id) {
        super(id);
    }    

    public BufferView getBufferView() {
        return bufferView;
    }

    void setBufferView(BufferView bufferView) {
        this.bufferView = bufferView;
    }

    public int getByteOffset() {
        return byteOffset;
    }

    void setByteOffset(int byteOffset) {
        this.byteOffset = byteOffset;
    }

    public int getByteStride() {
        return byteStride;
    }

    void setByteStride(int byteStride) {
        this.byteStride = byteStride;
    }

    public int getComponentType() {
        return componentType;
    }

    void setComponentType(int componentType) {
        this.componentType = componentType;
    }

    public int getCount() {
        return count;
    }

    void setCount(int count) {
        this.count = count;
    }

    public String getType() {
        return type;
    }

    void setType(String type) {
        this.type = type;
    }

    public double[] getMax() {
        return max;
    }

    void setMax(double[] max) {
        this.max = max;
    }

    public double[] getMin() {
        return min;
    }

    void setMin(double[] min) {
        this.min = min;
    }
    
}
