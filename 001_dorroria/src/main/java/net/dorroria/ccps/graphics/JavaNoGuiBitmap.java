/*
 * Wraps a `BufferedImage` that may not exist until it is first needed. The size can come from the
 * constructor or from the image itself. `getGraphics`, `compress`, `applyTransformationMatrix`,
 * `eraseColor` and `makeMutable` create a translucent, screen-compatible image on demand through
 * `getOrCreateBufferedImage`. The pixel, highlight, texture and clear methods act only on an image
 * that already exists. Images can be encoded as JPEG or PNG to a stream, or turned into a libGDX
 * texture through an in-memory PNG.
 */
package net.dorroria.ccps.graphics;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PerspectiveTransform;
import javax.media.jai.WarpPerspective;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class JavaNoGuiBitmap implements Bitmap {
    
    private static final Logger LOG = LoggerFactory.getLogger();
    
    private BufferedImage bufferedImage;
    /**
     * Boxed so that null means "use the image's size". Only the two size constructors set `width`
     * and `height`, and no method changes them afterwards.
     */
    private Integer width;
    private Integer height;
    
    public JavaNoGuiBitmap(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    public JavaNoGuiBitmap(int width, int height, int type) {
        this.width = width;
        this.height = height;
        bufferedImage = new BufferedImage(width, height, type);
    }

    public JavaNoGuiBitmap(BufferedImage bufferedImage) {
        this.bufferedImage = bufferedImage;
    }

    public void clearBufferedImage() {
        bufferedImage = null;
    }
    
    public BufferedImage getBufferedImage() {
        return bufferedImage;
    }

    /**
     * Double-checked creation: only the first caller that finds no image builds one inside the
     * lock. The image gets the current `getWidth()`/`getHeight()`, so a bitmap with neither a size
     * nor an image gets a 0 x 0 request.
     */
    public BufferedImage getOrCreateBufferedImage() {
        if (bufferedImage == null) {
            synchronized (this) {
                if (bufferedImage == null) {
                    int width = getWidth();
                    int height = getHeight();
                    GraphicsConfiguration gfxConfig = GraphicsEnvironment.getLocalGraphicsEnvironment().
                             getDefaultScreenDevice().getDefaultConfiguration();
                    bufferedImage = gfxConfig.createCompatibleImage(width, height, BufferedImage.TRANSLUCENT);
                }
            }
        }
        
        return bufferedImage;
    }
    
    @Override
    public int getWidth() {
        // An explicit width wins, then the image's width, then 0. A bitmap built from a
        // `BufferedImage` therefore reports that image's width.
        return (width != null ? width : (bufferedImage != null ? bufferedImage.getWidth() : 0));
    }

    @Override
    public int getHeight() {
        return (height != null ? height : (bufferedImage != null ? bufferedImage.getHeight() : 0));
    }

    public Graphics2D getGraphics() {
        Graphics2D g = getOrCreateBufferedImage().createGraphics();
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        return g;
    }

    @Override
    public boolean compress(Bitmap.Format format, int quality, OutputStream out) {
        String formatName;
        BufferedImage bi = getBufferedImage();
        if (bi == null) {
            bi = getOrCreateBufferedImage();
        }
        
        switch (format) {
            case JPEG:
                formatName = "jpeg";
                // Draws the source onto a new opaque RGB image, so its alpha is dropped. Pixels
                // that were fully transparent stay at the new image's initial value of 0, which is
                // black.
                BufferedImage rgbImage = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
                rgbImage.createGraphics().drawImage(bi, 0, 0, null);
                rgbImage.flush();
                bi = rgbImage;
                break;
            case PNG: 
                formatName = "png"; 
                break;
            default: 
                return false;
        }

        try {
            // Returns `ImageIO`'s own result, which is false when no writer handles the format. An
            // `IOException` is logged and also gives false.
            return javax.imageio.ImageIO.write(bi, formatName, out);
        } catch (IOException ex) {
            LOG.error(JavaNoGuiBitmap.class, "Failed to write image.", ex);
            return false;
        }
    }

    void applyTransformationMatrix(Matrix matrix) {
        PerspectiveTransform transform = ((JavaGuiMatrix)matrix).getPerspectiveTransform();
        
        // An identity matrix leaves the image untouched and creates none.
        if (transform.isIdentity()) {
            return;
        }
        
        WarpPerspective warp = new WarpPerspective(transform);
        
        BufferedImage bImg = getBufferedImage();
        if (bImg == null) {
            bImg = getOrCreateBufferedImage();
        }

        ParameterBlock pb = new ParameterBlock();
        pb.addSource(bImg);
        pb.add(warp);
        pb.add(Interpolation.getInstance(Interpolation.INTERP_BILINEAR));
        // JAI warps the image with bilinear interpolation into a new image, which replaces the
        // field. The `width`/`height` fields are not updated, so a bitmap that had an explicit
        // size keeps reporting it.
        bImg = (BufferedImage)JAI.create("warp", pb).getAsBufferedImage();
    
        bufferedImage = bImg;
    }
    
    @Override
    public void eraseColor(int color) {
        BufferedImage bImg = getBufferedImage();
        if (bImg == null) {
            bImg = getOrCreateBufferedImage();
        }
        
        Graphics2D g = bImg.createGraphics();

        // Unsigned shift gives the alpha in the range 0..255. For example, 0x80FF0000 gives alpha
        // 128 and colour (255, 0, 0).
        int alpha = color >>> 24;
        g.setColor(new java.awt.Color((color & 0xff0000) >> 16, (color & 0xff00) >> 8, color & 0xff));
        Composite comp = g.getComposite();
        // The CLEAR pass first makes every pixel fully transparent. The second fill then paints
        // the colour at alpha / 255 (128 gives about 0.502), so the result does not blend with old
        // content. An alpha of 0 leaves the image cleared.
        g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.CLEAR));
        g.fillRect(0, 0, bImg.getWidth(), bImg.getHeight());
        if (alpha > 0) {
            g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, (float) alpha / 255F));
            g.fillRect(0, 0, bImg.getWidth(), bImg.getHeight());
        }
        if (comp != null) {
            g.setComposite(comp);
        }
        bufferedImage = bImg;
    }

    @Override
    public void recycle() {
        // noop
    }

    @Override
    public void makeMutable() {
        if (bufferedImage == null) {
            getOrCreateBufferedImage();
        }
    }

    @Override
    public void setPixels(int[] values) {
        // Arrays shorter than `width * height` are ignored without error. The values are written
        // as ARGB ints, one row of `getWidth()` per scanline.
        if (values.length < width * height) {
            return;
        }

        getBufferedImage().setRGB(0, 0, getWidth(), getHeight(), values, 0, getWidth());
    }

    @Override
    public float getPixel(int x, int y) {
        float pixel = 0;
        if (bufferedImage != null) {
            // Returns band 0 of the pixel at (x, y) as a float, or 0 when no image exists yet.
            pixel = bufferedImage.getRaster().getSample(x, y, 0);
        }
        return pixel;
    }

    @Override
    public Bitmap getHighlightedBitmap() {
        // copy of the image with every pixel's color inverted, alpha kept
        if (bufferedImage != null) {
            BufferedImage bi = new BufferedImage(bufferedImage.getWidth(),
                        bufferedImage.getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < bufferedImage.getWidth(); x++) {
                for (int y = 0; y < bufferedImage.getHeight(); y++) {
                    bi.setRGB(x, y, invertColor(bufferedImage.getRGB(x, y)));
                }
            }
            return new JavaNoGuiBitmap(bi);
        }
        return this;    
    }

    private int invertColor(int color) {
        return Color.argb(
                Color.alpha(color),
                255 - Color.red(color), 
                255 - Color.green(color),
                255 - Color.blue(color));
    }
    
    @Override
    public Texture getTexture() {
        if (bufferedImage != null) {
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                // Encodes the image as PNG in memory, and libGDX's `Pixmap` decodes those bytes
                // before the `Texture` is built. An `IOException` is logged, and the method then
                // falls through to the error log and returns null.
                ImageIO.write(bufferedImage, "PNG", baos);
                baos.flush();
                byte[] bytes = baos.toByteArray();
                baos.close();

                Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);
                Texture texture = new Texture(pixmap);
                return texture;
            } catch (IOException ex) {
                LOG.error(JavaNoGuiBitmap.class, ex.getMessage(), ex);
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException ex) {
                        LOG.error(JavaNoGuiBitmap.class, ex.getMessage(), ex);
                    }
                }
            }
            LOG.error(JavaNoGuiBitmap.class, "Unable to convert image to texture");
        }

        return null;
    }

    @Override
    public void clear() {
        if (bufferedImage != null) {
            Graphics2D graphics = (Graphics2D) bufferedImage.getGraphics();
            // The background is white with alpha 0, and it is used to clear the whole image.
            // Nothing happens when no image exists.
            graphics.setBackground(new java.awt.Color(255, 255, 255, 0));
            graphics.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
        }
    }
    
}
