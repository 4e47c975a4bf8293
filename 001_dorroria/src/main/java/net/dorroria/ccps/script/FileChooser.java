/*
 * Script-callable wrappers around the JavaFX directory, save and open dialogs, each parented to
 * the root window from CCPSJavaGui. Every method builds and shows its dialog inside a Runnable
 * handed to ThreadDispatcher.runOnUiThreadAndWait, passes the chosen File out through a
 * one-element array and returns it. A null result means the dialog was cancelled or a
 * NullPointerException was caught. The save prompt also adds a required extension to the chosen
 * name and asks before overwriting an existing file.
 */
package net.dorroria.ccps.script;

import java.io.File;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.DirectoryChooser;

import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.obj.dialog.JavaGuiAlertDialog;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class FileChooser implements CCPSLoadable {

    @ScriptCallable
    public static File promptForDirectory(final String title) {
        // A one-element array is used because the anonymous Runnable can only capture effectively
        // final locals, yet it must hand back the result.
        final File[] chosen = new File[1];
        ThreadDispatcher.runOnUiThreadAndWait(new Runnable() {

            @Override
            public void run() {
                final DirectoryChooser chooser = new DirectoryChooser();
                if (title != null) {
                    chooser.setTitle(title);
                }
                chosen[0] = chooser.showDialog(CCPSJavaGui.getRootWindow());
            }

        });
        return chosen[0];
    }

    @ScriptCallable
    public static File promptForFileSave(final String title, final String extension, final String extensionDescription, final String defaultFilename) {
        final File[] chosen = new File[1];
        ThreadDispatcher.runOnUiThreadAndWait(new Runnable() {

            @Override
            public void run() {
                final javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
                if (title != null) {
                    chooser.setTitle(title);
                }
                if (extension != null) {
                    // Without a description the pattern doubles as its label: extension "csv"
                    // gives a filter matching "*.csv" that is also described as "*.csv".
                    final String desc = extensionDescription != null ? extensionDescription : ("*." + extension);
                    chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter(desc, new String[] { "*." + extension }));
                }
                if (defaultFilename != null) {
                    chooser.setInitialFileName(defaultFilename);
                }
                try {
                    // Loops until the user cancels, picks a name that already ends with the
                    // extension, or picks a file that is new or confirmed for overwrite; declining
                    // the overwrite shows the save dialog again.
                    do {
                        chosen[0] = chooser.showSaveDialog(CCPSJavaGui.getRootWindow());
                        if (chosen[0] == null) {
                            return;
                        }
                        if (extension == null) {
                            return;
                        }

                        String fname = chosen[0].getName();
                        if (fname.endsWith("." + extension)) {
                            return;
                        }
                        // Example: with extension "csv", a chosen "report" becomes "report.csv" in
                        // the same folder, and only this derived name is checked for existence
                        // here.
                        fname = fname + "." + extension;
                        chosen[0] = new File(chosen[0].getParentFile(), fname);
                        if (!chosen[0].exists()) {
                            return;
                        }

                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                        alert.setTitle("Overwrite File");
                        alert.setHeaderText("File Exists");
                        alert.setContentText("The selected file already exists.  Do you want to overwrite?");
                        JavaGuiAlertDialog.adjustAlert(alert);
                        Optional<ButtonType> result = alert.showAndWait();
                        // Any button other than OK falls through to the loop and reopens the
                        // dialog.
                        if (ButtonType.OK.equals(result.get())) {
                            return;
                        }
                    } while (true);
                } catch (NullPointerException e) {
                    chosen[0] = null;
                }
            }

        });
        return chosen[0];
    }

    @ScriptCallable
    public static File promptForFileOpen(final String title) {
        // With no extension, no filter is added, so every file is offered.
        return promptForFileOpen(title, null, null);
    }

    @ScriptCallable
    public static File promptForFileOpen(final String title, final String extension, final String extensionDescription) {
        final File[] chosen = new File[1];
        ThreadDispatcher.runOnUiThreadAndWait(new Runnable() {

            @Override
            public void run() {
                final javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
                if (title != null) {
                    chooser.setTitle(title);
                }
                if (extension != null) {
                    final String desc = extensionDescription != null ? extensionDescription : ("*." + extension);
                    chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter(desc, new String[] { "*." + extension }));
                }
                try {
                    chosen[0] = chooser.showOpenDialog(CCPSJavaGui.getRootWindow());
                } catch (NullPointerException e) {
                    chosen[0] = null;
                }
            }

        });
        return chosen[0];
    }

}
