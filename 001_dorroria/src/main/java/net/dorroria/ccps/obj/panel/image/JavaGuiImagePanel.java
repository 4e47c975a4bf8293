/*
 * JavaFX version of the image panel. It paints a black background, passes every width or height
 * change to the map view's layout, and returns a hidden placeholder when the panel should not
 * display. saveToMediaLibrary opens a file chooser on the FX thread and waits for it, then writes
 * the image on the calling thread, with the format chosen by file extension. Its map view returns
 * true from every touch event.
 */
package net.dorroria.ccps.obj.panel.image;

import java.io.File;
import java.io.FileNotFoundException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.dialog.JavaGuiAlertDialog;
import net.dorroria.ccps.obj.panel.map.mapview.JavaGuiMapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.util.EnvironmentFactory;

public class JavaGuiImagePanel extends ImagePanel {
	private static final Logger LOG = LoggerFactory.getLogger();

	@Override
	protected void decorateView(final Object view, StylesWrapper styles) {
		super.decorateView(view, styles);

		((Region) view).setBackground(new Background(new BackgroundFill(
				Color.BLACK, null, null)));
		((Region) view).widthProperty().addListener(
				new ChangeListener<Number>() {
					// Each width or height change calls onLayout with both current dimensions
					// truncated to int, with the origin at 0,0.
					@Override
					public void changed(
							ObservableValue<? extends Number> observable,
							Number oldValue, Number newValue) {
						((JavaGuiMapView) getCurrentMapView()).onLayout(0, 0,
								(int) ((Region) view).getWidth(),
								(int) ((Region) view).getHeight());
					}
				});

		((Region) view).heightProperty().addListener(
				new ChangeListener<Number>() {
					@Override
					public void changed(
							ObservableValue<? extends Number> observable,
							Number oldValue, Number newValue) {
						((JavaGuiMapView) getCurrentMapView()).onLayout(0, 0,
								(int) ((Region) view).getWidth(),
								(int) ((Region) view).getHeight());
					}
				});
	}

	@Override
	public synchronized Object render(StylesWrapper styles, Object parentView,
			Renderable parent, RenderState renderState) {
		if (shouldDisplay()) {
			return super.render(styles, parentView, parent, renderState);
		}
		// A hidden VBox still gives the parent a node when the panel is not displayed.
		VBox container = new VBox();
		container.setVisible(false);
		return container;
	}

	@Override
	@ScriptCallable
	public void saveToMediaLibrary() throws FileNotFoundException {
		// This holder lets the Runnable return results. Its fields stay null when the user cancels
		// or gives an unsupported extension, and then nothing is saved.
		final FileAndFormat fileAndFormat = new FileAndFormat();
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
		if (fileAndFormat.file != null && fileAndFormat.format != null) {
			// Writes through the base saveImage(file, format), with no thumbnail and no
			// media-library step.
			saveImage(fileAndFormat.file, fileAndFormat.format);
		}
	}

	private void promptUserForFile(FileAndFormat fileAndFormat)
			throws FileNotFoundException {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save Image");
		fileChooser
				.setInitialDirectory(EnvironmentFactory
						.getExternalStoragePublicDirectory(EnvironmentFactory.PublicDirectoryType.Pictures));
		fileChooser.setInitialFileName("image.png");
		File file = fileChooser.showSaveDialog(CCPSJavaGui.getPrimarystage());
		if (file != null) {
			Bitmap.Format format = null;

			String name = file.getName();
			String ext = null;

			// Takes the text after the last dot. "photo.JPG" gives "JPG", matched without regard
			// to case as JPEG; "photo." or a name with no dot leaves ext null and leads to the
			// error alert.
			int index = name.lastIndexOf('.');
			if (index != -1 && (index < name.length() - 1)) {
				ext = name.substring(index + 1);
			}

			if (ext != null) {
				if (ext.equalsIgnoreCase("png")) {
					format = Bitmap.Format.PNG;
				} else if (ext.equalsIgnoreCase("jpg")
						|| ext.equalsIgnoreCase("jpeg")) {
					format = Bitmap.Format.JPEG;
				}
			}

			if (format == null) {
				Alert alert = new Alert(Alert.AlertType.ERROR,
						"Invalid file format specified.  Valid formats are JPEG and PNG.",
						new ButtonType[0]);
				JavaGuiAlertDialog.adjustAlert(alert);
				alert.showAndWait();
				// Returns without filling the holder, so the caller skips saving.
				return;
			} else {
				fileAndFormat.file = file;
				fileAndFormat.format = format;
			}
		}
	}

	private class FileAndFormat {
		private File file;
		private Bitmap.Format format;
	}

	/**
	 * Nothing to register here; the saveToMediaLibrary override above never calls this.
	 */
	@Override
	protected void _saveToMediaLibrary(File file) {
	}

	@Override
	protected MapView createMapView(StylesWrapper styles, Object parentView) {
		// Anonymous map view that lets the base class handle the touch event but ignores its
		// result.
		return new JavaGuiMapView(this, styles, parentView) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				super.onTouchEvent(event);
				// Always consume the event
				return true;
			}
		};
	}
}
