/*
 * Static facade over the platform-specific implementation held in IMPL. Nearly every static method
 * forwards to the protected abstract method of the same name with a leading underscore. Calling
 * any of them before IMPL is assigned throws NullPointerException. The application title is the
 * only state kept in this class itself. getNativeLibraryFolder and loadSqliteDBLibraries are
 * instance methods, so callers invoke them on IMPL directly.
 */
package net.dorroria.ccps.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import net.dorroria.ccps.ActivityStateListener;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.DeviceInfo;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * The platform's folders, device, orientation and native libraries. IMPL is assigned by the
 * platform's start-up class.
 */
public abstract class EnvironmentFactory implements CCPSLoadable {

	/**
	 * Must be assigned before any of the static methods is called, since they dereference it.
	 */
	public static EnvironmentFactory IMPL = null;

	/**
	 * Held statically rather than asked of IMPL, so it is null until setApplicationTitle is
	 * called. It is separate from getApplicationName, which comes from the platform.
	 */
	private static String applicationTitle = null;

	/**
	 * The well-known user folders.
	 */
	public static enum PublicDirectoryType {
		/**
		 * Passed unchanged to the implementation, which decides the real folder for each constant.
		 */
		Downloads, Movies, Music, Pictures, Documents
	}

	@ScriptCallable
	public static DeviceInfo getDeviceInfo() {
		return IMPL._getDeviceInfo();
	}

	@ScriptCallable
	public static File getCacheDirectory() {
		return IMPL._getCacheDirectory();
	}

	@ScriptCallable
	public static File getFilesDirectory() {
		return IMPL._getFilesDirectory();
	}

	@ScriptCallable
	public static File getExternalStorageDirectory() {
		return IMPL._getExternalStorageDirectory();
	}

	/**
	 * The boolean overload is forwarded as is; its meaning is defined by the implementation.
	 */
	@ScriptCallable
	public static File getExternalStorageDirectory(boolean includePath) {
		return IMPL._getExternalStorageDirectory(includePath);
	}

	@ScriptCallable
	public static List<File> getAllExternalStorageDirectories() {
		return IMPL._getAllExternalStorageDirectories();
	}

	@ScriptCallable
	public static File getExternalStoragePublicDirectory(PublicDirectoryType type) {
		return IMPL._getExternalStoragePublicDirectory(type);
	}

	public static File getNativeLibrary(String name) {
		return IMPL._getNativeLibrary(name);
	}

	/**
	 * FileNotFoundException from the implementation propagates to the caller unchanged.
	 */
	public static InputStream openContentStream(String contentUri) throws FileNotFoundException {
		return IMPL._openContentStream(contentUri);
	}

	public static void addActivityStateListener(ActivityStateListener listener) {
		IMPL._addActivityStateListener(listener);
	}

	public static void removeActivityStateListener(ActivityStateListener listener) {
		IMPL._removeActivityStateListener(listener);
	}

	@ScriptCallable
	public static void lockScreenOrientation() {
		IMPL._lockScreenOrientation();
	}

	@ScriptCallable
	public static void unlockScreenOrientation() {
		IMPL._unlockScreenOrientation();
	}

	@ScriptCallable
	public static boolean isOrientationLandscape() {
		return IMPL._isOrientationLandscape();
	}

	@ScriptCallable
	public static boolean isOrientationPortrait() {
		// The plain negation of landscape, so any state the implementation does not report as
		// landscape counts as portrait.
		return !IMPL._isOrientationLandscape();
	}

	public static List<PackagedResource> getAllPackagedResources(String path) {
		return IMPL._getAllPackagedResources(path);
	}

	@ScriptCallable
	public static String getApplicationName() {
		return IMPL._getApplicationName();
	}

	public static boolean filePermissions() {
		return IMPL._filePermissions();
	}

	/**
	 * Not script-callable, while its getter is, so scripts can read the title but not change it.
	 */
	public static void setApplicationTitle(String title) {
		applicationTitle = title;
	}

	@ScriptCallable
	public static String getApplicationTitle() {
		return applicationTitle;
	}

	protected abstract DeviceInfo _getDeviceInfo();

	protected abstract File _getCacheDirectory();

	protected abstract File _getFilesDirectory();

	protected abstract File _getExternalStorageDirectory();

	protected abstract File _getExternalStorageDirectory(boolean includePath);

	protected abstract List<File> _getAllExternalStorageDirectories();

	protected abstract File _getExternalStoragePublicDirectory(PublicDirectoryType type);

	protected abstract File _getNativeLibrary(String name);

	protected abstract InputStream _openContentStream(String contentUri) throws FileNotFoundException;

	protected abstract void _addActivityStateListener(ActivityStateListener listener);

	protected abstract void _removeActivityStateListener(ActivityStateListener listener);

	protected abstract void _lockScreenOrientation();

	protected abstract void _unlockScreenOrientation();

	protected abstract boolean _isOrientationLandscape();

	protected abstract List<PackagedResource> _getAllPackagedResources(String path);

	protected abstract String _getApplicationName();

	protected abstract boolean _filePermissions();

	/**
	 * Abstract instance method, not forwarded through a static wrapper, so it needs a reference to
	 * IMPL.
	 */
	public abstract String getNativeLibraryFolder();

	public abstract void loadSqliteDBLibraries();
}
