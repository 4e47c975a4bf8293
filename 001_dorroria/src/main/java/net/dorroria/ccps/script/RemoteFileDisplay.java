/*
 * Downloads the file at a URL into a temporary file with a random name, then opens it with the
 * desktop's default application while the screen is masked with a downloading message.
 */
package net.dorroria.ccps.script;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class RemoteFileDisplay extends FileDisplay implements CCPSLoadable {
    private static final Logger LOG = LoggerFactory.getLogger();

    @ScriptCallable
    public static void displayFileAtUrl(final String url, String contentType, String fileName) {
        Display.maskScreen(I18N.getString("downloading_file"));
        try {
            String extension = "";
            if (fileName != null) {
                // The extension is taken from the last dot, unless the dot is the first character:
                // "report.pdf" gives ".pdf" and ".bashrc" gives none. Keeping it lets the desktop
                // choose an application, and the random UUID base keeps downloads from overwriting
                // each other.
                int i = fileName.lastIndexOf('.');
                if (i > 0) {
                    extension = fileName.substring(i);
                }
            }
            String tmpFileName = UUID.randomUUID().toString() + extension;
            final File file = FileDownloader.downloadFileFromUrl(url, tmpFileName);
            file.deleteOnExit();
            // The file is opened on its own thread, so the mask is removed without waiting for the
            // application to launch. An IOException there is passed to the script function
            // "FileFailedToOpen" together with the file.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Desktop.getDesktop().open(file);
                    } catch (IOException e) {
                        Functions.callFunction("FileFailedToOpen", file);
                    }
                }
            }.start();
            Display.unmaskScreen();
        } catch (Exception e) {
            Display.unmaskScreen();
            LOG.errorShowAlert(RemoteFileDisplay.class, "Error occured in displayFileAtUrl: ", e);
        }
    }
}
