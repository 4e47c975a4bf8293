/*
 * Lets a caller stop a pending load and check whether it was stopped.
 */
package net.dorroria.map3d.resources;

public interface Cancellable {
	void cancel();

	boolean isCancelled();
}
