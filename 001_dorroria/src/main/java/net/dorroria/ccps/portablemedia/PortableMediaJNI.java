/*
 * Binds the PortableMedia operations to native code. The static initializer loads the native
 * libraries once, and every interface method is declared native, so each call goes straight into
 * the loaded libraries.
 */
package net.dorroria.ccps.portablemedia;

import net.dorroria.ccps.util.EnvironmentFactory;

public class PortableMediaJNI implements PortableMedia {

	static {
		// Runs once, when the class is initialized; if System.load fails for any of the three
		// files, it throws UnsatisfiedLinkError and the class cannot be used.
		String folder = EnvironmentFactory.IMPL.getNativeLibraryFolder();
		System.load(folder + "/vcruntime140.dll");
		System.load(folder + "/msvcp140.dll");
		System.load(folder + "/APIWrapper.dll");
	}

	protected PortableMediaJNI() {
	}

	@Override
	public native Device[] listDevices();

	@Override
	public native File getFile(String deviceId, String ObjectID);

	@Override
	public native File findFile(String deviceID, String name);

	@Override
	public native File findFile(String deviceId, String name, String folderID);

	@Override
	public native void pullFile(String deviceId, String ObjectID, String destFolder);

	@Override
	public native void pushFile(String deviceId, String sourceFile, String destFolder);

	@Override
	public native File getRoot(String deviceId);

	@Override
	public native void deleteFile(String deviceId, String fileId);

}
