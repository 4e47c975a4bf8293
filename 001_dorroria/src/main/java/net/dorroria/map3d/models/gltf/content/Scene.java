package net.dorroria.map3d.models.gltf.content;

import java.util.ArrayList;
import java.util.List;

/**
 * A glTF scene: its root nodes in order.
 */
public class Scene extends AbstractContentWithId {

    private final List<Node> nodes = new ArrayList<>();

    Scene(String id) {
        super(id);
    }

    void addNode(Node node) {
        nodes.add(node);
    }

    public List<Node> getNodes() {
        return nodes;
    }
}
