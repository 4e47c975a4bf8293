package net.dorroria.ccps.geopackage.revisions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.dorroria.ccps.geopackage.sync.Revision;

/**
 * Revisions linked child to parent as a forest. rootNodes holds every parentless node, including
 * placeholders made for parents missing from the input. revisionsMap indexes every node by uuid,
 * placeholders included.
 */
public class RevisionTree {

    private List<RevisionNode> rootNodes;
    private HashMap<UUID, RevisionNode> revisionsMap;

    public RevisionTree(List<RevisionNode> rootNodes, HashMap<UUID, RevisionNode> revisionsMap) {
        this.rootNodes = rootNodes;
        this.revisionsMap = revisionsMap;
    }

    public RevisionNode getRoot() {
        if (rootNodes == null || rootNodes.isEmpty()) {
            return null;
        }
        if (rootNodes.size() == 1) {
            return rootNodes.get(0);
        } else {
            // Create an artificial root node under which the tree roots will be added as children.
            RevisionNode parentNode = new RevisionNode(UUID.fromString("00000000-0000-0000-0000-000000000000"));
            // A fresh holder node is built on every call and is never put in revisionsMap or
            // rootNodes, so a lookup by its uuid finds nothing.
            parentNode.getChildren().addAll(rootNodes);
            return parentNode;
        }
    }

    public List<RevisionNode> getRootNodes() {
        return rootNodes;
    }

    /**
     * Gets all decendent and sibling file/marker-media sync revisions for a
     * given file/marker-media revision
     *
     * @param uuid file/marker-media revision uuid to find child and sibling
     * revisions for
     * @return the Set of descendant and sibling revision uuids
     */
    public Set<UUID> getChildAndSiblingRevisions(UUID uuid) {
        // An unknown uuid yields an empty set rather than null.
        RevisionNode revisionNode = revisionsMap.get(uuid);
        if (revisionNode == null) {
            return new HashSet<UUID>();
        }
        RevisionNode leaf = this.getLeaf();
        // The current leaf has nothing after it, so it has no descendants or siblings to report.
        if (leaf != null && leaf.getUuid().equals(revisionNode.getUuid())) {
            return new HashSet<UUID>();
        }
        UUID keyRevision = uuid;
        RevisionPaths paths = new RevisionPaths(uuid.toString(), leaf.getUuid().toString());
        // Each round adds the parents of the revisions still to be queried to the two paths. The
        // loop ends when the paths report a common node or run out of revisions to query. In the
        // second case keyRevision stays uuid, and only its own descendants are returned.
        while (true) {
            List<String> revisionsToQuery = paths.getRevisionsToQuery();
            if (revisionsToQuery != null && !revisionsToQuery.isEmpty()) {
                for (String rev : revisionsToQuery) {
                    revisionNode = revisionsMap.get(UUID.fromString(rev));
                    if (revisionNode != null && !revisionNode.getParents().isEmpty()) {
                        for (RevisionNode parent : revisionNode.getParents()) {
                            paths.addRevision(rev, parent.getUuid().toString());
                        }
                    }
                }
                String commonNode = paths.getCommonNode();
                if (commonNode != null) {
                    keyRevision = UUID.fromString(commonNode);
                    break;
                }
            } else {
                break;
            }
        }
        Set<UUID> revisions = this.getChildRevisions(keyRevision);
        // The requested revision lies under the common node, so it is dropped from its own result.
        revisions.remove(uuid);
        return revisions;
    }
    
