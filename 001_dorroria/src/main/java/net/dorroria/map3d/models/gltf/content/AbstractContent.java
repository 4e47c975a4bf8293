/*
 * Base for glTF content objects: holds an optional name and extensions keyed by each extension's
 * own id. It also prints a short label, using "Not named" when no name was set.
 */
package net.dorroria.map3d.models.gltf.content;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractContent {

    private String name;
    protected Map<String, Extension> extensions = new HashMap<>();

    protected AbstractContent() {
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public Extension getExtension(String extensionId) {
        return extensions == null ? null : extensions.get(extensionId);
    }

    void addExtension(Extension extension) {
        // A second extension with the same id replaces the earlier one.
        extensions.put(extension.getId(), extension);
    }

    public String toString() {
        return getClass().getSimpleName() + ": " + (name != null ? name : "Not named");
    }

    
}
