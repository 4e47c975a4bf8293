/*
 * Loads, caches and shares reference-counted textures keyed by URL, and hands the actual pixmap
 * fetch to a backend subclass installed in IMPL. While a request for a URL is pending, later
 * callers join its listener set instead of starting another fetch. When the pixmap arrives, the
 * foreground work queue builds one texture, caches it and gives it to every listener, adding one
 * reference per listener. Cancelling removes a listener, and the backend load is cancelled once no
 * listeners remain.
 */
package net.dorroria.map3d.resources;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

public abstract class TextureFactory {

    /**
     * Must be set before createPixmapFromBinaryData is called and before any cache miss in
     * loadTextureFromUrl, because both dereference it.
     */
    public static TextureFactory IMPL = null;

    /*
    This cache is shared between backend implementations.
     */
    static final Map<String, ReferenceCountedTexture> textureCache = new HashMap<String, ReferenceCountedTexture>();

    /*
    This incorporates the request handle which was created when the request was initially sent.
    This info can be used to cancel the request.
     */
    private static class ResourceRequest<T> {
        /**
         * Insertion order means listeners are notified in the order they asked. Adding the same
         * callback twice keeps one entry, so that callback gets one texture and one reference.
         */
        Set<ResourceCallback<T>> listeners = new LinkedHashSet<ResourceCallback<T>>();
        Cancellable handle;
    }

    /*
    This cache is shared between backend implementations.
     */
    private static final Map<String, ResourceRequest<Texture>> textureRequests = new HashMap<String, ResourceRequest<Texture>>();

    /**
     * Returns the cached texture with its count raised, or null on a miss. A miss does not start a
     * load.
     */
    public static Texture loadTextureFromUrlIfCached(String url) {
        ReferenceCountedTexture texture = textureCache.get(url);
        if (texture != null) {
            texture.incrementRefCount();
            return texture;
        } else {
            return null;
        }
    }

    /**
     * Caches a texture (for reuse) that is loaded outside of the TextureFactory.
     */
    public static void cacheTexture(Texture texture, String cacheKey) {
        // Only ReferenceCountedTexture instances are cached, and an existing entry for the key is
        // kept. The reference count is not changed here.
        if (texture instanceof ReferenceCountedTexture) {
            if (! textureCache.containsKey(cacheKey)) {
                textureCache.put(cacheKey, (ReferenceCountedTexture)texture);
            }
        }
    }

    /**
     * Loads a texture from a URL, sharing cached textures and pending requests.
     */
    public static Cancellable loadTextureFromUrl(final String url, final ResourceCallback<Texture> callback) {
        ReferenceCountedTexture texture = textureCache.get(url);
        // On a cache hit the callback runs synchronously before this method returns, and the
        // returned handle does nothing.
        if (texture != null) {
            texture.incrementRefCount();
            callback.retrievedResource(texture);
            return new Cancellable() {
                @Override
                public void cancel() {}

                @Override
                public boolean isCancelled() { return false; }
            };
        }
        ResourceRequest<Texture> request = textureRequests.get(url);
        boolean alreadyRequested = false;
        if (request == null) {
            request = new ResourceRequest<Texture>();
            request.listeners.add(callback);
            textureRequests.put(url, request);
        } else {
            request.listeners.add(callback);
            alreadyRequested = true;
        }
        final ResourceRequest<Texture> sharedRequest = request;
        if (! alreadyRequested) {
            request.handle = IMPL._loadPixmapFromUrl(url, new ResourceCallback<Pixmap>() {
                @Override
                public void retrievedResource(final Pixmap resource) {
                    WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue( new Worker() {
                        @Override
                        public void performWork() {
                            // If every listener cancelled before the pixmap arrived, no texture is
                            // built.
                            if (! sharedRequest.listeners.isEmpty()) {
                                ReferenceCountedTexture texture = new ReferenceCountedTexture(resource, true);
                                texture.setUrl(url);
                                // The Texture constructor has already uploaded the pixmap's
                                // pixels, so the pixmap is released at once.
                                resource.dispose();
                                textureCache.put(url, texture);
                                for (ResourceCallback<Texture> listener : sharedRequest.listeners) {
                                    // One reference per listener: with three listeners the count
                                    // goes from zero to three, and each listener's later dispose
                                    // takes one back.
                                    texture.incrementRefCount();
                                    listener.retrievedResource(texture);
                                }
                            }
                            // The request is removed after both outcomes, so a later call for the
                            // same URL either hits the cache or starts a fresh load.
                            textureRequests.remove(url);
                        }
                    });
                }

                @Override
                public void resourceFailed() {
                    WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue( new Worker() {
                        @Override
                        public void performWork() {
                            if (! sharedRequest.listeners.isEmpty()) {
                                for (ResourceCallback<Texture> listener : sharedRequest.listeners) {
                                    listener.resourceFailed();
                                }
                            }
                            textureRequests.remove(url);
                        }
                    });
                }
            });
        }
        return new Cancellable() {
            @Override
            public void cancel() {
                // This runs on the foreground queue, where results are also delivered, so removing
                // a listener cannot interleave with the delivery loop.
                WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new Worker() {
                    @Override
                    public void performWork() {
                        sharedRequest.listeners.remove(callback);
                        // The backend load is cancelled only when this was the last listener, so
                        // other callers waiting on the same URL keep the shared request alive.
                        if (sharedRequest.handle != null && sharedRequest.listeners.isEmpty()) {
                            sharedRequest.handle.cancel();
                            textureRequests.remove(url);
                        }
                    }
                });
            }

            @Override
            public boolean isCancelled() { return false; }
        };
    }

    public static Cancellable createPixmapFromBinaryData(BinaryData data, int gdx2dPixmapFormat, ResourceCallback<Pixmap> callback)
            throws IOException
    {
        return IMPL._createPixmapFromBinaryData(data, gdx2dPixmapFormat, callback);
    }

    protected abstract Cancellable _loadPixmapFromUrl(String url, ResourceCallback<Pixmap> callback);

    protected abstract Cancellable _createPixmapFromBinaryData(BinaryData data, int gdx2dPixmapFormat, ResourceCallback<Pixmap> callback)
            throws IOException;

    /*
    If clearing the cache remove the entries but DO NOT DISPOSE OF the textures...
     */
    public static void clearCache() {
        // Textures are dropped from the map without being disposed, so holders keep using them.
        if (textureCache != null) {
            textureCache.clear();
        }
        if (textureRequests != null) {
            textureRequests.clear();
        }
    }
}