    /**
     * Gets all decendent file/marker-media sync revisions for a given file/marker-media revision
     * @param uuid file/marker-media revision uuid to find child revisions for
     * @return the Set of descendant revision uuids
     */
    public Set<UUID> getChildRevisions(UUID uuid) {
        Set<UUID> childRevisions = new HashSet<>();
        RevisionNode revisionNode = revisionsMap.get(uuid);
        if (revisionNode != null) {
            // For a node with parents, only its descendants are collected, never the node itself.
            if (revisionNode.getParents() != null && !revisionNode.getParents().isEmpty()) {
                getChildRevisions(revisionNode.getChildren(), childRevisions);
            } else {
                // A parentless node counts as the top of the whole forest. Every other root and
                // all their descendants are returned, minus uuid.
                for (RevisionNode root : rootNodes) {
                    if (!uuid.equals(root.getUuid())) {
                        childRevisions.add(root.getUuid());
                    }
                    getChildRevisions(root.getChildren(), childRevisions);
                }
            }
        }
        return childRevisions;
    }
    
    private void getChildRevisions(TreeSet<RevisionNode> children, Set<UUID> allChildRevisions) {
        if (null != children) {
            for (RevisionNode revisionNode : children) {
                // add returns false for a node already collected, so a node reachable along
                // several paths is walked only once.
                if (allChildRevisions.add(revisionNode.getUuid())) {
                    getChildRevisions(revisionNode.getChildren(), allChildRevisions);
                }
            }
        }
    }

    /**
     * Depth-first search below revisionNode. It returns revisionNode itself on a match, and null
     * when revisionNode is null or nothing matches.
     */
    public RevisionNode findRevisionNode(RevisionNode revisionNode, UUID uuid) {
        if (revisionNode == null || revisionNode.getUuid().equals(uuid)) {
            return revisionNode;
        }

        for (RevisionNode childRevisionNode : revisionNode.getChildren()) {
            RevisionNode foundRevisionNode = this.findRevisionNode(childRevisionNode, uuid);
            if (foundRevisionNode != null) {
                return foundRevisionNode;
            }
        }

        return null;
    }

    /**
     * Includes placeholder parents; returns null for an unknown uuid.
     */
    public RevisionNode getRevisionNode(UUID uuid) {
        return revisionsMap.get(uuid);
    }

    /**
     * Keys come out in pre-order: roots in list order, then children in their set's iteration
     * order. findDeepestCommonRevisionNode depends on this order to pick the first shared
     * revision.
     */
    public LinkedHashMap<UUID, RevisionNode> flattenTree() {
        LinkedHashMap<UUID, RevisionNode> revisionNodes = new LinkedHashMap<>();
        if (rootNodes != null) {
            for (RevisionNode root : rootNodes) {
                flattenTree(root, revisionNodes);
            }
        }
        return revisionNodes;
    }

    /**
     * Recursive helper method for converting the revision tree contained in this
     * class instance into a flat structure so the common revision with another
     * tree can be found.
     *
     * @param revisionNode The current node to add to the tree and check children
     * @param revisionNodes The map of the nodes
     */
    private void flattenTree(RevisionNode revisionNode, LinkedHashMap<UUID, RevisionNode> revisionNodes) {
        // Skipping keys already present keeps a node with several parents from being added or
        // descended twice.
        if (!revisionNodes.containsKey(revisionNode.getUuid())) {
            revisionNodes.put(revisionNode.getUuid(), revisionNode);
            // Add the children of the revision node
            for (RevisionNode childRevisionNode : revisionNode.getChildren()) {
                flattenTree(childRevisionNode, revisionNodes);
            }
        }
    }

    /**
     * Gets the latest leaf node in the tree. Note that it's possible to have
     * multiple leaf nodes if the sync revisions form a branch. Even then, this
     * method will return only one of the leaves.
     *
     * @return the latest leaf node in the tree.
     */
    public RevisionNode getLeaf() {
        if (rootNodes == null || rootNodes.isEmpty()) {
            return null;
        }
        // Only the first root is ever walked. The descent always takes the first child and returns
        // at the first childless node, so later roots are never examined.
        for (RevisionNode root : rootNodes) {
            RevisionNode node = root;
            do {
                if (node.getChildren().isEmpty()) {
                    return node;
                }
            } while ((node = node.getChildren().first()) != null);
        }
        return null;
    }


