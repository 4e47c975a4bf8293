package net.dorroria.ccps.obj.style;

/**
 * The {@code <Font size>} of a style. A null size means the platform default.
 */
public class Font {
    private Integer size;

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}
