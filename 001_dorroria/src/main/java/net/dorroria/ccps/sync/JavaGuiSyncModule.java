/*
 * Syncs with portable media devices reached through PortableMedia.Factory, where connected devices
 * are listed as DeviceSyncTarget objects whose device id every device operation uses. start copies
 * a change index and the files it lists into a local sync directory. startPush replaces a
 * portfolio file in the device root, and startPull copies a named .pfc file into a temporary
 * folder, which cleanupPull can delete. Errors are mostly logged and turned into false, null or no
 * action.
 */
package net.dorroria.ccps.sync;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.portablemedia.PortableMedia;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.util.EnvironmentFactory;

public class JavaGuiSyncModule implements SyncModule
{
	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Shared by start, which empties it before each pull.
	 */
	private static final File SYNC_DIR = new File(EnvironmentFactory.getFilesDirectory(), "sync");

	private static final String CHANGES_INDEX_FILENAME = "Changes.pxc";
	private static final File CHANGES_INDEX_FILE = new File(SYNC_DIR, CHANGES_INDEX_FILENAME);

	@Override
	@ScriptCallable
	public List<SyncTarget> getSyncTargets()
	{
		PortableMedia portableMedia = PortableMedia.Factory.getInstance();
		List<SyncTarget> syncTargets = new LinkedList<SyncTarget>();

		// With no PortableMedia instance or no device array the list is empty, never null.
		if(portableMedia != null)
		{
			net.dorroria.ccps.portablemedia.Device[] devices = portableMedia.listDevices();

			if(devices != null)
			{
				for(net.dorroria.ccps.portablemedia.Device device : devices)
				{
					syncTargets.add(new DeviceSyncTarget(device));
				}
			}
		}

		return syncTargets;
	}

