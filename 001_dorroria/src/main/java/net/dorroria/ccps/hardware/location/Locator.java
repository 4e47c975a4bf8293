package net.dorroria.ccps.hardware.location;

import java.util.concurrent.CopyOnWriteArrayList;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Source of the device's location: keeps the best fix and passes each new best one to the
 * registered listeners. The instance in use comes from LocatorFactory.
 */
public abstract class Locator implements CCPSLoadable {

    protected static final Logger LOG = LoggerFactory.getLogger();

    private static final long TWO_MINUTES = 2 * 60 * 1000;

    /** Accuracy (metres) by which a fix may be worse and still replace a fix of its provider. */
    private static final int SIGNIFICANTLY_LESS_ACCURATE = 200;

    protected final CopyOnWriteArrayList<LocationUpdatedListener> locationUpdatedListeners = new CopyOnWriteArrayList<>();
    protected final CopyOnWriteArrayList<AzimuthUpdatedListener> azimuthUpdatedListeners = new CopyOnWriteArrayList<>();

    /** Whether the locator keeps running while the application is in the background. */
    protected boolean allowBackgroundOperation = false;

    @ScriptCallable
    public static Locator getInstance() {
        return LocatorFactory.getLocator();
    }

    /**
     * The best known location as an EPSG:4326 point (x longitude, y latitude), or null when there
     * is none.
     */
    @ScriptCallable
    public static Point getUserLocation() {
        Locator locator = getInstance();
        Location location = locator == null ? null : locator.getBestKnownLocation();
        if (location == null) {
            return null;
        }
        return new Point(SRS.EPSG4326, location.getLongitude(), location.getLatitude());
    }

    @ScriptCallable
    public abstract Location getBestKnownLocation();

    @ScriptCallable
    public abstract void setManualLocation(Location location);

    @ScriptCallable
    public abstract void setAccuracy(String accuracy);

    @ScriptCallable
    public abstract void startLocator(String accuracy);

    @ScriptCallable
    public abstract void stopLocator();

    @ScriptCallable
    public abstract void forgetLocation();

    /**
     * A listener already registered is not added twice.
     */
    @ScriptCallable
    public void requestUpdates(LocationUpdatedListener listener) {
        locationUpdatedListeners.addIfAbsent(listener);
    }

    @ScriptCallable
    public void removeUpdates(LocationUpdatedListener listener) {
        locationUpdatedListeners.remove(listener);
    }

    public void requestAzimuthUpdates(AzimuthUpdatedListener listener) {
        synchronized (azimuthUpdatedListeners) {
            azimuthUpdatedListeners.addIfAbsent(listener);
        }
    }

    public void removeAzimuthUpdates(AzimuthUpdatedListener listener) {
        synchronized (azimuthUpdatedListeners) {
            azimuthUpdatedListeners.remove(listener);
        }
    }

    /**
     * Whether location should replace currentBestLocation (the rules of Android's location
     * guide): anything beats no fix; a fix more than two minutes newer wins and one more than two
     * minutes older loses; otherwise a more accurate fix wins, a newer one wins unless it is less
     * accurate, and a newer, less accurate one wins only from the same provider and when not more
     * than 200 m worse. With checkAge false the age rules are skipped.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation, boolean checkAge) {
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isNewer = timeDelta > 0;
        if (checkAge) {
            if (timeDelta > TWO_MINUTES) {
                return true;
            } else if (timeDelta < -TWO_MINUTES) {
                return false;
            }
        }

        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANTLY_LESS_ACCURATE;
        boolean isFromSameProvider = location.getProvider() == null
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else {
            return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
        }
    }
}
