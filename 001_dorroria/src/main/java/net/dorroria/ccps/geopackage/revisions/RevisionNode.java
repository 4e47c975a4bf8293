package net.dorroria.ccps.geopackage.revisions;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * One revision of the revision graph: its uuid, the revisions it was made from and the revisions
 * made from it. Nodes order and compare by uuid.
 */
public class RevisionNode implements Comparable<RevisionNode> {

    private final UUID uuid;
    private final TreeSet<RevisionNode> children = new TreeSet<>();
    private final Set<RevisionNode> parents = new LinkedHashSet<>();

    public RevisionNode(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public TreeSet<RevisionNode> getChildren() {
        return children;
    }

    public Set<RevisionNode> getParents() {
        return parents;
    }

    @Override
    public int compareTo(RevisionNode other) {
        return uuid.compareTo(other.uuid);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RevisionNode && uuid.equals(((RevisionNode) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