	@Override
	@ScriptCallable
	public void start(SyncTarget syncTarget)
	{
		try {
			if (syncTarget != null && syncTarget instanceof DeviceSyncTarget) {
				PortableMedia portableMedia = PortableMedia.Factory.getInstance();
				DeviceSyncTarget deviceSyncTarget = (DeviceSyncTarget) syncTarget;
				String deviceId = deviceSyncTarget.getDevice().getDeviceId();

				// Nothing happens unless the device has Changes.pxc.
				net.dorroria.ccps.portablemedia.File file = portableMedia.findFile(deviceId, CHANGES_INDEX_FILENAME);

				if (file != null) {
					// Clearing the old contents keeps files from an earlier sync from mixing with
					// this one; the directory itself stays.
					if (!SYNC_DIR.exists()) {
						SYNC_DIR.mkdirs();
					} else {
						purgeDirectory(SYNC_DIR);
					}
					portableMedia.pullFile(deviceId, file.getFileId(), CHANGES_INDEX_FILE.getAbsolutePath());

					// Each line names a file in the same device folder as the index, and the
					// same-named target under SYNC_DIR.
					List<String> changeFiles = Files.readAllLines(CHANGES_INDEX_FILE.toPath());

					if (changeFiles != null) {
						for (String changeFileStr : changeFiles) {
							File localFile = new File(SYNC_DIR, changeFileStr);

							// Entries whose canonical path leaves SYNC_DIR, such as ../x, are
							// skipped, so every pulled file lands inside it.
							if (!isInsideDirectory(SYNC_DIR, localFile)) {
								continue;
							}

							net.dorroria.ccps.portablemedia.File changeFile = portableMedia.findFile(deviceId, file.getParentFileId(), changeFileStr);

							portableMedia.pullFile(deviceId, changeFile.getFileId(), localFile.getAbsolutePath());
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			LOG.error(JavaGuiSyncModule.class, "Failed to perform sync.", e);
		}
	}

	/**
	 * Returns true only once the push call returns; a device whose root cannot be read gives false
	 * without logging.
	 */
	@ScriptCallable public boolean startPush(SyncTarget syncTarget, File portfolioFile) {
		try {
			if (syncTarget != null && syncTarget instanceof DeviceSyncTarget) {
				PortableMedia portableMedia = PortableMedia.Factory.getInstance();
				DeviceSyncTarget deviceSyncTarget = (DeviceSyncTarget) syncTarget;
				String deviceId = deviceSyncTarget.getDevice().getDeviceId();

				net.dorroria.ccps.portablemedia.File f = null;
				try {
					f = portableMedia.getRoot(deviceId);
				} catch (Exception e) {
					return false;
				}

				if (portfolioFile != null && f != null) {
					// A device file with the portfolio's name is deleted first, then the local
					// file is pushed into the device root.
					net.dorroria.ccps.portablemedia.File existingFile = portableMedia.getFile(deviceId, portfolioFile.getName());

					if (existingFile != null) {
						portableMedia.deleteFile(deviceId, existingFile.getFileId());
					}

					portableMedia.pushFile(deviceId, f.getFileId(), portfolioFile.getAbsolutePath());

					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch(Exception e) {
			LOG.error(JavaGuiSyncModule.class, "Failed to perform sync.", e);
			return false;
		}
	}

	/**
	 * Reports whether the device root can be read; a failure there returns false without logging.
	 */
	@ScriptCallable
	public boolean checkMTP(SyncTarget syncTarget)
	{
		try {
			if (syncTarget != null && syncTarget instanceof DeviceSyncTarget) {
				PortableMedia portableMedia = PortableMedia.Factory.getInstance();
				DeviceSyncTarget deviceSyncTarget = (DeviceSyncTarget) syncTarget;
				String deviceId = deviceSyncTarget.getDevice().getDeviceId();

				try {
					portableMedia.getRoot(deviceId);
				} catch (Exception e) {
					return false;
				}

				return true;
			} else {
				return false;
			}
		} catch(Exception e) {
			LOG.error(JavaGuiSyncModule.class, "Failed to check mtp.", e);
			return false;
		}
	}

	@ScriptCallable
	public File startPull(SyncTarget syncTarget, int portfolioId, String portfolioName, String portfolioDirectory)
	{
		try {
			if(syncTarget == null || !(syncTarget instanceof DeviceSyncTarget))
			{
				return null;
			}

			PortableMedia portableMedia = PortableMedia.Factory.getInstance();
			DeviceSyncTarget deviceSyncTarget = (DeviceSyncTarget) syncTarget;
			String deviceId = deviceSyncTarget.getDevice().getDeviceId();

			// sync_tmp is deleted and recreated, so each pull starts from an empty folder.
			File tmpDir = new File(portfolioDirectory, "sync_tmp");

			if(tmpDir.isDirectory())
			{
				FileManager.deleteRecursive(tmpDir);
			}

			tmpDir.mkdirs();

			net.dorroria.ccps.portablemedia.File f = null;
			try
			{
				f = portableMedia.getFile(deviceId, portfolioName + ".pfc");

				if(portfolioName == null || f == null)
				{
					return null;
				}

				// The path is joined with a literal backslash rather than File.separator.
				String filePath = tmpDir.getAbsolutePath() + "\\" + portfolioName + ".pfc";
				portableMedia.pullFile(deviceId, f.getFileId(), filePath);

				return new File(filePath);
			}
			catch(Exception e)
			{
				return null;
			}
		}
		catch(Exception e) {
			LOG.error(JavaGuiSyncModule.class, "Failed to perform sync.", e);
			return null;
		}
	}

	/**
	 * Returns true when the device holds portfolioName.pfc; there is no try block or type check,
	 * so a null or non-device target throws to the caller.
	 */
	@ScriptCallable
	public boolean checkForChanges(SyncTarget syncTarget, String portfolioName)
	{
		PortableMedia portableMedia = PortableMedia.Factory.getInstance();
		DeviceSyncTarget deviceSyncTarget = (DeviceSyncTarget) syncTarget;
		String deviceId = deviceSyncTarget.getDevice().getDeviceId();

		net.dorroria.ccps.portablemedia.File f = portableMedia.getFile(deviceId, portfolioName + ".pfc");

		return f != null;
	}

	@ScriptCallable
	public void cleanupPull(File file)
	{
		// Deletes only the given file; the sync_tmp folder made by startPull is left in place.
		file.delete();
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String basePath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();

		// Canonical paths resolve .. segments, and the trailing separator stops a sibling such as
		// /a/sync2 from matching /a/sync.
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * Works depth-first, so each subdirectory is emptied before File.delete is called on it; dir
	 * itself is not deleted.
	 */
	private void purgeDirectory(File dir)
	{
		for(File file: dir.listFiles())
		{
			if(file.isDirectory())
			{
				purgeDirectory(file);
			}

			file.delete();
		}
	}
}
