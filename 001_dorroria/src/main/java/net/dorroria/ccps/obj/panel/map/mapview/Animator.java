/*
 * Drives a time-based animation: the caller starts it with a timestamp, then calls
 * stepAnimation(long) on each render. That call turns elapsed time into a 0-to-1 fraction and
 * passes it to the subclass's stepAnimation(double). An optional listener hears of the start and
 * of the natural end. Every public method locks the instance, so a step and a cancel from
 * different threads do not interleave.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

public abstract class Animator {

    /**
     * Long.MIN_VALUE marks "not started yet"; isAnimating compares against it.
     */
    private long startTime = Long.MIN_VALUE;
    private long duration;
    private boolean finished = false;
    private AnimatorListener animatorListener;

    public Animator() {
    }

    public Animator(long duration) {
        this();
        this.duration = duration;
    }

    public Animator(long duration, AnimatorListener animatorListener) {
        this(duration);
        this.animatorListener = animatorListener;
    }

    public synchronized void startAnimation(long startTime) {
        this.startTime = startTime;
        if (animatorListener != null)
            animatorListener.animationStarted();
    }

    public synchronized boolean isAnimating() {
        return startTime > Long.MIN_VALUE && !finished;
    }

    public synchronized void stepAnimation(long renderTime) {
        if (!finished) {
            long timePassed = renderTime - startTime;
            // Example: start 1000, duration 500 and render 1250 give 0.5. Render 1600 gives 1.2,
            // which is clamped to 1 and marked finished, so the subclass sees exactly 1 once and
            // the listener fires after that last step.
            double progressPercent = ((double) timePassed) / duration;
            if (progressPercent >= 1) {
                finished = true;
                progressPercent = 1;
            }

            stepAnimation(progressPercent);

            if (finished)
                finish();
        }
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized void end() {
        // The long argument picks the time-based overload, which forces progress to 1 and the
        // finish notification; once finished it does nothing.
        stepAnimation(startTime + duration);
    }

    public synchronized void cancel() {
        // Stops further steps without a final step or a listener call.
        finished = true;
    }

    private void finish() {
        if (animatorListener != null)
            animatorListener.animationFinished();
    }

    public synchronized void setAnimatorListener(AnimatorListener animatorListener) {
        this.animatorListener = animatorListener;
    }

    public interface AnimatorListener {

        void animationStarted();

        void animationFinished();

    }

    /**
     * Implementations should override this method to update the position of the animation.
     *
     * @param progressPercent progress of the animation, progressPercent ranges from 0 to 1
     */
    public abstract void stepAnimation(double progressPercent);

}