    /**
     * Gets all leaf nodes in a revision tree
     *
     * @return a List of all leaf nodes in the tree
     */
    public List<RevisionNode> getLeafNodes() {
        // No roots gives null, not an empty list.
        if (rootNodes == null || rootNodes.isEmpty()) {
            return null;
        }
        List<RevisionNode> leafNodes = new LinkedList<>();
        Set<String> leafNodeIds = new HashSet<>();
        for (RevisionNode rootNode : rootNodes) {
            // seenNodes is fresh for each root, so a subtree shared by two roots is walked again.
            // leafNodeIds still keeps each leaf only once.
            populateLeafNodes(leafNodes, leafNodeIds, new HashSet<>(), rootNode);
        }
        return leafNodes;
    }

    private void populateLeafNodes(List<RevisionNode> leafNodes, Set<String> leafNodeIds, Set<String> seenNodes, RevisionNode node) {
        if (!seenNodes.add(node.getUuid().toString())) {
            return;
        }
        if (node.getChildren().isEmpty()) {
            if (leafNodeIds.add(node.getUuid().toString())) {
                leafNodes.add(node);
            }
        } else {
            for (RevisionNode child : node.getChildren()) {
                populateLeafNodes(leafNodes, leafNodeIds, seenNodes, child);
            }
        }
    }

    /**
     * Find the deepest common revision node between two revision trees.
     *
     * @param otherRevisionTree The tree to compare with this one
     * @return The deepest revision node shared by both trees
     */
    public RevisionNode findDeepestCommonRevisionNode(RevisionTree otherRevisionTree) {
        RevisionNode thisRoot = this.getRoot();
        RevisionNode otherRoot = otherRevisionTree.getRoot();
        // When the roots differ, descent starts at the first revision in this tree's pre-order
        // that the other tree also holds. If the trees share nothing, the roots stay unequal and
        // the result is null.
        if (!thisRoot.getUuid().equals(otherRoot.getUuid())) {
            LinkedHashMap<UUID, RevisionNode> thisRevisionNodes = this.flattenTree();
            LinkedHashMap<UUID, RevisionNode> otherRevisionNodes = otherRevisionTree.flattenTree();
            for (UUID thisRevisionUUID : thisRevisionNodes.keySet()) {
                if (otherRevisionNodes.containsKey(thisRevisionUUID)) {
                    thisRoot = thisRevisionNodes.get(thisRevisionUUID);
                    otherRoot = otherRevisionNodes.get(thisRevisionUUID);
                    break;
                }
            }
        }
        return findDeepestCommonRevisionNode(thisRoot, otherRoot, new HashMap<>());
    }

