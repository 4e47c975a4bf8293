/*
 * Callback that receives the object that has just been disposed.
 */
package net.dorroria.map3d.core;

public interface DisposeListener {

    public void isDisposed(Object sender);

}
