/*
 * Draws map features onto a canvas and collects their labels and point icons for a later pass that
 * checks for overlaps. drawFeature picks and merges a style, clips the feature's bounds from
 * getFeatureBounds to the view envelope, and hands each piece to renderGeometry. renderGeometry
 * projects coordinates to pixels, fills, strokes, draws images and line patterns, and returns the
 * pixel paths it built. Those paths feed createDeferredLabels and createDeferredPoints, whose
 * results return in a DeferredFeatureResponse and are drawn later by renderDeferredLabels and
 * renderDeferredPoints, which skip anything that overlaps what they already drew. Unless
 * multi-threaded mode is on, the paints, the projected point buffer and the geometry set are
 * fields reused by every call.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.AutoCadColorIndex;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Matrix;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Path;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.graphics.RectF;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.Quadrilateral;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.GeodesicInterpolation;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.Interpolation;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.LinearInterpolation;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.util.GeometryUtils;

/**
 * One instance holds mutable scratch state; with multiThreaded false, calls on the same instance
 * write the same paints, point buffer and geometry set, so they must not overlap.
 */
public class FeatureRenderer {

    private static final Logger LOG = LoggerFactory.getLogger();

    public static final boolean CACHE_SCALED_IMAGES = false;

    /**
     * Half-size in pixels of the cross that drawGeometry draws for a one-slot figure; 15
     * density-independent units are converted once, when the class loads.
     */
    public final static int POINT_BUFFER_PIXELS = GraphicsFactory.convertDipsToPixels(15);

    /**
     * Level 0 means the feature's own style, a positive level N selects sub-style N-1, and a
     * negative level uses the global style passed in; labels, icons and path-following glows are
     * produced only at this level.
     */
    public final static int PARENT_STYLE_LEVEL = 0;

    /**
     * Shared paints reused by single-threaded calls; renderGeometry creates fresh ones per call in
     * multi-threaded mode and setPaintValues resets the stroke and fill paints before each use.
     */
    private final Paint bitmapPaint;
    private final Paint orientationPaint;
    /**
     * Scratch set for the clipped pieces of a feature; drawFeature clears it on every call, even
     * when it then works on a local set.
     */
    private final Set<Geometry> geomsToRender;

    /**
     * Projected pixel geometry of the latest single-threaded call; it is replaced with a new
     * object on each render or deferred-point call rather than reused.
     */
    private ProjectedGeometry pixelPoints;
    private final Paint strokePaint;
    private final Paint fillPaint;

    /**
     * When true, every call allocates its own paints, geometry set and projection buffers instead
     * of writing the shared fields above.
     */
    private boolean multiThreaded = false;

    public FeatureRenderer() {
        geomsToRender = new HashSet<Geometry>();
        pixelPoints = null;

        strokePaint = GraphicsFactory.createPaint();
        fillPaint = GraphicsFactory.createPaint();

        bitmapPaint = GraphicsFactory.createPaint();
        // The bitmap paint filters scaled images but skips anti-aliasing and dithering;
        // renderGeometry repeats these settings for its per-call paints.
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setDither(false);
        bitmapPaint.setFilterBitmap(true);

        orientationPaint = GraphicsFactory.createPaint();
        orientationPaint.setAntiAlias(true);
        orientationPaint.setDither(false);

    }

    /**
     * The flag is read at the start of each step, so it takes effect on the next call and does not
     * guard a call already running.
     */
    public void setMultiThreaded(boolean multiThreaded) {
        this.multiThreaded = multiThreaded;
    }

    /**
     * Draws at the parent style level with clipping to the view envelope turned on.
     */
    public DeferredFeatureResponse drawFeature(MapView mapView, MapViewport proj, Canvas canvas, Feature feature,
            Point translation, Style globalStyle, int alpha, boolean drawGeoImages,
            Envelope viewEnvelope, boolean supportsCollisionDetection) {
        return drawFeature(mapView, proj, canvas, feature, PARENT_STYLE_LEVEL, translation, globalStyle, alpha, drawGeoImages,
                viewEnvelope, supportsCollisionDetection, true);
    }

    /**
     * Returns null when clipping leaves nothing to draw; otherwise it returns a response whose
     * label and icon lists stay null unless this is the parent level and the feature supports
     * deferred labels or point collision detection. Animated features ask the map view for another
     * frame before anything else runs, so the animation continues even when the geometry turns out
     * empty.
     */
    public DeferredFeatureResponse drawFeature(MapView mapView, MapViewport proj, Canvas canvas, Feature feature, int styleLevel,
            Point translation, Style globalStyle, int alpha, boolean drawGeoImages,
            Envelope viewEnvelope, boolean supportsCollisionDetection, boolean clipBounds) {

        if (feature instanceof AnimationFeature) {
            if (((AnimationFeature) feature).isAnimationRequired()) {
                mapView.invalidate();
            }
        }

        List<DeferredFeature> labels = null;
        List<DeferredFeature> icons = null;

        // Example: styleLevel 2 uses feature.getStyle().getSubStyle(1), while styleLevel -1 uses
        // globalStyle as is, without merging.
        Style thisStyle;
        if (styleLevel == PARENT_STYLE_LEVEL) {
            thisStyle = feature.getStyle();
        }
        else if (styleLevel < 0) {
            thisStyle = globalStyle;
        }
        else {
            thisStyle = feature.getStyle().getSubStyle(styleLevel - 1);
        }
        // The global style is merged first so that any value set on the feature's own style
        // overrides it; negative levels skip the merge because thisStyle already is the global
        // style.
        if (thisStyle != null && styleLevel >= PARENT_STYLE_LEVEL) {
            // Merge in local style parameters with global (layer) style parameters
            Style mergeStyle = new Style();
            mergeStyle.merge(globalStyle);
            mergeStyle.merge(thisStyle);
            thisStyle = mergeStyle;
        }

        // A feature without geometry gets a response with both lists null, which differs from the
        // null returned below when clipping leaves nothing.
        if (feature == null ||
                feature.getBufferedGeometry() == null ||
                feature.getBufferedGeometry().getGeometry() == null) {
            // Nothing to draw
            return new DeferredFeatureResponse(labels, icons);
        }

        // The bounds come back in the viewport's SRS when reprojection applies, with edges
        // interpolated on the way; icon extents are not added here.
        Geometry featureBounds = getFeatureBounds(proj, feature, false);

        this.geomsToRender.clear();

        // In multi-threaded mode a local set is used; the cleared field is left empty and unused
        // for this call.
        Set<Geometry> geomsToRender;
        if (multiThreaded)
            geomsToRender = new HashSet<Geometry>();
        else
            geomsToRender = this.geomsToRender;

        // Styles with a line pattern are not clipped, so the pattern is laid along the whole
        // figure rather than along the pieces that fall inside the view.
        if (viewEnvelope != null && !(thisStyle != null && thisStyle.getLinePattern() != null)) {
            // Clip feature geometry to view's geo-envelope
            if (viewEnvelope.getSrs() != featureBounds.getSrs()) {
                viewEnvelope = (Envelope) Converter.convert(viewEnvelope, featureBounds.getSrs());
            }
            // With clipBounds false the converted envelope is not used and the whole feature is
            // drawn.
            if (clipBounds) {
                viewEnvelope.intersect(featureBounds, geomsToRender);
            } else {
                geomsToRender.add(featureBounds);
            }
        }
        else {
            geomsToRender.add(featureBounds);
        }
        // An empty intersection means the feature lies outside the view.
        if (geomsToRender.isEmpty()) {
            return null;
        }
        // Paths are collected only at the parent level, because labels and icons are placed along
        // them.
        List<Path> alongPaths = new ArrayList<Path>(1);
        for (Geometry geom : geomsToRender) {
            List<Path> thesePaths = renderGeometry(geom, proj, canvas, feature, translation, alpha, drawGeoImages,
                    thisStyle, supportsCollisionDetection, styleLevel);
            if (thesePaths != null && styleLevel == PARENT_STYLE_LEVEL) {
                alongPaths.addAll(thesePaths);
            }
        }

        // Text features draw their text right away, boxed into the pixel rectangle of their ring's
        // envelope; for any other geometry type the text is not drawn here.
        if (feature instanceof TextFeature) {

            TextFeature textFeature = (TextFeature) feature;

            String text = textFeature.getText();
            if (text != null && feature.getBufferedGeometry().getGeometry() instanceof LinearRing) {
                Envelope envelope = getFeatureBounds(proj, feature, false).getEnvelope();
                double minX, minY, maxX, maxY;
                // Projecting the two corners separately and taking the min and max keeps the box
                // valid when the pixel y axis runs opposite to the map's y axis.
                if (proj != null) {
                    net.dorroria.ccps.obj.panel.map.geometry.Point pt1 = new net.dorroria.ccps.obj.panel.map.geometry.Point(envelope.getSrs(), envelope.getMinX(), envelope.getMinY());
                    net.dorroria.ccps.obj.panel.map.geometry.Point pt2 = new net.dorroria.ccps.obj.panel.map.geometry.Point(envelope.getSrs(), envelope.getMaxX(), envelope.getMaxY());
                    net.dorroria.ccps.graphics.Point p1 = proj.toPixels(pt1, null);
                    net.dorroria.ccps.graphics.Point p2 = proj.toPixels(pt2, null);
                    minX = Math.min(p1.getX(), p2.getX());
                    minY = Math.min(p1.getY(), p2.getY());
                    maxX = Math.max(p1.getX(), p2.getX());
                    maxY = Math.max(p1.getY(), p2.getY());
                }
                else {
                    minX = envelope.getMinX();
                    minY = envelope.getMinY();
                    maxX = envelope.getMaxX();
                    maxY = envelope.getMaxY();
                }
                RectF bounds = GraphicsFactory.createRectF(minX, minY, maxX, maxY);
                Paint paint = getTextPaint(thisStyle, alpha, false, feature);
                // The stroke weight widens the text paint's stroke here, not an outline around the
                // ring.
                if (thisStyle.getStrokeWeight() != null) {
                    paint.setStrokeWidth(thisStyle.getStrokeWeight().floatValue());
                }
                canvas.drawText(text, bounds, thisStyle.getHAlign(), thisStyle.getVAlign(), paint, thisStyle.getRotationAsDouble(feature));
            }

        }

        // Labels are built from the feature's own style and then from each sub-style, all along
        // the same parent paths; the merged style is not used for labels.
        if (styleLevel == PARENT_STYLE_LEVEL) {
            if (feature instanceof SupportsDeferredLabels && feature.getStyle() != null) {
                labels = new ArrayList<DeferredFeature>();
                addLabels(alongPaths, labels, feature, feature.getStyle(), proj, canvas, alpha);
                if (feature.getStyle().getNumSubStyles() > 0) {
                    for (int i = 0; i < feature.getStyle().getNumSubStyles(); i++) {
                        addLabels(alongPaths, labels, feature, feature.getStyle().getSubStyle(i), proj, canvas, alpha);
                    }
                }
            }
            // Icons are deferred only for point geometry whose style opts into collision
            // detection; renderGeometry skips drawing those images under the same condition.
            if (supportsCollisionDetection && isValidPointCollision(feature)) {
                icons = new ArrayList<DeferredFeature>();
                Iterator<Path> iter = alongPaths.iterator();
                while (iter.hasNext()) {
                    Path along = iter.next();
                    List<? extends DeferredFeature> deferredPoints = createDeferredPoints(proj, canvas, alpha, feature, feature.getStyle(), along);
                    if (deferredPoints != null) {
                        icons.addAll(deferredPoints);
                    }
                }
            }
        }

        return new DeferredFeatureResponse(labels, icons);

    }

