/*
 * Callback run at the end of the adapter's create() setup.
 */
package net.dorroria.map3d;

public interface GlobeApplicationAdapterListener {
    public void onCreate();
}
