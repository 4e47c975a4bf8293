/*
 * Walks a tree either depth first with a stack or level by level with two queues, calling the
 * visitor's hooks on each node. Both searches call init once, drop start nodes the visitor
 * rejects, and add only accepted children.
 */
package net.dorroria.map3d.util.tree;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class TreeTraversal {
	
	//Depth first search
	
	public static <N> void doDepthFirstSearch(TreeNodeVisitor<N> visitor, N node) {
		Stack<N> nodeStack = new Stack<N>();
		nodeStack.push(node);
		doDepthFirstSearch(visitor, nodeStack);
	}
	
	public static <N> void doDepthFirstSearch(TreeNodeVisitor<N> visitor, Stack<N> nodeStack) {
		visitor.init();
		
		// The caller's stack is filtered here and then emptied by the walk.
		for (Iterator<N> i=nodeStack.iterator(); i.hasNext();) {
			if (!visitor.shouldVisit(i.next()))
				i.remove();
		}
		
		while (!nodeStack.isEmpty()) {
			N node = nodeStack.pop();
			visitor.visitStart(node);
			Collection<N> children = visitor.getChildNodes(node);
			if (children == null || children.isEmpty()) {
				visitor.foundLeaf(node);
			} else {
				// Children are pushed in order, so the last child is popped and visited first. A
				// node's visitEnd runs before any child's visitStart.
				for (N childNode : children) {
					if (visitor.shouldVisit(childNode))
						nodeStack.push(childNode);
				}
			}
			visitor.visitEnd(node);
		}
		
	}
	
	//Breadth first
	
	public static <N> void doBreadthFirstSearch(TreeNodeVisitor<N> visitor, N node) {
		LinkedList<N> nodeQueue = new LinkedList<N>();
		nodeQueue.add(node);
		doBreadthFirstSearch(visitor, nodeQueue);
	}
	
	public static <N> void doBreadthFirstSearch(TreeNodeVisitor<N> visitor, Queue<N> nodeQueue) {
		visitor.init();
		
		for (Iterator<N> i=nodeQueue.iterator(); i.hasNext();) {
			if (!visitor.shouldVisit(i.next()))
				i.remove();
		}

		// Collects the next level while the current level is walked.
		Queue<N> tmpQueue = new LinkedList<N>();

		while (!nodeQueue.isEmpty()) {
			for (N node : nodeQueue) {
				visitor.visitStart(node);
				Collection<N> children = visitor.getChildNodes(node);
				if (children == null || children.isEmpty()) {
					visitor.foundLeaf(node);
				} else {
					for (N childNode : children) {
						if (visitor.shouldVisit(childNode))
							tmpQueue.add(childNode);
					}
				}
				visitor.visitEnd(node);
			}
			nodeQueue.clear();
			// Swapping reuses the cleared queue to collect the level after next.
			Queue<N> tmp = nodeQueue;
			nodeQueue = tmpQueue;
			tmpQueue = tmp;
		}
		
	}
	
	
}