    /**
     * Builds labels for one style along each path, drawing any matching glow along the path at
     * once, while the label itself is rendered later; a style without a label expression adds
     * nothing.
     */
    private void addLabels(List<Path> alongPaths, List<DeferredFeature> labels, Feature feature, Style style,
            MapViewport proj, Canvas canvas, int alpha) {
        if (style != null && style.getLabelExpression() != null) {
            Iterator<Path> iter = alongPaths.iterator();
            while (iter.hasNext()) {
                Path along = iter.next();
                List<? extends DeferredFeature> deferredLabels = createDeferredLabels(proj, canvas, alpha, feature, style, along);
                if (deferredLabels != null) {
                    if (FeatureGlow.getFeatureGlows() != null && !FeatureGlow.getFeatureGlows().isEmpty()) {
                        for (FeatureGlow glow : FeatureGlow.getFeatureGlows()) {
                            if (glow.useGlow(feature)) {
                                glow.drawGlowPolygon(canvas, along, feature);
                            }
                        }
                    }
                    labels.addAll(deferredLabels);
                }
            }
        }
    }

    /**
     * True only for point geometry whose style enables collision detection.
     */
    private boolean isValidPointCollision(Feature feature) {
        return feature.getStyle() != null && feature.getStyle().supportsCollisionDetection() && (feature.getBufferedGeometry() != null) && feature.getBufferedGeometry().getGeometry() instanceof net.dorroria.ccps.obj.panel.map.geometry.Point;
    }