    /**
     * This method is used to compare revision nodes stepping down two different
     * trees in parallel, descending while the children of both nodes match.
     *
     * @param thisRevisionNode The revision node from this tree to check
     * @param otherRevisionNode The revision node from the other tree to check
     * @param seenNodes Results already computed, keyed by revision uuid
     * @return The deepest matching revision node reached from the nodes passed
     * into the method, or null if the nodes do not match
     */
    private RevisionNode findDeepestCommonRevisionNode(RevisionNode thisRevisionNode, RevisionNode otherRevisionNode, Map<String, RevisionNode> seenNodes) {
        // If the revision nodes are not equal, return null
        if (!thisRevisionNode.getUuid().equals(otherRevisionNode.getUuid())) {
            return null;
        }
        // Results are memoised by uuid, so a node reached through several parents is evaluated
        // once. The stored value is the deepest node found from it.
        if (seenNodes.containsKey(thisRevisionNode.getUuid().toString())) {
            return seenNodes.get(thisRevisionNode.getUuid().toString());
        }
        // The revision node is assumed to be the deepest common revision node
        RevisionNode ret = thisRevisionNode;
        // If the revision node has the same number of children as the other revision node, we'll need to ensure
        // that each of them match individually, otherwise the current revision node is considered the deepest
        if (thisRevisionNode.getChildren().size() == otherRevisionNode.getChildren().size() && thisRevisionNode.getChildren().size() > 0) {
            // Iterate over each child revision node to compare it with the current node. See if each of them
            // can find a deeper relation.
            Iterator<RevisionNode> thisRevisionNodeIter = thisRevisionNode.getChildren().iterator();
            Iterator<RevisionNode> otherRevisionNodeIter = otherRevisionNode.getChildren().iterator();
            boolean childrenTheSame = true;
            RevisionNode deepestNode = null;
            // Children are paired in each set's iteration order, so the pairing matches only when
            // both trees order the same revisions the same way. Example: this A→B→C and other A→B
            // give B, since B's child counts differ. If A has children B and C whose subtrees end
            // at different nodes, A itself is returned.
            while (thisRevisionNodeIter.hasNext() && otherRevisionNodeIter.hasNext()) {
                RevisionNode revisionNode = findDeepestCommonRevisionNode(thisRevisionNodeIter.next(), otherRevisionNodeIter.next(), seenNodes);
                // If the nodes from down the tree were not the same, or they were
                // not the same that was found for the other child node, then we can say the nodes under
                // this were not the same.
                if (revisionNode == null) {
                    childrenTheSame = false;
                    break;
                } else if (deepestNode == null || revisionNode.getUuid().equals(deepestNode.getUuid())) {
                    deepestNode = revisionNode;
                } else {
                    childrenTheSame = false;
                    break;
                }
            }
            if (childrenTheSame) {
                ret = deepestNode;
            }
        }
        // Stored only after the children are resolved, so the cache holds only finished results.
        seenNodes.put(thisRevisionNode.getUuid().toString(), ret);
        return ret;
    }

    /**
     * Built in two passes so every listed revision has a node before parents are linked. Linking
     * therefore does not depend on the set's iteration order.
     */
    public static RevisionTree createRevisionTree(Set<Revision> revisions) {
        HashMap<UUID, RevisionNode> revisionsMap = new HashMap<>();
        List<RevisionNode> rootNodes = new LinkedList<>();
        // Add all the RevisionNodes to the revisionMap
        for (Revision revision : revisions) {
            RevisionNode revisionNode = new RevisionNode(revision.getRevision());
            revisionsMap.put(revision.getRevision(), revisionNode);
            // Revisions without a parent become roots.
            if (revision.getParent_revision() == null) {
                rootNodes.add(revisionNode);
            }
        }

        for (Revision revision : revisions) {
            // Get the parent revision uuid (if one exists)
            UUID parentUUID = revision.getParent_revision();
            // If the parent revision id is not null, then set the tree relationship
            if (parentUUID != null) {
                // Get the current sync revision node
                RevisionNode curRevisionNode = revisionsMap.get(revision.getRevision());
                // Find the parent revision node
                RevisionNode parentRevisionNode = revisionsMap.get(parentUUID);
                if (parentRevisionNode != null) {
                    // Parent revision node found, set the child and parent relationships for the current node
                    curRevisionNode.getParents().add(parentRevisionNode);
                    parentRevisionNode.getChildren().add(curRevisionNode);
                } else {
                    // Couldn't find the parent revision node in the map. This is an orphaned branch. So,
                    // create a placeholder parent node as a top level node, and start an orphan branch
                    parentRevisionNode = new RevisionNode(parentUUID);
                    // Registering the placeholder makes later revisions that name the same missing
                    // parent attach to it instead of creating another root.
                    revisionsMap.put(parentUUID, parentRevisionNode);
                    curRevisionNode.getParents().add(parentRevisionNode);
                    parentRevisionNode.getChildren().add(curRevisionNode);
                    rootNodes.add(parentRevisionNode);

                }
            }
        }
        return new RevisionTree(rootNodes, revisionsMap);
    }   

}
