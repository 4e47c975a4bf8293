/*
 * A grid cell that shows a media item's picture with a hidden checkbox at its top right marking
 * selection; subclasses are told of each change through onSelected and onDeSelected. The cell
 * first shows the placeholder image it is given, then a thumbnail retriever replaces it with the
 * item's own thumbnail, and cancel stops that retriever.
 */
package net.dorroria.ccps.media.camera;

import java.awt.image.BufferedImage;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.CheckBox;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.media.v2.CapturedMedia;

public abstract class JavaGuiMediaGridImage extends Group {
	private BufferedImage image;
	private CapturedMedia mediaItem;
	private JavaGuiMediaGridViewThumbnailRetriever retriever;

	public JavaGuiMediaGridImage(BufferedImage image, CapturedMedia mediaItem) {
		this.image = image;
		this.mediaItem = mediaItem;
		initImageGrid();
	}

	private void initImageGrid() {
		setStyle("-fx-background-color: black");
		final CheckBox selection = new CheckBox();
		selection.setVisible(false);
		final ImageView imageView = new ImageView();

		setOnMouseClicked(new EventHandler<Event>() {

			@Override
			public void handle(Event arg0) {
				// A click anywhere on the cell flips the checkbox and shows it only while checked,
				// so unselected cells show just the image.
				selection.selectedProperty().set(!selection.selectedProperty().getValue());
				if (selection.selectedProperty().getValue()) {
					selection.setVisible(true);
					onSelected(mediaItem);

				} else {
					selection.setVisible(false);
					onDeSelected(mediaItem);
				}

			}
		});

		// A click on the checkbox itself has already toggled its state, so this handler only
		// reports the new state without flipping it.
		selection.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event arg0) {
				if (selection.selectedProperty().getValue()) {
					selection.setVisible(true);
					onSelected(mediaItem);

				} else {
					selection.setVisible(false);
					onDeSelected(mediaItem);
				}

			}

		});
		// Images are fitted into a square 200 dips on each side.
		imageView.setFitWidth(GraphicsFactory.convertDipsToPixels(200));
		imageView.setFitHeight(GraphicsFactory.convertDipsToPixels(200));
		imageView.setImage(SwingFXUtils.toFXImage(image, null));
		getChildren().add(imageView);
		HBox checkBoxContainer = new HBox();
		// Binding the container to the image's fit size makes TOP_RIGHT put the checkbox in the
		// image's corner.
		checkBoxContainer.prefWidthProperty().bind(imageView.fitWidthProperty());
		checkBoxContainer.prefHeightProperty().bind(imageView.fitHeightProperty());
		getChildren().add(checkBoxContainer);
		checkBoxContainer.setAlignment(Pos.TOP_RIGHT);

		checkBoxContainer.getChildren().add(selection);
		retriever = new JavaGuiMediaGridViewThumbnailRetriever(imageView, mediaItem);
		// run() executes the task's call() on the current thread, so the thumbnail is set before
		// the constructor returns.
		retriever.run();

	}

	public void cancel() {
		if (retriever != null) {
			retriever.cancel(true);
		}
	}

	public abstract void onSelected(CapturedMedia mediaItem);

	public abstract void onDeSelected(CapturedMedia mediaItem);

}
