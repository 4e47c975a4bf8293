/*
 * Checks two parts of the Locator contract. The first is the static user-location lookup, which
 * goes through whatever locator LocatorFactory holds. The second is the inherited isBetterLocation
 * ranking, which the second test walks case by case around a 20 m reference fix. Both use an
 * anonymous Locator whose best-known fix is a fixed GPS reading.
 */
package net.dorroria.ccps.hardware.location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

class LocatorTest {

    /**
     * Base timestamp in milliseconds for the fixes; offsets such as 121_000 and 60_000 are
     * measured from it.
     */
    private static final long NOW = 1_000_000_000L;

    /**
     * Only getBestKnownLocation returns anything; the other overrides are empty because the tests
     * call only isBetterLocation and the static getUserLocation.
     */
    private final Locator locator = new Locator() {
        public Location getBestKnownLocation() { return fix("gps", NOW, 5); }
        public void setManualLocation(Location location) { }
        public void setAccuracy(String accuracy) { }
        public void startLocator(String accuracy) { }
        public void stopLocator() { }
        public void forgetLocation() { }
    };

    /**
     * Every fix sits at one fixed position, so only provider, time and accuracy differ between the
     * fixes being compared.
     */
    private static Location fix(String provider, long time, float accuracy) {
        JavaGuiLocation location = new JavaGuiLocation(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        location.setLatitude(45.5);
        location.setLongitude(-75.7);
        return location;
    }

    @Test
    void userLocationIsTheBestFixWithLongitudeAsX() {
        // The registered locator is global static state, so the finally block resets it to null
        // whether or not the assertions pass.
        LocatorFactory.setLocator(locator);
        try {
            Point point = Locator.getUserLocation();
            assertEquals(-75.7, point.getX());
            assertEquals(45.5, point.getY());
            assertEquals(SRS.EPSG4326, point.getSrs());
        } finally {
            LocatorFactory.setLocator(null);
        }
    }

    @Test
    void betterLocationFollowsAgeThenAccuracyThenProvider() {
        Location best = fix("gps", NOW, 20);

        // With no current best (null), any new fix counts as better.
        assertTrue(locator.isBetterLocation(best, null, true));
        // More than two minutes newer wins even when far less accurate; older loses even when exact.
        assertTrue(locator.isBetterLocation(fix("network", NOW + 121_000, 900), best, true));
        assertFalse(locator.isBetterLocation(fix("gps", NOW - 121_000, 1), best, true));
        // Within two minutes: more accurate wins even if older.
        assertTrue(locator.isBetterLocation(fix("network", NOW - 60_000, 10), best, true));
        // Newer and as accurate wins; newer but less accurate wins only from the same provider
        // and not more than 200 m worse.
        assertTrue(locator.isBetterLocation(fix("network", NOW + 1, 20), best, true));
        // 150 m is 130 m worse than the 20 m best, inside the 200 m allowance, and from the same
        // provider; the next line changes only the provider, and the one after is 280 m worse.
        assertTrue(locator.isBetterLocation(fix("gps", NOW + 1, 150), best, true));
        assertFalse(locator.isBetterLocation(fix("network", NOW + 1, 150), best, true));
        assertFalse(locator.isBetterLocation(fix("gps", NOW + 1, 300), best, true));
        // One millisecond older and equally accurate does not count as better.
        assertFalse(locator.isBetterLocation(fix("gps", NOW - 1, 20), best, true));
    }
}
