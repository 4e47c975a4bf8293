/*
 * Lays out one page of media thumbnails in a grid, tracks which items are selected, and pages
 * through the list by an item offset. Columns come from the available width, rows per page from
 * the NUM_GALLERY_ROWS_PER_PAGE property, and their product gridSize is the step between pages.
 * Each rebuild creates new cells that start with shared placeholder images, and every page move
 * first cancels the old cells' thumbnail tasks. Subclasses get the live selection list after each
 * change.
 */
package net.dorroria.ccps.media.camera;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;

import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.JavaGuiBitmap;
import net.dorroria.ccps.media.v2.CapturedMedia;
import net.dorroria.ccps.properties.PropertyManager;

public abstract class JavaGuiMediaScrollPane extends ScrollPane {

	private LinkedList<CapturedMedia> mediaItems;

	/**
	 * Set by populateGridLayout; it stays zero until the first layout.
	 */
	private int gridSize = 0;
	/**
	 * Index in mediaItems of the first item on the current page.
	 */
	private int position = 0;
	private List<JavaGuiMediaGridImage> imageRetrievers;
	/**
	 * Kept across page changes even though rebuilt cells start unchecked.
	 */
	private LinkedList<CapturedMedia> selectedMedia = new LinkedList<>();
	private GridPane gridLayout;
	private double width;

	public JavaGuiMediaScrollPane(LinkedList<CapturedMedia> mediaItems, double width) {
		this.mediaItems = mediaItems;
		this.width = width;
		populateGridLayout();

	}

	private void populateGridLayout() {
		if (gridLayout == null) {
			gridLayout = new GridPane();
			gridLayout.setHgap(3);
			gridLayout.setVgap(3);

		} else {
			gridLayout.getChildren().clear();
		}

		// The width is truncated to whole pixels.
		int screenSize = Double.valueOf(width).intValue();

		// E.g. at one pixel per dip and width 600: min(768, 600 - 30) = 570, and 570 / 192 gives 2
		// columns, raised to 3 below when there are at least 3 items.
		int targetDlgWidth = Math.min(GraphicsFactory.convertDipsToPixels(768),
				screenSize - (GraphicsFactory.convertDipsToPixels(10) * 3));
		int thumbWidth = GraphicsFactory.convertDipsToPixels(192);
		int numCols = targetDlgWidth / thumbWidth;
		int numRows = PropertyManager.integerValueForKey("NUM_GALLERY_ROWS_PER_PAGE");

		// With fewer than 3 items there is one column per item.
		if (mediaItems.size() < 3) {
			numCols = mediaItems.size();
			thumbWidth = Math.min(targetDlgWidth / numCols, GraphicsFactory.convertDipsToPixels(256));
		} else if (numCols < 3) {
			numCols = 3;
			thumbWidth = targetDlgWidth / numCols;

		}

		gridSize = numRows * numCols;
		/**
		 * Cache backup images once instead of every cell requesting on their own
		 */
		BufferedImage videoDefault = (((JavaGuiBitmap) GraphicsFactory.loadBitmapFromResource("video_strip.png", true))
				.getBufferedImage());

		BufferedImage imgDefault = ((JavaGuiBitmap) GraphicsFactory.loadBitmapFromResource("image_placeholder.png", true))
				.getBufferedImage();
		imageRetrievers = new ArrayList<JavaGuiMediaGridImage>();
		for (int r = 0; r < numRows; r++) {
			for (int c = 0; c < numCols; c++) {
				// absolute position of the media item at cell (c,r) in the list
				int index = position + (numCols * r + c);
				// Cells past the end of the list are left empty on the last page.
				if (index < mediaItems.size()) {

					final CapturedMedia mediaItem = mediaItems.get(index);

					// Items whose MIME type starts with "image" get the image placeholder; all
					// others get the video strip.
					JavaGuiMediaGridImage imageGrid = new JavaGuiMediaGridImage(
							mediaItem.getMimeType().startsWith("image") ? imgDefault : videoDefault, mediaItem) {
						@Override
						public void onSelected(CapturedMedia mediaItem) {
							selectedMedia.add(mediaItem);
							JavaGuiMediaScrollPane.this.onSelected(selectedMedia);
						}

						@Override
						public void onDeSelected(CapturedMedia mediaItem) {
							selectedMedia.remove(mediaItem);
							JavaGuiMediaScrollPane.this.onSelected(selectedMedia);

						}
					};
					imageRetrievers.add(imageGrid);
					gridLayout.add(imageGrid, c, r);
					// The same grid object is set as content each time, so repeated calls have no
					// further effect.
					setContent(gridLayout);
				}

			}

		}
	}

	public LinkedList<CapturedMedia> getSelectedMedia() {
		return selectedMedia;
	}

	public void cancelImageRequests() {
		for (JavaGuiMediaGridImage gridImage : imageRetrievers) {
			gridImage.cancel();
		}
	}

	public abstract void onSelected(LinkedList<CapturedMedia> selectedMedia);

	public void previousPage() {
		cancelImageRequests();
		// Moves back only when a full page fits before the current position.
		if (position - gridSize >= 0) {
			position -= gridSize;
			if (position < 0) {
				position = 0;
			}
			populateGridLayout();
		}
	}

	public void nextPage() {
		cancelImageRequests();
		// Moves only if the next page would start inside the list, e.g. 12 items and gridSize 6 at
		// position 6: 12 is not below 12, so the page stays.
		if (position + gridSize < mediaItems.size()) {
			position += gridSize;

			populateGridLayout();
		}
	}

	public void skipToStart() {
		cancelImageRequests();
		position = 0;
		populateGridLayout();
	}

	public void skipToEnd() {
		cancelImageRequests();
		// Start of the last page: 13 items with gridSize 6 give 12; 12 items also give 12, which
		// equals the size, so it drops back to 6.
		position = (mediaItems.size() / gridSize) * gridSize;
		if (position == mediaItems.size()) {
			position -= gridSize;
		}

		populateGridLayout();
	}

	public String getPageText() {
		// E.g. position 6, gridSize 6 and 13 items give "Page 2 of 3"; the total is rounded up and
		// is at least 1 for an empty list.
		return "Page " + (((position / gridSize) + 1)) + " of "
				+ Math.max(1, (mediaItems.size() + gridSize - 1) / gridSize);
	}

	public int getPageSize() {
		// This repeats populateGridLayout's column and row calculation and must stay in step with
		// it, because JavaGuiMediaPane uses it to decide whether to show page controls.
		int screenSize = Double.valueOf(width).intValue();

		int targetDlgWidth = Math.min(GraphicsFactory.convertDipsToPixels(768),
				screenSize - (GraphicsFactory.convertDipsToPixels(10) * 3));
		int thumbWidth = GraphicsFactory.convertDipsToPixels(192);
		int numCols = targetDlgWidth / thumbWidth;
		int numRows = PropertyManager.integerValueForKey("NUM_GALLERY_ROWS_PER_PAGE");

		if (mediaItems.size() < 3) {
			numCols = mediaItems.size();
			thumbWidth = Math.min(targetDlgWidth / numCols, GraphicsFactory.convertDipsToPixels(256));
		} else if (numCols < 3) {
			numCols = 3;
			thumbWidth = targetDlgWidth / numCols;

		}

		return numRows * numCols;
	}

}
