/*
 * Extension objects expose an id, which AbstractContent uses as their key.
 */
package net.dorroria.map3d.models.gltf.content;

public interface Extension {

    public String getId();

}
