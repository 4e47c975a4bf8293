/*
 * Checks that purge first drops entries whose expiry date has passed and only then drops the least
 * recently used entries until the requested count remains.
 */
package net.dorroria.ccps.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.dorroria.ccps.log.Log4JLogger;
import net.dorroria.ccps.log.LoggerFactory;

class MemoryCacheTest {

    @BeforeAll
    static void logger() {
        LoggerFactory.IMPL = new Log4JLogger();
    }

    @Test
    void purgeDropsExpiredEntriesFirstThenTheLeastRecentlyUsed() {
        MemoryCache<String> cache = new MemoryCache<>(100, 0);
        // The expiry date lies one second in the past, so this entry has already expired when
        // purge runs.
        cache.put("expired", "E", new Date(System.currentTimeMillis() - 1000));
        cache.put("old", "O");
        cache.put("used", "U");
        cache.put("recent", "R");
        assertEquals("O", cache.get("old")); // touching "old" makes "used" the least recently used

        // Of four entries, purge(2) first removes "expired", leaving three, then removes "used" as
        // the least recently used, leaving "old" and "recent".
        cache.purge(2);

        assertNull(cache.get("expired"));
        assertNull(cache.get("used"));
        assertEquals("O", cache.get("old"));
        assertEquals("R", cache.get("recent"));
        assertEquals(2, cache.getSize());
    }
}
