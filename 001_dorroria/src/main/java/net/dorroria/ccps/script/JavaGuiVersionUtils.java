/*
 * Downloads an update package and its checksum file into an "inst" folder under the application
 * working directory, then restarts the application. The screen stays masked while the download
 * runs. If there is no working directory or any step throws, the error is logged and the URL is
 * opened in an external page instead.
 */
package net.dorroria.ccps.script;

import java.io.File;

import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.launcher.AppLauncher;
import net.dorroria.ccps.launcher.RestartLock;
import net.dorroria.ccps.log.LoggerFactory;

public class JavaGuiVersionUtils extends VersionUtils {
	private static final String VERSION_ID = "JavaGUI";

	@Override
	public String getVersionId() {
		return VERSION_ID;
	}
	
	@Override
	public void _installAPK(String apkUrl) {
		Display.maskScreen(I18N.getString("downloading_update"));
		try {
			final File inst = AppLauncher.getWorkingDir();
			// A null working directory skips the download and falls through to opening the URL
			// externally.
			if (inst != null) {
				final File instDir = new File(inst, "inst");
				instDir.mkdirs();
				// The name keeps its leading slash, e.g. ".../a/app.apk" gives "/app.apk", which
				// File(parent, child) still places under instDir; a URL with no '/' makes
				// substring(-1) throw, so the fallback runs.
				final String fileName = apkUrl.substring(apkUrl.lastIndexOf('/'));
				final File cksFile = new File(instDir, fileName + ".checksum");
				final File file = new File(instDir, fileName);
				FileDownloader.downloadFileFromUrl(apkUrl + ".checksum", cksFile);
				FileDownloader.downloadFileFromUrl(apkUrl, file);
				RestartLock.performApplicationRestart();
				// Returning here skips the external-page fallback, though the finally block still
				// unmasks the screen.
				return;
			}
		} catch (final Throwable t) {
			LoggerFactory.getLogger().error(JavaGuiVersionUtils.class, t.getMessage(), t);
		} finally {
			Display.unmaskScreen();
		}
		// No working directory or the download failed: let the user fetch the update manually
		Display.openExternalPage(apkUrl);
	}
}
