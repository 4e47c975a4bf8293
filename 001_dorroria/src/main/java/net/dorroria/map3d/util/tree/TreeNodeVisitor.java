/*
 * Callbacks that TreeTraversal drives: shouldVisit filters nodes, getChildNodes expands them, and
 * visitStart, foundLeaf and visitEnd report each visit.
 */
package net.dorroria.map3d.util.tree;

import java.util.Collection;

public interface TreeNodeVisitor<N> {
	public void init();
	public boolean shouldVisit(N node);
	public void visitStart(N node);
	public Collection<N> getChildNodes(N node);
	public void foundLeaf(N node);
	public void visitEnd(N node);
}
