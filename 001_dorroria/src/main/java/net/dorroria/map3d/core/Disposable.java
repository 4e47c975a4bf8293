/*
 * Contract for objects that release their resources through dispose.
 */
package net.dorroria.map3d.core;

public interface Disposable {
    public void dispose();
}
