/*
 * Shows one image as the basemap of a map panel, in image-pixel coordinates, with an optional
 * drawing overlay on top. render builds the view only once. It adds the draw overlay under the map
 * view's write lock, registers a layout listener that recomputes the minimum zoom, and starts a
 * bitmap load that may finish at once or through a callback. On a NEW render the first layout
 * centres the image and zooms it to fit; on other renders the previous scale is restored. Saving
 * paints every draw-canvas feature onto the image bitmap on the UI thread, then writes the result
 * to a file.
 */
package net.dorroria.ccps.obj.panel.image;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.obj.LocalPath;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.draw.DrawCanvas;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasFeature;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasHostOverlay;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.ImageOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureRenderer;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.EnvironmentFactory;

public abstract class ImagePanel extends MapPanel implements CCPSLoadable {
	/**
	 * Cached view; once it is set, render skips all setup, and destroy clears it.
	 */
	private Object view;
	protected float minZoom, maxZoom;
	protected Image image;
	protected DrawCanvasHostOverlay drawCanvasHostOverlay;
	protected DrawCanvas drawCanvas;
	/**
	 * Set on a NEW render and consumed by the first layout callback, because fitting the image
	 * needs the view's size.
	 */
	protected boolean zoomRequired;
	protected Geometry geoBounds;
	protected FeatureRenderer featureRenderer = new FeatureRenderer();

	@Override
	public synchronized Object render(StylesWrapper styles, Object parentView,
			Renderable parent, RenderState renderState) {
		if (view == null) {
			view = super.render(styles, parentView, parent, renderState);
			final MapView mapView = getCurrentMapView();
			final MapViewport viewport = mapView.getViewport();

			if (renderState == RenderState.NEW) {
				zoomRequired = true;
			} else {
				// Preferred scales are reciprocals of the zoom limits; for example, maxZoom 4
				// gives a scale of 0.25.
				viewport.setPreferredMapScales(new double[] { 1. / maxZoom,
						1. / minZoom });
				viewport.setScale(prevScale);
			}

			DrawCanvasHostOverlay drawCanvasHostOverlay = getDrawCanvasHostOverlay();
			if (drawCanvasHostOverlay != null) {
				// The lock is held only while the overlay is added, and it is released in finally
				// even if add throws.
				Lock overlayWritelock = mapView.getOverlayWriteLock();
				try {
					overlayWritelock.lock();
					mapView.getOverlays().add(drawCanvasHostOverlay);
				} finally {
					overlayWritelock.unlock();
				}
			}

			addLayoutListener(new LayoutListener() {
				@Override
				public void layoutChanged(int left, int top, int right,
						int bottom) {
					// Recomputed on every layout, so the fit-to-view limit follows resizes.
					minZoom = calculateMinZoom(left, top, right, bottom);
					viewport.setPreferredMapScales(new double[] {
							1. / maxZoom, 1. / minZoom });
					if (zoomRequired) {
						// The scale is set to 1.0 before toPixels so the image centre converts at
						// unit scale. If the image size is still unknown, the centre stays at 0,0.
						// The scale is then set to the fit zoom.
						Point center = GraphicsFactory.createPoint(0, 0);
						viewport.setScale(1.0);
						if (image.getWidth() != null
								&& image.getHeight() != null) {
							viewport.toPixels(new PointD(image.getWidth() / 2,
									image.getHeight() / 2), center);
						}
						viewport.setCenter(center);
						viewport.setScale(1. / minZoom);
						zoomRequired = false;
					}
				}
			});

			viewport.setSrs(SRS.IMAGE_PIXELS);

			image.setAutoRotate(true);
			// Images whose script path value contains "PreviewClientImage" are loaded without
			// caching.
			if (isPreviewImage()) {
				image.setAllowCache(false);
			}
			// getBitmap may return the bitmap at once, hand it to the callback later, or do
			// either; each route ends in handleBitmap.
			Bitmap bitmap = image.getBitmap(new Image.BitmapCallback() {
				@Override
				public void bitmapRetrieved(Bitmap bitmap) {
					handleBitmap(bitmap);
				}
			});
			if (bitmap != null) {
				handleBitmap(bitmap);
			}

			decorateView(view, styles);
		}

		return view;
	}

	private boolean isPreviewImage() {
		if (image != null && image.getLocalPath() != null
				&& image.getLocalPath().isPossibleScript()) {
			return image.getLocalPath().getValue()
					.contains("PreviewClientImage");
		}
		return false;
	}

	@Override
	public Object getView() {
		return view;
	}

	protected void decorateView(Object view, StylesWrapper styles) {
		// Stub
	}

	@ScriptCallable
	public void setDrawCanvas(DrawCanvas drawCanvas) {
		this.drawCanvas = drawCanvas;
		// If no overlay exists yet, getDrawCanvasHostOverlay builds one later around this canvas;
		// once an overlay exists it is reused.
		if (drawCanvasHostOverlay != null) {
			this.drawCanvas.setDrawCanvasHost(drawCanvasHostOverlay);
		}
	}

