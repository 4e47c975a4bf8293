/*
 * Implements the graphics factory for headless Java on top of AWT images, wrapping each
 * BufferedImage it produces in a JavaNoGuiBitmap and casting incoming bitmaps back to that class.
 * Raster data is decoded with ImageIO. Scaling and cropping draw into a new BufferedImage with
 * quality rendering hints. EXIF reorientation goes through AffineTransformOp, and saving uses
 * ImageIO with optional metadata copying. SVG strings are rendered through one shared SVG universe
 * under a lock. Rectangles, points, paths and matrices come from the Java GUI classes, while
 * display metrics are fixed values built once and cached.
 */
package net.dorroria.ccps.graphics;

import com.kitfox.svg.SVGCache;
import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGUniverse;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.raster.Raster;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;

/**
 * JavaNoGuiGraphicsFactory creates instances of concrete graphics object for Java.
 */
public class JavaNoGuiGraphicsFactory extends GraphicsFactory {
    private static final Logger LOG = LoggerFactory.getLogger();
    /**
     * One SVG universe from the library cache is shared by every instance, so both SVG decoders
     * synchronize on it before loading into it.
     */
    private static final SVGUniverse universe = SVGCache.getSVGUniverse();
    /**
     * Classpath folder that _loadBitmapFromResource prefixes to resource names, so "icon.png" is
     * read from "/drawable/icon.png".
     */
    private static final String IMAGES_DIR = "/drawable/";
    /** The default density that the resources are designed for. */
    private static final float RESOURCE_DPI = 160f;
    /**
     * Built lazily by _getDisplayMetrics and then reused, so every call returns the same object.
     */
    private DisplayMetrics displayMetrics;

    @Override
    protected Bitmap _decodeBytes(byte[] bytes) {
        return _decodeStream(new ByteArrayInputStream(bytes));
    }

    @Override
    protected Bitmap _decodeStream(InputStream in) {
        // ImageIO.read returns null when no installed reader recognises the data, so unrecognised
        // input gives a null Bitmap instead of an exception.
        BufferedImage bi = decodeInputStream(in);
        return (bi == null) ? null : new JavaNoGuiBitmap(bi);
    }

    private BufferedImage decodeInputStream(InputStream in) {
        BufferedImage bi = null;
        try {
            bi = ImageIO.read(in);
        }
        catch (IOException e) {
            // Read errors are only logged; the caller sees the same null as for an unrecognised
            // format.
            LOG.error(JavaNoGuiGraphicsFactory.class, "Failed to read InputStream", e);
        }
        return bi;
    }

    @Override
    protected Bitmap _decodeFile(String filePath) {
        try {
            return _decodeStream(Files.newInputStream(new File(filePath).toPath()));
        }
        catch (IOException e) {
            LOG.error(JavaNoGuiGraphicsFactory.class, "Failed to read file: " + filePath, e);
            return null;
        }
    }

    @Override
    protected Bitmap _decodeFile(String filePath, float maxDimension) {
        return null;
    }

