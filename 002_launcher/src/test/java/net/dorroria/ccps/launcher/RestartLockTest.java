/*
 * Simulates a restart in progress by touching restart.lck in the launcher's working folder every
 * 100 ms for one second. It then expects RestartLock.waitForRestartLock to return only after the
 * lock has gone untouched for about two seconds, and to leave no lock file behind.
 */
package net.dorroria.ccps.launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class RestartLockTest {

    @Test
    void waitEndsOnceTheLockIsStale() throws Exception {
        File lock = new File(AppLauncher.getWorkingDir(), "restart.lck");
        // createNewFile gives false when an earlier run left the file behind; either way the file
        // must exist.
        assertTrue(lock.createNewFile() || lock.exists());
        long touchedUntil = System.currentTimeMillis() + 1000;
        Thread restarting = new Thread(() -> {
            while (System.currentTimeMillis() < touchedUntil) {
                lock.setLastModified(System.currentTimeMillis());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        restarting.start();
        RestartLock.waitForRestartLock();
        long waited = System.currentTimeMillis() - touchedUntil;
        assertTrue(waited >= 1900, "waited only " + waited + " ms after the last touch");
        assertFalse(lock.exists());
    }
}
