/*
 * Gallery screen for reviewing captured media: a top bar with back and trash buttons, a paged
 * thumbnail grid in the center, and page controls at the bottom only when there are more items
 * than one page holds. Trash stays hidden until the grid reports a selection; pressing it removes
 * the selected items from the list passed in, which the caller owns, then dismisses as back does.
 * Each page button moves the grid and then refreshes the page label.
 */
package net.dorroria.ccps.media.camera;

import java.util.LinkedList;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.media.v2.CapturedMedia;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.widget.ImageButton;

public class JavaGuiMediaPane extends BorderPane {

	private JavaGuiMediaScrollPane gallery;
	private FlowPane galleryControls;
	private LinkedList<CapturedMedia> mediaItems;
	/**
	 * Optional; back and trash both check for null, so without a listener back does nothing and
	 * trash only removes the items.
	 */
	private OnDismissListener dismissListener;

	public JavaGuiMediaPane(LinkedList<CapturedMedia> mediaItems, double width) {
		this.mediaItems = mediaItems;
		initPane(width);
	}

	private void initPane(double width) {
		BorderPane controlsContainer = new BorderPane();
		controlsContainer.setStyle("-fx-background-color: darkgrey");
		ImageButton trash = new ImageButton(Image.getImage("camera_trash.png", true, 80));
		// The current skin decides between the dark and the light back icon.
		ImageButton back = new ImageButton(Image
				.getImage(AppContext.getCurrentSkin().usesDarkButtons() ? "back_up_dark.png" : "back_up.png", true, 80));
		trash.setVisible(false);
		controlsContainer.setRight(trash);
		controlsContainer.setLeft(back);

		BorderPane.setAlignment(trash, Pos.CENTER);
		BorderPane.setAlignment(back, Pos.CENTER);
		back.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event arg0) {
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
		trash.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event arg0) {
				// Items are removed from the caller's list itself; the grid is not rebuilt here.
				mediaItems.removeAll(gallery.getSelectedMedia());
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});

		gallery = new JavaGuiMediaScrollPane(mediaItems, width) {
			@Override
			public void onSelected(LinkedList<CapturedMedia> selectedMedia) {
				// Called after every selection change with the full selected list, so trash shows
				// only while at least one item is selected.
				trash.setVisible(selectedMedia.size() > 0);
			}
		};

		// E.g. with a page of 3 columns by 2 rows (6 cells), 7 items get page controls and 6 do
		// not.
		if (mediaItems.size() > gallery.getPageSize()) {
			galleryControls = new FlowPane();
			galleryControls.setStyle("-fx-background-color: darkgrey");
			galleryControls.setHgap(40);
			galleryControls.setAlignment(Pos.CENTER);
			BorderPane.setAlignment(galleryControls, Pos.CENTER);

			ImageButton previousButton = new ImageButton(
					new net.dorroria.ccps.obj.image.Image(new Resource(AppContext.getCurrentSkin().usesDarkButtons()
							? "media_previous.png" : ("media_previous.png"))));
			ImageButton nextButton = new ImageButton(
					new net.dorroria.ccps.obj.image.Image(new Resource(AppContext.getCurrentSkin().usesDarkButtons()
							? "media_next.png" : ("media_next.png"))));
			ImageButton skipStart = new ImageButton(new net.dorroria.ccps.obj.image.Image(new Resource(
					AppContext.getCurrentSkin().usesDarkButtons() ? "media_skip_to_beginning.png" : "media_skip_to_beginning.png")));
			ImageButton skipEnd = new ImageButton(new net.dorroria.ccps.obj.image.Image(new Resource(
					AppContext.getCurrentSkin().usesDarkButtons() ? "media_skip_to_last.png" : ("media_skip_to_last.png"))));

			// The label is reset from getPageText after every page action, since the grid does not
			// update it.
			final Label pageText = new Label();
			pageText.setTextFill(Color.WHITE);

			previousButton.setOnMouseClicked(new EventHandler<Event>() {
				@Override
				public void handle(Event arg0) {
					gallery.previousPage();
					pageText.setText(gallery.getPageText());
				}
			});

			nextButton.setOnMouseClicked(new EventHandler<Event>() {
				@Override
				public void handle(Event arg0) {
					gallery.nextPage();
					pageText.setText(gallery.getPageText());
				}
			});

			skipStart.setOnMouseClicked(new EventHandler<Event>() {
				@Override
				public void handle(Event arg0) {
					gallery.skipToStart();
					pageText.setText(gallery.getPageText());
				}
			});

			skipEnd.setOnMouseClicked(new EventHandler<Event>() {
				@Override
				public void handle(Event arg0) {
					gallery.skipToEnd();
					pageText.setText(gallery.getPageText());
				}
			});

			galleryControls.getChildren().add(skipStart);
			galleryControls.getChildren().add(previousButton);
			galleryControls.getChildren().add(pageText);
			galleryControls.getChildren().add(nextButton);
			galleryControls.getChildren().add(skipEnd);
			// Sets the initial text before any navigation, e.g. "Page 1 of 2".
			pageText.setText(gallery.getPageText());
			setBottom(galleryControls);
		}
		// The top bar is always added, whether or not page controls are.
		setTop(controlsContainer);

		setCenter(gallery);
	}

	public void setOnDismissListener(OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	public interface OnDismissListener {
		public void onDismiss();
	}

}
