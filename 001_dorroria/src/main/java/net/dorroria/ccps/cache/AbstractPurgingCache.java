package net.dorroria.ccps.cache;

import net.dorroria.ccps.tasks.RepeatingTask;
import net.dorroria.ccps.tasks.TaskBoss;

/**
 * Common functionality of caches that can purge objects in them (because of size limits).
 */
public abstract class AbstractPurgingCache<V> extends AbstractCache<V> {

    private int purgeLimit;
    private int purgePercentage;
    protected String name;

    // A task which will regularly purge this cache.
    private PurgeTask<V> purgeTask;

    public AbstractPurgingCache(String name, int purgeLimit, int purgePercentage) {

        this.name = name;
        this.purgeLimit = purgeLimit;
        this.purgePercentage = purgePercentage;

        // Called from the constructor before subclass fields are initialised, so getPurgeTask()
        // implementations must not depend on them.
        purgeTask = getPurgeTask();

        // Begin periodic task of purging this cache if it gets too big.
        TaskBoss.getInstance().addTask(purgeTask);

        // Allow scripts to clear this cache if necessary.
        CacheManager.getInstance().registerCache(name, this);
    }

    private int getNumberToPurge() {
        int numberToPurge = 0;

        int size = getSize();
        if (size > purgeLimit) {
            // Purges below the limit so the next run does not fire again at once. With a limit of
            // 100, 10 percent and a size of 150, 50 + 15 = 65 go, leaving 85.
            numberToPurge = size - purgeLimit + (size * purgePercentage / 100);
        }
        return numberToPurge;
    }

    /**
     * Called by the PurgeTask to ask the AbstractPurgingCache how many objects it has.
     */
    protected abstract int getSize();

    /**
     * Clears the AbstractPurgingCache.
     */
    protected abstract void purgeAll();

    /**
     * Removes some objects from the AbstractPurgingCache.
     * @param numberToPurge How many objects to remove.
     */
    protected abstract void purge(int numberToPurge);

    /**
     * Returns a PurgeTask for this cache.
     */
    protected abstract PurgeTask<V> getPurgeTask();

    public static abstract class PurgeTask<V> extends RepeatingTask {

        protected AbstractPurgingCache<V> cache;
        private boolean background = false;
        private int backgroundCount = 0;

        public PurgeTask(String id, long period, AbstractPurgingCache<V> cache) {
            super(id, period);
            this.cache = cache;
        }

        /**
         * In background mode, nothing is purged until run number getMaxBackgroundCount(), which
         * tries to empty the cache. The count keeps rising after that, so later runs purge nothing
         * until setBackground is called again.
         */
        public void executeTask() {

            if (background) {
                backgroundCount++;
            }

            int numberToPurge = 0;
            if (background && backgroundCount == getMaxBackgroundCount()) {
                // purge() implementations must accept a count larger than the cache's size.
                numberToPurge = Integer.MAX_VALUE; // Just try to leave this cache empty.
            } else if (!background) {
                numberToPurge = cache.getNumberToPurge();
            }

            if (numberToPurge > 0) {
                cache.purge(numberToPurge);
            }
        }

        public boolean runInBackground() {
            return true;
        }

        abstract int getMaxBackgroundCount();

        public void clear() {
            super.clear();
        }

        /**
         * Resets the counter so the background countdown starts again from zero.
         */
        public void setBackground(boolean background) {
            this.background = background;
            this.backgroundCount = 0;
        }
    }
}
