package net.dorroria.map3d.resources;

/**
 * Callback when a resource has been retrieved
 */
public interface ResourceCallback<T> {
    /**
     * Receives the loaded resource. On failure, resourceFailed is called instead.
     */
    public void retrievedResource(T resource);
    /*
    Notified if the resource will not be retrieved successfully.
     */
    public void resourceFailed();
}