	protected DrawCanvasHostOverlay getDrawCanvasHostOverlay() {
		if (drawCanvasHostOverlay == null && drawCanvas != null) {
			drawCanvasHostOverlay = new DrawCanvasHostOverlay(drawCanvas);
		}
		return drawCanvasHostOverlay;
	}

	protected void handleBitmap(Bitmap bitmap) {
		// Taking the size from the bitmap gives calculateMinZoom and the initial centring the real
		// dimensions.
		image.setWidth(bitmap.getWidth());
		image.setHeight(bitmap.getHeight());
		getCurrentMapView().setBasemap(
				new ImageOverlay(bitmap, SRS.IMAGE_PIXELS));
	}

	/**
	 * Returns the scale factor that fits the image inside the view, capped at 1 so small images
	 * are not enlarged. For example, a view of 800x600 and an image of 1600x900 give ratios of 0.5
	 * and 0.667, so the result is 0.5.
	 */
	protected float calculateMinZoom(int left, int top, int right, int bottom) {
		float width = right - left;
		float height = bottom - top;
		float xRatio = 1, yRatio = 1;

		if (image.getWidth() != null && image.getWidth() > width) {
			xRatio = width / image.getWidth();
		}

		if (image.getHeight() != null && image.getHeight() > height) {
			yRatio = height / image.getHeight();
		}

		return Math.min(xRatio, yRatio);
	}

	public void setMinZoom(float minZoom) {
		this.minZoom = minZoom;
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	@Override
	public void destroy() {
		super.destroy();
		this.view = null;
		this.drawCanvasHostOverlay = null;
		this.drawCanvas = null;
	}

	@Override
	public Geometry getAoi() {
		return null;
	}

	@ScriptCallable
	public void saveToMediaLibrary() throws FileNotFoundException {
		File storageDir = new File(
				EnvironmentFactory
						.getExternalStoragePublicDirectory(EnvironmentFactory.PublicDirectoryType.Pictures),
				"Examplesoft");
		if (!storageDir.exists()) {
			storageDir.mkdirs();
		}
		// A random UUID file name keeps each save from overwriting an earlier one.
		File file = new File(storageDir, UUID.randomUUID() + ".jpg");
		Bitmap bitmap = saveImage(file, Bitmap.Format.JPEG);
		_saveToMediaLibrary(file);
		bitmap.recycle();
		bitmap = null;
	}

	protected abstract void _saveToMediaLibrary(File file);

	@ScriptCallable
	public String saveImage() throws FileNotFoundException {
		File storageDir = new File(FileManager.getFileDirectory(), "Images");
		if (!storageDir.exists()) {
			storageDir.mkdirs();
		}
		File file = new File(storageDir, UUID.randomUUID() + ".jpg");
		Bitmap bitmap = saveImage(file, Bitmap.Format.JPEG);
		// save thumbnails
		Bitmap thumb = GraphicsFactory.createScaledBitmap(bitmap, 512, 384, true);
		if (thumb != null) {
			FileManager.writeFile(FileManager.getThumbnailFile(file), thumb);
			thumb.recycle();
			thumb = null;
		}
		String uri = file.getAbsolutePath();
		bitmap.recycle();
		bitmap = null;

		return uri;
	}

	protected Bitmap saveImage(File file, Bitmap.Format format)
			throws FileNotFoundException {
		Bitmap bitmap = captureImageFromView();
		LocalPath localPath = image.getLocalPath();
		// The source path is passed as a second file; when it may be a script, it is first
		// resolved through the script runner.
		GraphicsFactory.saveBitmap(bitmap, format.name(), file,
				new File(localPath.isPossibleScript() ? ScriptRunner
						.getPossibleScriptStringValue(null, localPath.getValue())
						: localPath.getValue()), false);
		return bitmap;
	}

	private Bitmap captureImageFromView() {
		// Features are painted straight onto the image's own bitmap after it is made mutable;
		// runOnUiThreadAndWait blocks until every feature is drawn.
		final Bitmap bitmap = image.getBitmap(null);
		bitmap.makeMutable();
		ThreadDispatcher.runOnUiThreadAndWait(new Runnable() {
			@Override
			public void run() {
				Canvas canvas = GraphicsFactory.createCanvas();
				canvas.setBitmap(bitmap);
				for (DrawCanvasFeature feature : drawCanvasHostOverlay
						.getDrawCanvasFeatures()) {
					featureRenderer.drawFeature(null, null, canvas, feature,
							GraphicsFactory.createPoint(), null, 255, false, null, false);
				}
			}
		});
		return bitmap;
	}

	@ScriptCallable
	public static String getMimeType() {
		return "image/*";
	}

	@ScriptCallable
	public void setGeoBounds(Geometry geoBounds) {
		this.geoBounds = geoBounds;
	}

	public Geometry getGeoBounds() {
		return geoBounds;
	}

	@Override
	@ScriptCallable
	public Geometry getWorldExtents() {
		// Without geo bounds, the full longitude/latitude range is returned as an envelope with a
		// null SRS.
		return (getGeoBounds() == null) ? new Envelope(null, -180.0, -90.0, 180.0, 90.0) : getGeoBounds();
	}

	@Override
	public boolean isShowZoomToWorldExtends() {
		return false;
	}
}
