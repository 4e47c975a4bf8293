/*
 * Answers script questions about what the running device can do, and can ask the platform to quit
 * the app. Apart from isIOS, which returns false outright, each static method reads the single
 * instance in IMPL, directly or through other checks. Platform code must assign IMPL before
 * scripts call in, or those calls throw NullPointerException; isLocationSupported escapes this
 * only while the mock locator is active. isMediaCaptureSupported combines three other checks
 * instead of asking the platform for a single answer.
 */
package net.dorroria.ccps.script;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.location.LocatorFactory;
import net.dorroria.ccps.hardware.location.gpx.GPXMockLocator;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Methods to check what capabilities this device has
 */
public abstract class DeviceCapabilities implements CCPSLoadable {
    /**
     * Public and non-final, so any code can replace it; each call reads the field afresh, so a
     * swap takes effect on the next call.
     */
    public static DeviceCapabilities IMPL = null;

    @ScriptCallable
    public static boolean isPhone() {
        // Pattern for the methods below: each static method only forwards to the protected method
        // of the same name with a leading underscore.
        return IMPL._isPhone();
    }

    @ScriptCallable
    public static boolean isBluetoothSupported() {
        return IMPL._isBluetoothSupported();
    }

    @ScriptCallable
    public static boolean isFrontFacingPhotoSupported() {
        return IMPL._isFrontFacingPhotoSupported();
    }

    @ScriptCallable
    public static boolean isFrontFacingVideoSupported() {
        return IMPL._isFrontFacingVideoSupported();
    }

    @ScriptCallable
    public static boolean isPhotosSupported() {
        return IMPL._isPhotosSupported();
    }

    @ScriptCallable
    public static boolean isVideoSupported() {
        return IMPL._isVideoSupported();
    }

    @ScriptCallable
    public static boolean isAudioSupported() {
        return IMPL._isAudioSupported();
    }

    @ScriptCallable
    public static boolean isLocationSupported() {
        // A GPX mock locator makes location count as supported even if the platform reports none;
        // the || short-circuits, so the platform is not asked in that case.
        return LocatorFactory.getLocator() instanceof GPXMockLocator || IMPL._isLocationSupported();
    }

    @ScriptCallable
    public static boolean isCompassSupported() {
        return IMPL._isCompassSupported();
    }

    @ScriptCallable
    public static boolean isSoundPressureSupported() {
        return IMPL._isSoundPressureSupported();
    }

    @ScriptCallable
    public static boolean isAccelerometerSupported() {
        return IMPL._isAccelerometerSupported();
    }

    @ScriptCallable
    public static boolean isIlluminanceSupported() {
        return IMPL._isIlluminanceSupported();
    }

    @ScriptCallable
    public static boolean isPressureSupported() {
        return IMPL._isPressureSupported();
    }

    @ScriptCallable
    public static boolean isGyroscopeSupported() {
        return IMPL._isGyroscopeSupported();
    }

    @ScriptCallable
    public static boolean isMagneticFieldSupported() {
        return IMPL._isMagneticFieldSupported();
    }

    @ScriptCallable
    public static boolean isSignalStrengthSupported() {
        return IMPL._isSignalStrengthSupported();
    }

    @ScriptCallable
    public static boolean isSmsSupported() {
        return IMPL._isSmsSupported();
    }

    @ScriptCallable
    public static boolean isManualPhotoCaptureSupported() {
        return IMPL._isManualPhotoCaptureSupported();
    }

    @ScriptCallable
    public static boolean isManualVideoCaptureSupported() {
        return IMPL._isManualVideoCaptureSupported();
    }

    @ScriptCallable
    public static boolean isMediaCaptureSupported() {
        // True if any of photo, video or audio is supported; the checks run in that order through
        // IMPL and stop at the first true.
        return (isPhotosSupported() || isVideoSupported() || isAudioSupported());
    }

    @ScriptCallable
    public static boolean isHandHeld() {
        return IMPL._isHandHeld();
    }

    @ScriptCallable
    public static boolean isTwitterSupported() {
        return IMPL._isTwitterSupported();
    }

    @ScriptCallable
    public static boolean isTablet() { return IMPL._isTablet(); }

    @ScriptCallable
    public static boolean isSatelliteMapSupported() {
        return IMPL._isSatelliteMapSupported();
    }

    @ScriptCallable
    public static boolean isIOS() {
        // Fixed false: no platform method is consulted and IMPL is not read, so this one works
        // before IMPL is set.
        return false;
    }

    @ScriptCallable
    public static boolean isAndroid() {
        return IMPL._isAndroid();
    }

    @ScriptCallable
    public static boolean isDesktop() {
        return IMPL._isDesktop();
    }

    @ScriptCallable
    public static boolean isVibrationSupported() {
        return IMPL._isVibrationSupported();
    }

    @ScriptCallable
    public static List<String> getSupportedFontFamilies() {
        // The list comes straight from the platform, with no copy or null check here.
        return IMPL._getSupportedFontFamilies();
    }

    @ScriptCallable
    public static boolean isExternalMediaAvailable() {
        return IMPL._isExternalMediaAvailable();
    }

    @ScriptCallable
    public static void exitApplication() {
        // Hands shutdown to the platform; what happens after it returns depends on that
        // implementation.
        IMPL._exitApplication();
    }


    // ------------------------------------------------------------------------
    // Platform implementations must implement these methods
    // ------------------------------------------------------------------------

    protected abstract boolean _isPhone();

    /**
     * The facade adds no caching, so each of these runs on every script query.
     */
    protected abstract boolean _isBluetoothSupported();

    protected abstract boolean _isFrontFacingPhotoSupported();

    protected abstract boolean _isFrontFacingVideoSupported();

    protected abstract boolean _isPhotosSupported();

    protected abstract boolean _isVideoSupported();

    protected abstract boolean _isAudioSupported();

    protected abstract boolean _isLocationSupported();

    protected abstract boolean _isCompassSupported();

    protected abstract boolean _isSoundPressureSupported();

    protected abstract boolean _isAccelerometerSupported();

    protected abstract boolean _isIlluminanceSupported();

    protected abstract boolean _isPressureSupported();

    protected abstract boolean _isGyroscopeSupported();

    protected abstract boolean _isMagneticFieldSupported();

    protected abstract boolean _isSignalStrengthSupported();

    protected abstract boolean _isSmsSupported();

    protected abstract boolean _isManualPhotoCaptureSupported();

    protected abstract boolean _isManualVideoCaptureSupported();

    protected abstract boolean _isHandHeld();

    protected abstract boolean _isTwitterSupported();

    protected abstract boolean _isTablet();

    protected abstract boolean _isSatelliteMapSupported();

    protected abstract boolean _isAndroid();

    protected abstract boolean _isDesktop();

    protected abstract boolean _isVibrationSupported();

    /**
     * Backs getSupportedFontFamilies; whatever list is returned reaches scripts as is.
     */
    protected abstract List<String> _getSupportedFontFamilies();

    protected abstract boolean _isExternalMediaAvailable();

    /**
     * Backs exitApplication, the only method here that acts rather than answers.
     */
    protected abstract void _exitApplication();

}
