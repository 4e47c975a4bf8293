package net.dorroria.map3d.renderer.picking.attributes;

/**
 * Describes a picked item.
 */
public interface Attribute {

    /**
     * @return string describing item for user
     */
    @Override
    public String toString();
}
