/*
 * Keeps decoded images in three size tiers under a string key and serves the version that best
 * fits a requested pixel area. addCachedImage files an image by its own area: at least 250×250
 * goes to the big tier, at least 80×80 to the medium tier, and anything smaller to the small tier.
 * It can also store scaled-down copies in the lower tiers. getCachedImage searches from the
 * smallest suitable tier upward; when only a larger version exists, it shrinks it through
 * scaleDown and stores the result so later lookups hit the smaller tier. CachedImage carries the
 * bitmap, its header values and a flag marking scaled copies, and it serializes the bitmap as PNG
 * bytes.
 */
package net.dorroria.ccps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import net.dorroria.ccps.cache.Cache;
import net.dorroria.ccps.cache.MemoryCache;
import net.dorroria.ccps.cache.PersistentSerializableObjectCache;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.http.BitmapDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class ImageCacher {
    private static final Logger LOG = LoggerFactory.getLogger();
    private static ImageCacher imageCacher;

    private Cache<CachedImage> smallImageCache;
    private Cache<CachedImage> mediumImageCache;
    private Cache<CachedImage> bigImageCache;
    
    /**
     * Tier boundaries as pixel areas; getCachedImage and scaleDown write the same products out
     * inline.
     */
    private static final int MEDIUM_IMG_SIZE = 80 * 80;
    private static final int BIG_IMG_SIZE = 250 * 250;

    /**
     * The small and medium tiers each put a memory cache in front of a persistent cache attached
     * as its sub-cache, while the big tier is a persistent cache alone.
     */
    private ImageCacher() {
        Cache<CachedImage> persistentCache;
        
        persistentCache = new PersistentSerializableObjectCache<CachedImage>(
                "SmallImageCacher", 4000, 10, CachedImage.class);
        smallImageCache = new MemoryCache<CachedImage>(300, 20);
        smallImageCache.setSubCache(persistentCache);
        
        persistentCache = new PersistentSerializableObjectCache<CachedImage>(
                "MediumImageCacher", 400, 10, CachedImage.class);
        mediumImageCache = new MemoryCache<CachedImage>(50, 20);
        mediumImageCache.setSubCache(persistentCache);
        
        bigImageCache = new PersistentSerializableObjectCache<CachedImage>(
                "BigImageCacher", 250, 10, CachedImage.class);
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards, so all callers
     * share the three tiers.
     */
    public static ImageCacher getInstance() {
        if (imageCacher == null) {
            imageCacher = new ImageCacher();
        }
        return imageCacher;
    }

    /**
     * A non-null pixels picks the wanted tier: below 6400 is small, below 62500 is medium, and
     * anything else is big. A missing smaller version is made from the next larger one and cached.
     * A null pixels returns the smallest version found, without scaling. Returns null when no tier
     * holds the key.
     */
    public CachedImage getCachedImage(String key, Integer pixels) {
        if (pixels != null) {
            CachedImage smallImage = smallImageCache.get(key);
            // The small copy only answers requests below 80×80; for larger requests it is kept in
            // smallImage for the fallback further down.
            if (pixels < 80 * 80 && smallImage != null) {
                // Return a small version of the image
                return smallImage;
            }

            CachedImage mediumImage = mediumImageCache.get(key);
            // A medium copy answers requests below 250×250; for requests below 80×80 it is first
            // scaled to fill the missing small tier.
            if (pixels < 250 * 250 && mediumImage != null) {
                if (pixels < 80 * 80) {
                    // Scale down to small size and update cache
                    smallImage = scaleDown(mediumImage, 80 * 80);
                    smallImageCache.put(key, smallImage);
                    return smallImage;
                } else {
                    // Return a medium version of the image
                    return mediumImage;
                }
            }

            // A big copy can answer any request; for smaller requests it is reduced in steps,
            // medium first and then small from that medium, so both lower tiers get filled.
            CachedImage bigImage = bigImageCache.get(key);
            if (bigImage != null) {
                if (pixels < 250 * 250) {
                    // Scale down to medium size and update cache
                    mediumImage = scaleDown(bigImage, 250 * 250);
                    mediumImageCache.put(key, mediumImage);

                    if (pixels < 80 * 80) {
                        // Scale down to small size and update cache
                        smallImage = scaleDown(mediumImage, 80 * 80);
                        smallImageCache.put(key, smallImage);
                        return smallImage;
                    } else {
                        // Return a medium version of the image
                        return mediumImage;
                    }
                } else {
                    // Return a big version of the image
                    return bigImage;
                }
            }

            // Fallback when no big copy exists. A medium copy reaching this point means the
            // request was at least 250×250, so it is returned only if it was stored as an original
            // rather than made by scaleDown. The small copy is treated the same way for requests
            // of at least 80×80.
            if (mediumImage != null && !mediumImage.isScaled()) {
                return mediumImage;
            }

            if (smallImage != null && !smallImage.isScaled()) {
                return smallImage;
            }
        } else {
            // looking for the smallest version
            CachedImage smallImage = smallImageCache.get(key);
            if (smallImage != null) {
                return smallImage;
            }

            CachedImage mediumImage = mediumImageCache.get(key);
            if (mediumImage != null) {
                return mediumImage;
            }

            CachedImage bigImage = bigImageCache.get(key);
            if (bigImage != null) {
                return bigImage;
            }
        }

        return null;
    }

    /**
     * Ignores a null image or one without a bitmap. Example: a 500×500 image (250000 pixels) goes
     * to the big tier. Its copy scaled against 62500 goes to medium: 500/250=2, divisor 4, giving
     * 125×125. Its copy scaled against 6400 goes to small: 500/80=6.25, ceiling 7, highest bit 4,
     * doubled to 8, giving 62×62.
     */
    public void addCachedImage(String key, CachedImage imageToCache,
            boolean cacheAtMultipleScales) {
        if (imageToCache != null && imageToCache.getBitmap() != null) {
            int pixels = imageToCache.getBitmap().getWidth() * imageToCache.getBitmap().getHeight();

            if (pixels >= BIG_IMG_SIZE) {
                bigImageCache.put(key, imageToCache);
                
                if (cacheAtMultipleScales) {
                    // Put scaled down versions into the smaller caches
                    mediumImageCache.put(key,
                            scaleDown(imageToCache, BIG_IMG_SIZE));
                    smallImageCache.put(key,
                            scaleDown(imageToCache, MEDIUM_IMG_SIZE));
                }
            } else if (pixels >= MEDIUM_IMG_SIZE) {
                mediumImageCache.put(key, imageToCache);

                if (cacheAtMultipleScales) {
                    // Put scaled down version into small cache
                    smallImageCache.put(key,
                            scaleDown(imageToCache, MEDIUM_IMG_SIZE));
                }
            } else {
                // Images below 80×80 are stored as given, with no smaller tier left to fill.
                smallImageCache.put(key, imageToCache);
            }
        }
    }

    /**
     * Returns a copy shrunk by a power-of-two divisor, marked as scaled and keeping the source's
     * header values. The divisor is the ceiling of sqrt(pixels)/sqrt(limit), cut to its highest
     * one bit and then doubled, so an image already within the limit is still halved. Example:
     * 250×250 against 6400 gives 3.125, ceiling 4, doubled to 8, so 31×31. A zero-area bitmap
     * makes the divisor 0, and the integer division throws.
     */
    private CachedImage scaleDown(CachedImage bigImage, int imageSizeLimit) {
        Bitmap smallBitmap = null;
        Bitmap bigBitmap = bigImage.getBitmap();
        if (bigBitmap != null) {
            int pixels = bigBitmap.getWidth() * bigBitmap.getHeight();
            int scale = (int) Math.round(Math.ceil(Math.sqrt(pixels)
                    / Math.sqrt(imageSizeLimit)));
            scale = Integer.highestOneBit(scale) << 1;
            
            smallBitmap = GraphicsFactory.createScaledBitmap(bigBitmap,
                    bigBitmap.getWidth() / scale,
                    bigBitmap.getHeight() / scale, false);
        }

        return new CachedImage(smallBitmap, bigImage.getHeaderValues(), true);
    }

    /**
     * Writes the header and then walks each tier with IMAGE_CACHE_LOGGER at warn level.
     */
    public void logCache(String header) {
        LOG.warn(ImageCacher.class, header);

        LOG.warn(ImageCacher.class, "--- Small image cache");
        smallImageCache.visit(IMAGE_CACHE_LOGGER);

        LOG.warn(ImageCacher.class, "--- Medium image cache");
        mediumImageCache.visit(IMAGE_CACHE_LOGGER);

        LOG.warn(ImageCacher.class, "--- Big image cache");
        bigImageCache.visit(IMAGE_CACHE_LOGGER);
    }
    
    /**
     * Every entry is visited, but only those whose key contains the given substring are printed.
     */
    private static final Cache.Visitor<CachedImage> IMAGE_CACHE_LOGGER = new Cache.Visitor<CachedImage>() {
        public void visitEntry(String key, CachedImage value) {
            if (key.contains("Education_school"))
                LOG.warn(ImageCacher.class, key + " -> " + value);
        }
    };

    /**
     * The scaled flag lets getCachedImage's fallback tell copies made by scaleDown from originally
     * stored images.
     */
    public static class CachedImage implements Serializable {
        /**
         * Changing this value makes CachedImage data serialized earlier unreadable by Java
         * serialization.
         */
        private static final long serialVersionUID = -1030115958728079404L;

        private Bitmap bitmap;
        private HashMap<String, String> headerValues;
        private boolean scaled;

        protected CachedImage() {
            // default constructor for use when serializing
        }

        public CachedImage(Bitmap bitmap,
                HashMap<String, String> headerValues, boolean scaled) {
            super();
            this.bitmap = bitmap;
            this.headerValues = headerValues;
            this.scaled = scaled;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public HashMap<String, String> getHeaderValues() {
            return headerValues;
        }

        public boolean isScaled() {
            return scaled;
        }

        
        /**
         * Reads in the same order writeObject wrote: the default fields first, then the PNG byte
         * array, which is decoded back into the bitmap.
         */
        private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
            ois.defaultReadObject();
            
            byte[] bytes = (byte[]) ois.readObject();
            bitmap = BitmapDownloader.decodeBytes(bytes);
        }

        /**
         * After the default fields, appends the bitmap encoded as PNG (quality 100) as one byte
         * array; readObject expects exactly this extra object.
         */
        private void writeObject(ObjectOutputStream oos) throws IOException {
            oos.defaultWriteObject();
            
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.Format.PNG, 100, os);
            oos.writeObject(os.toByteArray());            
            os.close();
        }

        public String toString() {
            return "Image: w=" + bitmap.getWidth() + " h=" + bitmap.getHeight() + (scaled ? " (scaled)" : "");
        }
    }
}
