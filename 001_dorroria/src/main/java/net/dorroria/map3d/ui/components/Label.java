package net.dorroria.map3d.ui.components;

import net.dorroria.map3d.ui.Component;

/**
 * A text component; the shadow flag selects the shadowed font.
 */
public abstract class Label extends Component {
    private String text;
    private boolean shadow;
    /** Opaque white, as rgba8888. */
    private int textColor = 0xFFFFFFFF;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public boolean isShadow() {
        return shadow;
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
        invalidate();
    }

    /** The text colour as rgba8888. */
    public int getTextColor() {
        return textColor;
    }
}
