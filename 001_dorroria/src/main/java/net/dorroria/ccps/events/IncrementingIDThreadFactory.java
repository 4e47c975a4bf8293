package net.dorroria.ccps.events;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory implementation that appends an incrementing id to the thread name.
 *
 */
public class IncrementingIDThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger seq;

    public IncrementingIDThreadFactory(String prefix) {
        this.prefix = prefix;
        this.seq = new AtomicInteger(0);
    }

    @Override
    public Thread newThread(Runnable r) {
        // Numbering starts at 1, giving names like "EventManager-1" and "EventManager-2". The
        // counter is atomic, so concurrent calls never share an ID.
        return new Thread(r, prefix + seq.addAndGet(1));
    }
}
