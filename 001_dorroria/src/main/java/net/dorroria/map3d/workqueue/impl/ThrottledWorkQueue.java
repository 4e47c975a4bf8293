/*
 * Runs queued workers on the render thread a few at a time, so background jobs cost a bounded
 * amount per frame. The constructor registers the queue as a render listener. beforeRender then
 * drains up to a budget of workers every framesPerWork frames, and shrinks that budget by frame
 * rate right after a scene update. Adding, cancelling and draining all take the same lock.
 * Cancellation marks a worker in a set, which the drain checks when it polls that worker.
 */
package net.dorroria.map3d.workqueue.impl;

import com.badlogic.gdx.Gdx;

import java.util.HashSet;
import java.util.Set;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.RenderListener;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.util.InterleavedQueue;
import net.dorroria.map3d.util.lock.Lock;
import net.dorroria.map3d.util.lock.LockFactory;
import net.dorroria.map3d.workqueue.SequentialWorker;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

public class ThrottledWorkQueue implements WorkQueue, RenderListener {

    private static final Logger LOG = LoggerFactory.getLogger(ThrottledWorkQueue.class);

    private InterleavedQueue<Worker> workerQueue = new InterleavedQueue<>();
    /**
     * Holds workers that were cancelled but not yet polled. An entry is dropped when its worker is
     * polled, and the whole set is cleared once the queue drains.
     */
    private Set<Worker> cancelledWorkers = new HashSet<>();

    private int workPerFrame;
    private int framesPerWork;
    private int frameCount = 0;

    private Lock lock = LockFactory.createLock();

    public ThrottledWorkQueue(final int workPerFrame, final int framesPerWork) {
        this.workPerFrame = workPerFrame;
        this.framesPerWork = framesPerWork;
        Context.getInstance().addRenderListener(this);
    }

    @Override
    public void beforeRender(SceneState sceneState) {
        frameCount++;
        // framesPerWork must be positive, since a modulus by zero throws. With framesPerWork 3,
        // work runs on every third frame.
        if (frameCount % framesPerWork != 0) {
            return;
        }

        frameCount = 0;
        // The local copy is scaled so the configured rate stays unchanged. Within five frames of a
        // scene update, a budget of 8 at 25 fps becomes 2, while a budget of 3 at 25 fps becomes 0
        // and the frame is skipped.
        int workPerFrame = this.workPerFrame;
        if (sceneState.getFrameNumber() - sceneState.getSceneUpdateFrame() < 5l) {
            double fps = Gdx.graphics.getFramesPerSecond();
            if (fps < 20d) {
                workPerFrame = 0;
            } else if (fps < 30d) {
                workPerFrame /= 4;
            } else if (fps < 50d) {
                workPerFrame /= 2;
            }
            if (workPerFrame == 0) {
                return;
            }
        }

        if (!workerQueue.isEmpty()) {
            lock.lock();
            try {
                for (int i = 0; i < workPerFrame; i++) {
                    if (!workerQueue.isEmpty()) {
                        try {
                            Worker worker = workerQueue.poll();
                            // A cancelled worker is removed from the set and skipped without using
                            // a slot. A worker that throws is logged and still uses one slot.
                            if (!cancelledWorkers.remove(worker)) {
                                worker.performWork();
                            } else {
                                //Cancelled item doesn't count as work
                                i--;
                            }
                        } catch (Throwable t) {
                            LOG.error(t.getMessage(), t);
                        }
                    }
                }
                if (workerQueue.isEmpty()) {
                    cancelledWorkers.clear();
                }
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void afterRender(SceneState sceneState) {

    }

    public void setWorkPerFrame(final int workPerFrame) {
        this.workPerFrame = workPerFrame;
    }

    @Override
    public Cancellable addWorkToQueue(final Worker worker) {
        lock.lock();
        try {
            // A SequentialWorker is offered together with its group name, and any other worker is
            // offered without one.
            if (worker instanceof SequentialWorker) {
                String group = ((SequentialWorker) worker).getGroup();
                workerQueue.offer(worker, group);
            } else {
                workerQueue.offer(worker);
            }
        } finally {
            lock.unlock();
        }
        // isCancelled always reports false. cancel only marks the worker, so a worker that has
        // already run stays marked until the queue next empties.
        return new Cancellable() {
            @Override
            public void cancel() {
                lock.lock();
                try {
                    cancelledWorkers.add(worker);
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        };
    }
}
