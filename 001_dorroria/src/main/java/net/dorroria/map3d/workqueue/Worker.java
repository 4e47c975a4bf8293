package net.dorroria.map3d.workqueue;

/**
 * A piece of logic that needs to run on a background thread, either soon, or on a
 * regular schedule.
 */
public interface Worker {

    /**
     * Perform some work.
     *
     * The thread that runs this method will not be the same as the calling thread
     * (which will return immediately), but it may be the same as some other call
     * to this method.
     */
    void performWork();

}