    /**
     * Projects the feature's full geometry, not the clipped piece, and returns one entry anchored
     * at its first pixel point. The entry carries the style's bitmap and hotspot, or, when the
     * style has no image, the stroke paint with the anchor used as the hotspot. It returns null
     * when the figure's width is outside the image's level-of-detail range or the bitmap has not
     * loaded yet.
     */
    private List<? extends DeferredFeature> createDeferredPoints(MapViewport proj, Canvas canvas, int alpha,
            Feature feature, Style style, Path along) {

        Geometry geom = feature.getBufferedGeometry().getGeometry();

        // A ring gets one extra slot because projectPath repeats the first point to close it; for
        // example, a 4-point ring needs 5 slots. numHoles -1 means no hole arrays at all, and 0
        // means a polygon without holes.
        int numPoints = 0;
        int numHoles = -1;

        if (geom instanceof net.dorroria.ccps.obj.panel.map.geometry.Point) {
            numPoints = 1;
        }
        else if (geom instanceof LinearRing) {
            numPoints = ((LinearRing) geom).getPoints().size() + 1;
        }
        else if (geom instanceof LineString) {
            numPoints = ((LineString) geom).getPoints().size();
        }
        else if (geom instanceof Polygon) {
            numPoints = ((Polygon) geom).getShell().getPoints().size() + 1;
            numHoles = ((Polygon) geom).getHoles().size();
        }
        ProjectedGeometry pixelPoints = null;
        if (multiThreaded) {
            pixelPoints = new ProjectedGeometry(numPoints, numHoles);
        }
        else {
            this.pixelPoints = new ProjectedGeometry(numPoints, numHoles);
            pixelPoints = this.pixelPoints;
        }
        // projectPath drops consecutive points that land on the same pixel, so the stored length
        // can be smaller than the array; only the first getFigurePointsLength entries are valid.
        pixelPoints.setFigurePointsLength(projectGeometry(proj, geom, pixelPoints.getFigurePoints(), pixelPoints));

        Rect destRect = null;

        // The bounding box starts inverted, at MAX and MIN values, so the first point sets all
        // four sides; a single point leaves destRect null and skips the level-of-detail check.
        if (pixelPoints.getFigurePointsLength() > 1) {
            destRect = GraphicsFactory.createRect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
            for (int i = 0; i < pixelPoints.getFigurePointsLength(); i++) {
                Point pixPoint = pixelPoints.getFigurePoints()[i];
                int left = destRect.left();
                int right = destRect.right();
                int top = destRect.top();
                int bottom = destRect.bottom();
                if (pixPoint.getX() < left) {
                    left = pixPoint.getX();
                }
                if (pixPoint.getX() > right) {
                    right = pixPoint.getX();
                }
                if (pixPoint.getY() < top) {
                    top = pixPoint.getY();
                }
                if (pixPoint.getY() > bottom) {
                    bottom = pixPoint.getY();
                }
                destRect.set(left, top,
                        right, bottom);
            }
        }
        Image curImage = style.getImage();

        if (curImage != null) {
            Integer pixels = null;
            if (destRect != null) {
                // pixels holds the squared width, so squarePixels below equals the box width; for
                // example, a 40-pixel-wide figure with a minimum of 64 is skipped. The height
                // plays no part in the check.
                pixels = destRect.width() * destRect.width();
            }
            if (pixels != null) {
                if (curImage.getMinLodPixels() != null) {
                    int squarePixels = (int) Math.sqrt(pixels);
                    if (squarePixels < curImage.getMinLodPixels()) {
                        return null;
                    }
                }
                if (curImage.getMaxLodPixels() != null) {
                    int squarePixels = (int) Math.sqrt(pixels);
                    if (squarePixels > curImage.getMaxLodPixels()) {
                        return null;
                    }
                }
            }
            Bitmap cachedBitmap = null;
            // The options request a cached bitmap at the style's size and scale, with no dip
            // conversion and no auto-scaling.
            Image.BitmapRetrievalOptions opts = new Image.BitmapRetrievalOptions();
            opts.useCache = true;
            opts.pixels = pixels;
            if (style.getImageSize() != null) {
                opts.width = style.getImageSize();
                opts.height = style.getImageSize();
            }
            opts.convertDipsToPixels = false;
            opts.autoScale = false;
            opts.scaleFactor = style.getImageScale();
            // When no bitmap comes back, this call returns null; the callback posts a map redraw
            // to the UI thread once a non-null bitmap arrives, so a later pass can place the icon.
            cachedBitmap = style.getImage().getBitmap(new Image.BitmapCallback() {
                @Override
                public void bitmapRetrieved(final Bitmap bitmap) {
                    ThreadDispatcher.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null) {
                                invalidateMap();
                            }
                        }
                    });
                }
            }, opts);
            if (cachedBitmap != null) {
                Point hotspot = getHotSpot(curImage, cachedBitmap);
                // Only a hotspot coordinate set on the image is multiplied by the image scale; the
                // default centre comes from the returned bitmap's size as is.
                if (style.getImageScale() != null) {
                    if (curImage.getHotSpotX() != null) {
                        hotspot.setX((int) ((double) hotspot.getX() * style.getImageScale()));
                    }
                    if (curImage.getHotSpotY() != null) {
                        hotspot.setY((int) ((double) hotspot.getY() * style.getImageScale()));
                    }
                }
                Paint paint = getImagePaint(style, alpha);

                // The icon anchors at the first projected point, which for point geometry is the
                // point itself.
                Point andPoint = pixelPoints.getFigurePoints()[0];
                return Arrays.asList((SimpleDeferredPoint) new SimpleDeferredPoint(UUID.randomUUID().toString(),
                        style, cachedBitmap, feature, paint, andPoint, hotspot));
            }
            return null;
        }
        else {
            // With no image, the stroke and fill paints are set from the style but only the stroke
            // paint goes into the entry, and the anchor doubles as its hotspot.
            Point andPoint = pixelPoints.getFigurePoints()[0];
            Paint stroke = GraphicsFactory.createPaint();
            Paint fill = GraphicsFactory.createPaint();
            setPaintValues(stroke, fill, style, feature, alpha);
            return Arrays.asList((SimpleDeferredPoint) new SimpleDeferredPoint(UUID.randomUUID().toString(),
                    style, null, feature, stroke, andPoint, andPoint));
        }
    }

    /**
     * Works out the label text, then returns interior labels, a row of labels repeated along the
     * path, or one anchored label at the placement point. It returns null when there is no usable
     * text or no placement point; line placement can return an empty list when the path is too
     * short.
     */
    private List<? extends DeferredFeature> createDeferredLabels(MapViewport proj, Canvas canvas,
            int alpha, Feature feature, Style thisStyle, Path alongPath) {

        String text = thisStyle.getLabelExpression();
        // Only GeoPackage features evaluate attribute expressions; for any other feature the raw
        // expression is the text.
        if (feature instanceof GeoPackageFeature) {
            text = evaluateExpression(text, (GeoPackageFeature) feature, thisStyle);
        }
        // An empty result falls back to the raw expression unless it looks like a pure attribute
        // reference. For example, "[NAME]" with no NAME value yields no label, while "Exit"
        // evaluates to empty but is still shown as typed.
        if (text == null || text.isEmpty()) {
            text = thisStyle.getLabelExpression();
            if (text == null || text.isEmpty() || text.startsWith("[") && text.endsWith("]")) {
                return null;
            }
        }

        if ("interior".equals(thisStyle.getTextPlacement())) {
            List<? extends DeferredFeature> labels = createDeferredInteriorLabels(proj, canvas, alpha, feature, text, thisStyle, alongPath);
            return labels;
        }

        // Text follows the line only when the text placement is "line" and the icon rotation
        // alignment is "map"; either one alone gives a single anchored label.
        boolean textMapAligned = "line".equals(thisStyle.getTextPlacement());
        boolean iconMapAligned = "map".equals(thisStyle.getIconRotationAlignment());

        boolean linePlacement = textMapAligned && iconMapAligned;

        Paint paint = getTextPaint(thisStyle, alpha, linePlacement, feature);

        // The width is the measured text width, capped by the style's wrap width converted to
        // pixels; for example, text measuring 180 pixels with a wrap width that converts to 150
        // gives 150, and TextWrapper then breaks the lines.
        float textWidth = canvas.measureText(text, paint);
        int mt = Math.round(textWidth);
        int width;
        if (thisStyle.getWrapWidth() != null && thisStyle.getWrapWidth() > 0.0) {
            width = GraphicsFactory.convertDipsToPixels(Math.round(thisStyle.getWrapWidth().floatValue()));
            if (width > mt) {
                width = mt;
            }
        }
        else {
            width = mt;
        }

        // dx and dy are style offsets in pixels; anchored labels use both, and line labels use
        // only dy.
        int dx = (thisStyle.getDeltaX() == null) ? 0 : thisStyle.getDeltaX().intValue();
        int dy = (thisStyle.getDeltaY() == null) ? 0 : thisStyle.getDeltaY().intValue();

        if (linePlacement) {

            Paint backgroundPaint = getTextBackgroundPaint(thisStyle, feature);

            // Spacing defaults to 400 pixels when unset or zero, and the first label starts a
            // quarter of the spacing into the path.
            float spacing = ((thisStyle.getTextSpacing() != null && thisStyle.getTextSpacing() != 0.0) ? thisStyle.getTextSpacing().floatValue() : 400.0F);

            float totalPathLength = alongPath.getLength();

            float currentPos = spacing / 4.0F;
            boolean firstPass = true;

            // The capacity is only an estimate; for example, a 1000-pixel path with 100-pixel text
            // and 400 spacing reserves 2 slots.
            List<DeferredFeature> labels = new ArrayList<DeferredFeature>(Math.round(totalPathLength / (textWidth + spacing)));

            // Paths shorter than twice the text width get no labels. Otherwise labels repeat every
            // text width plus spacing while the next one still fits with half a spacing to spare,
            // and the first pass always runs. With path 1000, text 100 and spacing 400, labels
            // start at 100 and 600; the next start, 1100, fails because 1100+100+200 exceeds 1000.
            if (totalPathLength > (textWidth * 2.0F)) {

                while (firstPass || currentPos + textWidth + (spacing / 2.0F) <= totalPathLength) {
                    firstPass = false;
                    // A stretch that bends too much moves the cursor by one spacing only, not by
                    // text plus spacing, so the next attempt lands closer.
                    if (tooWiggly(alongPath, currentPos, currentPos + textWidth)) {
                        currentPos += spacing;
                        continue;
                    }
                    Path p = GraphicsFactory.createPath();
                    // getSegment writes the stretch of path under the text into p; when it fails
                    // nothing is added, but the cursor still advances.
                    if (alongPath.getSegment(currentPos, currentPos + textWidth, p, true)) {

                        // A non-zero dy replaces the curved segment with a straight two-point line
                        // moved sideways by dy pixels.
                        if (dy != 0) {
                            p = getPerpendicularOffsetPath(p, dy);
                        }

                        PathDeferredLabel label = new PathDeferredLabel(p, paint, backgroundPaint, text,
                                thisStyle.getMaxTextAngle() != null ? thisStyle.getMaxTextAngle().floatValue() : 45.0F);

                        // A non-point feature with an image shows that image behind each label;
                        // for point features the image is drawn as the feature itself.
                        if (!(feature.getBufferedGeometry().getGeometry() instanceof net.dorroria.ccps.obj.panel.map.geometry.Point) &&
                                thisStyle.getImage() != null) {
                            label.setBackgroundSymbol(thisStyle.getImage().getBitmap());
                        }

                        labels.add(label);
                    }
                    currentPos += (textWidth + spacing);
                }
            }

            return labels;
        }
        else {
            // Anchored placement uses the middle vertex of a line, or the centroid of any other
            // geometry, in the geometry's own SRS.
            net.dorroria.ccps.obj.panel.map.geometry.Point pt = getPlacementPoint(proj, feature);
            if (pt != null) {
                double minX, minY;
                if (proj != null) {
                    // Proper projection and transformation into pixels
                    net.dorroria.ccps.graphics.Point p1 = proj.toPixels(pt, null);
                    minX = p1.getX();
                    minY = p1.getY();
                }
                else {
                    // Assume pixel-native coordinates are being used
                    minX = pt.getX();
                    minY = pt.getY();
                }
                // dx and dy are added in pixels after projection.
                float xTranslate = (float) minX + dx;
                float yTranslate = (float) minY + dy;
                int wrappedWidth;
                String wrappedText;
                TextWrapper wrapper = new TextWrapper(text, paint, canvas, width, thisStyle.getMaxTextWidth(), false);
                wrappedText = wrapper.toString();
                wrappedWidth = wrapper.getWrappedWidth();
                // Alignment moves the anchor left by half or all of the wrapped width plus half
                // the padding. For example, a wrapped width of 80 moves 43 pixels left for CENTER
                // (40 + 3) and 83 for LEFT; any other value leaves xTranslate at the anchor.
                int padding = 6;
                if (thisStyle.getHAlign() == Paint.Align.CENTER) {
                    xTranslate -= (float) (wrappedWidth / 2 + padding / 2);
                }
                else if (thisStyle.getHAlign() == Paint.Align.LEFT) {
                    xTranslate -= (float) (wrappedWidth + padding / 2);
                }
                // Vertical CENTER lifts the label by half the wrapped text height and TOP by the
                // full height; any other value leaves yTranslate unchanged.
                if (thisStyle.getVAlign() == Paint.Align.CENTER) {
                    yTranslate -= (float) (canvas.getTextHeight(wrappedText, wrappedWidth, paint) / 2);
                }
                else if (thisStyle.getVAlign() == Paint.Align.TOP) {
                    yTranslate -= (float) canvas.getTextHeight(wrappedText, wrappedWidth, paint);
                }

                // The width handed on includes room for the halo: ceil of the halo radius times 6.
                // For example, a halo of 1.5 and a wrapped width of 80 give 80 + 12 = 92; without
                // a halo the padding is 6.
                SimpleDeferredLabel label = new SimpleDeferredLabel(wrappedText, paint, wrappedWidth + (thisStyle.getHaloRadius() != null ? (Double.valueOf(Math.ceil(thisStyle.getHaloRadius())).intValue() * padding) : padding),
                        xTranslate, yTranslate, thisStyle.getRotationAsDouble(feature));

                if (!(feature.getBufferedGeometry().getGeometry() instanceof net.dorroria.ccps.obj.panel.map.geometry.Point) &&
                        thisStyle.getImage() != null) {
                    label.setBackgroundSymbol(thisStyle.getImage().getBitmap());
                }

                return Arrays.asList((SimpleDeferredLabel) label);
            }
            return null;
        }
    }

    /**
     * Replaces a label segment with a straight line from its first to its last coordinate, moved
     * offset pixels sideways, and drops any bends in between. The angle is computed with y
     * negated, as for a screen whose y grows downward, and the sign table below picks the side by
     * quadrant. The input path's coordinate list is emptied once its end points have been read.
     */
    private Path getPerpendicularOffsetPath(Path p, int offset) {

        LinkedList<Float[]> coordinates = p.getPathCoordinates();

        Float[] end = coordinates.get(coordinates.size() - 1);
        Float[] start = coordinates.get(0);

        // Example: start (0,0) and end (100,0) give angle 0 and angleX 90, so the raw shift is (0,
        // offset); with offset 10, the branch for angles below 90 turns it into (0, -10), which
        // moves the line up 10 pixels.
        double angle = (Math.atan2((start[1] - end[1]), (end[0] - start[0]))) * (180 / Math.PI);

        double angleX = 90 - angle;

        Float translationX = Double.valueOf(Math.cos(angleX * (Math.PI / 180)) * offset).floatValue();
        Float translationY = Double.valueOf(Math.sin(angleX * (Math.PI / 180)) * offset).floatValue();

        // Only the magnitudes of the trigonometric shift are kept; each branch sets the signs from
        // the quadrant of the angle and the sign of the offset.
        if (angle < 0) {
            if (offset < 0) {
                if (angle < -90) {
                    translationX = Math.abs(translationX) * 1;
                    translationY = Math.abs(translationY) * 1;
                }
                else {
                    translationX = Math.abs(translationX) * -1;
                    translationY = Math.abs(translationY) * 1;
                }
            }
            else {
                if (angle < -90) {
                    translationX = Math.abs(translationX) * -1;
                    translationY = Math.abs(translationY) * -1;
                }
                else {
                    translationX = Math.abs(translationX) * 1;
                    translationY = Math.abs(translationY) * -1;
                }
            }
        }
        else {
            if (offset < 0) {
                if (angle < 90) {
                    translationX = Math.abs(translationX) * 1;
                    translationY = Math.abs(translationY) * 1;
                }
                else {
                    translationX = Math.abs(translationX) * -1;
                    translationY = Math.abs(translationY) * 1;
                }
            }
            else {
                if (angle < 90) {
                    translationX = Math.abs(translationX) * -1;
                    translationY = Math.abs(translationY) * -1;
                }
                else {
                    translationX = Math.abs(translationX) * 1;
                    translationY = Math.abs(translationY) * -1;
                }
            }
        }

        start[0] = start[0] + translationX;
        end[0] = end[0] + translationX;

        start[1] = start[1] + translationY;
        end[1] = end[1] + translationY;

        coordinates.clear();
        Path newPath = GraphicsFactory.createPath();

        newPath.incReserve(2);
        newPath.moveTo(start[0], start[1]);
        newPath.lineTo(end[0], end[1]);

        return newPath;

    }

    /**
     * Fits text inside a four-sided feature. FontSizeUtil picks a size between 6 and 1024 that
     * fits the projected corners, and the label runs from the midpoint of corners 0 and 1 to the
     * midpoint of corners 2 and 3. It returns null for shapes that are not quadrilaterals and an
     * empty list when no size fits; proj must not be null here.
     */
    private List<? extends DeferredFeature> createDeferredInteriorLabels(MapViewport proj, Canvas canvas,
            int alpha, Feature feature, String text, Style thisStyle, Path alongPath) {

        BufferedGeometry bGeom = feature.getBufferedGeometry();
        if (bGeom == null) {
            return null;
        }

        Quadrilateral quad = Quadrilateral.asQuad(bGeom.getGeometry());
        if (quad == null) {
            return null;
        }

        net.dorroria.ccps.obj.panel.map.geometry.Point[] points = quad.getPoints().toArray(new net.dorroria.ccps.obj.panel.map.geometry.Point[0]);
        net.dorroria.ccps.graphics.Point[] pixPoints = new net.dorroria.ccps.graphics.Point[]{
            proj.toPixels(points[0], null),
            proj.toPixels(points[1], null),
            proj.toPixels(points[2], null),
            proj.toPixels(points[3], null)
        };

        Paint paint = getTextPaint(thisStyle, alpha, false, feature);

        // The font size is written into paint, so the paint must be created before this call and
        // used afterwards.
        if (!FontSizeUtil.setRequiredFontSize(canvas, paint, text, pixPoints, 6.0F, 1024.0F)) {
            return new LinkedList<DeferredFeature>();
        }

        Path labelPath = GraphicsFactory.createPath();
        // The midpoints use integer division of pixel coordinates, so halves are dropped; for
        // example, x values 10 and 15 give 12.
        labelPath.moveTo((pixPoints[0].getX() + pixPoints[1].getX()) / 2, (pixPoints[0].getY() + pixPoints[1].getY()) / 2);
        labelPath.lineTo((pixPoints[2].getX() + pixPoints[3].getX()) / 2, (pixPoints[2].getY() + pixPoints[3].getY()) / 2);

        PathDeferredLabel label = new PathDeferredLabel(labelPath, paint, null, text,
                thisStyle.getMaxTextAngle() != null ? thisStyle.getMaxTextAngle().floatValue() : 45.0F);

        // Interior labels are flagged to allow upside-down text and overlap with other labels,
        // unlike the labels placed along lines.
        label.setAllowUpsideDownText(true);
        label.setAllowLabelIntersection(true);

        return Arrays.asList((PathDeferredLabel) label);

    }

    /**
     * For a line, returns the first vertex at or past half the line's measured length, so the
     * result is always an existing vertex rather than an interpolated midpoint. For example,
     * vertices 0, 30 and 100 metres along a 100-metre line give the one at 100. Other geometry
     * falls back to the centroid, and a line with no points gives null.
     */
    private net.dorroria.ccps.obj.panel.map.geometry.Point getPlacementPoint(MapViewport proj, Feature feature) {
        BufferedGeometry bGeom = feature.getBufferedGeometry();
        if (bGeom != null && bGeom.getGeometry() instanceof LineString) {
            LineString line = (LineString) feature.getBufferedGeometry().getGeometry();
            double centerDistance = GeometryUtils.measureLineInMeters(line) / 2.0;
            net.dorroria.ccps.obj.panel.map.geometry.Point centerPoint = null;
            Iterator<net.dorroria.ccps.obj.panel.map.geometry.Point> iter = line.getPoints().iterator();
            while (iter.hasNext()) {
                net.dorroria.ccps.obj.panel.map.geometry.Point point = iter.next();
                double distance = GeometryUtils.measureDistanceAlongLineToPointInMeters(line, point);
                if (distance >= centerDistance) {
                    centerPoint = point;
                    break;
                }
            }
            return centerPoint;
        }
        else {
            return getFeatureCentroid(proj, feature);
        }
    }

    /**
     * The largest turn allowed between consecutive thirds of a label stretch: 15 degrees, in
     * radians.
     */
    private final static double WIGGLY_THRESHOLD = Math.toRadians(15.0);

    /**
     * Samples the path at the start, the one-third and two-thirds marks and the end of the
     * stretch, then compares the heading of each third with the next. The second comparison is
     * skipped when the first already exceeds the threshold.
     */
    private boolean tooWiggly(Path p, float from, float to) {
        float[] posb = new float[2];
        float[] pos1 = new float[2];
        float[] pos2 = new float[2];
        float[] pose = new float[2];
        p.getPos(from, posb);
        p.getPos(from + (to - from) / 3.0F, pos1);
        p.getPos(from + 2.0F * (to - from) / 3.0F, pos2);
        double ang1 = Math.atan2(pos1[1] - posb[1], pos1[0] - posb[0]);
        double ang2 = Math.atan2(pos2[1] - pos1[1], pos2[0] - pos1[0]);
        double diff1 = Math.abs(ang2 - ang1);
        if (diff1 > WIGGLY_THRESHOLD) {
            return true;
        }
        p.getPos(to, pose);
        double ang3 = Math.atan2(pose[1] - pos2[1], pose[0] - pos2[0]);
        double diff2 = Math.abs(ang3 - ang2);
        return diff2 > WIGGLY_THRESHOLD;
    }

    /**
     * Draws labels in order of font size, largest first, and skips any label whose shape meets one
     * already drawn, so bigger text wins an overlap. The caller's list is sorted in place.
     */
    public void renderDeferredLabels(MapViewport proj, Canvas canvas, int alpha,
            final List<? extends DeferredFeature> deferredLabels) {

        if (!deferredLabels.isEmpty()) {
            Collections.sort(deferredLabels, new Comparator<DeferredFeature>() {
                @Override
                public int compare(DeferredFeature lhs, DeferredFeature rhs) {
                    Paint paint1 = lhs.getPaint();
                    float fontSize1 = paint1 == null ? 0.0F : paint1.getTextSize();
                    Paint paint2 = rhs.getPaint();
                    float fontSize2 = paint2 == null ? 0.0F : paint2.getTextSize();
                    // The result is the sign of the size difference, so labels of equal size keep
                    // their order under the stable sort; a null paint counts as size 0 and sorts
                    // last.
                    return (int) Math.signum(fontSize2 - fontSize1);
                }
            });

            // Capacity guess: half the label count, and at least 2.
            int preallocate = Math.max(deferredLabels.size() / 2, 2);
            List<RectF> previouslyDrawn = new ArrayList<RectF>(preallocate);

            for (DeferredFeature label : deferredLabels) {
                if (label != null && !label.intersectsAnyOf(previouslyDrawn, canvas)) {
                    label.render(canvas);
                    previouslyDrawn.add(label.getBoundingRect());
                }
            }
        }

    }

    /**
     * Sorts points by ascending priority, with null priorities last and the id as tiebreak, then
     * draws them. Below twice the first preferred map scale every point is drawn regardless of
     * overlap; otherwise a point that meets an earlier one is dropped, so lower priority values
     * win.
     */
    public void renderDeferredPoints(MapViewport proj, Canvas canvas, int alpha,
            List<? extends DeferredFeature> points) {

        if (!points.isEmpty()) {
            Collections.sort(points, new Comparator<DeferredFeature>() {
                @Override
                public int compare(DeferredFeature lhs, DeferredFeature rhs) {
                    int ret;
                    if (lhs.getPriority() == null) {
                        if (rhs.getPriority() == null) {
                            ret = 0;
                        }
                        else {
                            ret = 1;
                        }
                    }
                    else if (rhs.getPriority() == null) {
                        ret = -1;
                    }
                    else {
                        ret = lhs.getPriority().compareTo(rhs.getPriority());
                    }
                    // Ids also break ties between two null priorities, so the order is fixed
                    // whenever ids are set.
                    if (ret == 0 && lhs.getId() != null && rhs.getId() != null) {
                        return lhs.getId().compareTo(rhs.getId());
                    }
                    return ret;
                }
            });
        }

        int preallocate = Math.max(points.size() / 2, 2);
        List<RectF> previouslyDrawn = new ArrayList<RectF>(preallocate);

        for (DeferredFeature point : points) {
            if (point != null) {
                // Example: a first preferred scale of 500 means every icon is drawn at any scale
                // below 1000.
                double minScale = proj.getPreferredMapScales()[0];
                if (proj.getScale() < (minScale * 2.0)) {
                    point.render(canvas);
                }
                else {
                    if (!point.intersectsAnyOf(previouslyDrawn, canvas)) {
                        point.render(canvas);
                        previouslyDrawn.add(point.getBoundingRect());
                    }
                }
            }
        }

    }

    /**
     * States of the label expression scanner: plain text, inside a bracketed attribute, inside a
     * quoted literal, and reading a function name up to '('.
     */
    private enum ParsingState {
        PLAIN,
        IN_ATTRIB,
        IN_QUOTES,
        IN_FUNCTION
    }

    /**
     * Scans a label expression one character at a time. A bracketed field is replaced by the
     * feature's value, quoted literals are copied, and a name followed by '(' sets a case function
     * that applies until the next ')'. Bare text outside quotes and brackets never reaches the
     * output. Example: upper([NAME] ' st') with NAME = Main gives "MAIN ST".
     */
    public static String evaluateExpression(final String expr, GeoPackageFeature feature, Style thisStyle) {

        if (expr == null) {
            return null;
        }

        StringBuilder out = new StringBuilder();
        StringBuilder item = new StringBuilder();
        // The style's text transform acts as the case function whenever no inner function is
        // active.
        String outerFunction = thisStyle.getTextTransform();
        String innerFunction = null;
        ParsingState state = ParsingState.PLAIN;
        char closingQuote = 0;

        for (char c : expr.toCharArray()) {
            switch (state) {
                case PLAIN:
                    if (c == '[') {
                        state = ParsingState.IN_ATTRIB;
                        item.setLength(0);
                    }
                    else if (c == '"' || c == '\'') {
                        closingQuote = c;
                        state = ParsingState.IN_QUOTES;
                        item.setLength(0);
                    }
                    else if (c == ')') {
                        innerFunction = null;
                    }
                    else if (Character.isLetter(c)) {
                        state = ParsingState.IN_FUNCTION;
                        item.setLength(0);
                        item.append(c);
                    }
                    break;
                case IN_ATTRIB:
                    if (c == ']') {
                        String field = item.toString();
                        // A missing field adds nothing; a value in a column whose meaning equals
                        // AutoCadColorIndex.ACI_MEANING is translated by that class before any
                        // case change.
                        String value = feature.getData(field);
                        GeoPackageDataColumns dataColumns = feature.getGeoPackageFeatureLayer() == null ? null : feature.getGeoPackageFeatureLayer().getDataColumns();
                        if (dataColumns != null) {
                            String meaning = dataColumns.getColumnMeaning(field);
                            if (AutoCadColorIndex.ACI_MEANING.equals(meaning)) {
                                value = AutoCadColorIndex.translateColorIndexValue(value);
                            }
                        }
                        if (value != null) {
                            String function = innerFunction;
                            if (function == null) {
                                function = outerFunction;
                            }
                            if (function != null) {
                                // Attribute values match the function name by prefix, so
                                // "lowercase" still lowers them, while quoted literals below need
                                // exactly "lower" or "upper".
                                if (function.startsWith("lower")) {
                                    value = value.toLowerCase(Locale.getDefault());
                                }
                                else if (function.startsWith("upper")) {
                                    value = value.toUpperCase(Locale.getDefault());
                                }
                            }
                            out.append(value);
                        }
                        state = ParsingState.PLAIN;
                    }
                    else {
                        item.append(c);
                    }
                    break;
                case IN_QUOTES:
                    if (c == closingQuote) {
                        out.append(item.toString());
                        state = ParsingState.PLAIN;
                    }
                    else {
                        // Case conversion happens as each literal character is collected.
                        String function = innerFunction;
                        if (function == null) {
                            function = outerFunction;
                        }
                        if ("lower".equals(function)) {
                            c = Character.toLowerCase(c);
                        }
                        else if ("upper".equals(function)) {
                            c = Character.toUpperCase(c);
                        }
                        item.append(c);
                    }
                    break;
                case IN_FUNCTION:
                    if (c == '(') {
                        // The function name is taken exactly as collected, including any spaces or
                        // symbols typed before '('.
                        innerFunction = item.toString();
                        item.setLength(0);
                        state = ParsingState.PLAIN;
                    }
                    else {
                        item.append(c);
                    }
                    break;
            }
        }

        // Text still in item when the input ends, such as an unclosed quote, bracket or function
        // name, is dropped.
        return out.toString();

    }

    /**
     * Draws one piece of geometry and returns the pixel paths built for it. Multi-geometries
     * recurse and concatenate their children's paths. A one-pixel figure may get a buffer circle,
     * an image is drawn at a point or clipped into the figure, and fill, stroke and line patterns
     * follow. Returns null when the figure's width is outside the image's level-of-detail range,
     * which also leaves the piece without labels or icons.
     */
    private List<Path> renderGeometry(Geometry geom, MapViewport proj, Canvas canvas, Feature feature,
            net.dorroria.ccps.graphics.Point translation, int alpha, boolean drawGeoImages,
            Style curStyle, boolean supportsCollisionDetection, int styleLevel) {

        if (geom instanceof MultiGeometry) {

            List<Path> path = new ArrayList<Path>(((MultiGeometry) geom).getGeometries().size());

            for (Geometry multiGeom : ((MultiGeometry) geom).getGeometries()) {
                List<Path> thesePaths = renderGeometry(multiGeom, proj, canvas, feature, translation, alpha, drawGeoImages,
                        curStyle, supportsCollisionDetection, styleLevel);
                if (thesePaths != null) {
                    path.addAll(thesePaths);
                }
            }

            return path;

        }

        // Only rings and polygons are filled; a plain line string is not filled even when its
        // style has a fill colour.
        int numPoints = 0;
        int numHoles = -1;
        boolean shouldFill = false;

        if (geom instanceof net.dorroria.ccps.obj.panel.map.geometry.Point) {
            numPoints = 1;
        }
        else if (geom instanceof LinearRing) {
            numPoints = ((LinearRing) geom).getPoints().size() + 1;
            shouldFill = true;
        }
        else if (geom instanceof LineString) {
            numPoints = ((LineString) geom).getPoints().size();
        }
        else if (geom instanceof Polygon) {
            numPoints = ((Polygon) geom).getShell().getPoints().size() + 1;
            numHoles = ((Polygon) geom).getHoles().size();
            shouldFill = true;
        }

        ProjectedGeometry pixelPoints = null;
        Paint bitmapPaint = null;
        Paint strokePaint = null;
        Paint fillPaint = null;
        Paint orientationPaint = null;
        // Per-call paints carry the same settings as the shared ones built in the constructor.
        if (multiThreaded) {
            bitmapPaint = GraphicsFactory.createPaint();
            bitmapPaint.setAntiAlias(false);
            bitmapPaint.setDither(false);
            bitmapPaint.setFilterBitmap(true);

            strokePaint = GraphicsFactory.createPaint();
            fillPaint = GraphicsFactory.createPaint();

            bitmapPaint = GraphicsFactory.createPaint();
            bitmapPaint.setAntiAlias(false);
            bitmapPaint.setDither(false);
            bitmapPaint.setFilterBitmap(true);

            orientationPaint = GraphicsFactory.createPaint();
            orientationPaint.setAntiAlias(true);
            orientationPaint.setDither(false);
        }
        else {
            bitmapPaint = this.bitmapPaint;
            strokePaint = this.strokePaint;
            fillPaint = this.fillPaint;
            orientationPaint = this.orientationPaint;
        }

        if (multiThreaded) {
            pixelPoints = new ProjectedGeometry(numPoints, numHoles);
        }
        else {
            this.pixelPoints = new ProjectedGeometry(numPoints, numHoles);
            pixelPoints = this.pixelPoints;
        }
        // After this, only the first getFigurePointsLength points are valid, and hole arrays exist
        // only for polygons.
        pixelPoints.setFigurePointsLength(projectGeometry(proj, geom, pixelPoints.getFigurePoints(), pixelPoints));

        boolean featureHandled = false;
        boolean drawFeature = true;

        // A figure that projects to a single pixel gets a circle of the style's circle radius, or
        // of the geometry buffer converted to pixels. This includes any line or ring whose
        // vertices all collapse onto one pixel. Unless the style names an image by path or
        // reference id, the feature then counts as drawn and the later fill, stroke and patterns
        // are skipped.
        if (pixelPoints.getFigurePointsLength() == 1) {
            Point andPoint = pixelPoints.getFigurePoints()[0];

            // A radius of 0 skips the circle and leaves drawFeature true.
            float bufferInPixels = curStyle != null && curStyle.getCircleRadius() != null ? curStyle.getCircleRadius().floatValue() : projectBuffer(proj, feature.getBufferedGeometry());
            if (bufferInPixels > 0) {

                setPaintValues(strokePaint, fillPaint, curStyle, feature, alpha);

                // setPaintValues sets the fill alpha to 0 when no fill is configured, so this
                // check stands for "has a fill".
                if (fillPaint != null && fillPaint.getAlpha() > 0) {
                    canvas.drawCircle(andPoint.getX(), andPoint.getY(), bufferInPixels, fillPaint);
                }
                if (strokePaint != null && strokePaint.getStrokeWidth() > 0) {
                    canvas.drawCircle(andPoint.getX(), andPoint.getY(), bufferInPixels, strokePaint);
                }

                if (curStyle == null || curStyle.getImage() == null || (curStyle.getImagePath() == null && curStyle.getImageRefId() == null)) {
                    drawFeature = false;
                }
            }
        }

        Point[] figurePoints = pixelPoints.getFigurePoints();

        boolean imageStylesApplied = false;
        boolean didDrawGeoImage = false;
        Style fallbackStyle = null;
        Bitmap cachedBitmap = null;

        // Retries with the feature's fallback style while the current image's bitmap is
        // unavailable; it stops once a bitmap is used, when there is no image, or when no fallback
        // exists.
        while (!imageStylesApplied) {

            if (curStyle != null && curStyle.getImage() != null) {
                if (curStyle.supportsCollisionDetection() && supportsCollisionDetection &&
                        (geom instanceof net.dorroria.ccps.obj.panel.map.geometry.Point)) {
                    // Point collision detection is occurring, image icons are drawn elsewhere for this case.
                    imageStylesApplied = true;
                    drawFeature = false;
                }
                else {
                    Rect destRect = null;

                    if (pixelPoints.getFigurePointsLength() > 1) {
                        destRect = GraphicsFactory.createRect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
                        for (int i = 0; i < pixelPoints.getFigurePointsLength(); i++) {
                            Point pixPoint = figurePoints[i];
                            int left = destRect.left();
                            int right = destRect.right();
                            int top = destRect.top();
                            int bottom = destRect.bottom();
                            if (pixPoint.getX() < left) {
                                left = pixPoint.getX();
                            }
                            if (pixPoint.getX() > right) {
                                right = pixPoint.getX();
                            }
                            if (pixPoint.getY() < top) {
                                top = pixPoint.getY();
                            }
                            if (pixPoint.getY() > bottom) {
                                bottom = pixPoint.getY();
                            }
                            destRect.set(left, top,
                                    right, bottom);
                        }
                    }
                    Image curImage = curStyle.getImage();

                    Integer pixels = null;
                    if (destRect != null) {
                        pixels = destRect.width() * destRect.width();
                    }
                    if (pixels != null) {
                        if (curImage.getMinLodPixels() != null) {
                            int squarePixels = (int) Math.sqrt(pixels);
                            if (squarePixels < curImage.getMinLodPixels()) {
                                return null;
                            }
                        }
                        if (curImage.getMaxLodPixels() != null) {
                            int squarePixels = (int) Math.sqrt(pixels);
                            if (squarePixels > curImage.getMaxLodPixels()) {
                                return null;
                            }
                        }
                    }
                    Image.BitmapRetrievalOptions opts = new Image.BitmapRetrievalOptions();
                    opts.useCache = true;
                    opts.pixels = pixels;
                    if (curStyle.getImageSize() != null) {
                        opts.width = curStyle.getImageSize();
                        opts.height = curStyle.getImageSize();
                    }
                    opts.convertDipsToPixels = false;
                    opts.autoScale = false;
                    opts.scaleFactor = curStyle.getImageScale();
                    cachedBitmap = curImage.getBitmap(new Image.BitmapCallback() {
                        @Override
                        public void bitmapRetrieved(final Bitmap bitmap) {
                            ThreadDispatcher.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bitmap != null) {
                                        invalidateMap();
                                    }
                                }
                            });
                        }
                    }, opts, feature);
                    if (cachedBitmap != null) {
                        // A single-pixel figure draws its icon at the hotspot and returns at once,
                        // so the fill, stroke and pattern stage is skipped.
                        if (pixelPoints.getFigurePointsLength() == 1) {
                            Point andPoint = figurePoints[0];
                            Path figurePath = renderFeatureImage(curStyle, curImage, cachedBitmap, feature, canvas, alpha, andPoint, translation, pixelPoints, bitmapPaint);
                            return Arrays.asList(figurePath);
                        }
                        else if (drawGeoImages && (!(feature instanceof GeoImageFeature) || ((GeoImageFeature) feature).shouldDrawGeoImage())) {
                            // save and restore keep the clip from reaching anything drawn later on
                            // this canvas.
                            canvas.save();
                            canvas.clipPath(getPath(translation, pixelPoints));
                            bitmapPaint.setAlpha(alpha);
                            canvas.drawBitmap(cachedBitmap, null, destRect, bitmapPaint);
                            canvas.restore();
                            shouldFill = false;
                            didDrawGeoImage = true;
                        }
                        // Even when geo images are off, a loaded bitmap ends the loop; lines and
                        // polygons may still show it at one spot further down.
                        imageStylesApplied = true;
                    }
                    else {
                        if ((fallbackStyle = feature.getFallbackStyle()) != null) {
                            curStyle = fallbackStyle;
                        }
                        else {
                            imageStylesApplied = true;
                        }
                    }
                }
            }
            else {
                imageStylesApplied = true;
                if (curStyle != null && curStyle.supportsCollisionDetection() && supportsCollisionDetection
                        && geom instanceof net.dorroria.ccps.obj.panel.map.geometry.Point) {
                    drawFeature = false;
                }
            }
        }

        if (!featureHandled) {
            // The figure path is built and returned even when nothing is drawn, so labels and
            // icons can still be placed along it.
            Path figurePath = getPath(translation, pixelPoints);
            if (drawFeature) {
                setPaintValues(strokePaint, fillPaint, curStyle, feature, alpha);
                // The fill is drawn before the stroke so the outline stays on top.
                if (fillPaint != null && fillPaint.getAlpha() > 0 && shouldFill) {
                    drawGeometry(fillPaint, canvas, translation, figurePath, feature, styleLevel, pixelPoints);
                }
                // A line pattern without a stroke colour replaces the plain stroke; when a stroke
                // colour is also set, both are drawn.
                if (strokePaint != null && strokePaint.getStrokeWidth() > 0 && (curStyle == null || curStyle.getLinePattern() == null || curStyle.getStrokeColor() != null)) {
                    // Only a closed outline can keep its stroke inside: a point's or a line's path
                    // clips everything away.
                    boolean strokeInside = curStyle != null && curStyle.isRenderStrokeInside() && !(geom instanceof net.dorroria.ccps.obj.panel.map.geometry.Point || geom instanceof LineString && !(geom instanceof LinearRing));
                    if (strokeInside) {
                        canvas.save();
                        canvas.clipPath(getPath(translation, pixelPoints));
                        // Doubling the width while clipping to the outline keeps only the inner
                        // half, so the visible stroke equals the configured weight; for example,
                        // weight 4 draws 8 and shows 4 inside. The paint keeps the doubled width
                        // until setPaintValues resets it.
                        strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() * 2.0F);
                    }
                    drawGeometry(strokePaint, canvas, translation, figurePath, feature, styleLevel, pixelPoints);
                    if (strokeInside) {
                        canvas.restore();
                    }
                }
                if (curStyle != null && curStyle.getLinePattern() != null) {
                    // Without a marker pattern the image is tiled continuously along the line;
                    // with one, single copies are placed at the interval distances.
                    float[] intervals = curStyle.getMarkerPattern();
                    if (intervals == null || intervals.length == 0) {
                        drawLinePattern(curStyle.getLinePattern(), canvas, translation, figurePath, alpha, geom.isCCW(),
                                curStyle.getLinePatternOffset(), pixelPoints, bitmapPaint, curStyle.getStrokeWeight(),
                                curStyle);
                    }
                    else {
                        drawIntervalLinePattern(curStyle.getLinePattern(), canvas, translation, figurePath, alpha, geom.isCCW(),
                                curStyle.getLinePatternOffset(), intervals, pixelPoints, bitmapPaint,
                                curStyle);
                    }
                }

                // Lines and polygons with an image also get it at one spot: a line's placement
                // vertex or the polygon's centroid. This is skipped when the style has a label
                // expression, when a geo image was stretched over the figure, or when the line has
                // no placement vertex.
                if ((geom instanceof Polygon || geom instanceof LineString) && curStyle != null && curStyle.getImage() != null) {
                    if (cachedBitmap != null) {
                        ProjectedGeometry _pixelPoints = pixelPoints;
                        // A one-slot projection holds the placement point so the figure's own
                        // pixel points stay intact; they are restored right after.
                        pixelPoints = new ProjectedGeometry(1, 0);
                        if (geom instanceof LineString) {
                            net.dorroria.ccps.obj.panel.map.geometry.Point centerPoint = getPlacementPoint(proj, feature);
                            if (centerPoint != null) {
                                projectGeometry(proj, (Geometry) centerPoint.clone(), pixelPoints.getFigurePoints(), pixelPoints);
                            }
                            else {
                                didDrawGeoImage = true;
                            }
                        }
                        else {
                            projectGeometry(proj, geom.getCentroid(), pixelPoints.getFigurePoints(), pixelPoints);
                        }
                        Point andPoint = pixelPoints.getFigurePoints()[0];
                        if (!didDrawGeoImage && curStyle.getLabelExpression() == null) {
                            renderFeatureImage(curStyle, curStyle.getImage(), cachedBitmap, feature, canvas, alpha, andPoint, translation, pixelPoints, bitmapPaint);
                        }
                        pixelPoints = _pixelPoints;
                    }
                }
            }
            return Arrays.asList(figurePath);
        }
        return null;
    }

    /**
     * Draws a bitmap so its hotspot sits on the anchor plus the translation, rotated about the
     * hotspot when a rotation is set, and returns the figure's pixel path. Example: anchor
     * (100,50), hotspot (16,32), density 1 and no translation put the bitmap's top-left corner at
     * (84,18).
     */
    private Path renderFeatureImage(Style curStyle, Image curImage, Bitmap cachedBitmap, Feature feature, Canvas canvas,
            int alpha, Point andPoint, net.dorroria.ccps.graphics.Point translation,
            ProjectedGeometry pixelPoints, Paint bitmapPaint) {
        Point hotspot = getHotSpot(curImage, cachedBitmap);
        if (curStyle.getImageOpacity() != null) {
            // Image opacity scales the layer alpha; for example, alpha 200 with opacity 0.5 gives
            // 100.
            bitmapPaint.setAlpha((int) (255.0 * ((alpha * 1.0 / 255.0) * curStyle.getImageOpacity())));
        }
        else {
            bitmapPaint.setAlpha(alpha);
        }
        float density;
        // Auto-scaled images grow with the display density, and their hotspot grows with them.
        if (curImage.isAutoScale()) {
            density = GraphicsFactory.getDisplayMetrics().density;
        }
        else {
            density = 1.0F;
        }
        float hotspotX = hotspot.getX() * density;
        float hotspotY = hotspot.getY() * density;
        float xTranslate = andPoint.getX() - hotspotX + translation.getX();
        float yTranslate = andPoint.getY() - hotspotY + translation.getY();
        if (FeatureGlow.getFeatureGlows() != null && !FeatureGlow.getFeatureGlows().isEmpty()) {
            for (FeatureGlow glow : FeatureGlow.getFeatureGlows()) {
                if (glow.useGlow(feature)) {
                    int glowWidth = (int) (cachedBitmap.getWidth() * density);
                    int glowHeight = (int) (cachedBitmap.getHeight() * density);
                    drawGlowAround(xTranslate, yTranslate, glowWidth, glowHeight, canvas, feature, glow);
                }
            }
        }
        // A rotation that does not parse as a number falls back to 0 degrees but still takes the
        // matrix path.
        if (curStyle != null && curStyle.getRotation() != null && !curStyle.getRotation().equals("")) {
            String rotation = curStyle.getRotation(feature);
            float rotationDegrees = 0.0F;
            try {
                rotationDegrees = Float.parseFloat(rotation);
            }
            catch (Throwable e) {
                // Ignore
            }
            Matrix matrix = GraphicsFactory.createMatrix();
            matrix.postScale(density, density);
            // Order matters: scale by density, rotate about the scaled hotspot, then move so the
            // hotspot lands on the anchor.
            matrix.postRotate(rotationDegrees, hotspotX, hotspotY);
            matrix.postTranslate(xTranslate, yTranslate);
            canvas.drawBitmap(cachedBitmap, matrix, bitmapPaint);
        }
        else {
            Rect srcRect = GraphicsFactory.createRect(0, 0, cachedBitmap.getWidth(), cachedBitmap.getHeight());
            int width = (int) (cachedBitmap.getWidth() * density);
            int height = (int) (cachedBitmap.getHeight() * density);
            RectF dstRect = GraphicsFactory.createRectF(xTranslate,
                    yTranslate,
                    xTranslate + width,
                    yTranslate + height);
            canvas.drawBitmap(cachedBitmap, srcRect, dstRect, bitmapPaint);
        }
        return getPath(translation, pixelPoints);
    }

    /**
     * Grows the drawn bitmap's rectangle by the glow size on every side; for example, a 32x32 icon
     * at (84,18) with glow size 4 gives the rectangle (80,14) to (120,54).
     */
    private void drawGlowAround(float xTranslate, float yTranslate, float width, float height, Canvas canvas, Feature feature, FeatureGlow glow) {
        int glowSize = glow.getGlowSize();
        RectF glowDest = GraphicsFactory.createRectF(
                xTranslate - glowSize,
                yTranslate - glowSize,
                xTranslate + width + glowSize,
                yTranslate + height + glowSize);
        glow.drawGlow(canvas, glowDest, feature);
    }

    /**
     * Builds a new fill paint for text from the style: colour, opacity, font size clamped to 9–20,
     * family, bold, italic and underline, plus a halo shadow except for line placement. An
     * unparsable colour or size is ignored, and the paint keeps its default.
     */
    private Paint getTextPaint(Style style, int alpha, boolean linePlacement, Feature feature) {
        Paint textPaint = GraphicsFactory.createPaint();
        textPaint.setStyle(Paint.Style.FILL);
        if (style.getTextColor() != null) {
            String textColor = style.getTextColor(feature);
            if (textColor != null) {
                try {
                    textPaint.setColor(Color.parseColor(textColor));
                }
                catch (Throwable e) {
                    // Ignore
                }
            }
        }
        if (style.getTextOpacity() != null) {
            // Text opacity multiplies the layer alpha; for example, alpha 255 with opacity 0.6
            // gives 153. Without a text opacity the layer alpha is not applied to text.
            textPaint.setAlpha((int) (alpha * style.getTextOpacity()));
        }
        if (style.getFontSize() != null) {
            String fontSize = style.getFontSize(feature);
            if (fontSize != null) {
                try {
                    // For example, "24" gives 20 and "7" gives 9; the default of 14 applies only
                    // when the style has no font size at all.
                    textPaint.setTextSize((float) Math.max(9.0, Math.min(20.0, Double.parseDouble(fontSize))));
                }
                catch (Throwable e) {
                    // Ignore
                }
            }
        }
        else {
            textPaint.setTextSize(14.0F);
        }
        if (style.getFontFamily() != null) {
            textPaint.setFontFamily(style.getFontFamily(feature));
        }
        textPaint.setTextAttributes(style.isTextBold(feature), style.isTextItalic(feature), style.isTextUnderline(feature));
        if (!linePlacement && style.getHaloColour() != null && style.getHaloRadius() != null) {
            // The halo is a shadow with zero offset and the halo radius as its blur; line labels
            // get a stroked background paint instead.
            textPaint.setShadowLayer((float) style.getHaloRadius().doubleValue(), 0.0F, 0.0F, Color.parseColor(style.getHaloColour()));
        }

        return textPaint;
    }

    /**
     * A new filtered paint whose alpha is the layer alpha scaled by the image opacity, as in
     * renderFeatureImage.
     */
    private Paint getImagePaint(Style style, int alpha) {
        Paint imagePaint = GraphicsFactory.createPaint();
        if (style.getImageOpacity() != null) {
            imagePaint.setAlpha((int) (255.0 * ((alpha * 1.0 / 255.0) * style.getImageOpacity())));
        }
        else {
            imagePaint.setAlpha(alpha);
        }
        imagePaint.setFilterBitmap(true);
        return imagePaint;
    }

    /**
     * Returns null without a halo colour; otherwise a round-capped stroke paint in that colour,
     * whose width is the clamped font size converted to pixels, or 14 unconverted when no size is
     * set.
     */
    private Paint getTextBackgroundPaint(Style style, Feature feature) {
        if (style.getHaloColour() == null) {
            return null;
        }
        Paint paint = GraphicsFactory.createPaint();
        paint.setStyle(Paint.Style.STROKE);
        if (style.getFontSize() != null) {
            String fontSize = style.getFontSize(feature);
            if (fontSize != null) {
                try {
                    paint.setStrokeWidth((float) GraphicsFactory.convertDipsToPixels(Math.max(9.0, Math.min(20.0, Double.parseDouble(fontSize)))));
                }
                catch (Throwable e) {
                    // Ignore
                }
            }
        }
        else {
            paint.setStrokeWidth(14.0F);
        }
        paint.setStrokeCap(Paint.Cap.ROUND);
        try {
            paint.setColor(Color.parseColor(style.getHaloColour()));
        }
        catch (Throwable e) {
            // Ignore
        }
        return paint;
    }

    /**
     * Writes pixel points into points and returns how many are valid; polygon holes are projected
     * into the hole arrays of pixelPoints. An unknown geometry type logs a warning and returns 0.
     */
    private int projectGeometry(MapViewport proj, Geometry geomToProject, Point[] points, ProjectedGeometry pixelPoints) {
        if (geomToProject != null) {
            if (geomToProject instanceof net.dorroria.ccps.obj.panel.map.geometry.Point) {
                net.dorroria.ccps.obj.panel.map.geometry.Point point = (net.dorroria.ccps.obj.panel.map.geometry.Point) geomToProject;
                points[0] = projectPoint(proj, point);
                return 1;
            }
            else if (geomToProject instanceof LinearRing) {
                LinearRing linearRing = (LinearRing) geomToProject;
                return projectPath(proj, linearRing.getPoints(), true, points);
            }
            else if (geomToProject instanceof LineString) {
                LineString lineString = (LineString) geomToProject;
                return projectPath(proj, lineString.getPoints(), false, points);
            }
            else if (geomToProject instanceof Polygon) {
                Polygon polygon = (Polygon) geomToProject;
                int ret = projectPath(proj, polygon.getShell().getPoints(), true, points);
                int i = 0;
                for (Geometry hole : polygon.getHoles()) {
                    // Each hole array gets one extra slot for the point that closes the ring.
                    pixelPoints.allocFigureHole(i, ((LinearRing) hole).getPoints().size() + 1);
                    int len = projectGeometry(proj, hole, pixelPoints.getFigureHole(i), pixelPoints);
                    pixelPoints.setFigureHoleLength(i++, len);
                }
                return ret;
            }
            else {
                LOG.warn(FeaturesOverlay.class, "No handler for geometry type " + geomToProject.getClass().getName() + ". Will not project.");
            }
        }
        return 0;
    }

    /**
     * Skips a point that lands on the same pixel as the last one kept and, for rings with at least
     * two kept points, appends the first pixel to close the shape. Example: points projecting to
     * (0,0), (0,0), (5,0), (5,5) as a ring keep (0,0), (5,0), (5,5), (0,0) and return 4.
     */
    private int projectPath(MapViewport proj, List<net.dorroria.ccps.obj.panel.map.geometry.Point> points, boolean connectLastToFirst, Point[] pixelPoints) {
        if (points != null) {
            int i = 0;
            Point firstPoint = null;
            Iterator<net.dorroria.ccps.obj.panel.map.geometry.Point> it = points.iterator();
            while (it.hasNext()) {
                Point andPoint = projectPoint(proj, it.next());
                if (i == 0 || pixelPoints[i - 1].getX() != andPoint.getX() || pixelPoints[i - 1].getY() != andPoint.getY()) {
                    pixelPoints[i++] = andPoint;
                }
                if (firstPoint == null) {
                    firstPoint = andPoint;
                }
            }
            if (i > 1 && connectLastToFirst) {
                pixelPoints[i++] = firstPoint;
            }
            return i;
        }
        return 0;
    }

    /**
     * Points already in screen pixels, or any point when there is no viewport, are read as pixel
     * coordinates and cut to whole numbers toward zero.
     */
    private Point projectPoint(MapViewport proj, net.dorroria.ccps.obj.panel.map.geometry.Point point) {
        if ((point.getSrs() != null && point.getSrs().equals(SRS.SCREEN_PIXELS)) || proj == null) {
            return GraphicsFactory.createPoint((int)point.getX(), (int)point.getY());
        }
        else {
            return proj.toPixels(point, null);
        }
    }

    /**
     * A buffer marked as pixels, or one on screen-pixel or image-pixel geometry, is used as is.
     * Otherwise the value in metres is divided by the density-adjusted scale; for example, 50
     * metres at a scale of 2.5 gives 20 pixels. A zero or negative metre buffer gives 0.
     */
    private float projectBuffer(MapViewport proj, BufferedGeometry bufferedGeometry) {
        float bufferInPixels = 0;
        if (bufferedGeometry.isBufferInPixels() ||
                (bufferedGeometry.getGeometry().getSrs() != null && (
                        bufferedGeometry.getGeometry().getSrs().equals(SRS.SCREEN_PIXELS) ||
                                bufferedGeometry.getGeometry().getSrs().equals(SRS.IMAGE_PIXELS)))) {
            bufferInPixels = (float) bufferedGeometry.getBuffer();
        }
        else {
            double bufferInMeters = bufferedGeometry.getBuffer();
            if (bufferInMeters > 0) {
                bufferInPixels = (float) (bufferInMeters / proj.getDensityAdjustedScale());
            }
        }
        return bufferInPixels;
    }

    /**
     * Resets both reused paints and sets them from the style; the fill stays fully transparent
     * unless a fill colour or pattern is set. With no style, the stroke gets a fixed colour and a
     * width of 3.
     */
    private void setPaintValues(Paint strokePaint, Paint fillPaint, Style curStyle, Feature feature, int alpha) {
        double globalOpacity = (alpha / 255.0);
        strokePaint.reset();
        fillPaint.reset();

        // Preset the fill alpha to 0 so that nothing is filled unless a fill is configured below
        fillPaint.setAlpha(0);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setDither(true);
        if (curStyle != null) {
            if (curStyle.getStrokeColor() != null) {
                try {
                    strokePaint.setColor(Color.parseColor(curStyle.getStrokeColor(feature)));
                }
                catch (Throwable t) {
                    LOG.error(FeatureRenderer.class, "Invalid Color : " + curStyle.getStrokeColor(feature), t);
                    strokePaint.setColor(0xFF000000);
                }
            }
            // Without an explicit stroke opacity, the alpha inside the stroke colour is used. The
            // final alpha is the paint alpha times alpha/255 times the opacity; for example, 255 ×
            // 0.8 × 0.5 gives 102.
            double strokeAlpha = 1.0;
            if (curStyle.getStrokeOpacity() == null && curStyle.getStrokeColor() != null) {
                strokeAlpha = Color.alpha(Color.parseColor(curStyle.getStrokeColor())) / 255.0;
            }
            double strokeOpacity = curStyle.getStrokeOpacity() != null ? curStyle.getStrokeOpacity() : strokeAlpha;
            strokePaint.setAlpha((int) (strokePaint.getAlpha() * globalOpacity * strokeOpacity));
            if (curStyle.getStrokeWeight() != null) {
                strokePaint.setStrokeWidth((float) curStyle.getStrokeWeight().doubleValue());
            }
            if (curStyle.getDashPattern() != null) {
                strokePaint.setDashPattern(curStyle.getDashPattern(), 0.0F);
            }
            if (curStyle.getStrokeJoin() != null) {
                if ("miter".equals(curStyle.getStrokeJoin())) {
                    strokePaint.setStrokeJoin(Paint.Join.MITER);
                }
                else if ("round".equals(curStyle.getStrokeJoin())) {
                    strokePaint.setStrokeJoin(Paint.Join.ROUND);
                }
                else if ("bevel".equals(curStyle.getStrokeJoin())) {
                    strokePaint.setStrokeJoin(Paint.Join.BEVEL);
                }
            }
            if (curStyle.getStrokeCap() != null) {
                if ("butt".equals(curStyle.getStrokeCap())) {
                    strokePaint.setStrokeCap(Paint.Cap.BUTT);
                }
                else if ("round".equals(curStyle.getStrokeCap())) {
                    strokePaint.setStrokeCap(Paint.Cap.ROUND);
                }
                else if ("square".equals(curStyle.getStrokeCap())) {
                    strokePaint.setStrokeCap(Paint.Cap.SQUARE);
                }
            }

            // A fill colour or a fill pattern turns the fill on; a pattern with no colour keeps
            // full alpha before the opacity is applied.
            if (curStyle.getFillColor() != null || curStyle.getFillPattern() != null) {
                fillPaint.setAntiAlias(true);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setDither(true);

                fillPaint.setAlpha(255);
                if (curStyle.getFillColor() != null) {
                    try {
                        fillPaint.setColor(Color.parseColor(curStyle.getFillColor()));
                    }
                    catch (Exception e) {
                        LOG.error(FeatureRenderer.class, "Invalid Color : " + curStyle.getFillColor(), e);
                        fillPaint.setColor(0xFF000000);
                    }
                }
                double fillAlpha = 1.0;
                if (curStyle.getFillOpacity() == null && curStyle.getFillColor() != null) {
                    fillAlpha = Color.alpha(Color.parseColor(curStyle.getFillColor())) / 255.0;
                }
                double fillOpacity = curStyle.getFillOpacity() != null ? curStyle.getFillOpacity() : fillAlpha;
                fillPaint.setAlpha((int) (fillPaint.getAlpha() * globalOpacity * fillOpacity));

                // The pattern bitmap is tinted with the fill colour when one is set; if it has not
                // loaded yet, the callback repaints the map and this pass fills with the plain
                // colour.
                if (curStyle.getFillPattern() != null) {
                    Bitmap bmp = curStyle.getFillPattern().getBitmap(new Image.BitmapCallback() {
                        @Override
                        public void bitmapRetrieved(Bitmap bitmap) {
                            invalidateMap();
                        }
                    }, true);
                    if (bmp != null) {
                        fillPaint.setBitmapShader(bmp, curStyle.getFillColor() != null ? Color.parseColor(curStyle.getFillColor()) : null);
                    }
                }
            }
        }
        else {
            strokePaint.setColor(0xFFFF0000);
            strokePaint.setStrokeWidth(3.0F);
        }
    }

    /**
     * Tiles the pattern bitmap along each segment of the projected figure; bmpCursor remembers how
     * far into the bitmap the last segment stopped, so the tiles run on across vertices. Each
     * slice is rotated to the segment's direction and moved sideways by offset pixels. When a line
     * width is given, the bitmap's height is rescaled to it, and that scaled copy is recycled at
     * the end.
     */
    @Deprecated
    private void drawLinePattern(Image img, Canvas canvas, net.dorroria.ccps.graphics.Point translation, Path figurePath, int alpha,
            Boolean isCCW, Integer offset, ProjectedGeometry	pixelPoints, Paint bitmapPaint, Double lineWidth, Style style) {
        Bitmap bmp = img.getBitmap(new Image.BitmapCallback() {
            @Override
            public void bitmapRetrieved(Bitmap bitmap) {
                invalidateMap();
            }
        }, true);
        if (bmp != null) {
            if (lineWidth != null) {
                bmp = GraphicsFactory.createScaledBitmap(bmp, bmp.getWidth(), Double.valueOf(lineWidth).intValue(), true);
            }
            Point[] pixelPts = pixelPoints.getFigurePoints();
            int bmpWidth = bmp.getWidth();
            double bmpCursor = 0;
            Point previous = null;
            for (int i = 0; i < pixelPoints.getFigurePointsLength(); i++) {
                Point pixPoint = pixelPts[i];
                if (previous != null) {
                    double pathCursor = 0;
                    double segLength = segmentLength(previous, pixPoint);
                    float angle = 0;

                    // Slices follow the segment direction unless the icon rotation alignment is
                    // "viewport", in which case they stay unrotated.
                    if (style.getIconRotationAlignment() == null || !"viewport".equals(style.getIconRotationAlignment())){
                        angle = calculateAngle(previous, pixPoint);
                    }
                    double pixels;
                    do {
                        // Each slice stops at whichever runs out first, the segment or the bitmap.
                        // For example, a 50-pixel segment with a 32-pixel-wide bitmap starting at
                        // cursor 0 draws a 32-pixel slice, then 18 pixels from the bitmap's start,
                        // leaving bmpCursor at 18 for the next segment.
                        pixels = Math.min(segLength - pathCursor, bmpWidth - bmpCursor);
                        if (pixels > 0) {
                            PointD interp = interpolate(previous, pixPoint, segLength, pathCursor);
                            canvas.save();
                            if (offset == null){
                                offset = 0;
                            }
                            // The offset moves along the normal by subtracting (cos, sin) of
                            // angle−90 degrees; for a left-to-right segment at angle 0, an offset
                            // of 5 moves the slice 5 pixels down on a screen whose y grows
                            // downward. A null offset counts as 0.
                            canvas.translate((float)interp.x + (-1 * (float) (Math.cos(Math.toRadians(angle - 90) )* offset.floatValue())), (float)interp.y + (-1 * (float) (Math.sin(Math.toRadians(angle - 90)) * offset.floatValue())));
                            Rect src = GraphicsFactory.createRect((int) Math.round(bmpCursor), 0, (int) Math.round(bmpCursor + pixels), bmp.getHeight());
                            RectF dst = GraphicsFactory.createRectF(0, -(bmp.getHeight() / 2.0F), pixels, bmp.getHeight() / 2.0F);
                            canvas.rotate(angle);
                            bitmapPaint.setAlpha(alpha);
                            canvas.drawBitmap(bmp, src, dst, bitmapPaint);
                            canvas.restore();
                            pathCursor += pixels;
                            bmpCursor = (bmpCursor + pixels) % bmpWidth;
                        }
                    }
                    while (pixels > 0 && pathCursor < segLength);
                }
                previous = pixPoint;
            }
            if (lineWidth != null) {
                bmp.recycle();
            }
        }
    }

    /**
     * Places whole copies of the bitmap, centred on the line, at distances taken in turn from
     * intervals; intervalCursor carries the distance already walked across vertices. Example:
     * intervals {10, 30} on one 50-pixel segment place copies at 10, 40 and 50 pixels, the last
     * landing on the end vertex because the loop test is strict.
     */
    private void drawIntervalLinePattern(Image img, Canvas canvas, net.dorroria.ccps.graphics.Point translation, Path figurePath,
            int alpha, Boolean isCCW, Integer offset,
            float[] intervals, ProjectedGeometry pixelPoints, Paint bitmapPaint, Style style) {
        Bitmap bmp = img.getBitmap(new Image.BitmapCallback() {
            @Override
            public void bitmapRetrieved(Bitmap bitmap) {
                invalidateMap();
            }
        }, true);
        if (bmp != null) {
            Point[] pixelPts = pixelPoints.getFigurePoints();
            Point previous = null;
            double intervalCursor = 0; // Cursor within the interval (which should translate to pixels traveled along the path)
            int intervalIdx = 0;
            float interval = intervals[intervalIdx];
            for (int i = 0; i < pixelPoints.getFigurePointsLength(); i++) {
                Point pixPoint = pixelPts[i];
                if (previous != null) {
                    double segmentCursor = 0; // Cursor within the current path [previous, pixPoint] (0 --> segment length)
                    double segLength = segmentLength(previous, pixPoint);
                    float angle = 0;

                    if (style.getIconRotationAlignment() == null || !"viewport".equals(style.getIconRotationAlignment())){
                        angle = calculateAngle(previous, pixPoint);
                    }

                    do {
                        double segRemaining = segLength - segmentCursor; // How many pixels left in the segment
                        // If the next interval does not end within this segment, the rest of the
                        // segment is added to intervalCursor and the walk moves on to the next
                        // segment.
                        if (intervalCursor + segRemaining < interval) {
                            intervalCursor += segRemaining;
                            break;
                        }
                        double pixelsToTravel = interval - intervalCursor;
                        segmentCursor += pixelsToTravel;
                        PointD interp = interpolate(previous, pixPoint, segLength, segmentCursor);
                        canvas.save();
                        if (offset == null){
                            offset = 0;
                        }
                        canvas.translate((float)interp.x + (-1 * (float) (Math.cos(Math.toRadians(angle - 90) )* offset.floatValue())), (float)interp.y + (-1 * (float) (Math.sin(Math.toRadians(angle - 90)) * offset.floatValue())));
                        Rect src = GraphicsFactory.createRect(0, 0, bmp.getWidth(), bmp.getHeight());
                        RectF dst = GraphicsFactory.createRectF(-(bmp.getWidth() / 2.0F), -(bmp.getHeight() / 2.0F), bmp.getWidth() / 2.0F, bmp.getHeight() / 2.0F);
                        canvas.rotate(angle);
                        bitmapPaint.setAlpha(alpha);
                        canvas.drawBitmap(bmp, src, dst, bitmapPaint);
                        canvas.restore();
                        intervalCursor = 0;
                        // The interval index only grows and is wrapped with modulo, so the
                        // intervals repeat in a cycle.
                        interval = intervals[++intervalIdx % intervals.length];
                    }
                    while (segmentCursor < segLength);
                }
                previous = pixPoint;
            }
        }
    }

    /**
     * Returns degrees between −180 and 180; 0 points right and 90 points down on a screen whose y
     * grows downward.
     */
    private float calculateAngle(Point from, Point to) {
        double rads = Math.atan2(to.getY() - from.getY(), to.getX() - from.getX());
        return (float) Math.toDegrees(rads);
    }

    /**
     * Linear position partial pixels along the segment; for example, from (0,0) to (10,20), with
     * length about 22.4 and partial 11.2, the result is about (5,10).
     */
    private PointD interpolate(Point from, Point to, double totalLength, double partial) {
        double fraction = partial / totalLength;
        double x = from.getX() + fraction * (to.getX() - from.getX());
        double y = from.getY() + fraction * (to.getY() - from.getY());
        return new PointD(x, y);
    }

    private double segmentLength(Point from, Point to) {
        return Math.sqrt((from.getX() - to.getX()) * (from.getX() - to.getX()) + (from.getY() - to.getY()) * (from.getY() - to.getY()));
    }

    /**
     * A figure array of exactly one slot is drawn as an X reaching POINT_BUFFER_PIXELS out from
     * the point in each diagonal direction; larger arrays draw the path, with glows added only at
     * the parent level. The test uses the array's length, not the projected length.
     */
    private void drawGeometry(Paint paint, Canvas canvas, net.dorroria.ccps.graphics.Point translation, Path figurePath, Feature feature,
            int styleLevel, ProjectedGeometry pixelPoints) {
        Point[] pixelPts = pixelPoints.getFigurePoints();
        if (pixelPts.length == 1) {
            Point andPoint = pixelPts[0];
            canvas.drawLine(andPoint.getX() - POINT_BUFFER_PIXELS + translation.getX(),
                    andPoint.getY() - POINT_BUFFER_PIXELS + translation.getY(),
                    andPoint.getX() + POINT_BUFFER_PIXELS + translation.getX(),
                    andPoint.getY() + POINT_BUFFER_PIXELS + translation.getY(), paint);
            canvas.drawLine(andPoint.getX() - POINT_BUFFER_PIXELS + translation.getX(),
                    andPoint.getY() + POINT_BUFFER_PIXELS + translation.getY(),
                    andPoint.getX() + POINT_BUFFER_PIXELS + translation.getX(),
                    andPoint.getY() - POINT_BUFFER_PIXELS + translation.getY(), paint);
        }
        else {
            if (styleLevel == PARENT_STYLE_LEVEL && FeatureGlow.getFeatureGlows() != null && !FeatureGlow.getFeatureGlows().isEmpty()) {
                for (FeatureGlow glow : FeatureGlow.getFeatureGlows()) {
                    if (glow.useGlow(feature)) {
                        glow.drawGlowPolygon(canvas, figurePath, feature);
                    }
                }
            }
            canvas.drawPath(figurePath, paint);
        }
    }

    /**
     * Builds one even-odd path from the outline, with each hole as its own subpath, so the holes
     * stay unfilled, and adds the translation to every point. A subpath is closed only when its
     * last point equals its first, as projectPath arranges for rings of two or more points.
     * Returns null when no point was projected.
     */
    private Path getPath(net.dorroria.ccps.graphics.Point translation, ProjectedGeometry pixelPoints) {
        Path path = null;
        Point[] pixelPts = pixelPoints.getFigurePoints();
        for (int i = 0; i < pixelPoints.getFigurePointsLength(); i++) {
            Point pixPoint = pixelPts[i];
            if (path == null) {
                path = GraphicsFactory.createPath();
                // The reserve is a capacity hint: the outline points plus one, plus 10 for each
                // hole.
                path.incReserve(pixelPoints.getFigurePointsLength() + 1 + pixelPoints.getNumHoles() * 10);
                path.setFillType(Path.FillType.EVEN_ODD);
                path.moveTo(pixPoint.getX() + translation.getX(), pixPoint.getY() + translation.getY());
            }
            else {
                path.lineTo(pixPoint.getX() + translation.getX(), pixPoint.getY() + translation.getY());
            }
        }
        if (path == null) {
            return null;
        }
        if (pixelPoints.getFigurePointsLength() > 1 && pixelPts[0].equals(pixelPts[pixelPoints.getFigurePointsLength() - 1])) {
            path.close();
        }
        int n = pixelPoints.getNumHoles();
        for (int i = 0; i < n; i++) {
            Point[] hole = pixelPoints.getFigureHole(i);
            for (int j = 0; j < pixelPoints.getFigureHoleLength(i); j++) {
                Point pixPoint = hole[j];
                if (j == 0) {
                    path.moveTo(pixPoint.getX() + translation.getX(), pixPoint.getY() + translation.getY());
                }
                else {
                    path.lineTo(pixPoint.getX() + translation.getX(), pixPoint.getY() + translation.getY());
                }
            }
            if (pixelPoints.getFigureHoleLength(i) > 1 && hole[0].equals(hole[pixelPoints.getFigureHoleLength(i) - 1])) {
                path.close();
            }
        }
        return path;
    }

    /**
     * Defaults to the bitmap's centre; for example, a 32x24 bitmap with no hotspot set gives
     * (16,12).
     */
    private static Point getHotSpot(Image curImage, Bitmap bitmap) {
        int hotspotX = curImage.getHotSpotX() != null ? curImage.getHotSpotX() : bitmap.getWidth() / 2;
        int hotspotY = curImage.getHotSpotY() != null ? curImage.getHotSpotY() : bitmap.getHeight() / 2;
        return GraphicsFactory.createPoint(hotspotX, hotspotY);
    }

    /**
     * Computes the bounds in full, using the cache only when it already has them.
     */
    public static Geometry getFeatureBounds(MapViewport viewport, Feature feature, boolean addImageBounds) {
        return getFeatureBounds(viewport, feature, addImageBounds, false);
    }

    /**
     * 
     * @param quick Return immediately with null if the bounds have not been cached previously
     * @return Geometry; may be null if quick is true
     */
    public static Geometry getFeatureBounds(MapViewport viewport, Feature feature, boolean addImageBounds, boolean quick) {
        // Cacheable fast-render features return bounds cached by scale, SRS and image flag.
        // Otherwise, a point with a loaded image gets an envelope covering the icon's pixel extent
        // around its hotspot, and other geometry is interpolated and reprojected into the
        // viewport's SRS, or cloned. A conversion error returns null.
        if (feature instanceof FastRenderFeature) {
            if (((FastRenderFeature) feature).isCacheable()) {
                Geometry cachedBounds = ((FastRenderFeature) feature).getCachedFeatureBounds(viewport.getScale(), viewport.getSrs(), addImageBounds);
                if (cachedBounds != null) {
                    return cachedBounds;
                }
            }
        }
        if (quick) {
            return null;
        }
        Geometry featureBounds = null;
        if (feature.getBufferedGeometry() != null) {
            featureBounds = feature.getBufferedGeometry().getGeometry();
        }
        if (featureBounds != null) {
            boolean interpolateAndReproject = false;
            Interpolation interpolation = null;
            if (!quick && addImageBounds && (featureBounds instanceof net.dorroria.ccps.obj.panel.map.geometry.Point) && feature.getStyle() != null && feature.getStyle().getImage() != null) {
                Bitmap bitmap = feature.getStyle().getImage().getBitmap(null, true, null, null, false, false, true, feature);
                if (bitmap != null) {
                    Point pixPoint = viewport.toPixels((net.dorroria.ccps.obj.panel.map.geometry.Point) featureBounds, null);
                    Point hotspot = getHotSpot(feature.getStyle().getImage(), bitmap);
                    // The buffers are the icon's extent on each side of the hotspot, scaled by the
                    // display density; for example, a 32x32 icon with hotspot (16,32) gives 16
                    // left and right, 32 above and 0 below at density 1.
                    int leftBuffer = hotspot.getX();
                    int rightBuffer = bitmap.getWidth() - hotspot.getX();
                    int topBuffer = hotspot.getY();
                    int bottomBuffer = bitmap.getHeight() - hotspot.getY();
                    float density = GraphicsFactory.getDisplayMetrics().density;
                    leftBuffer *= density;
                    rightBuffer *= density;
                    topBuffer *= density;
                    bottomBuffer *= density;
                    PointD p1 = viewport.fromPixels(pixPoint.getX() - leftBuffer, pixPoint.getY() - topBuffer, null);
                    PointD p2 = viewport.fromPixels(pixPoint.getX() + rightBuffer, pixPoint.getY() + bottomBuffer, null);
                    // Taking min and max of the two converted corners covers a y axis that is
                    // flipped between pixels and map units.
                    double minX = Math.min(p1.x, p2.x);
                    double minY = Math.min(p1.y, p2.y);
                    double maxX = Math.max(p1.x, p2.x);
                    double maxY = Math.max(p1.y, p2.y);
                    Envelope ptBufferEnvelope = new Envelope(viewport.getSrs(), minX, minY, maxX, maxY);
                    featureBounds = ptBufferEnvelope;
                }
                else {
                    // A point whose image bitmap is not available yet falls back to a clone of the
                    // point itself.
                    featureBounds = (Geometry) featureBounds.clone();
                }
            }
            else {

                if (!(featureBounds instanceof net.dorroria.ccps.obj.panel.map.geometry.Point) && viewport != null && featureBounds.getSrs() != null) {
                    // A custom interpolation takes priority even when the SRSs already match.
                    if (feature instanceof ProvidesCustomInterpolationMethod) {
                        interpolateAndReproject = true;
                        interpolation = ((ProvidesCustomInterpolationMethod) feature).customInterpolationMethod();
                    }
                    else if (viewport.getSrs().equals(featureBounds.getSrs())) {
                        interpolateAndReproject = false;
                    }
                    else if (featureBounds.getSrs().equals(SRS.EPSG4326)) {
                        interpolateAndReproject = true;
                        interpolation = new GeodesicInterpolation(CommonEllipsoids.WGS84);
                    }
                    else {
                        interpolateAndReproject = true;
                        interpolation = new LinearInterpolation();
                    }
                }

                if (interpolateAndReproject && interpolation != null) {
                    featureBounds = interpolation.apply(featureBounds);
                    try {
                        featureBounds = Converter.convert(featureBounds, viewport.getSrs());
                    }
                    catch (Exception e) {
                        LOG.error(e.getClass(), e.getMessage(), e);
                        return null;
                    }
                }
                else {
                    // A clone is returned instead of the feature's own geometry object.
                    featureBounds = (Geometry) featureBounds.clone();
                }
            }
        }

        // Every computed result is cached, including null from a missing geometry; a failed
        // conversion returns before reaching the cache.
        if (feature instanceof FastRenderFeature) {
            ((FastRenderFeature) feature).setCachedFeatureBounds(featureBounds, viewport.getScale(), viewport.getSrs(), addImageBounds);
        }
        return featureBounds;
    }

    /**
     * The centroid of the feature's geometry in the geometry's own SRS, or null when there is no
     * geometry.
     */
    public static net.dorroria.ccps.obj.panel.map.geometry.Point getFeatureCentroid(MapViewport viewport, Feature feature) {

        Geometry geomToCheck = null;
        if (feature.getBufferedGeometry() != null) {
            geomToCheck = feature.getBufferedGeometry().getGeometry();
        }

        return geomToCheck != null ? geomToCheck.getCentroid() : null;

    }

    /**
     * Requests a redraw of the map view currently shown, if there is one; the image-load callbacks
     * above rely on it.
     */
    private void invalidateMap() {
        if (MapPanel.getDisplayedMapPanel() != null) {
            if (MapPanel.getDisplayedMapPanel().getCurrentMapView() != null) {
                MapPanel.getDisplayedMapPanel().getCurrentMapView().invalidateMap();
            }
        }
    }

    /**
     * Pixel buffer for one projected figure: an outline array that may be longer than its valid
     * length, plus optional hole arrays, each with its own valid length. Hole arrays exist only
     * when numHoles is 0 or more and must be allocated with allocFigureHole before use.
     */
    private static class ProjectedGeometry {
        private Point[]		figurePoints;
        private int		figurePointsLength;
        private Point[][]	figureHoles;
        private int[]		figureHoleLengths;

        public ProjectedGeometry(int numPoints, int numHoles) {
            figurePoints = new Point[numPoints];
            // The length starts at the array's capacity and is meant to be overwritten with the
            // count that projectGeometry returns.
            figurePointsLength = numPoints;
            figureHoles = numHoles < 0 ? null : new Point[numHoles][];
            figureHoleLengths = figureHoles == null ? null : new int[figureHoles.length];
        }

        public Point[] getFigurePoints() {
            return figurePoints;
        }

        public int getFigurePointsLength() {
            return figurePointsLength;
        }

        public void setFigurePointsLength(int len) {
            figurePointsLength = len;
        }

        public void allocFigureHole(int i, int size) {
            figureHoles[i] = new Point[size];
        }

        public Point[] getFigureHole(int i) {
            return figureHoles[i];
        }

        public void setFigureHoleLength(int i, int len) {
            figureHoleLengths[i] = len;
        }

        public int getFigureHoleLength(int i) {
            return figureHoleLengths[i];
        }

        public int getNumHoles() {
            // Counts the hole slots created by the constructor, whether or not they were filled.
            return figureHoles == null ? 0 : figureHoles.length;
        }
    }

}
