/*
 * Caches a computed value, recomputing it when the source timestamp passes the last computation.
 */
package net.dorroria.map3d.caching;

import com.badlogic.gdx.utils.TimeUtils;

public abstract class TimeBasedObject<T> {
    private long lastUpdated = 0;
    private T object;


    public T get() {
        // getTimestamp must use the TimeUtils.nanoTime scale; a null result recomputes each call.
        if (object == null || lastUpdated < getTimestamp()) {
            object = computeObject();
            lastUpdated = TimeUtils.nanoTime();
        }
        return object;
    }

    protected abstract long getTimestamp();

    protected abstract T computeObject();
}