    @Override
    protected Bitmap _createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
        if (src == null) {
            return null;
        }
        // The source must be a JavaNoGuiBitmap, or the cast throws ClassCastException.
        BufferedImage img = ((JavaNoGuiBitmap) src).getBufferedImage();
        // Copying into a TYPE_INT_ARGB image first gives resize a known, non-custom image type
        // whatever the source format was.
        BufferedImage bImg = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics g = bImg.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        BufferedImage bi = resize(bImg, dstWidth, dstHeight);
        return new JavaNoGuiBitmap(bi);
    }

    private BufferedImage resize(BufferedImage img, int newW, int newH) {
        int w = img.getWidth();
        int h = img.getHeight();
        int type = img.getType();
        // Type 0 is BufferedImage.TYPE_CUSTOM, which the BufferedImage constructor rejects, so
        // such images are rebuilt as ARGB.
        if (type == 0) {
            type = BufferedImage.TYPE_INT_ARGB;
        }
        BufferedImage dimg = new BufferedImage(newW, newH, type);
        Graphics2D g = dimg.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Maps the whole source rectangle onto the whole destination, stretching it with bilinear
        // interpolation to the new size.
        g.drawImage(img, 0, 0, newW, newH, 0, 0, w, h, null);
        g.dispose();
        return dimg;
    }

    @Override
    protected Bitmap _createBitmap(Bitmap src, int x, int y, int width, int height, Matrix m, boolean filter) {
        // The source must be a JavaNoGuiBitmap, or the cast throws ClassCastException.
        BufferedImage img = ((JavaNoGuiBitmap) src).getBufferedImage();
        int type = img.getType();
        if (type == 0) {
            type = BufferedImage.TYPE_INT_ARGB;
        }
        BufferedImage result = new BufferedImage(width, height, type);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Copies a crop at one-to-one scale: with x=10, y=20, width=30, height=40, source pixels
        // from 10 to 40 across and 20 to 60 down land at 0,0 in the result.
        g.drawImage(img, 0, 0, width, height, x, y, x + width, y + height, null);
        g.dispose();
        // When the matrix carries a transform, the result becomes the bilinear-filtered transform
        // of the whole source image, and that replaces the cropped drawing.
        if (m != null) {
            JavaGuiMatrix guiMatrix = (JavaGuiMatrix) m;
            AffineTransform transform = guiMatrix.getAffineTransform();
            if (transform != null) {
                AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
                result = op.filter(img, result);
            }
        }
        return new JavaNoGuiBitmap(result);
    }

    @Override
    protected Bitmap _createBitmap(int width, int height) {

        return new JavaNoGuiBitmap(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    @Override
    protected Bitmap _createBitmap(int width, int height, int color) {
        Bitmap bitmap = new JavaNoGuiBitmap(width, height, BufferedImage.TYPE_INT_ARGB);
        // Fills every pixel with the given ARGB colour so the new bitmap starts out uniform
        // instead of transparent.
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Override
    protected Bitmap _loadBitmapFromResource(String resourceName, boolean autoScale) {
        try {
            // Any failure here, such as a missing resource or an unreadable image, falls through
            // to the catch block and yields null.
            BufferedImage img = ImageIO.read(JavaNoGuiGraphicsFactory.class.getResourceAsStream(IMAGES_DIR + resourceName));
            if (autoScale) {
                DisplayMetrics metrics = GraphicsFactory.getDisplayMetrics();
                // Resources are designed for 160 dpi, so the ratio scales them to the current
                // density: 96 dpi gives 0.6, and a 100x50 image becomes 60x30 after int
                // truncation.
                float scaleFactor = metrics.densityDpi / RESOURCE_DPI;
                img = resize(img, (int) (img.getWidth() * scaleFactor), (int) (img.getHeight() * scaleFactor));
            }
            return new JavaNoGuiBitmap(img);
        }
        catch (Exception e) {
            LOG.error(JavaNoGuiGraphicsFactory.class, "Failed to load image: " + resourceName, e);
            return null;
        }
    }

    @Override
    protected Canvas _createCanvas() {
        return new JavaNoGuiCanvas();
    }

    @Override
    protected Paint _createPaint() {
        return new JavaNoGuiPaint();
    }

    @Override
    protected Rect _createRect() {
        return new JavaGuiRect();
    }

    @Override
    protected Rect _createRect(int left, int top, int right, int bottom) {
        Rect r = new JavaGuiRect();
        r.set(left, top, right, bottom);
        return r;
    }

    @Override
    protected RectF _createRectF() {
        return new JavaGuiRectF();
    }

    @Override
    protected RectF _createRectF(float left, float top, float right, float bottom) {
        RectF r = new JavaGuiRectF();
        r.set(left, top, right, bottom);
        return r;
    }

    @Override
    protected Point _createPoint() {

        return new JavaGuiPoint();
    }

    @Override
    protected Point _createPoint(int x, int y) {
        Point p = new JavaGuiPoint();
        p.set(x, y);
        return p;
    }

    @Override
    protected Path _createPath() {
        return new JavaGuiPath();
    }

    @Override
    protected Matrix _createMatrix() {
        return new JavaGuiMatrix();
    }

    @Override
    protected DisplayMetrics _getDisplayMetrics() {
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            // No screen is queried; the metrics always describe a 96 dpi, 1280x1024 display.
            double dpi = 96;
            Dimension bounds = new Dimension(1280, 1024);

            displayMetrics.densityDpi = (int) dpi;
            // Density is relative to 160 dpi, so 96 dpi gives 0.6, which matches the factor used
            // for resource scaling.
            displayMetrics.density = (float) dpi / 160f;
            displayMetrics.scaledDensity = displayMetrics.density;
            displayMetrics.widthPixels = (int) bounds.getWidth();
            displayMetrics.heightPixels = (int) bounds.getHeight();
            displayMetrics.xdpi = (float) dpi;
            displayMetrics.ydpi = (float) dpi;
        }
        return displayMetrics;
    }
    
    @Override
    protected Bitmap _decodeSVG(String svg, double scale) {
        // The lock covers loading, lookup and rendering, so concurrent decodes never share the
        // universe while it is being changed.
        synchronized (universe) {
            InputStream is = null;
            try {
                is = new ByteArrayInputStream(svg.getBytes());
                // A random UUID gives each load a unique document name in the shared universe, so
                // two calls never resolve to the same cached diagram.
                URI document = universe.loadSVG(is, "SVG-" + UUID.randomUUID().toString());
                SVGDiagram diagram = universe.getDiagram(document);
                if (diagram != null) {
                    // Sizes round up to whole pixels, so a 10.2 x 7 diagram gets an 11 x 7 image
                    // and no fractional edge is clipped.
                    BufferedImage image = new BufferedImage((int) Math.ceil(diagram.getWidth()), (int) Math.ceil(diagram.getHeight()),
                            BufferedImage.TYPE_INT_ARGB);
                    diagram.render((Graphics2D) image.getGraphics());
                    return new JavaNoGuiBitmap(image);
                }
                else {
                    // A null diagram and an exception both log the SVG text and end in the null
                    // return after the lock is released.
                    LOG.error(JavaNoGuiGraphicsFactory.class, "Failed to decode svg: " + svg);
                }
            }
            catch (Exception e) {
                LOG.error(JavaNoGuiGraphicsFactory.class, "Failed to decode svg: " + svg, e);
            }
            finally {
                // Closing in finally releases the stream on success, failure and early return
                // alike.
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                        LOG.error(JavaNoGuiGraphicsFactory.class, "Failed to close inputstream.", e);
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected Bitmap _decodeSVG(String svg, int width, int height) {
        // Performs the same load, lookup and render steps as the scale overload, under the same
        // lock on the shared universe.
        synchronized (universe) {
            InputStream is = null;
            try {
                is = new ByteArrayInputStream(svg.getBytes());
                URI document = universe.loadSVG(is, "SVG-" + UUID.randomUUID().toString());
                SVGDiagram diagram = universe.getDiagram(document);
                if (diagram != null) {
                    BufferedImage image = new BufferedImage((int) Math.ceil(diagram.getWidth()), (int) Math.ceil(diagram.getHeight()),
                            BufferedImage.TYPE_INT_ARGB);
                    diagram.render((Graphics2D) image.getGraphics());
                    return new JavaNoGuiBitmap(image);
                }
                else {
                    LOG.error(JavaNoGuiGraphicsFactory.class, "Failed to decode svg: " + svg);
                }
            }
            catch (Exception e) {
                LOG.error(JavaNoGuiGraphicsFactory.class, "Failed to decode svg: " + svg, e);
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                        LOG.error(JavaNoGuiGraphicsFactory.class, "Failed to close inputstream.", e);
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected int _getFingerHeight(MotionEvent e) {
        // Always reports zero, because no touch hardware is assumed.
        return 0;
    }

    @Override
    protected boolean _saveBitmap(Bitmap bitmap, String mimeType, File newFile, File originalFile, boolean saveOrientation) {
        // Any existing target file is removed before ImageIO writes the new one.
        if (newFile.exists()) {
            newFile.delete();
        }
        try {
            // The format name comes from getFormat, so any unrecognised mime type is written as
            // JPEG.
            ImageIO.write(((JavaNoGuiBitmap) bitmap).getBufferedImage(), getFormat(mimeType), newFile);
            if (originalFile != null) {
                // Metadata is copied from the original file only when one is given, with the new
                // pixel size passed as strings so the copied dimensions match the saved image.
                MetadataProviderFactory.createImageMetadataProvider(originalFile).copyMetadata(newFile, String.valueOf(bitmap.getWidth()),
                        String.valueOf(bitmap.getHeight()), saveOrientation);
            }
            return true;
        }
        catch (IOException e) {
            LOG.error(JavaNoGuiGraphicsFactory.class, "Unable to save bitmap to " + newFile.getAbsolutePath(), e);
            return false;
        }
    }

    private String getFormat(String mimeType) {

        // Checks run in order on the upper-cased type: "image/png" gives PNG, and "image/jpg" or
        // "image/jpeg" gives JPEG.
        if (mimeType.toUpperCase(Locale.CANADA).contains("PNG")) {
            return "PNG";
        }
        else if (mimeType.toUpperCase(Locale.CANADA).contains("JPEG") || mimeType.toUpperCase(Locale.CANADA).contains("JPG")) {
            return "JPEG";
        }
        else if (mimeType.toUpperCase(Locale.CANADA).contains("BMP")) {
            return "BMP";
        }
        else if (mimeType.toUpperCase(Locale.CANADA).contains("GIF")) {
            return "GIF";
        }
        else {
            // Types that match nothing, for example "image/webp", fall back to JPEG.
            return "JPEG";
        }
    }

    @Override
    protected Raster _decodeRaster(byte[] bytes) {
        // Decodes through the same ImageIO path as bitmaps, then wraps the image's pixel Raster.
        BufferedImage bi = decodeInputStream(new ByteArrayInputStream(bytes));
        return new JavaGuiRaster(bi.getData());
    }

    @Override
    public Bitmap _rotateExif(Bitmap bitmap, int orientation) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage originalImage = ((JavaNoGuiBitmap) bitmap).getBufferedImage();

        // AffineTransform calls concatenate, so the last call in each case acts on a point first.
        AffineTransform affineTransform = new AffineTransform();

        switch (orientation) {
            case 1: // nothing
                break;
            case 2: // left right reversed mirror
                // Point (x, y) is moved to (x - width, y) and then mirrored to (width - x, y), a
                // horizontal flip that stays inside the frame.
                affineTransform.scale(-1.0, 1.0);
                affineTransform.translate(-width, 0);
                break;
            case 3: // upside down
                // The half turn sends (x, y) to (-x, -y), and the translate brings that to (width
                // - x, height - y).
                affineTransform.translate(width, height);
                affineTransform.rotate(Math.PI);
                break;
            case 4: // Vertical mirror
                // Sends (x, y) to (x, height - y), a vertical flip.
                affineTransform.scale(1.0, -1.0);
                affineTransform.translate(0, -height);
                break;
            case 5: // 90
                affineTransform.rotate(-Math.PI / 2);
                affineTransform.scale(-1.0, 1.0);
                break;
            case 6: // 90
                // A quarter turn sends (x, y) to (-y, x), and the translate shifts it to (height -
                // y, x), which fits the swapped height-by-width frame.
                affineTransform.translate(height, 0);
                affineTransform.rotate(Math.PI / 2);
                break;
            case 7: // 90
                affineTransform.scale(-1.0, 1.0);
                affineTransform.translate(-height, 0);
                affineTransform.translate(0, width);
                affineTransform.rotate(3 * Math.PI / 2);
                break;
            case 8: // 270
                // Rotating by 3π/2 sends (x, y) to (y, -x), and the translate shifts it to (y,
                // width - x).
                affineTransform.translate(0, width);
                affineTransform.rotate(3 * Math.PI / 2);
                break;
            default:
                break;
        }

        // Orientation 1 and any value outside 1 to 8 leave the transform as identity, so the image
        // is copied with the same size.
        AffineTransformOp affineTransformOp = new AffineTransformOp(affineTransform, AffineTransformOp.TYPE_BILINEAR);
        // only orientations 5 to 8 swap width and height
        boolean swapSides = orientation >= 5 && orientation <= 8;
        BufferedImage destinationImage = new BufferedImage(swapSides ? height : width, swapSides ? width : height,
                originalImage.getType());
        // The operation writes into the preallocated destination, whose sides were swapped for
        // orientations 5 to 8.
        destinationImage = affineTransformOp.filter(originalImage, destinationImage);
        return new JavaNoGuiBitmap(destinationImage);
    }

    @Override
    protected String _getMimeType(String file) {
        try {
            // Files.probeContentType may return null when the type cannot be determined, so
            // callers can get null without an error being logged.
            return Files.probeContentType(new File(file).toPath());
        }
        catch (IOException e) {
            LOG.error(JavaNoGuiGraphicsFactory.class, "Failed to get file MimeType.", e);
            return null;
        }
    }
}
