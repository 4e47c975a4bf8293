/*
 * A CaptureSession that lets a script pick a folder through a JavaFX directory dialog owned by the
 * primary stage. It stores the choice as the session's single media item and calls the callback's
 * finished; getFilePath then returns its absolute path, or null before any choice.
 */
package net.dorroria.ccps.script;

import java.io.File;
import java.util.LinkedList;

import javafx.stage.DirectoryChooser;

import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.EnvironmentFactory;

public class FolderSelectSession extends CaptureSession implements CCPSLoadable {

  /**
   * This class is a subclass of CaptureSession
   * and is the Folder select session object.
   */
  
	private static final long serialVersionUID = 8241921808192685858L; 
	
	private String lastOpenedDirectory = null;
    
    @ScriptCallable
    @Override
    public void startCapture(final FunctionBasedCallback functionBasedCallback, final String title) {

        DirectoryChooser directoryChooser = new DirectoryChooser();

        // Opens in the directory given to setLastOpenedDirectory, otherwise in the public
        // Documents directory; a selection does not update that field.
        if(lastOpenedDirectory!=null){
            directoryChooser.setInitialDirectory(new File(lastOpenedDirectory));
        } else {
            directoryChooser.setInitialDirectory(EnvironmentFactory.getExternalStoragePublicDirectory(EnvironmentFactory.PublicDirectoryType.Documents));
        }

        //Show directory dialog
        File directory = directoryChooser.showDialog(CCPSJavaGui.getPrimarystage());

        if(directory != null){
            // Replaces any earlier choice with a one-item list; a cancelled dialog leaves the old
            // choice and skips the callback.
            this.mediaItems = new LinkedList<>();
            this.mediaItems.add(new net.dorroria.ccps.media.File(directory));
            functionBasedCallback.finished();

        }
    }

    @ScriptCallable
    public static FolderSelectSession createSession() {
        return new FolderSelectSession();
    }

    @ScriptCallable
    public void setFolderFilterAcceptRegex(String folderFilterAcceptRegex){
        //Do nothing
    }

    @ScriptCallable
    public void setLastOpenedDirectory(String lastOpenedDirectory) {
        this.lastOpenedDirectory = lastOpenedDirectory;
    }

    @ScriptCallable
    public String getFilePath() {
        if(this.mediaItems !=null && this.mediaItems.size()>0){
            return this.mediaItems.get(0).getFile().getAbsolutePath();
        } else {
            return null;
        }
    }
}
