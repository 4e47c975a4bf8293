package net.dorroria.ccps.cache;

import java.util.Date;

/**
 * A value held by MemoryCache with its expiry and the time it was last used, by which the least
 * recently used entries are purged first.
 */
public class MemoryCacheObject {

    private volatile Object value;
    private volatile Date expiry;
    private volatile long touched;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Date getExpiry() {
        return expiry;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    /**
     * Marks the entry as used now (monotonic clock, so later touches always order after earlier
     * ones).
     */
    public void touch() {
        touched = System.nanoTime();
    }

    public long getTouched() {
        return touched;
    }
}
