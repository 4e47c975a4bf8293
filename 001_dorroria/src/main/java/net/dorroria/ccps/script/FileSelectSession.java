/*
 * A CaptureSession that lets a script pick one file through a JavaFX open dialog owned by the
 * primary stage. Filters added with addFileFilterExtension and the directory given to
 * setLastOpenedDirectory must be set before startCapture. startCapture stores a chosen file as the
 * session's only media item and then calls the callback's finished, after which getFilePath reads
 * its absolute path.
 */
package net.dorroria.ccps.script;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.EnvironmentFactory;

public class FileSelectSession extends CaptureSession implements CCPSLoadable {

  /**
   * This class is a subclass of CaptureSession
   * and is the file select session object.
   */
  
	private static final long serialVersionUID = 8241921808192685858L; 
	
	private List<javafx.stage.FileChooser.ExtensionFilter> extensionFilters = new ArrayList<>();
    private String lastOpenedDirectory = null;
    
    @ScriptCallable
    @Override
    public void startCapture(final FunctionBasedCallback functionBasedCallback, final String title) {

        javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();

        //Set title
        if(title!=null){
            fileChooser.setTitle(title);
        }

        // Starts in the stored directory when one was set, otherwise in the public Documents
        // directory from EnvironmentFactory; startCapture never updates the stored value itself.
        if(lastOpenedDirectory!=null){
            fileChooser.setInitialDirectory(new File(lastOpenedDirectory));
        } else {
            fileChooser.setInitialDirectory(EnvironmentFactory.getExternalStoragePublicDirectory(EnvironmentFactory.PublicDirectoryType.Documents));
        }
        fileChooser.getExtensionFilters().addAll(extensionFilters);

        //Show open file dialog
        File file = fileChooser.showOpenDialog(CCPSJavaGui.getPrimarystage());
    
        //Store the selected file
        if(file != null){
            // A fresh list replaces any earlier selection, so getFilePath reports only the latest
            // file; on cancel nothing changes and finished is not called.
            this.mediaItems = new LinkedList<>();
            this.mediaItems.add(new net.dorroria.ccps.media.File(file));
            functionBasedCallback.finished();

        }
    }
    

    @ScriptCallable
    public static FileSelectSession createSession() {
        return new FileSelectSession();
    }

    @ScriptCallable
    public void addFileFilterExtension(String description, List<String> extensions) {

        // Extensions are given without the dot, so ["jpg", "png"] becomes one filter matching
        // "*.jpg" and "*.png"; filters accumulate across calls.
        List<String> _extensions = new ArrayList<>();
        for(String extension : extensions){
            _extensions.add("*."+extension);
        }

        extensionFilters.add(new javafx.stage.FileChooser.ExtensionFilter(description,_extensions));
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
