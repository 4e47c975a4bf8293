/*
 * Desktop Bitmap backed by either a JavaFX Image or an AWT BufferedImage, converting between the
 * two through SwingFXUtils on demand. Pixel work such as erasing, clearing, warping, setPixels and
 * encoding runs on the BufferedImage, which getOrCreateBufferedImage creates lazily as a
 * translucent screen-compatible image. eraseColor and the warp write their result back into image
 * when one is set. getInnerImage hands JavaFX a view, refilling one WritableImage when sizes
 * match, and getTexture builds a cached libGDX Texture by round-tripping through PNG bytes.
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
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PerspectiveTransform;
import javax.media.jai.WarpPerspective;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class JavaGuiBitmap implements Bitmap {

	private static final Logger LOG = LoggerFactory.getLogger();
	/**
	 * JavaFX source image; when set it takes precedence over bufferedImage in getInnerImage,
	 * getWidth and getHeight.
	 */
	private Image image;
	private BufferedImage bufferedImage;
	/**
	 * Conversion target kept by getInnerImage so repeated calls can refill one WritableImage
	 * instead of allocating another.
	 */
	private WritableImage writableImage;

	/**
	 * Explicit size, set only by the two size constructors; when null, getWidth and getHeight fall
	 * back to the backing image and imageSuitableForReuse always declines.
	 */
	private Integer width;
	private Integer height;
	/**
	 * Built once and then returned as is; later pixel changes are not copied into it.
	 */
	private Texture texture;
    
	/**
	 * Allocates no pixels; the first call that needs them creates a blank translucent image
	 * through getOrCreateBufferedImage.
	 */
	public JavaGuiBitmap(int width, int height) {
		this.width = width;
		this.height = height;
    }
    
    /**
     * type is a BufferedImage type constant such as BufferedImage.TYPE_INT_ARGB.
     */
    public JavaGuiBitmap(int width, int height, int type) {
		this.width = width;
		this.height = height;
		this.bufferedImage = new BufferedImage(width, height, type);
    }
    
    public JavaGuiBitmap(Image image) {
		this.image = image;
	}	

	public JavaGuiBitmap(BufferedImage bufferedImage) {
		this.bufferedImage = bufferedImage;
	}	
    
    /**
     * Returns image as is when set; otherwise it converts the BufferedImage, creating it if
     * absent, and refills writableImage when that matches the width and height fields, or
     * allocates a new one.
     */
    public Image getInnerImage() {
    	if (image != null) {
    		return image;
    	}
		BufferedImage bImg = getOrCreateBufferedImage();	
		if (bImg != null) {	
			if (imageSuitableForReuse(writableImage)) {
				writableImage = SwingFXUtils.toFXImage(bImg, writableImage);
			} else {
				writableImage = SwingFXUtils.toFXImage(bImg, null);
			}
			return writableImage;
		} 
    	return null;
    }
    
    public void clearBufferedImage() {
        this.bufferedImage = null;
    }
	
    /**
     * For a bitmap with only an FX image, each call returns a fresh conversion that is not stored,
     * so edits to it reach the bitmap only where the caller writes them back, as eraseColor does;
     * returns null when neither image exists.
     */
    public BufferedImage getBufferedImage() {
    	if (bufferedImage != null) {
    		return bufferedImage;
    	}
    	if (image != null) {
    		return SwingFXUtils.fromFXImage(image, null);
    	} 
    	return null;
    }
    
    /**
     * Checks twice, the second time under the instance lock, so concurrent first calls create one
     * image; when only image is set, the new image is blank at the FX image's size rather than a
     * copy of it.
     */
    public BufferedImage getOrCreateBufferedImage() {
    	if (bufferedImage == null) {
    		synchronized (this) {
    			if (bufferedImage == null) {
    				int width = getWidth();
    				int height = getHeight();	    		
    				GraphicsConfiguration gfx_config = GraphicsEnvironment.
    			    		getLocalGraphicsEnvironment().getDefaultScreenDevice().
    			    			getDefaultConfiguration();
    				this.bufferedImage = gfx_config.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
    			}
			}
		}
		return bufferedImage;
	}

	private boolean imageSuitableForReuse(Image img) {
		if (img == null) {
			return false;
		}
		if (img instanceof WritableImage == false) {
			return false;
		}
		if (width == null || height == null) {
			return false;
		}
		double imgWidth = img.getWidth(); 
		// Image reports its size as double, so the sizes are compared with a 1e-10 tolerance that
		// treats 100.0 and the Integer 100 as equal.
		if (Math.abs(imgWidth - width) > 1e-10) {  
			return false;
		}
		double imgHeight = img.getHeight(); 
		if (Math.abs(imgHeight - height) > 1e-10) {  
			return false;
		}
		return true;
	}

	@Override
	public int getWidth() {
		// Order: the explicit width field, then the FX image width truncated to int, then the
		// BufferedImage width, else 0.
		return width != null ? width : (
				image != null ? (int) image.getWidth() : bufferedImage != null ? bufferedImage.getWidth() : 0);
	}

	@Override
	public int getHeight() {
		return height != null ? height : (
				image != null ? (int) image.getHeight() : bufferedImage != null ? bufferedImage.getHeight() : 0);
	}

	/**
	 * Each call returns a new Graphics2D on the backing image with quality rendering requested.
	 */
	public Graphics2D getGraphics() {
		Graphics2D g = getOrCreateBufferedImage().createGraphics();
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
		return g;
	}

	@Override
	public boolean compress(Format format, int quality, OutputStream picture) {
		BufferedImage bi = getBufferedImage();
		if (bi == null) {
			bi = getOrCreateBufferedImage();
		}
		
		String formatName;
		// The default branch keeps formatName definitely assigned for the compiler; ImageIO.write
		// itself returns false when no writer exists for the format.
		switch(format) {
		case JPEG:
			formatName = "jpeg";
			// JPEG has no alpha channel, so redraw onto an opaque RGB image first
			BufferedImage _bi = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
			_bi.createGraphics().drawImage(bi, 0, 0, null);
			_bi.flush();
			bi = _bi;
			break;
		case PNG:
			formatName = "png";
			break;
		default:
			return false;
		}
		try {
			return ImageIO.write(bi, formatName, picture);
		} catch (IOException e) {
			LOG.error(JavaGuiBitmap.class, "Failed to write image.", e);
		}
		return false;
	}

	void applyTransformationMatrix(Matrix matrix) {
		PerspectiveTransform pt = ((JavaGuiMatrix)matrix).getPerspectiveTransform();
		
		// An identity transform would leave every pixel where it is, so the warp is skipped.
		if (pt.isIdentity()) {
			return;
		}
		
		WarpPerspective wp = new WarpPerspective(pt);
		
		BufferedImage bImg = getBufferedImage();
		if (bImg == null) {
			bImg = getOrCreateBufferedImage();
		}
		
        // The JAI warp operation takes the source image and the WarpPerspective as its parameters
        // and resamples with bilinear interpolation.
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(bImg);
        pb.add(wp);
        pb.add(Interpolation.getInstance(Interpolation.INTERP_BILINEAR));
        
        bImg =  JAI.create("warp", pb).getAsBufferedImage();
        // The result replaces whichever representation the bitmap is built on, so a bitmap with an
        // FX image keeps image as its source.
        if (image != null) {
            image = SwingFXUtils.toFXImage(bImg, null);
        } else {
        	bufferedImage = bImg;
        }
	}

	@Override
	public void eraseColor(int color) {
		BufferedImage bImg = getBufferedImage();
		if (bImg == null) {
			bImg = getOrCreateBufferedImage();
		}
		Graphics2D g = bImg.createGraphics();
		// Unpacks ARGB: for 0x80FF0000, alpha is 128 and red, green and blue are 255, 0 and 0; the
		// three channels go into an AWT Color, which is opaque.
		int alpha = color >>> 24;
		g.setColor(new java.awt.Color((color & 0xff0000) >> 16, (color & 0xff00) >> 8, color & 0xff));
		
		Composite comp = g.getComposite();
		// SRC replaces each pixel, alpha included, instead of blending with the old contents.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
		g.fillRect(0, 0, bImg.getWidth(), bImg.getHeight());
		if (alpha > 0) {
			// Second pass blends the same color at alpha/255, e.g. 128/255, about 0.502.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 255.0F));
			g.fillRect(0, 0, bImg.getWidth(), bImg.getHeight());
		}
		if (comp != null) {
			g.setComposite(comp);
		}		
        if (image != null) {
            image = SwingFXUtils.toFXImage(bImg, null);
        } else {
        	bufferedImage = bImg;
        }
	}

	@Override
	public void recycle() {
	}

	@Override
	public void makeMutable() {
		// Converts only once: afterwards getBufferedImage returns this stored copy, so later edits
		// through it persist.
		if (bufferedImage == null) {
			if (image != null) {
				bufferedImage = SwingFXUtils.fromFXImage(image, null);
			} else {
				getOrCreateBufferedImage();
			}
		}							
	}

	@Override
	public void setPixels(int[] values) {
		// values are packed ARGB in row-major order with a row stride of getWidth(); a 4x3 bitmap
		// needs at least 12 entries, and a shorter array is ignored without error.
		if (values.length < width * height) {
			return;
		}
		getBufferedImage().setRGB(0, 0, getWidth(), getHeight(), values, 0, getWidth());
	}


	@Override
	public float getPixel(int x, int y) {
		float pixel = 0;
		// From the FX image the result is the packed ARGB int; from the BufferedImage it is the
		// band 0 sample only; 0 when neither exists.
		if (image != null && image.getPixelReader() != null) {
			pixel = image.getPixelReader().getArgb(x, y);
		} else if (bufferedImage != null) {
			pixel = (float)bufferedImage.getRaster().getSample(x, y, 0);
		}
		return pixel;
	}
	
	
	@Override
	public Bitmap getHighlightedBitmap() {
		// Produces a color-inverted copy with alpha kept, e.g. 0xFF102030 becomes 0xFFEFDFCF;
		// sources are tried as bufferedImage, then a readable image, then writableImage, and with
		// none the bitmap itself is returned.
		if (bufferedImage != null) {
            BufferedImage bi = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < bufferedImage.getWidth(); x++) {
                for (int y = 0; y < bufferedImage.getHeight(); y++) {
                    bi.setRGB(x, y, invertColor(bufferedImage.getRGB(x, y)));
                }
            }
            return new JavaGuiBitmap(bi);
		} else if ((image != null && image.getPixelReader() != null) ||
				(writableImage != null && writableImage.getPixelReader() != null)) {
			BufferedImage bi = convertImage(image != null && image.getPixelReader() != null ? image : writableImage);
            return new JavaGuiBitmap(bi);
        }
        return this;
	}

	/**
	 * Copies the FX image pixel by pixel into an ARGB BufferedImage, inverting each color on the
	 * way.
	 */
	private BufferedImage convertImage(Image image) { 
		PixelReader pr = image.getPixelReader();
        BufferedImage bi = new BufferedImage((int)image.getWidth(), (int)image.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                bi.setRGB(x, y, invertColor(pr.getArgb(x, y)));
            }
        }
		return bi;
	}

	/**
	 * Subtracts red, green and blue each from 255 and keeps the alpha byte.
	 */
	private int invertColor(int color) {
		return Color.argb(Color.alpha(color), 255 - Color.red(color), 255 - Color.green(color),
                255 - Color.blue(color));
	}

	@Override
	public Texture getTexture() {
			// Returns the cached texture once built; stays null when no backing image exists.
			if (texture != null) {
				return texture;
			}
			if (bufferedImage != null) {
				texture = getTexture(bufferedImage);
			} else if (image != null) {
				texture = getTexture(SwingFXUtils.fromFXImage(image, null));
			} 
	        return texture;
	}
	
	/**
	 * Encodes to PNG in memory and lets the libGDX Pixmap decode those bytes, so the Texture gets
	 * a decoded copy; on an IOException it logs and returns null.
	 */
	public Texture getTexture(BufferedImage bufferedImage) {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			
			ImageIO.write(bufferedImage,"PNG", baos);

			baos.flush();
			byte[] bytes = baos.toByteArray();
			baos.close();
			
			Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);

			Texture texture = new Texture(pixmap);
		
			return texture;

		} catch (IOException e) {
			LOG.error(JavaGuiBitmap.class, e.getMessage(), e);
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					LOG.error(JavaGuiBitmap.class, e.getMessage(), e);
				}
			}
		}
	
		LOG.error(JavaGuiBitmap.class, "Unable to convert image to texture");
		return null;
	}

	@Override
	public void clear() {
		// Makes every pixel fully transparent by clearing with a zero-alpha background; a bitmap
		// with only an FX image is left unchanged.
		if (bufferedImage != null) {
			Graphics2D graphics = (Graphics2D) bufferedImage.getGraphics();
			graphics.setBackground(new java.awt.Color(255, 255, 255, 0));
			graphics.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		}
	}
}
