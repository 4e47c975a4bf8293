/*
 * Holds a texture sampler's filter and wrap settings as integer codes that the package's setters
 * fill in.
 */
package net.dorroria.map3d.models.gltf.content;

public class Sampler extends AbstractContentWithId {

    /**
     * All four stay at the int default of 0 until set.
     */
    private int magFilter;
    private int minFilter;
    private int wrapS;
    private int wrapT;

    Sampler(String id) {
        super(id);
    }

    public int getMagFilter() {
        return magFilter;
    }

    void setMagFilter(int magFilter) {
        this.magFilter = magFilter;
    }

    public int getMinFilter() {
        return minFilter;
    }

    void setMinFilter(int minFilter) {
        this.minFilter = minFilter;
    }

    public int getWrapS() {
        return wrapS;
    }

    void setWrapS(int wrapS) {
        this.wrapS = wrapS;
    }

    public int getWrapT() {
        return wrapT;
    }

    void setWrapT(int wrapT) {
        this.wrapT = wrapT;
    }
}
