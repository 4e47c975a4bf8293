/*
 * Answers the DeviceCapabilities queries for the JavaFX desktop client. It reports a desktop and a
 * tablet but not a phone, handheld or Android device, and reports most sensor, messaging and
 * capture features as unsupported. Only photo and location support are probed at call time,
 * through the webcam library and the native GPS interface, and font families come from JavaFX.
 */
package net.dorroria.ccps.script;

import com.github.sarxos.webcam.Webcam;

import java.util.List;

import javafx.scene.text.Font;

import net.dorroria.ccps.hardware.location.GpsNativeInterface;

public class JavaGuiDeviceCapabilities extends DeviceCapabilities {

	@Override
	protected boolean _isPhone() {
		return false;
	}

	@Override
	protected boolean _isBluetoothSupported() {
		return false;
	}

	@Override
	protected boolean _isFrontFacingPhotoSupported() {
		return false;
	}

	@Override
	protected boolean _isFrontFacingVideoSupported() {
		return false;
	}

	@Override
	protected boolean _isPhotosSupported() {
		// Enumerates webcams on each call, so photo support is true only while at least one camera
		// is detected.
		return Webcam.getWebcams().size() > 0 ;
	}

	@Override
	protected boolean _isVideoSupported() {
		return false;
	}

	@Override
	protected boolean _isAudioSupported() {
		return false;
	}

	@Override
	protected boolean _isLocationSupported() {
		boolean isLoaded = false;
		try{
			//Only call into the native GPS interface once its library is known to be loaded
			isLoaded = GpsNativeInterface.isLoaded();
			return isLoaded && GpsNativeInterface.isLocationEnabled();
		}catch(Exception e){
			// Any exception from the native calls is printed and reported as no location support.
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected boolean _isCompassSupported() {
		return false;
	}

	@Override
	protected boolean _isSoundPressureSupported() {
		return false;
	}

	@Override
	protected boolean _isAccelerometerSupported() {
		return false;
	}

	@Override
	protected boolean _isIlluminanceSupported() {
		return false;
	}

	@Override
	protected boolean _isPressureSupported() {
		return false;
	}

	@Override
	protected boolean _isGyroscopeSupported() {
		return false;
	}

	@Override
	protected boolean _isMagneticFieldSupported() {
		return false;
	}

	@Override
	protected boolean _isSignalStrengthSupported() {
		return false;
	}

	@Override
	protected boolean _isSmsSupported() {
		return false;
	}

	@Override
	protected boolean _isManualPhotoCaptureSupported() {
		return false;
	}

	@Override
	protected boolean _isManualVideoCaptureSupported() {
		return false;
	}

	@Override
	protected boolean _isHandHeld() {
		return false;
	}

	@Override
	protected boolean _isTwitterSupported() {
		return false;
	}

	@Override
	protected boolean _isTablet() {
		return true;
	}

	@Override
	protected boolean _isSatelliteMapSupported() {
		return false;
	}

	@Override
	protected boolean _isAndroid() {
		return false;
	}

	@Override
	protected boolean _isDesktop() {
		return true;
	}

	@Override
	protected boolean _isVibrationSupported() {
		return false;
	}

	@Override
	protected List<String> _getSupportedFontFamilies() {
		// Returns the font family names JavaFX finds on this system.
		return Font.getFamilies();
	}

	@Override
	protected void _exitApplication() {
		// Ends the whole JVM with status 0; the call does not return.
		System.exit(0);
	}

	@Override
	protected boolean _isExternalMediaAvailable() {
		return false;
	}

}
