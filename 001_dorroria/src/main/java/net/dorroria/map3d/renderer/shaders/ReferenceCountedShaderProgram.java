package net.dorroria.map3d.renderer.shaders;

import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

/**
 * Extends LibGDX ShaderProgram with a reference counter to remove the shader program
 * when no longer referenced by any ShaderProgram.
 */

public class ReferenceCountedShaderProgram extends com.badlogic.gdx.graphics.glutils.ShaderProgram {

    /**
     * Starts at 0; ShaderFactory increments it once for every ShaderProgram wrapper it hands out.
     */
    private int refCount;
    private String key;

    ReferenceCountedShaderProgram(String vertexShader, String fragmentShader, String key) {
        super(vertexShader, fragmentShader);
        refCount = 0;
        this.key = key;
    }

    void incrementRefCount() {
        this.refCount++;
    }

    /**
     * Overridden to add a WorkQueue item to the foreground work queue to handle disposal. Decrements the reference
     * counter and removes from map when reference counter reaches zero. Do not call directly.
     * This is public to match the parent class, but needs to only be called by ShaderProgram;
     * otherwise reference counting will be incorrect.
     */
    @Override
    public void dispose() {
        WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new Worker() {
            @Override
            public void performWork() {
                // The decrement runs on the foreground work queue. Only the release that brings
                // the count to zero frees the GL program and removes it from the cache, so later
                // requests compile afresh instead of getting a disposed program.
                if (--refCount == 0) {
                    _dispose();
                    ShaderFactory.shaderPrograms.remove(key);
                }
            }
        });
    }

    private void _dispose() {
        super.dispose();
    }

}
