package net.dorroria.ccps.portablemedia;

import net.dorroria.ccps.util.JavaGuiEnvironmentFactory;

public interface PortableMedia {

	/**
	 * List all of the portable devices that are attached to the computer at the
	 * time of calling
	 */
	public Device[] listDevices();

	/**
	 * Get a file on the device given the file id
	 */
	public File getFile(String deviceId, String fileId);

	/**
	 * Finds a file with a given name within a device specified by a device Id
	 */
	public File findFile(String deviceID, String name);

	/**
	 * Find a file of a specific name within a (sub)folder inside the device
	 * specified by device id
	 */
	public File findFile(String deviceId, String name, String folderID);

	/**
	 * Pulls the file down to the specified destination folder
	 */
	public void pullFile(String deviceId, String sourceFileId, String destFolder);

	/**
	 * Pushes the specified file on the host to the destination
	 */
	public void pushFile(String deviceId, String sourceFile, String destFolder);

	public File getRoot(String deviceId);

	public void deleteFile(String deviceId, String fileId);

	class Factory {

		private static PortableMedia INSTANCE;

		/**
		 * Get a reference to portable media. On systems other than Windows
		 * this will return null
		 */
		public static PortableMedia getInstance() {
			// INSTANCE stays null off Windows, so this check repeats on every call there.
			if (INSTANCE == null) {

				if (JavaGuiEnvironmentFactory.isWindows()) {
					// Creating the first instance runs the static block in PortableMediaJNI, so a
					// native library load failure surfaces from this call.
					INSTANCE = new PortableMediaJNI();
				}

			}
			return INSTANCE;
		}

	}

}
