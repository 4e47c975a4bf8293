/*
 * Turns JavaFX mouse and touch events into gesture callbacks on a GestureListener: down,
 * show-press, single tap up, confirmed single tap, double tap, long press, scroll and fling.
 * onTouchEvent filters out multi-pointer and synthesized input and lets the listener consume the
 * event first. It then routes presses, releases and moves to handlers that share the current down
 * event, the last drag event and recent drag deltas. Long press and single-tap confirmation are
 * delayed through two static queues whose daemon threads later hand the callbacks to
 * ThreadDispatcher, so those callbacks re-check detector state that may have changed meanwhile.
 */
package net.dorroria.ccps.gestures;

import java.awt.Toolkit;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.event.EventType;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;

import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class JavaGuiGestureDetector implements GestureDetector {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Shared by every detector instance; long-press checks run 500 ms after a press.
     */
    private static final OrderedDelayedQueue longPressQueue;
    private static final OrderedDelayedQueue onSingleTapConfirmQueue;
    /**
     * Maximum movement in pixels on each axis for a press and release to still count as a tap, and
     * for a drag not to cancel a long press.
     */
    private static final int CLICK_BUFFER = 5;
    private static final int LONG_PRESS_INTERVAL = 500;
    /**
     * A fling needs the newest drag delta to be under 50 ms older than the release.
     */
    private static final int FLING_THRESHOLD = 50;
    /**
     * Only drag deltas from the last 100 ms feed the fling velocity.
     */
    private static final int FLING_AVG_INTERVAL = 100;
    /**
     * Events closer in time than 100 ms and at the same point count as the same event in
     * isEventHandled.
     */
    private static final int EVENT_EQUALITY_EPSILON = 100;

    private static int DOUBLE_CLICK_INTERVAL;
    static {
        // Uses the platform multi-click interval, falling back to 500 ms when the desktop property
        // is absent; single-tap confirmation waits half of it.
        Integer millis = (Integer) Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
        if(millis == null) {
            millis = 500;
        }
        DOUBLE_CLICK_INTERVAL = millis;
        longPressQueue = new OrderedDelayedQueue(500, "LongPressQueue");
        onSingleTapConfirmQueue = new OrderedDelayedQueue(DOUBLE_CLICK_INTERVAL / 2, "OnSingleTapConfirmQueue");
    }

    private GestureListener listener;

    /**
     * Press that started the current gesture; null when no press is active, and reset in
     * handleReleased's finally block.
     */
    private MotionEvent downEvent;
    /**
     * Set once a long press fires, which stops handleMoved from scrolling until release.
     */
    private MotionEvent longPressDownEvent;
    /**
     * Latest press, kept past release so a delayed single-tap confirmation can tell whether a new
     * press has happened since.
     */
    private MotionEvent prevDownEvent;
    /**
     * Last drag event, used as the start point of the next scroll step and to decide whether
     * dragging cancelled a long press.
     */
    private MotionEvent prevDragEvent;

    /**
     * Last touch release, compared with the next one for touch double-tap detection.
     */
    private JavaGuiTouchEvent prevTouchReleaseEvent;
    /**
     * Per-move deltas in time order, oldest first, pruned to the fling window.
     */
    private LinkedList<DragDelta> dragDeltas = new LinkedList<>();

    JavaGuiGestureDetector(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Multi-pointer touch input never reaches the listener: a zoom event is kept as downEvent
        // to mark a zoom in progress, and anything else clears it. Mouse events are exempt because
        // their pointer count is the click count.
        if(e.getPointerCount() > 1 && !(e instanceof JavaGuiMouseEvent)) {
            if(e instanceof JavaGuiZoomEvent) {
                downEvent = e;
            }
            else {
                downEvent = null;
            }
            return false;
        }

        // The first single-pointer event after a zoom only replaces downEvent and is consumed,
        // except that a non-synthesized mouse event is reported as unhandled.
        if(downEvent != null && downEvent.getPointerCount() > 1) {
            downEvent = e;
            if(downEvent instanceof JavaGuiMouseEvent) {
                return ((JavaGuiMouseEvent)downEvent).getEvent().isSynthesized();
            }
            return true;
        }
        else if(e instanceof JavaGuiTouchEvent) {
            JavaGuiTouchEvent jgte = ((JavaGuiTouchEvent)e);
            TouchEvent touchEvent = jgte.getEvent();
            EventType<? extends TouchEvent> type = touchEvent.getEventType();
            if(type.equals(TouchEvent.TOUCH_RELEASED)) {
                // Example with the default 500 ms interval: two touch releases 300 ms apart and
                // within one finger height on both axes fire onDoubleTap, and the event still
                // continues through normal release handling below.
                if(prevTouchReleaseEvent != null && (jgte.getEventTime()-prevTouchReleaseEvent.getEventTime()) <= DOUBLE_CLICK_INTERVAL) {
                    int fingerHeight = GraphicsFactory.getFingerHeight(e);
                    if(Math.abs(jgte.getX()-prevTouchReleaseEvent.getX()) <= fingerHeight && Math.abs(jgte.getY()-prevTouchReleaseEvent.getY()) <= fingerHeight) {
                        listener.onDoubleTap(e);
                    }
                }
                prevTouchReleaseEvent = jgte;
            }
        }

        // If the listener's own onTouchEvent consumes the event, no gesture detection runs for it.
        if(listener.onTouchEvent(e)) {
            return true;
        }

        if(e instanceof JavaGuiMouseEvent) {
            MouseEvent mouseEvent = ((JavaGuiMouseEvent) e).getEvent();
            // Mouse events synthesized from touch are skipped so the same input is handled only by
            // the touch branch.
            if (!mouseEvent.isSynthesized()) {
                return handleMouseEvent((JavaGuiMouseEvent) e, mouseEvent);
            }
        }
        if(e instanceof JavaGuiTouchEvent) {
            TouchEvent touchEvent = ((JavaGuiTouchEvent) e).getEvent();
            return handleTouchEvent((JavaGuiTouchEvent) e, touchEvent);
        }

        return false;
    }

    private boolean handleTouchEvent(JavaGuiTouchEvent e, TouchEvent touchEvent) {
        EventType<? extends TouchEvent> type = touchEvent.getEventType();
        if(type.equals(TouchEvent.TOUCH_PRESSED)) {
            return handlePressed(e);
        }
        else if(type.equals(TouchEvent.TOUCH_RELEASED)) {
            return handleReleased(e);
        }
        else if(type.equals(TouchEvent.TOUCH_MOVED)) {
            return handleMoved(e);
        }
        return false;
    }

    private boolean handleMouseEvent(JavaGuiMouseEvent e, MouseEvent mouseEvent) {
        // Right and middle buttons never produce gestures here.
        if (mouseEvent.getButton() == MouseButton.SECONDARY || mouseEvent.getButton() == MouseButton.MIDDLE) {
            return false;
        } else if (mouseEvent.getClickCount() > 1) {
            // When more than 100 ms have passed since the last handled double click, lastFlag is
            // cleared; while it is set, multi-click events are consumed without calling the
            // listener. If onDoubleTap returns false, the event falls through to normal press and
            // release handling.
            if(System.currentTimeMillis() - lastDoubleClickTime > 100) {
                lastFlag = false;
            }
            if(lastFlag || listener.onDoubleTap(e)) {
                lastDoubleClickTime = System.currentTimeMillis();
                return true;
            }
        }
        EventType<? extends MouseEvent> type = mouseEvent.getEventType();
        if(type.equals(MouseEvent.MOUSE_PRESSED)) {
            return handlePressed(e);
        }
        else if(type.equals(MouseEvent.MOUSE_RELEASED)) {
            return handleReleased(e);
        }
        else if(type.equals(MouseEvent.MOUSE_DRAGGED)) {
            return handleMoved(e);
        }
        return false;
    }

    private boolean handlePressed(MotionEvent e) {
        // Drag history from an earlier gesture is discarded so it cannot feed this gesture's fling
        // or drag-cancel check.
        prevDownEvent = e;
        downEvent = e;
        dragDeltas.clear();
        prevDragEvent = null;
        boolean ret = listener.onDown(e);
        listener.onShowPress(e);
        // The long-press check runs later and acts only if this press is still downEvent, meaning
        // no release or new press happened in the meantime.
        longPressQueue.offer(new Runnable() {
            @Override
            public void run() {
                if(e == downEvent) {
                    boolean cancelledByDrag = false;
                    if(prevDragEvent != null) {
                        // A drag beyond CLICK_BUFFER on either axis cancels the long press; for
                        // example, a press at x=100 with the last drag at x=107 moves 7 > 5, so no
                        // long press fires.
                        cancelledByDrag = Math.abs(downEvent.getX()-prevDragEvent.getX()) > CLICK_BUFFER || Math.abs(downEvent.getY()-prevDragEvent.getY()) > CLICK_BUFFER;
                    }
                    if(!cancelledByDrag) {
                        // Set even when an equivalent handled event suppresses the callback below,
                        // so scrolling stops either way.
                        longPressDownEvent = e;
                    }
                    if(!longPressQueue.isEventHandled(e) && !cancelledByDrag) {
                        // When onDown consumed the press, the event is marked handled so later
                        // isEventHandled checks on equivalent events see it as taken.
                        if(ret) {
                            ((IsHandled)e).setHandled(true);
                        }
                        listener.onLongPress(e);
                    }
                }
            }
        }, e);
        return ret;
    }

    private boolean handleReleased(MotionEvent e) {
        try {
            // A multi-pointer touch release ends the gesture with no tap or fling; the finally
            // block still resets state.
            if (e.getPointerCount() >= 2 && !(e instanceof JavaGuiMouseEvent)) {
                return false;
            }
            if (downEvent == null) {
                return false;
            }
            // A tap means the release is within CLICK_BUFFER of the press on both axes;
            // onSingleTapUp can consume it, otherwise a confirmation is scheduled.
            if (Math.abs(downEvent.getX() - e.getX()) <= CLICK_BUFFER && Math.abs(downEvent.getY() - e.getY()) <= CLICK_BUFFER) {
                if (listener.onSingleTapUp(e)) {
                    return true;
                }
                // Captures the press this tap belongs to; a newer press before the delay expires
                // changes prevDownEvent and cancels the confirmation.
                final MotionEvent ev = prevDownEvent;
                onSingleTapConfirmQueue.offer(new Runnable() {
                    @Override
                    public void run() {
                        if (!onSingleTapConfirmQueue.isEventHandled(e) && ev == prevDownEvent) {
                            // Confirms only if the press happened less than twice the queue delay
                            // ago. With the default 500 ms interval the delay is 250 ms, so a
                            // press at t released at t+100 is checked near t+350 and passes, while
                            // one released at t+300 is checked near t+550 and fails.
                            if (System.currentTimeMillis() - prevDownEvent.getEventTime() < onSingleTapConfirmQueue.delay*2 && listener.onSingleTapConfirmed(e)) {
                                ((IsHandled)e).setHandled(true);
                            }
                        }
                    }
                }, e);
            }
            long curTime = System.currentTimeMillis();
            // Fling velocity needs at least two deltas from the last 100 ms.
            pruneDragDeltas(curTime);
            if (dragDeltas.size() > 1) {
                if (curTime - dragDeltas.getLast().time < FLING_THRESHOLD) {
                    float vx = 0, vy = 0;
                    long prevTime = 0;
                    for (DragDelta delta : dragDeltas) {
                        // Each delta after the first adds its displacement divided by the seconds
                        // since the previous delta, negated because deltas hold previous minus
                        // current position. Example: dx=-10 at 0, 10 and 20 ms gives two terms of
                        // 10/0.01=1000, so vx=2000, then 2000/(3*2) is about 333.
                        if (prevTime != 0 && delta.time != prevTime) {
                            float dx = -delta.dx;
                            float dy = -delta.dy;
                            vx += dx / (1f * (delta.time - prevTime) / 1000);
                            vy += dy / (1f * (delta.time - prevTime) / 1000);
                        }
                        prevTime = delta.time;
                    }
                    vx /= dragDeltas.size() * 2;
                    vy /= dragDeltas.size() * 2;
                    dragDeltas.clear();
                    listener.onFling(downEvent, e, vx, vy);
                }
            }
            // The release is reported as unconsumed here, even after a fling.
            return false;
        }
        finally {
            // Reset on every release, including early returns, so pending long-press checks see
            // that the press is over.
            downEvent = null;
            prevDragEvent = null;
            longPressDownEvent = null;
        }
    }

    private boolean handleMoved(MotionEvent e) {
        // Scrolling runs only between a press and its release, and stops once a long press has
        // fired.
        if(downEvent != null && longPressDownEvent == null) {
            MotionEvent e1 = prevDragEvent != null ? prevDragEvent : downEvent;
            // Deltas are previous minus current, so they are positive when moving left or up; each
            // step measures from the last drag, or from the press for the first step.
            float dx = e1.getX() - e.getX();
            float dy = e1.getY() - e.getY();
            prevDragEvent = e;
            long curTime = System.currentTimeMillis();
            pruneDragDeltas(curTime);
            dragDeltas.add(new DragDelta(dx, dy, curTime));
            if (listener.onScroll(e1, e, dx, dy)) {
                return true;
            }
        }
        return false;
    }

    private void pruneDragDeltas(long curTime) {
        // Deltas are appended in time order, so pruning stops at the first one still inside the
        // window.
        Iterator<DragDelta> it = dragDeltas.iterator();
        while(it.hasNext()) {
            if(curTime-it.next().time > FLING_AVG_INTERVAL) {
                it.remove();
            }
            else {
                break;
            }
        }
    }

    private class DragDelta {
        private float dx;
        private float dy;
        private long time;
        private DragDelta(float dx, float dy, long time) {
            this.dx = dx;
            this.dy = dy;
            this.time = time;
        }
    }

    /**
     * Runs queued callbacks, in offer order, once they are at least delay ms old, using one daemon
     * thread per queue. It also remembers offered events for isEventHandled.
     */
    private static class OrderedDelayedQueue implements Runnable {

        private int delay;
        private Queue<RunnableWithTimestamp> delayedRunnables = new LinkedBlockingQueue<>();
        private List<MotionEvent> motionEvents = new LinkedList<>();

        private OrderedDelayedQueue(int delay, String name) {
            this.delay = delay;
            Thread t = new Thread(this, name);
            t.setDaemon(true);
            t.start();
        }

        /**
         * Records the offer time and the event, then wakes the worker so it can compute a new
         * wait.
         */
        private void offer(Runnable runnable, MotionEvent motionEvent) {
            synchronized (delayedRunnables) {
                delayedRunnables.offer(new RunnableWithTimestamp(runnable, System.currentTimeMillis()));
                motionEvents.add(motionEvent);
                delayedRunnables.notifyAll();
            }
        }

        /**
         * Drops events older than twice the delay, then returns true if any remaining event is
         * marked handled, lies within EVENT_EQUALITY_EPSILON ms of the given one and has the same
         * coordinates. Because the queues are static, events from every detector are compared.
         */
        private boolean isEventHandled(MotionEvent motionEvent) {
            synchronized (delayedRunnables) {
                long curTime = System.currentTimeMillis();
                long eventTime = motionEvent.getEventTime();
                Iterator<MotionEvent> it = motionEvents.iterator();
                while (it.hasNext()) {
                    MotionEvent e = it.next();
                    if (e.getEventTime() < curTime - delay * 2) {
                        it.remove();
                    } else {
                        if (((IsHandled) e).isHandled() &&
                                Math.abs(e.getEventTime() - eventTime) < EVENT_EQUALITY_EPSILON &&
                                Math.abs(e.getX() - motionEvent.getX()) < .000001 &&
                                Math.abs(e.getY() - motionEvent.getY()) < .000001) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }

        @Override
        public void run() {
            while (true) {
                try {
                    while (true) {
                        List<Runnable> runnables = new LinkedList<>();
                        long waitTime = 0;
                        synchronized (delayedRunnables) {
                            Iterator<RunnableWithTimestamp> it = delayedRunnables.iterator();
                            // Entries are in offer-time order, so collection stops at the first
                            // one not yet due; for example, with delay 500, an entry offered at
                            // 1000 and now 1200, the cutoff is 700 and the wait is 300 ms.
                            long cutoff = System.currentTimeMillis() - delay;
                            while (it.hasNext()) {
                                RunnableWithTimestamp rwt = it.next();
                                if (rwt.timestamp > cutoff) {
                                    waitTime = rwt.timestamp - cutoff;
                                    break;
                                } else {
                                    runnables.add(rwt.runnable);
                                    it.remove();
                                }
                            }
                        }
                        // Dispatched outside the lock so offer and isEventHandled calls are not
                        // blocked while callbacks are handed off.
                        for (Runnable runnable : runnables) {
                            ThreadDispatcher.runOnUiThread(runnable);
                        }
                        synchronized (delayedRunnables) {
                            // An empty queue waits with 0, which blocks until offer notifies.
                            if (waitTime > 0 || delayedRunnables.isEmpty()) {
                                delayedRunnables.wait(waitTime);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any failure is logged and the outer loop restarts, so the worker thread
                    // keeps running.
                    LOG.error(OrderedDelayedQueue.class, t.getMessage(), t);
                }
            }
        }
    }

    private static class RunnableWithTimestamp {
        private Runnable runnable;
        private long timestamp;

        private RunnableWithTimestamp(Runnable runnable, long timestamp) {
            this.runnable = runnable;
            this.timestamp = timestamp;
        }
    }

    /**
     * Static, so the double-click guard is shared by every detector.
     */
    private static long lastDoubleClickTime;
    private static boolean lastFlag = false;

}
