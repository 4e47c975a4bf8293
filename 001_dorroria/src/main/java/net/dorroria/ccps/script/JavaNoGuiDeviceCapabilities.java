/*
 * Reports the capabilities of a desktop JVM. Almost every feature query answers false: phone,
 * sensors, camera, location, SMS, vibration, external media and Android. The exceptions are
 * _isTablet and _isDesktop, which both answer true, and _isExternalMediaAvailable, which answers
 * false. Font families come from JavaFX, and exiting the application terminates the JVM.
 */
package net.dorroria.ccps.script;

import java.util.List;

import javafx.scene.text.Font;

public class JavaNoGuiDeviceCapabilities extends DeviceCapabilities {
	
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
		return false;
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
		return false;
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

	/**
	 * A desktop is reported as a tablet as well as a desktop, so callers that branch on tablet
	 * will take the tablet layout here.
	 */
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
		// The list comes from JavaFX Font.getFamilies, which lists the font families installed on
		// the system.
		return Font.getFamilies();
	}

	@Override
	protected void _exitApplication() {
		// This terminates the whole JVM with status 0, so no code after this call runs.
		System.exit(0);
	}

	@Override
	protected boolean _isExternalMediaAvailable() {
		return false;
	}
}
