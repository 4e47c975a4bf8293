/*
 * Holds a string id, set at construction and read-only after that.
 */
package net.dorroria.ccps.obj;

public class Ref {

	private String id;

	public Ref(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

}
