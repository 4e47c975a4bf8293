/*
 * Draws a frames-per-second readout centred at the top of the map over a black box. It also draws
 * a fixed red zigzag with blue text laid along it. Each draw counts one repaint, and once more
 * than a second has passed the count becomes a rate and the text bounds are measured again. Every
 * draw requests another map redraw, so the overlay keeps the map repainting continuously.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.text.DecimalFormat;
import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Path;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;

public class DebugOverlay extends Overlay {
	/**
	 * Start of the current counting window in milliseconds; zero means no window has started.
	 */
	private long startTime = 0;
	private int repaints = 0;
	private Paint textPaint = GraphicsFactory.createPaint();
	private Rect paintBounds;
	private Paint boundsPaint;
	private String paintText;
	/**
	 * Shared by all instances, so calls to format are synchronized on it because DecimalFormat is
	 * not thread-safe.
	 */
	private final static DecimalFormat decFormatter = new DecimalFormat("0.00");

	public DebugOverlay() {
		super(UUID.randomUUID().toString());
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(0xFFFF0000); // red
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(20);

		boundsPaint = GraphicsFactory.createPaint();
		boundsPaint.setStyle(Paint.Style.FILL);
		boundsPaint.setColor(0xFF000000); // black
	}

	@Override
	public RenderStatus drawUncacheable(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator,
			long when, DeferredFeatureResponse deferred) {
		long curTime = System.currentTimeMillis();
		repaints++;
		Canvas paintCanvas = canvas.getCanvas();
		if (startTime == 0) {
			startTime = curTime;
		}
		// Example: 45 repaints over 1500 ms gives 1000*45/1500 = 30.00 FPS.
		if (curTime - startTime > 1000) {
			synchronized (decFormatter) {
				paintText = "FPS: " + decFormatter.format((1000d*repaints)/(curTime-startTime));
			}
			paintBounds = GraphicsFactory.createRect();
			paintCanvas.getTextBounds(paintText, paintBounds, textPaint);
			repaints = 0;
			startTime = curTime;
		}

		int indent = 5;
		// Nothing is drawn here until the first window closes and a rate exists.
		if (paintBounds != null && paintText != null) {
			float textWidth = paintCanvas.measureText(paintText, textPaint);
			// Centres the text horizontally: on an 800 px canvas with 120 px text it starts at 400
			// - 60 = 340.
			int paintStart = (paintCanvas.getWidth()/2) - (int) (textWidth/2f);
			// The background box pads the measured text bounds by 2 px on every side.
			paintCanvas.drawRect(paintStart-2, indent-2, paintBounds.width() + paintStart + 2,
					paintBounds.height() + indent + 2, boundsPaint);
			paintCanvas.drawText(paintText, paintStart, paintBounds.height() + indent, textPaint);
		}
		Paint paint = GraphicsFactory.createPaint();
		paint.setColor(0xFFFF0000); // red
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		Path path = GraphicsFactory.createPath();
	    path.moveTo(100, 100);
	    path.lineTo(200, 200);
	    path.lineTo(300, 100);
	    path.lineTo(400, 200);
		paintCanvas.drawPath(path, paint);
	    paint.setColor(0xFF0000FF); // blue
	    paint.setTextAlign(Paint.Align.CENTER);
	    paint.setAntiAlias(true);
	    paint.setTextSize(20);
	    paintCanvas.drawTextOnPath("This is a test this is another test", path, paint);
	    // Invalidating the map schedules the next redraw, which drives the repaint count.
	    mapViewInvalidator.invalidateMap();
		return RenderStatus.DRAWN;
	}

	@Override
	public List<SRS> getSupportedSrsList() {
		return null;
	}

}
