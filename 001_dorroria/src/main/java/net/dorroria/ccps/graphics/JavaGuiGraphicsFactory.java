/*
 * Supplies the desktop implementations behind GraphicsFactory: bitmaps are JavaGuiBitmap wrappers
 * built from either an AWT BufferedImage or a JavaFX image, ImageIO reads and writes them, and the
 * geometry objects are the JavaGui classes. Byte and file decoding both end in _decodeStream,
 * which yields null instead of throwing when an image cannot be read. Shrinking goes through
 * resize, which reduces by at most a quarter per bilinear pass. Static state is shared by every
 * instance: the ResourceFinder list searched before the /drawable/ classpath folder, the lazily
 * computed finger heights, and the SVG universe used as the lock for SVG work.
 */
package net.dorroria.ccps.graphics;

import com.kitfox.svg.SVGCache;
import com.kitfox.svg.SVGUniverse;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.stage.Screen;

import javax.imageio.ImageIO;

import net.dorroria.ccps.gestures.JavaGuiMouseEvent;
import net.dorroria.ccps.gestures.JavaGuiScrollEvent;
import net.dorroria.ccps.gestures.JavaGuiTouchEvent;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.raster.Raster;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;
import net.dorroria.ccps.svg.SVGUtil;

public class JavaGuiGraphicsFactory extends GraphicsFactory
{
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Used only as a monitor in this class: main and both _decodeSVG overloads hold it while they
     * scale and decode, so SVG work runs one call at a time.
     */
    private static final SVGUniverse universe = SVGCache.getSVGUniverse();

    private static final String IMAGES_DIR = "/drawable/";

    /**
     * Density that bundled drawables are scaled against: autoScale multiplies sizes by densityDpi
     * / 160, and the density field comes out as 96 / 160 = 0.6.
     */
    private static final float RESOURCE_DPI = 160f;

    /**
     * Per instance, built on the first _getDisplayMetrics call and returned unchanged afterwards.
     */
    private DisplayMetrics displayMetrics;

    /**
     * Zero means not yet computed; _getFingerHeight fills both on first use from 50 and 5
     * density-independent pixels.
     */
    private static int TOUCH_FINGER_HEIGHT = 0;
    private static int MOUSE_FINGER_HEIGHT = 0;

    /**
     * A target smaller than 75% of the current width or height makes resize shrink in steps.
     */
    private static final double PROGRESSIVE_DOWNSAMPLE_RATIO = 0.75;

    /**
     * Searched in registration order before the classpath; the first finder that returns a
     * non-null stream wins.
     */
    private static java.util.List<ResourceFinder> resourceFinders = new LinkedList<>();

