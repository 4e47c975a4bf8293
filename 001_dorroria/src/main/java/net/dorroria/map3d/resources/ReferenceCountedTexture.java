package net.dorroria.map3d.resources;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;

import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

/**
 * This class augments libgdx's standard Texture class with a reference count so that it can be shared while it is needed and disposed while it is not needed.
 */
public class ReferenceCountedTexture extends Texture {

    /**
     * Counts the current holders. Each holder takes one reference through incrementRefCount and
     * releases it with one dispose call.
     */
    private int refCount = 0;
    private String url;

    public ReferenceCountedTexture(FileHandle file, boolean useMipMaps) {
        super(file, useMipMaps);
    }

    public ReferenceCountedTexture(FileHandle file, Pixmap.Format format, boolean useMipMaps) {
        super(file, format, useMipMaps);
    }

    public ReferenceCountedTexture(FileHandle file) {
        super(file);
    }

    public ReferenceCountedTexture(int width, int height, Pixmap.Format format) {
        super(width, height, format);
    }

    public ReferenceCountedTexture(int glTarget, int glHandle, TextureData data) {
        super(glTarget, glHandle, data);
    }

    public ReferenceCountedTexture(Pixmap pixmap, boolean useMipMaps) {
        super(pixmap, useMipMaps);
    }

    public ReferenceCountedTexture(Pixmap pixmap, Pixmap.Format format, boolean useMipMaps) {
        super(pixmap, format, useMipMaps);
    }

    public ReferenceCountedTexture(Pixmap pixmap) {
        super(pixmap);
    }

    public ReferenceCountedTexture(String internalPath) {
        super(internalPath);
    }

    public ReferenceCountedTexture(TextureData data) {
        super(data);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void incrementRefCount() {
        this.refCount++;
    }

    /**
     * Instead of disposing of this texture, just decrease its refCount. When the refCount reaches zero dispose of it in reality.
     */
    @Override
    public void dispose() {
        // The decrement and the real disposal run as queued work on the foreground queue, so the
        // count only drops when that work runs, not when dispose returns.
        WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue( new Worker() {
            @Override
            public void performWork() {
                // Disposal happens only on the exact step to zero. The cache entry is removed as
                // well, so a later load of this url builds a new texture instead of reusing a
                // disposed one.
                if (--refCount == 0) {
                    _dispose();
                    TextureFactory.textureCache.remove(url);
                }
            }
        });
    }

    /**
     * Calls Texture.dispose directly and skips the reference-counting override.
     */
    private void _dispose() {
        super.dispose();
    }
}
