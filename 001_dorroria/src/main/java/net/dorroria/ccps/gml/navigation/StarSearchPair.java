/*
 * A mutable pair of nodes: in routes from reconstructPath, the key is a path node and the value is
 * the node before it.
 */
package net.dorroria.ccps.gml.navigation;

import net.dorroria.ccps.gml.indoorgml.IndoorGMLNode;

public class StarSearchPair {
	private IndoorGMLNode key;
	/**
	 * Null when the search starts at its target node.
	 */
	private IndoorGMLNode value;
	public StarSearchPair(IndoorGMLNode key, IndoorGMLNode value) {
		this.key=key;
		this.value=value;
	}
	public IndoorGMLNode getValue() {
		return this.value;
	}
	public void setValue(IndoorGMLNode value) {
		this.value = value;
	}
	public IndoorGMLNode getKey() {
		return key;
	}
	public void setKey(IndoorGMLNode key) {
		this.key = key;
	}
	
}
