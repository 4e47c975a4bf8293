/*
 * Registers seven more script-loadable classes, each recorded in CCPSLoadableFinder as its simple
 * class name mapped to its package name. It takes effect only once an instance is passed to
 * CCPSLoadableFinder.registerCCPSLoadables, which calls initLoadables.
 */
package net.dorroria.ccps.script.loadables;

import net.dorroria.ccps.script.FileChooser;
import net.dorroria.ccps.script.FileSelectSession;
import net.dorroria.ccps.script.FolderSelectSession;
import net.dorroria.ccps.script.LocalFileDisplay;
import net.dorroria.ccps.script.MediaCaptureSession;
import net.dorroria.ccps.script.RemoteFileDisplay;
import net.dorroria.ccps.search.ReverseGeocoder;

public class CCPSJavaGuiLoadables extends CCPSLoadables {

	@Override
	protected void initLoadables() {
		// A class whose simple name is already registered overwrites the earlier package mapping.
		addLoadable(FileSelectSession.class);
		addLoadable(FolderSelectSession.class);
		addLoadable(LocalFileDisplay.class);
		addLoadable(MediaCaptureSession.class);
		addLoadable(RemoteFileDisplay.class);
		addLoadable(ReverseGeocoder.class);
		addLoadable(FileChooser.class);
	}
}
