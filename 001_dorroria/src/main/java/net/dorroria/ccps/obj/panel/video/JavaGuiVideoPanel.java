/*
 * Shows the local media file named by the panel's URL in a JavaFX media control, or falls back to
 * a message with a link to an external viewer when the player cannot be built. render creates the
 * Media and MediaPlayer, reads an MP4 track rotation through mp4parser when the probed MIME type
 * is video, and wraps the player in a MediaControl. That control is kept in a field so destroy can
 * stop and dispose the player. Saving shows a save dialog on the UI thread, waits for the answer,
 * then copies the media file on the calling thread.
 */
package net.dorroria.ccps.obj.panel.video;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.util.Matrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.LayoutHelper;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.panel.image.JavaGuiImagePanel;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.LocalFileDisplay;
import net.dorroria.ccps.script.RemoteFileDisplay;
import net.dorroria.ccps.util.EnvironmentFactory;

public class JavaGuiVideoPanel extends VideoPanel {

    private static final Logger LOG = LoggerFactory.getLogger();
    /**
     * Set only by a render that gets past building the player; destroy uses it to release the
     * player and resets it to null.
     */
    private MediaControl control;

    @Override
    public Object getView() {
        return view;
    }

    /**
     * The URL is read as a local file path. Any exception while building the player, probing or
     * parsing the file falls through to the fallback view, so this method returns a node whenever
     * shouldDisplay is true.
     */
    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {

        if (shouldDisplay()) {
            handleOnLoadAction(renderState);

            File f = new File(getUrl());
            try {
                Media m = new Media(f.toURI().toString());
                MediaPlayer mp = new MediaPlayer(m);
                // Stays 0 when the file is not probed as video or when no track carries one of the
                // three recognised rotation matrices.
                double rot = 0d;

                // probeContentType can return null, for example for an unknown type; rotation
                // detection is then skipped and the video plays unrotated.
                String mimeType = Files.probeContentType(Paths.get(f.getAbsolutePath()));
                if (mimeType != null && mimeType.toLowerCase().startsWith("video")) {
                    IsoFile isoFile = new IsoFile(f.getAbsolutePath());
                    MovieBox movieBox = isoFile.getMovieBox();

                    for (Box box : movieBox.getBoxes()) {
                        if (box.getType() != "trak") {
                            continue;
                        }
                        TrackBox trackBox = (TrackBox) box;

                        // Only the 90, 180 and 270 degree matrices are mapped; any other
                        // non-identity matrix leaves rot unchanged.
                        if (!trackBox.getTrackHeaderBox().getMatrix().equals(Matrix.ROTATE_0)) {
                            Matrix mat = trackBox.getTrackHeaderBox().getMatrix();

                            if (mat.equals(Matrix.ROTATE_90)) {
                                rot = 90d;
                            } else if (mat.equals(Matrix.ROTATE_180)) {
                                rot = 180d;
                            } else if (mat.equals(Matrix.ROTATE_270)) {
                                rot = 270d;
                            }
                        }
                        trackBox.close();
                        // The first track that yields a rotation ends the scan. A track with
                        // ROTATE_90 sets rot to 90, and later tracks are not examined.
                        if (rot != 0d) {
                            break;
                        }
                    }
                    isoFile.close();
                }

                control = new MediaControl(mp, parent, f.getAbsolutePath(), rot);
                // With a matching style, the node from applyLayoutParams becomes the view and the
                // control is placed under it; with no style, the bare control is the view.
                Style style = StyleRetriever.retrieveStyle(getId(), getStyleClass(), styles);

                if (style != null) {
                    view = LayoutHelper.applyLayoutParams(style, control, (Node) parentView);
                    if (style.getBackgroundImage() != null) {
                        LayoutHelper.setBackgroundImage(control, style.getBackgroundImage());
                    }
                } else {
                    view = control;
                }
            } catch (Exception e) {

                LOG.debug(JavaGuiVideoPanel.class, "Unsupported media content : " + f.toURI().toString(), e);

                VBox container = new VBox();

                // The message is filled with the localised word "audio" or "video", chosen by
                // isAudio from the content type.
                Label unsupportedLabel = new Label(I18N.getMessage("unsupported_format_msg",
                        new Object[]{isAudio() ? I18N.getString("audio") : I18N.getString("video")}));
                unsupportedLabel.setTextFill(Color.WHITE);
                final Hyperlink nativeViewer = new Hyperlink(I18N.getString("external_viewer_msg"));
                nativeViewer.setOnMouseClicked(new EventHandler<Event>() {
                    @Override
                    public void handle(Event event) {
                        // Offline, the file is opened from its local path; online, it is opened
                        // through the URL with the file's name passed along.
                        if (!NetworkStatus.getInstance().isOnline()) {
                            LocalFileDisplay.displayLocalFile(getUrl(), getContentType());
                        } else {
                            RemoteFileDisplay.displayFileAtUrl(getUrl(), getContentType(), f.getName());
                        }
                        // Clearing the visited flag keeps the link looking unvisited, so repeated
                        // clicks see the same link.
                        nativeViewer.setVisited(false);
                    }
                });
                container.getChildren().add(unsupportedLabel);
                container.getChildren().add(nativeViewer);
                container.setAlignment(Pos.CENTER);
                // The message box is stretched to the parent's width so the centred text sits in
                // the middle of the parent.
                container.prefWidthProperty().bind(((HBox) parentView).widthProperty());

                view = container;
            }
        } else {
            // A hidden empty box still gives the caller a node to add when the panel must not be
            // displayed.
            VBox container = new VBox();
            container.setVisible(false);
            view = container;
        }

        return view;
    }

