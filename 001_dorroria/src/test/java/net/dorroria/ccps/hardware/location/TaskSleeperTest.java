package net.dorroria.ccps.hardware.location;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TaskSleeperTest {

    @Test
    void sleeperWakesAfterSleepTimeAndGivesUpLockAfterMaxLockTime() throws Exception {
        StringBuffer events = new StringBuffer();
        TaskSleeper sleeper = new TaskSleeper("test", () -> events.append('S'), () -> events.append('W'), 300, 200);
        sleeper.wakeNow();
        Thread.sleep(50);
        sleeper.sleepNow(); // a good fix sends it to sleep before the lock time runs out
        Thread.sleep(400);  // sleep time over: awake again
        assertEquals("WSW", events.toString());
        Thread.sleep(250);  // no fix within the lock time: back to sleep
        assertEquals("WSWS", events.toString());
        sleeper.shutdown();
        Thread.sleep(250);
        sleeper.wakeNow();
        assertEquals("WSWS", events.toString());
    }
}
