package net.dorroria.map3d.models.gltf.content;

/**
 * Content object that is referenced by an id (its key in the glTF JSON, or its index).
 */
public abstract class AbstractContentWithId extends AbstractContent {

    private final String id;

    protected AbstractContentWithId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