    @Override
    public void destroy() {
        // The player is stopped before dispose so playback ends before its resources are released.
        // Clearing view afterwards makes getView return null until the next render.
        if (control != null) {
            control.getMediaPlayer().stop();
            control.getMediaPlayer().dispose();
        }
        control = null;
        view = null;
    }

    @Override
    protected void reloadWidget() {
    }

    @Override
    protected void _saveToMediaLibrary(File file) {
        final FileAndFormat fileAndFormat = new FileAndFormat();
        // The FileChooser must be shown on the JavaFX thread. Waiting here ensures fileAndFormat
        // is filled, or left empty, before the check below reads it.
        ThreadDispatcher.runOnUiThreadAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    promptUserForFile(fileAndFormat);
                } catch (FileNotFoundException e) {
                    LOG.error(JavaGuiImagePanel.class, e.getMessage(), e);
                }
            }
        });
        // Cancelling leaves file null, and a name with no usable extension leaves format null;
        // either way nothing is copied.
        if (fileAndFormat.file != null && fileAndFormat.format != null) {
            saveVideo(fileAndFormat.file, fileAndFormat.format);
        }

    }

    private void saveVideo(File file, String format) {
        // Copies the file at the panel's URL to the destination the user picked.
        FileManager.copyFile(getMedia(), file);

    }

    private void promptUserForFile(FileAndFormat fileAndFormat)
            throws FileNotFoundException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save " + (isAudio() ? "Audio" : "Video"));
        // Audio starts in the public Music directory and anything else in Movies; the suggested
        // name is the panel title.
        fileChooser.setInitialDirectory(EnvironmentFactory.getExternalStoragePublicDirectory(isAudio() ? EnvironmentFactory.PublicDirectoryType.Music : EnvironmentFactory.PublicDirectoryType.Movies));
        fileChooser.setInitialFileName(getTitle());

        File file = fileChooser.showSaveDialog(CCPSJavaGui.getPrimarystage());
        if (file != null) {
            // Attempt to determine the media format using the file extension
            String name = file.getName();

            String ext = null;
            // The extension starts after the first dot, so "clip.final.mp4" gives "final.mp4",
            // while "clip." or "clip" gives null.
            int index = name.indexOf('.');
            if (index != -1 && index < name.length() - 1) {
                ext = name.substring(index + 1);
            }
            fileAndFormat.file = file;
            fileAndFormat.format = ext;
        }

    }

    /**
     * A mutable holder lets the anonymous Runnable pass its results back out, because captured
     * locals must be effectively final.
     */
    private class FileAndFormat {

        private File file;
        private String format;
    }

    @Override
    @ScriptCallable
    public void reset() {
    }
}
