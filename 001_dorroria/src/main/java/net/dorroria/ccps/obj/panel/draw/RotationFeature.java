/*
 * Builds a rotation handle for a drawn shape. It has an icon set a fixed pixel distance from an
 * anchor point, in a direction turned by theta, and a dashed leader line running from just beside
 * the anchor toward that icon. Both pieces are computed once, in screen pixels, when the object is
 * constructed, so a new instance is needed whenever the anchor or the angle changes. The icon
 * image and the line style are static, so every instance shares them. getTouchBounds grows the
 * icon's point into a square hit area.
 */
package net.dorroria.ccps.obj.panel.draw;

import java.util.Arrays;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.DeviceCapabilities;

public class RotationFeature {
	private static Style leaderLineStyle = new Style();
	private static Image rotateImage;
	/**
	 * Distance from the anchor to the icon centre: 48 dips converted to pixels.
	 */
	private static double ICON_DISTANCE = GraphicsFactory.convertDipsToPixels(48);

	static {
		rotateImage = new Image(new Resource("rotate.png"));
		// The icon is sized to 64 pixels on desktop and 48 elsewhere, with each size converted to
		// dips before it is set.
		if (DeviceCapabilities.isDesktop()) {
			rotateImage.setWidth(GraphicsFactory.convertPixelsToDips(64));
			rotateImage.setHeight(GraphicsFactory.convertPixelsToDips(64));
		} else {
			rotateImage.setWidth(GraphicsFactory.convertPixelsToDips(48));
			rotateImage.setHeight(GraphicsFactory.convertPixelsToDips(48));
		}
		leaderLineStyle.setStrokeColor("#444444");
		leaderLineStyle.setStrokeWeight(GraphicsFactory.pixelsToScaledPixels(1f));
		leaderLineStyle.setDashPattern(new float[] {
				GraphicsFactory.pixelsToScaledPixels(3f), GraphicsFactory.pixelsToScaledPixels(3f) });
	}

	/**
	 * The leader line comes first in the returned list, ahead of the icon.
	 */
	public List<Feature> getRenderFeatures() {
		return Arrays.asList(new Feature[] { rotationLeaderLineFeature,
				rotationIconFeature });
	}

	private RotationIconFeature rotationIconFeature;
	private RotationLeaderLineFeature rotationLeaderLineFeature;

	public RotationFeature(double x, double y, SRS srs, double theta) {
		rotationIconFeature = new RotationIconFeature(x, y, srs, theta);
		rotationLeaderLineFeature = new RotationLeaderLineFeature(x, y, srs,
				theta);
	}

	RotationIconFeature getIconFeature() {
		return rotationIconFeature;
	}

	/**
	 * The box is centred on the icon point, in that point's SRS, and extends half the icon height
	 * plus a finger height on every side; for example, height 48 and finger 20 give a buffer of
	 * 44, so the box is 88 across.
	 */
	public Envelope getTouchBounds(MotionEvent e) {
		Point p = (Point) rotationIconFeature.getBufferedGeometry()
				.getGeometry();
		int buffer = rotateImage.getHeight() / 2
				+ GraphicsFactory.getFingerHeight(e);
		Envelope env = new Envelope(p.getSrs());
		env.include(p);
		env.minX -= buffer;
		env.maxX += buffer;
		env.minY -= buffer;
		env.maxY += buffer;
		return env;
	}

	class RotationIconFeature implements Feature {
		private BufferedGeometry bufferedGeometry;
		private Style style;

		RotationIconFeature(double x, double y, SRS srs, double theta) {
			// Convert to pixel coordinates and offset
			PointD pt = new PointD(x, y);
			pt = Converter.convert(srs, SRS.SCREEN_PIXELS, pt);
			// The direction angle is PI/2 + theta, and y is subtracted because screen y grows
			// downward; with theta 0, cos is 0 and sin is 1, so the icon sits straight above the
			// point.
			pt.x += ICON_DISTANCE * Math.cos(Math.PI / 2 + theta);
			pt.y -= ICON_DISTANCE * Math.sin(Math.PI / 2 + theta);

			// Use converted point in a normal pixel-based geometry
			bufferedGeometry = new BufferedGeometry(new Point(
					SRS.SCREEN_PIXELS, pt.x, pt.y));

			style = new Style(rotateImage);
			// Converts radians to degrees and negates them, passing the result as a string; for
			// example, theta = PI/2 gives "-90.0".
			style.setRotation("" + (-theta * (180d / Math.PI)));
		}

		@Override
		@ScriptCallable
		public BufferedGeometry getBufferedGeometry() {
			return bufferedGeometry;
		}

		@Override
		public Style getStyle() {
			return style;
		}

		@Override
		public Style getFallbackStyle() {
			return null;
		}

		@Override
		public String getData(String dataName) {
			return null;
		}
	}

	/**
	 * The LeaderLineFeature is just a line.
	 */
	class RotationLeaderLineFeature implements Feature {
		private BufferedGeometry bufferedGeometry;

		public RotationLeaderLineFeature(double x, double y, SRS srs,
				double theta) {
			// Offset slightly round point so line does not overlap point
			// completely
			PointD pt = new PointD(x, y);
			pt = Converter.convert(srs, SRS.SCREEN_PIXELS, pt);
			// The line starts 3 pixels from the anchor along the same direction as the icon.
			double padding = 3;
			pt.x += padding * Math.cos(Math.PI / 2 + theta);
			pt.y -= padding * Math.sin(Math.PI / 2 + theta);

			// Offset line end from point by half of icon radius
			double dist = ICON_DISTANCE
					- GraphicsFactory.convertDipsToPixels(rotateImage
							.getHeight() / 4);
			// The end lies dist beyond the padded start, where dist is ICON_DISTANCE less a
			// quarter of the icon height. With 48 pixels and height 48, dist is 36, so the line
			// runs from 3 to 39 pixels out and stops short of the icon centre.
			PointD destPt = new PointD();
			destPt.x = pt.x + dist * Math.cos(Math.PI / 2 + theta);
			destPt.y = pt.y - dist * Math.sin(Math.PI / 2 + theta);

			LineString line = new LineString(SRS.SCREEN_PIXELS);
			line.addPoint(new Point(SRS.SCREEN_PIXELS, pt.x, pt.y));
			line.addPoint(new Point(SRS.SCREEN_PIXELS, destPt.x, destPt.y));

			bufferedGeometry = new BufferedGeometry(line);
		}

		@Override
		@ScriptCallable
		public BufferedGeometry getBufferedGeometry() {
			return bufferedGeometry;
		}

		@Override
		public Style getStyle() {
			return leaderLineStyle;
		}

		@Override
		public Style getFallbackStyle() {
			return null;
		}

		@Override
		public String getData(String dataName) {
			return null;
		}
	}
}
