package net.dorroria.ccps.hardware;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.util.JavaGuiEnvironmentFactory;

public class JavaGuiExternalStorageListener extends ExternalStorageListener {

	private static final long STORAGE_CHECK_DELAY = 5000l;

	private static final Logger LOG = LoggerFactory.getLogger();

	private HashSet<String> driveRoots;

	@Override
	public void init() {
		monitorExternalStorage();
	}

	private void monitorExternalStorage() {
		Timer timer = new Timer("ExternalStorageListener", true);
		// Runs immediately and then every five seconds on a daemon thread, which does not keep the
		// JVM alive.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					List<File> roots = JavaGuiEnvironmentFactory.getAllFilesystemRoots();
					// The first pass only records the roots present at startup, and no events fire
					// for them.
					if (driveRoots == null) {
						driveRoots = new HashSet<String>();
						for (File root : roots) {
							driveRoots.add(root.getAbsolutePath());
						}
					} else {
						// Roots still present are removed from this copy, so whatever remains
						// afterwards has disappeared.
						HashSet<String> curDriveRoots = new HashSet<String>(driveRoots);
						boolean driveMounted = false;
						boolean driveUnMounted = false;
						for (File root : roots) {
							if (!curDriveRoots.remove(root.getAbsolutePath())) {
								driveRoots.add(root.getAbsolutePath());
								driveMounted = true;
							}
						}
						if (driveMounted) {
							// One event per pass, however many drives appeared or vanished.
							driveMounted();
						}
						driveUnMounted = curDriveRoots.size() > 0;
						if (driveUnMounted) {
							for (String unMountedDrive : curDriveRoots) {
								driveRoots.remove(unMountedDrive);
							}
							driveUnMounted();
						}
					}
				} catch (Exception e) {
					LOG.warn(JavaGuiExternalStorageListener.class, "Failed to detect drive changes, will try again in "
							+ STORAGE_CHECK_DELAY + "ms");
				}
			}

		}, 0l, STORAGE_CHECK_DELAY);
	}
}
