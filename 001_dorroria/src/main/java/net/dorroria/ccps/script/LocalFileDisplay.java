/*
 * Opens a local file with the desktop's default application. The argument may be a plain path or a
 * file URI. A missing file raises an alert, and when the desktop open fails the script function
 * "FileFailedToOpen" is called with the file. The contentType argument is not read.
 */
package net.dorroria.ccps.script;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class LocalFileDisplay extends FileDisplay implements CCPSLoadable {
	private final static Logger LOG = LoggerFactory.getLogger();

	@ScriptCallable
	public static void displayLocalFile(String url, String contentType) {
		try {
			File file = new File(url);
			// If the string is not an existing path, it is retried as a URI such as
			// "file:/tmp/a.pdf". A malformed or non-file URI throws, and the outer catch turns
			// that into an alert.
			if (!file.exists()) {
				file = new File(URI.create(url));
			}
			
			if (!file.exists()) { 
				LOG.errorShowAlert(RemoteFileDisplay.class, "Unable to find file: " + url, new Exception());
				return ;
			}
			
			final File fileToOpen = file;
			
			// The open runs on its own thread, so the script caller returns at once, and open
			// failures are reported through the script callback rather than to the caller.
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						Desktop.getDesktop().open(fileToOpen);
					} catch(IOException ioe) {
						Functions.callFunction("FileFailedToOpen", fileToOpen);
						LOG.error(RemoteFileDisplay.class, "Unable to open file", ioe);
					}
				}
			};
			t.start();
		} catch (Exception e) {
			LOG.errorShowAlert(RemoteFileDisplay.class, "Error occured in displayFileAtUrl: ", e);
		}
	}
}