    /**
     * Standalone check that reads an SVG file, scales it to 40 by 40 and writes whatever ImageIO
     * decodes from it as a PNG with a random name under /tmp.
     */
    public static void main(String[] args) throws IOException
    {
        String svg = new String(Files.readAllBytes(Paths.get("/users/jdoe/Desktop/TestBed15/Topo_SVG/Water_Tower.svg")));
        synchronized (universe)
        {
            InputStream is = null;
            try
            {
                svg = SVGUtil.scaleSVG(svg, 40, 40);

                BufferedImage bi = null;
                try
                {
                    bi = ImageIO.read(new ByteArrayInputStream(svg.getBytes()));
                    ImageIO.write(bi, "PNG", new File("/tmp", UUID.randomUUID().toString() + ".png"));
                }
                catch (IOException e)
                {
                    LOG.error(JavaGuiGraphicsFactory.class, "Failed to read InputStream", e);
                }
            }
            catch (Exception e)
            {
                LOG.error(JavaGuiGraphicsFactory.class, "Failed to decode svg: " + svg, e);
            }
            finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                        LOG.error(JavaGuiGraphicsFactory.class, "Failed to close inputstream.", e);
                    }
                }
            }
        }
    }

    @Override
    protected Bitmap _decodeBytes(byte[] bytes)
    {
        return _decodeStream(new ByteArrayInputStream(bytes));
    }

    @Override
    protected Bitmap _decodeStream(InputStream in)
    {
        BufferedImage bi = null;
        try
        {
            // ImageIO.read returns null when no installed reader recognizes the data; that case
            // and a read error both surface as a null Bitmap.
            bi = ImageIO.read(in);
        }
        catch (IOException e)
        {
            LOG.error(JavaGuiGraphicsFactory.class, "Failed to read InputStream", e);
        }
        return bi == null ? null : new JavaGuiBitmap(bi);
    }

    @Override
    protected Bitmap _decodeFile(String filePath)
    {
        try
        {
            // Only a failure to open the file is caught here; read failures are handled inside
            // _decodeStream.
            return _decodeStream(Files.newInputStream((new File(filePath)).toPath()));
        }
        catch (IOException e)
        {
            LOG.error(JavaGuiGraphicsFactory.class, "Failed to read file: " + filePath, e);
            return null;
        }
    }

    @Override
    protected Bitmap _decodeFile(String filePath, float maxDimension)
    {
        return null;
    }

    @Override
    protected Bitmap _createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter)
    {
        // A null source, or a target below 1 pixel in both directions, yields null instead of an
        // image.
        if (src == null || (dstWidth < 1 && dstHeight < 1))
        {
            return null;
        }
        // The JavaFX image is copied into a BufferedImage, resized with the progressive resize,
        // and converted back to a JavaFX image.
        BufferedImage bi = resize(SwingFXUtils.fromFXImage(((JavaGuiBitmap) src).getInnerImage(), null), dstWidth, dstHeight);
        return new JavaGuiBitmap(SwingFXUtils.toFXImage(bi, null));
    }

    /**
     * Draws the whole image into a new buffer with bilinear, quality-oriented hints and recurses
     * until the requested size is reached. When the target is under 75% of the current size, a
     * pass shrinks only to three quarters. For example, 400 to 100 goes 300, 225, 168, 126 and
     * then 100, because 100 is no longer below 126 times 0.75 = 94.5. Enlargements and small
     * reductions finish in one pass.
     */
    private BufferedImage resize(BufferedImage img, int newW, int newH)
    {
        // The requested size is kept because newW and newH are overwritten with the intermediate
        // size of this pass.
        final int _newW = newW;
        final int _newH = newH;
        int w = img.getWidth();
        int h = img.getHeight();

        // Large reductions are done in steps of at most a quarter for better quality
        if (newW < w * PROGRESSIVE_DOWNSAMPLE_RATIO || newH < h * PROGRESSIVE_DOWNSAMPLE_RATIO)
        {
            newW = Math.max(newW, (w * 3) / 4);
            newH = Math.max(newH, (h * 3) / 4);
        }

        int type = img.getType();
        // BufferedImage cannot be constructed with TYPE_CUSTOM, so such sources get an ARGB buffer
        // instead.
        if (type == BufferedImage.TYPE_CUSTOM)
        {
            type = BufferedImage.TYPE_INT_ARGB;
        }
        BufferedImage dimg = new BufferedImage(newW, newH, type);

        Graphics2D g = dimg.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(img, 0, 0, newW, newH, 0, 0, w, h, null);
        g.dispose();

        // Stops once this pass has produced the requested size; otherwise the intermediate image
        // is shrunk again.
        if (newW == _newW && newH == _newH)
        {
            return dimg;
        }
        else
        {
            return resize(dimg, _newW, _newH);
        }
    }

    /**
     * Copies the width by height region at x, y of the source into a new image of that size,
     * without scaling. If the matrix converts to an affine transform, AffineTransformOp then
     * filters the source image into the same buffer. A perspective matrix yields null from
     * getAffineTransform, and the crop is returned as it is.
     */
    @Override
    protected Bitmap _createBitmap(Bitmap src, int x, int y, int width, int height, Matrix m, boolean filter)
    {
        BufferedImage img = ((JavaGuiBitmap) src).getBufferedImage();
        int type = img.getType();
        if (type == BufferedImage.TYPE_CUSTOM)
        {
            type = BufferedImage.TYPE_INT_ARGB;
        }

        BufferedImage result = new BufferedImage(width, height, type);

        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.drawImage(img, 0, 0, width, height, x, y, x + width, y + height, null);
        g.dispose();

        if (m != null)
        {
            JavaGuiMatrix guiMatrix = (JavaGuiMatrix) m;
            AffineTransform transform = guiMatrix.getAffineTransform();
            if (transform != null)
            {
                AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
                result = op.filter(img, result);
            }
        }
        return new JavaGuiBitmap(result);
    }

    @Override
    protected Bitmap _createBitmap(int width, int height)
    {
        return new JavaGuiBitmap(width, height);
    }

    @Override
    protected Bitmap _createBitmap(int width, int height, int color)
    {
        Bitmap bitmap = new JavaGuiBitmap(width, height);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Override
    protected Bitmap _loadBitmapFromResource(String resourceName, boolean autoScale)
    {
        // Looks the name up through the registered finders, then under /drawable/ on this class's
        // classpath, and returns null with a warning when neither has it.
        InputStream in = null;
        try
        {
            for (ResourceFinder resourceFinder : resourceFinders)
            {
                in = resourceFinder.findResource(resourceName);
                if (in != null)
                {
                    // found the resource
                    break;
                }
            }
            if (in == null)
            {
                in = JavaGuiGraphicsFactory.class.getResourceAsStream(IMAGES_DIR + resourceName);
            }
            if (in == null)
            {
                LOG.warn(JavaGuiGraphicsFactory.class, "Could not load: " + resourceName);
                return null;
            }
            BufferedImage img = ImageIO.read(in);
            if (autoScale)
            {
                DisplayMetrics metrics = GraphicsFactory.getDisplayMetrics();
                // Scales from the 160 dpi baseline to the display density; at the fixed 96 dpi a
                // 100 by 50 image becomes 60 by 30.
                float scaleFactor = (float) metrics.densityDpi / RESOURCE_DPI;
                img = resize(img, (int) (img.getWidth() * scaleFactor), (int) (img.getHeight() * scaleFactor));
            }
            return new JavaGuiBitmap(SwingFXUtils.toFXImage(img, null));
        }
        catch (Exception e)
        {
            // Any exception while finding, reading or scaling is logged, the stream is closed and
            // null is returned.
            LOG.error(JavaGuiGraphicsFactory.class, "Failed to load image: " + resourceName, e);
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ef)
                {
                    // nothing to do here.
                }
            }
        }
        return null;
    }

    /**
     * Registration is static and affects every factory. The same finder can be added twice, and
     * unregister removes only its first occurrence.
     */
    public static void registerResourceFinder(ResourceFinder resourceFinder)
    {
        resourceFinders.add(resourceFinder);
    }

    public static void unregisterResourceFinder(ResourceFinder resourceFinder)
    {
        resourceFinders.remove(resourceFinder);
    }

    @Override
    protected Canvas _createCanvas()
    {
        return new JavaGuiCanvas();
    }

    @Override
    protected Paint _createPaint()
    {
        return new JavaGuiPaint();
    }

    @Override
    protected Rect _createRect()
    {
        return new JavaGuiRect();
    }

    @Override
    protected Rect _createRect(int left, int top, int right, int bottom)
    {
        Rect r = new JavaGuiRect();
        r.set(left, top, right, bottom);
        return r;
    }

    @Override
    protected RectF _createRectF()
    {
        return new JavaGuiRectF();
    }

    @Override
    protected RectF _createRectF(float left, float top, float right, float bottom)
    {
        RectF r = new JavaGuiRectF();
        r.set(left, top, right, bottom);
        return r;
    }

    @Override
    protected Point _createPoint()
    {
        return new JavaGuiPoint();
    }

    @Override
    protected Point _createPoint(int x, int y)
    {
        Point p = new JavaGuiPoint();
        p.set(x, y);
        return p;
    }

    @Override
    protected Path _createPath()
    {
        return new JavaGuiPath();
    }

    @Override
    protected Matrix _createMatrix()
    {
        return new JavaGuiMatrix();
    }

    @Override
    protected DisplayMetrics _getDisplayMetrics()
    {
        // Built on the first call; density and scaledDensity both come out as 96 / 160 = 0.6.
        if (displayMetrics == null)
        {
            displayMetrics = new DisplayMetrics();
            // Fixed desktop DPI; only the pixel size comes from the primary screen
            double dpi = 96.0d;
            Rectangle2D bounds = Screen.getPrimary().getBounds();
            displayMetrics.densityDpi = (int) dpi;
            displayMetrics.density = (float) dpi / RESOURCE_DPI;
            displayMetrics.scaledDensity = displayMetrics.density;
            displayMetrics.widthPixels = (int) bounds.getWidth();
            displayMetrics.heightPixels = (int) bounds.getHeight();
            displayMetrics.xdpi = (float) dpi;
            displayMetrics.ydpi = (float) dpi;
        }
        return displayMetrics;
    }

    @Override
    protected Bitmap _decodeSVG(String svg, double scale)
    {
        // Holds the universe lock so that SVG rewriting and decoding do not overlap with other SVG
        // calls in this class.
        synchronized (universe)
        {
            InputStream is = null;
            try
            {
                // A scale of exactly 1.0 decodes the markup unchanged; any other value rewrites it
                // through SVGUtil.scaleSVG first.
                if (scale != 1.0)
                {
                    svg = SVGUtil.scaleSVG(svg, scale);
                }
                // getBytes uses the platform default charset to turn the markup into bytes. Any
                // exception is logged along with the SVG text and gives null.
                Bitmap result = decodeBytes(svg.getBytes());
                return result;
            }
            catch (Exception e)
            {
                LOG.error(JavaGuiGraphicsFactory.class, "Failed to decode svg: " + svg, e);
                return null;
            }
            finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                        LOG.error(JavaGuiGraphicsFactory.class, "Failed to close inputstream.", e);
                    }
                }
            }
        }
    }

    @Override
    protected Bitmap _decodeSVG(String svg, int width, int height)
    {
        synchronized (universe)
        {
            InputStream is = null;
            try
            {
                // Only widths above 10 trigger rescaling, and height is not checked; for a width
                // of 10 or less the markup is decoded at its own size.
                if (width > 10)
                {
                    svg = SVGUtil.scaleSVG(svg, width, height);
                }
                Bitmap result = decodeBytes(svg.getBytes());
                return result;
            }
            catch (Exception e)
            {
                LOG.error(JavaGuiGraphicsFactory.class, "Failed to decode svg: " + svg, e);
                return null;
            }
            finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                        LOG.error(JavaGuiGraphicsFactory.class, "Failed to close inputstream.", e);
                    }
                }
            }
        }
    }

    @Override
    protected int _getFingerHeight(MotionEvent e)
    {
        // Both heights are computed on the first call; touch input gets the 50 dp target and
        // precise pointers the 5 dp one.
        if (TOUCH_FINGER_HEIGHT == 0 || MOUSE_FINGER_HEIGHT == 0)
        {
            TOUCH_FINGER_HEIGHT = GraphicsFactory.convertDipsToPixels(50);
            MOUSE_FINGER_HEIGHT = GraphicsFactory.convertDipsToPixels(5);
        }
        boolean touchEvent = false;
        if (e instanceof JavaGuiTouchEvent)
        {
            touchEvent = true;
        }
        else if (e instanceof JavaGuiMouseEvent)
        {
            MouseEvent mouseEvent = ((JavaGuiMouseEvent) e).getEvent();
            // JavaFX marks mouse events synthesized from a touch screen, so those count as touch.
            touchEvent = mouseEvent.isSynthesized();
        }
        else if (e instanceof JavaGuiScrollEvent)
        {
            ScrollEvent scrollEvent = ((JavaGuiScrollEvent) e).getEvent();
            // isDirect is true for scroll gestures made directly on a touch screen.
            touchEvent = scrollEvent.isDirect();
        }
        // Any other event type falls through with touchEvent false and gets the mouse height.
        if (touchEvent)
        {
            return TOUCH_FINGER_HEIGHT;
        }
        else
        {
            return MOUSE_FINGER_HEIGHT;
        }
    }

    @Override
    protected Raster _decodeRaster(byte[] bytes)
    {
        BufferedImage bi = null;
        try
        {
            // Returns null when no ImageIO reader recognizes the bytes; getData hands the pixels
            // over as a separate Raster copy.
            bi = ImageIO.read(new ByteArrayInputStream(bytes));
            if (bi == null)
            {
                return null;
            }
            return new JavaGuiRaster(bi.getData());
        }
        catch (IOException e)
        {
            LOG.error(JavaGuiGraphicsFactory.class, "Failed to read InputStream", e);
            return null;
        }
    }

    @Override
    protected boolean _saveBitmap(Bitmap bitmap, String mimeType, File newFile, File originalFile, boolean saveOrientation)
    {
        if (bitmap == null)
        {
            return false;
        }

        // An existing file at the target path is deleted before writing.
        if (newFile.exists())
        {
            newFile.delete();
        }

        try
        {
            // getFormat maps the MIME type to an ImageIO format name. Without an original file the
            // method ends here with true; otherwise metadata is copied from the original, with the
            // new bitmap's width and height passed as strings.
            ImageIO.write((((JavaGuiBitmap) bitmap).getBufferedImage()), getFormat(mimeType), newFile);
            if (originalFile == null)
            {
                return true;
            }

            String originalMimeType = Files.probeContentType(originalFile.toPath());
            // When the original is probed as image/webp, no metadata is copied and false is
            // returned, although the new image has already been written. A null probe result
            // counts as non-WebP.
            if (!"image/webp".equals(originalMimeType))
            {
                MetadataProviderFactory.createImageMetadataProvider(originalFile)
                        .copyMetadata(newFile, String.valueOf(bitmap.getWidth()), String.valueOf(bitmap.getHeight()), saveOrientation);
                return true;
            }
            return false;
        }
        catch (IOException e)
        {
            LOG.error(JavaGuiGraphicsFactory.class, "Unable to save bitmap to " + newFile.getAbsolutePath(), e);
            return false;
        }
    }

    /**
     * Matches by case-insensitive substring, checked in the order PNG, JPEG or JPG, BMP, GIF;
     * anything else, such as image/webp or image/tiff, falls back to JPEG.
     */
    private String getFormat(String mimeType)
    {
        if (mimeType.toUpperCase(Locale.CANADA).contains("PNG"))
        {
            return "PNG";
        }
        else if (mimeType.toUpperCase(Locale.CANADA).contains("JPEG") ||
                mimeType.toUpperCase(Locale.CANADA).contains("JPG"))
        {
            return "JPEG";
        }
        else if (mimeType.toUpperCase(Locale.CANADA).contains("BMP"))
        {
            return "BMP";
        }
        else if (mimeType.toUpperCase(Locale.CANADA).contains("GIF"))
        {
            return "GIF";
        }
        return "JPEG";
    }

    /**
     * Builds an AffineTransform for the given EXIF orientation. Orientations 0, 1 and unknown
     * values keep the identity and only copy the image, and for 5 to 8 the output buffer swaps
     * width and height. For orientation 6 on a 200 by 100 image, translate(100, 0) after a 90
     * degree rotation sends (x, y) to (100 - y, x). So (0, 0) lands at (100, 0) and (200, 100) at
     * (0, 200), filling a 100 by 200 buffer.
     */
    @Override
    public Bitmap _rotateExif(Bitmap bitmap, int orientation)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int imageWidth = width;
        int imageHeight = height;

        BufferedImage originalImage = ((JavaGuiBitmap) bitmap).getBufferedImage();

        AffineTransform affineTransform = new AffineTransform();
        switch (orientation)
        {
            //exif representation
            // 0th Row      0th Column
            // 1 top        left side           -- Normal
            // 2 top        right side          -- Flip Horizontal
            // 3 bottom     right side          -- Flip Horizontal & Vertical
            // 4 bottom     left side           -- Flip Vertical
            // 5 left side  top                 -- Rotate 90 Clockwise & Flip			(Also, Flip Horizontal & Rotate -90)
            // 6 right side top                 -- Rotate 90 Clockwise
            // 7 right side bottom              -- Rotate 90 Clockwise & Flip Vertical 	(Also, Flip Horizontal & Rotate 90)
            // 8 left side  bottom              -- Rotate -90 CCW or (rotate 90 CW 3 times) or (rotate 270)

            // buffered image
            // rotate / translate / scale

            case 0: //do nothing
            case 1: //do nothing
                break;
            case 2: //Instead of flipping, I'm scaling by -1 and translating the exact width
                affineTransform.scale(-1.0, 1.0);
                affineTransform.translate(-width, 0);
                imageWidth = width;
                imageHeight = height;
                break;
            case 3:
                affineTransform.translate(width, height);
                affineTransform.rotate(Math.PI);
                imageWidth = width;
                imageHeight = height;
                break;
            case 4:
                affineTransform.scale(1.0, -1.0);
                affineTransform.translate(0, -height);
                imageWidth = width;
                imageHeight = height;
                break;
            case 5:
                affineTransform.rotate(-Math.PI / 2);
                affineTransform.scale(-1.0, 1.0);
                imageWidth = height;
                imageHeight = width;
                break;
            case 6:
                affineTransform.translate(height, 0);
                affineTransform.rotate(Math.PI / 2);
                imageWidth = height;
                imageHeight = width;
                break;
            case 7:
                affineTransform.scale(-1.0, 1.0);
                affineTransform.translate(-height, 0);
                affineTransform.translate(0, width);
                affineTransform.rotate(3 * Math.PI / 2);
                imageWidth = height;
                imageHeight = width;
                break;
            case 8:
                affineTransform.translate(0, width);
                affineTransform.rotate(3 * Math.PI / 2);
                imageWidth = height;
                imageHeight = width;
                break;
            default:
                break;
        }

        // The bilinear op draws into a buffer of the swapped or unchanged size, using ARGB when
        // the source type is TYPE_CUSTOM.
        AffineTransformOp affineTransformOp = new AffineTransformOp(affineTransform, AffineTransformOp.TYPE_BILINEAR);
        int type = originalImage.getType();
        if (type == BufferedImage.TYPE_CUSTOM)
        {
            type = BufferedImage.TYPE_INT_ARGB;
        }
        BufferedImage destinationImage = new BufferedImage(imageWidth, imageHeight, type);
        destinationImage = affineTransformOp.filter(originalImage, destinationImage);
        return new JavaGuiBitmap(destinationImage);
    }


    @Override
    protected String _getMimeType(String file)
    {
        try
        {
            // probeContentType returns null when the type cannot be determined; an IOException is
            // logged and also yields null.
            return Files.probeContentType((new File(file)).toPath());
        }
        catch (IOException e)
        {
            LOG.error(JavaGuiGraphicsFactory.class, "Failed to get file MimeType.", e);
        }
        return null;
    }
}
