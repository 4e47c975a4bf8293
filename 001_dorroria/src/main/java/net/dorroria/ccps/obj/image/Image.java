/*
 * Turns an image description into a Bitmap sized for display; the source is a packaged resource,
 * raw bytes, a local file, an external URL, a highlight bitmap, or a swatch drawn from color,
 * border and text settings. Every getBitmap overload funnels into getBitmap(callback, options,
 * feature), which picks one source branch, applies explicit size, dips-to-pixels conversion and
 * scale factor, consults the resource cache or the shared ImageCacher, and clamps the result to
 * the min/max bounds. External URLs are fetched on a shared background executor: the call returns
 * null and the bitmap arrives through BitmapCallback. Concurrent requests for the same templated
 * URL share one download through a static callback map. getBitmapWithFeature and getFeatureBitmap
 * wrap this asynchronous path in a blocking wait, and static helpers cover URL templating,
 * aspect-preserving resize and crop-to-screen.
 */
package net.dorroria.ccps.obj.image;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.CCPSThreadPoolExecutor;
import net.dorroria.ccps.ImageCacher;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.cache.Cache;
import net.dorroria.ccps.cache.MemorySerializableObjectCache;
import net.dorroria.ccps.cache.NullCache;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Matrix;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.RectF;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.LocalPath;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.panel.map.geometry.GeoRectifier;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FontSizeUtil;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.DeviceCapabilities;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Configured through constructors and script-callable setters before any bitmap is requested;
 * bitmaps are built on demand, and only highlightedBitmap and the optional cachedBitmap are held
 * between calls.
 */
public class Image implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();
    /**
     * Passed to decodeFile as the dimension limit when a local file is loaded; the other sources
     * do not use it.
     */
    private static final float MAX_IMAGE_DIMENSION = 2048;

    /**
     * Requested display size, where null means the source decides. The resource and download paths
     * treat these values as dips and convert them with convertDipsToPixels before scaling, while
     * the byte and swatch paths use them as raw pixels.
     */
    private Integer width;
    private Integer height;

    /**
     * Bounds applied by ensureMaxMinWidthAndHeight. A value of zero or below means unbounded, and
     * a positive value is in dips and is converted to pixels when applied.
     */
    private int maxWidth = -1;
    private int maxHeight = -1;
    private int minWidth = -1;
    private int minHeight = -1;

    /**
     * Stored in pixels; setHotSpot writes them from the download thread when the retriever's
     * header map holds a hotspot value.
     */
    private Integer hotSpotX;
    private Integer hotSpotY;
    private Geometry geometry;

    public Resource getResource() {
        return resource;
    }

    /**
     * True only when no packaged resource is set but an external URL is, so an Image built from
     * bytes, a path or a color returns false.
     */
    public boolean isExternalResource() {
        return resource == null && externalUrl != null;
    }

    private Resource resource;
    private ExternalUrl externalUrl;
    private LocalPath localPath;
    /**
     * Encoded image bytes. They are decoded in the constructor to learn the natural size, and
     * decoded again on every getBitmap call.
     */
    private byte[] image;
    /**
     * Swatch styling strings. getBitmap resolves them as possible scripts against options.self,
     * except textColor and the byte path's backgroundColor, which are parsed directly. When any of
     * background, border or text color is set, an Image without resource or bytes draws a swatch
     * instead of loading its path or URL.
     */
    private String backgroundColor;
    private String backgroundOpacity;
    private String borderColor;
    private String borderOpacity;
    private String borderSize;
    private String textColor;
    private boolean textBold;
    private boolean textItalic;
    private boolean textUnderline;

    public Image(byte[] image) {
        this(image, null, null);
    }

    public Image(Resource resource) {
        this(resource, null, null);
    }

    /**
     * With cacheInImage, the resource branch keeps the first bitmap it loads in this instance and
     * returns that bitmap on later calls, whatever options those calls pass.
     */
    public Image(Resource resource, boolean cacheInImage) {
        this(resource, null, null);
        this.cacheInImage = cacheInImage;
    }

    /**
     * getBitmap reads options.autoScale, not this instance field, when it decides whether the
     * platform may autoscale.
     */
    public Image(Resource resource, boolean cacheInImage, boolean autoScale) {
        this(resource, null, null);
        this.cacheInImage = cacheInImage;
        this.autoScale = autoScale;
    }

    public Image(ExternalUrl externalUrl) {
        this(externalUrl, null, null);
    }

    /**
     * The instance autoRotate flag only adds an autoRotate request header to downloads; EXIF
     * rotation of local files follows options.autorotate instead.
     */
    public Image(ExternalUrl externalUrl, boolean autoRotate) {
        this(externalUrl, autoRotate, false);
    }

    public Image(ExternalUrl externalUrl, boolean autoRotate, boolean autoScale) {
        this(externalUrl, null, null);
        this.autoRotate = autoRotate;
        this.autoScale = autoScale;
    }

    public Image(LocalPath localPath) {
        this(localPath, null, null);
    }

    public Image(String backgroundColor) {
        this(backgroundColor, null, null);
    }

    /**
     * When width or height is null, the decoded icon's own size is used, so both dimensions are
     * set for the padded backdrop drawn in getBitmap; for example, a 24x24 icon with null sizes
     * yields width 24 and height 24.
     */
    public Image(byte[] image, Integer width, Integer height) {
        Bitmap icon = GraphicsFactory.decodeBytes(image);
        this.image = image;
        this.width = width == null ? icon.getWidth() : width;
        this.height = height == null ? icon.getHeight() : height;
    }

    public Image(Resource resource, Integer width, Integer height) {
        this.resource = resource;
        this.width = width;
        this.height = height;
    }

    public Image(ExternalUrl externalUrl, Integer width, Integer height) {
        this.externalUrl = externalUrl;
        this.width = width;
        this.height = height;
    }

    public Image(LocalPath localPath, Integer width, Integer height) {
        this.localPath = localPath;
        this.width = width;
        this.height = height;
    }

    /**
     * Script entry point for a solid swatch; the color string may be a script, and it is resolved
     * only when the bitmap is drawn.
     */
    @ScriptCallable
    public static Image createImageWithColor(String color, Integer width, Integer height) {
        return new Image(color, width, height);
    }

    public Image(String backgroundColor, Integer width, Integer height) {
        this.backgroundColor = backgroundColor;
        this.width = width;
        this.height = height;
    }

    public Image(Integer width, Integer height) {
        this.width = width;
        this.height = height;
    }

    public boolean isAutoScale() {
        return autoScale;
    }

    /**
     * Private, so highlight images come only from createHighlightedImage; getBitmap returns this
     * bitmap directly for such an Image, rescaled only when a scale factor is given.
     */
    private Image(Bitmap highlightedBitmap) {
        this.highlightedBitmap = highlightedBitmap;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    public static Image createHighlightedImage(Bitmap highlighted) {
        return new Image(highlighted);
    }

    public Integer getWidth() {
        return width;
    }

    @ScriptCallable
    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    @ScriptCallable
    public void setHeight(Integer height) {
        this.height = height;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    @ScriptCallable
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMinWidth() {
        return minWidth;
    }

    @ScriptCallable
    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    @ScriptCallable
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public int getMinHeight() {
        return minHeight;
    }

    @ScriptCallable
    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public Integer getHotSpotX() {
        return hotSpotX;
    }

    public Integer getHotSpotY() {
        return hotSpotY;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setHotSpotX(Integer hotSpotX) {
        this.hotSpotX = hotSpotX;
    }

    public void setHotSpotY(Integer hotSpotY) {
        this.hotSpotY = hotSpotY;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public String getBorderSize() {
        return borderSize;
    }

    public void setBorderSize(String borderSize) {
        this.borderSize = borderSize;
    }

    public String getBackgroundOpacity() {
        return backgroundOpacity;
    }

    public void setBackgroundOpacity(String backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
    }

    public String getBorderOpacity() {
        return borderOpacity;
    }

    public void setBorderOpacity(String borderOpacity) {
        this.borderOpacity = borderOpacity;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public boolean isTextBold() {
        return textBold;
    }

    public void setTextBold(boolean textBold) {
        this.textBold = textBold;
    }

    public boolean isTextItalic() {
        return textItalic;
    }

    public void setTextItalic(boolean textItalic) {
        this.textItalic = textItalic;
    }

    public boolean isTextUnderline() {
        return textUnderline;
    }

    public void setTextUnderline(boolean textUnderline) {
        this.textUnderline = textUnderline;
    }

    /**
     * Returns the raw URL value; script resolution and ${param} substitution happen only inside
     * getBitmap.
     */
    @ScriptCallable
    public String getExternalUrl() {
        return externalUrl != null ? externalUrl.getValue() : null;
    }

    private Integer minLodPixels;

    public Integer getMinLodPixels() {
        return minLodPixels;
    }

    public void setMinLodPixels(Integer minLodPixels) {
        this.minLodPixels = minLodPixels;
    }

    public Integer getMaxLodPixels() {
        return maxLodPixels;
    }

    public void setMaxLodPixels(Integer maxLodPixels) {
        this.maxLodPixels = maxLodPixels;
    }

    private Integer maxLodPixels;

    /**
     * Retrieve the bitmap of the image, waiting for it if it is loaded on a different thread
     *
     * @param style   - the style to be applied
     * @param feature - The feature containing the style (this is for client-side style evaluation, null should
     *                be supplied otherwise
     * @return Bitmap
     */
    public Bitmap getFeatureBitmap(Style style, Feature feature) {
        // The one-element array is both a final holder the anonymous callback can write into and
        // the monitor on which the two threads meet.
        final Bitmap[] bmp = new Bitmap[1];
        BitmapCallback callback = new BitmapCallback() {
            @Override
            public void bitmapRetrieved(Bitmap bitmap) {
                // The caller re-checks bmp[0] while holding this same lock, so a callback that
                // fires before the wait begins is seen and the caller does not block.
                bmp[0] = bitmap;
                synchronized (bmp) {
                    bmp.notifyAll();
                }
            }
        };
        BitmapRetrievalOptions options = new BitmapRetrievalOptions();
        options.useCache = true;
        // A style image size sets both the width and height options; these reach the download as
        // request headers, and the width also becomes part of the cache key. style must be
        // non-null because it is dereferenced here.
        if (style.getImageSize() != null) {
            options.width = style.getImageSize();
            options.height = style.getImageSize();
        }
        options.scaleFactor = style.getImageScale();
        // Dips are converted to pixels on every device except desktop.
        options.convertDipsToPixels = !DeviceCapabilities.isDesktop();
        // Synchronous sources (cache hit, resource, file, swatch) return non-null here and skip
        // the wait. A download that is scheduled or joined returns null, and the callback supplies
        // the bitmap later.
        bmp[0] = getBitmap(callback, options, feature);
        if (bmp[0] == null) {
            synchronized (bmp) {
                // Re-check under the lock: if the download thread already delivered, nothing would
                // ever wake a wait started now.
                if (bmp[0] == null) {
                    try {
                        // An interrupt ends the wait and leaves bmp[0] as it stands, normally
                        // null.
                        bmp.wait();
                    } catch (InterruptedException e) {
                        // ignore, bitmap returns null
                    }
                }
            }
        }
        return bmp[0];
    }

    public Bitmap getBitmap() {
        // Blocks until the bitmap is ready. Without a feature, getTemplatedUrl returns the URL
        // unchanged, so any placeholders stay in it.
        return getBitmapWithFeature(null);
    }

    public Bitmap getBitmapNoAutoScale(BitmapCallback bitmapCallback) {
        // Through the overload chain this means: use the cache, no pixel hint, no script self, no
        // dips conversion, autoScale off, autorotate on.
        return getBitmap(bitmapCallback, true, null, null, false, false);
    }

    /**
     * Retrieve the bitmap of the image
     *
     * @param feature - the feature to be used to template the url before getting the bitmap.
     *                For example, calling getBitmapWithFeature on an Image with the external url property set to
     *                http://media.example/media?param1=${param1} will cause ${param1} to be replaced with
     *                the param1 value as found in the feature data.
     *                This parameter can be null if not applicable.
     * @return Bitmap
     */
    public Bitmap getBitmapWithFeature(Feature feature) {
        final Bitmap[] bmp = new Bitmap[1];
        BitmapCallback callback = new BitmapCallback() {
            @Override
            public void bitmapRetrieved(Bitmap bitmap) {
                bmp[0] = bitmap;
                synchronized (bmp) {
                    bmp.notifyAll();
                }
            }
        };
        // Arguments in order: use the cache, no pixel hint, no script self, no forced dips
        // conversion, autoScale on, autorotate on, then the feature used for URL templating.
        bmp[0] = getBitmap(callback, true, null, null, false, true, true, feature);

        if (bmp[0] == null) {
            synchronized (bmp) {
                if (bmp[0] == null) {
                    try {
                        bmp.wait();
                    } catch (InterruptedException e) {
                        // ignore, bitmap returns null
                    }
                }
            }
        }
        return bmp[0];
    }

    /**
     * Retrieve the bitmap of the image, possibly on a different thread
     *
     * @param bitmapCallback - the callback that will be notified when the bitmap is ready
     * @return Bitmap
     */
    public Bitmap getBitmap(BitmapCallback bitmapCallback) {
        // Each overload fills in one more default and forwards the call, until the eight-argument
        // form builds a BitmapRetrievalOptions.
        return getBitmap(bitmapCallback, true, null, null);
    }

    public Bitmap getBitmap(BitmapCallback bitmapCallback, Object self) {
        return getBitmap(bitmapCallback, true, null, self);
    }

    public Bitmap getBitmap(BitmapCallback bitmapCallback, boolean useCache) {
        return getBitmap(bitmapCallback, useCache, null, null);
    }

    public Bitmap getBitmap(BitmapCallback bitmapCallback, boolean useCache, Integer pixels) {
        return getBitmap(bitmapCallback, useCache, pixels, null);
    }

    public Bitmap getBitmap(BitmapCallback bitmapCallback, boolean useCache, Integer pixels, boolean alwaysConvertDipsToPixels) {
        return getBitmap(bitmapCallback, useCache, pixels, null, alwaysConvertDipsToPixels);
    }

    public Bitmap getBitmap(BitmapCallback bitmapCallback, boolean useCache, Integer pixels, Object self) {
        return getBitmap(bitmapCallback, useCache, pixels, self, false);
    }

    public Bitmap getBitmap(BitmapCallback bitmapCallback, boolean useCache, Integer pixels, Object self, boolean alwaysConvertDipsToPixels) {
        return getBitmap(bitmapCallback, useCache, pixels, self, alwaysConvertDipsToPixels, true);
    }

    public Bitmap getBitmap(BitmapCallback bitmapCallback, boolean useCache, Integer pixels, Object self, boolean alwaysConvertDipsToPixels, boolean autoScale) {
        return getBitmap(bitmapCallback, useCache, pixels, self, alwaysConvertDipsToPixels, autoScale, true);
    }

    public Bitmap getBitmap(BitmapCallback bitmapCallback, boolean useCache, Integer pixels, Object self, boolean alwaysConvertDipsToPixels, boolean autoScale, boolean autorotate) {
        return getBitmap(bitmapCallback, useCache, pixels, self, alwaysConvertDipsToPixels, autoScale, autorotate, null);
    }

    /**
     * @param bitmapCallback - the callback to notify when the image is ready
     * @param useCache       - flag to indicate if cached version of the image should be used
     * @param pixels         - the number of pixels of one side of the display
     * @param self           - the self (this) script handle
     * @param feature        - the feature to be used to template the url before getting the bitmap.
     *                       For example, calling getBitmapWithFeature on an Image with the external url property set to
     *                       http://media.example/media?param1=${param1} will cause ${param1} to be replaced with
     *                       the param1 value as found in the feature data.
     *                       This parameter can be null if not applicable
     * @return Bitmap
     */
    public Bitmap getBitmap(BitmapCallback bitmapCallback, boolean useCache, Integer pixels, Object self, boolean alwaysConvertDipsToPixels, boolean autoScale, boolean autorotate, final Feature feature) {
        final BitmapRetrievalOptions options = new BitmapRetrievalOptions();
        // allowCache is consulted only here, so callers that pass their own BitmapRetrievalOptions
        // to the two- or three-argument forms bypass it.
        options.useCache = useCache && allowCache;
        options.pixels = pixels;
        options.self = self;
        options.convertDipsToPixels = alwaysConvertDipsToPixels;
        options.autoScale = autoScale;
        options.autorotate = autorotate;
        return getBitmap(bitmapCallback, options, feature);
    }

    public Bitmap getBitmap(BitmapCallback bitmapCallback, BitmapRetrievalOptions options) {
        return getBitmap(bitmapCallback, options, null);
    }

    /**
     * @param bitmapCallback - the callback that will be notified once the bitmap is ready
     * @param options        - BitmapRetrievalOptions object to pass more options
     * @param feature        - the feature to be used to template the url before getting the bitmap.
     *                       For example, calling getBitmapWithFeature on an Image with the external url property set to
     *                       http://media.example/media?param1=${param1} will cause ${param1} to be replaced with
     *                       the param1 value as found in the feature data.
     *                       This parameter can be null if not applicable
     * @return Bitmap
     */
    public Bitmap getBitmap(BitmapCallback bitmapCallback, BitmapRetrievalOptions options, final Feature feature) {
        // Highlight images skip caching, sizing and min/max bounds; only a scale factor other than
        // 1 makes a new bitmap. For example, 40x40 at 1.5 gives 60x60, because the compound
        // multiply truncates back to int.
        if (highlightedBitmap != null) {
            if (options.scaleFactor != null && options.scaleFactor != 1) {
                int bitmapWidth = highlightedBitmap.getWidth();
                int bitmapHeight = highlightedBitmap.getHeight();
                bitmapWidth *= options.scaleFactor;
                bitmapHeight *= options.scaleFactor;
                return GraphicsFactory.createScaledBitmap(highlightedBitmap, bitmapWidth, bitmapHeight, true);
            } else {
                return highlightedBitmap;
            }
        } else {
            Bitmap bitmap = null;

            if (resource != null) {
                // This early return hands back the bitmap stored by the first call even when later
                // calls pass different options.
                if (cacheInImage && cachedBitmap != null) {
                    return cachedBitmap;
                }
                String resourceName = resource.getValue(options.self);
                // The key combines name, requested size and dips flag; for example, name pin.png,
                // width 20, no height and dips conversion on give "pin.png_20_null_true".
                String key = resourceName + "_" + width + "_" + height + "_" + options.convertDipsToPixels;
                ImageCacher.CachedImage cachedImage = null;
                if (options.useCache) {
                    cachedImage = (ImageCacher.CachedImage) getResourceImageCache().get(key);
                }
                if (cachedImage == null) {
                    // Platform autoscaling on load is allowed only when neither dimension is
                    // fixed, because a fixed size is applied explicitly below.
                    boolean autoScale = options.autoScale && getWidth() == null && getHeight() == null;
                    bitmap = GraphicsFactory.loadBitmapFromResource(resourceName, autoScale);
                    boolean scaled = false;
                    // Without an explicit size the natural size is kept, and it is converted from
                    // dips to pixels only when the options ask for it.
                    if (getHeight() == null && getWidth() == null) {
                        if (options.convertDipsToPixels) {
                            bitmap = GraphicsFactory.createScaledBitmap(bitmap, GraphicsFactory.convertDipsToPixels(bitmap.getWidth()), GraphicsFactory.convertDipsToPixels(bitmap.getHeight()), true);
                            scaled = true;
                        }
                    } else {
                        double bitmapWidth = bitmap.getWidth();
                        double bitmapHeight = bitmap.getHeight();
                        int width;
                        int height;
                        if (getWidth() != null && getHeight() == null) {
                            // Scale the height to reflect the definition width and resource aspect ratio
                            width = getWidth();
                            // For example, a 200x100 resource with width 50 gets height 100 / 200
                            // * 50 = 25, and both values are then converted to pixels.
                            height = (int) (bitmapHeight / bitmapWidth * width);
                        } else if (getHeight() != null && getWidth() == null) {
                            // Scale the width to reflect the definition height and resource aspect ratio
                            height = getHeight();
                            width = (int) (bitmapWidth / bitmapHeight * height);
                        } else {
                            width = getWidth();
                            height = getHeight();
                        }
                        int scaledWidth = GraphicsFactory.convertDipsToPixels(width);
                        int scaledHeight = GraphicsFactory.convertDipsToPixels(height);

                        // Rescaling is skipped when the loaded bitmap already has the target size,
                        // so no extra copy is made.
                        if (bitmap.getWidth() != scaledWidth || bitmap.getHeight() != scaledHeight) {
                            bitmap = GraphicsFactory.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                            scaled = true;
                        }
                    }

                    // The entry records whether scaling happened. It is built even when caching is
                    // off, because the bitmap is read back from it below.
                    cachedImage = new ImageCacher.CachedImage(bitmap, null, scaled);
                    if (options.useCache) {
                        getResourceImageCache().put(key, cachedImage);
                    }
                }
                // On a cache hit bitmap is still null at this point, so the cached bitmap is taken
                // here.
                if (cachedImage != null && bitmap == null) {
                    bitmap = cachedImage.getBitmap();
                }
                if (cacheInImage && bitmap != null) {
                    cachedBitmap = bitmap;
                }
            } else if (image != null) {
                Bitmap icon = GraphicsFactory.decodeBytes(image);
                // With a background color, the icon is drawn at offset 4,4 on a backdrop 8 pixels
                // larger in each dimension, which leaves a 4-pixel margin on every side; for
                // example, a 24x24 icon gives a 32x32 bitmap.
                if (backgroundColor != null) {
                    bitmap = GraphicsFactory.createBitmap(width + 8, height + 8, Color.parseColor(backgroundColor));
                    Canvas canvas = GraphicsFactory.createCanvas();
                    bitmap.makeMutable();
                    canvas.setBitmap(bitmap);
                    canvas.drawBitmap(icon, 4, 4, null);
                } else {
                    bitmap = icon;
                }
            } else if (backgroundColor == null && borderColor == null && textColor == null) {
                if (localPath != null) {
                    // The path may be a script resolved against options.self, but the cache key is
                    // built from the unresolved value plus the scale factor, for example
                    // "photo.jpg0.5" at scale 0.5.
                    String path = localPath.isPossibleScript() ? ScriptRunner.getPossibleScriptStringValue(options.self, localPath.getValue()) : localPath.getValue();
                    String cacheKey = localPath.getValue() + (options.scaleFactor != null ? options.scaleFactor : "");
                    ImageCacher.CachedImage cachedImage = null;
                    if (options.useCache) {
                        // options.pixels is passed to the cache lookup together with the key.
                        cachedImage = ImageCacher.getInstance().getCachedImage(cacheKey, options.pixels);
                        if (cachedImage != null) {
                            bitmap = cachedImage.getBitmap();
                        }
                    }
                    if (bitmap == null) {
                        bitmap = GraphicsFactory.decodeFile(path, MAX_IMAGE_DIMENSION);
                        // A file that cannot be decoded returns null directly; no callback is
                        // involved on this path.
                        if (bitmap == null) {
                            return null;
                        }
                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();

                        // Scaling truncates to int and clamps each side to at least 1; for
                        // example, a 3x1 bitmap at 0.25 becomes 1x1 rather than 0x0.
                        if (options.scaleFactor != null && options.scaleFactor != 1) {
                            bitmapWidth *= options.scaleFactor;
                            bitmapHeight *= options.scaleFactor;
                            if (bitmapWidth == 0) {
                                bitmapWidth = 1;
                            }
                            if (bitmapHeight == 0) {
                                bitmapHeight = 1;
                            }
                            Bitmap _downloadedBitmap = GraphicsFactory.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
                            // The unscaled original is recycled only when caching is off and the
                            // scaler returned a different object.
                            if (!options.useCache && !bitmap.equals(_downloadedBitmap)) {
                                bitmap.recycle();
                            }
                            bitmap = _downloadedBitmap;

                        }
                        // The cache holds the scaled but unrotated bitmap, so the EXIF rotation
                        // below runs again on every call, cache hits included.
                        if (options.useCache) {
                            ImageCacher.getInstance().addCachedImage(cacheKey, new ImageCacher.CachedImage(bitmap, new HashMap<String, String>(), options.scaleFactor != null && options.scaleFactor != 1), geometry != null);
                        }
                    }
                    // EXIF rotation requires a metadata implementation, a non-zero orientation and
                    // options.autorotate, and it reads the orientation from the resolved path on
                    // each call.
                    if (MetadataProviderFactory.IMPL != null) {
                        String orientation = MetadataProviderFactory.createImageMetadataProvider(new File(path)).getExifOrientation();
                        if (orientation != null && Integer.valueOf(orientation) != 0 && options.autorotate) {
                            bitmap = GraphicsFactory.rotateExif(bitmap, Integer.valueOf(orientation));
                        }
                    }
                } else {
                    // A script URL that resolves to null returns null at once, with no download
                    // and no callback.
                    final String imageSource = externalUrl.isPossibleScript() ? ScriptRunner.getPossibleScriptStringValue(options.self, externalUrl.getValue()) : externalUrl.getValue();

                    if (imageSource == null) {
                        return null;
                    }

                    // Replace ${param} placeholders in the url with the feature data
                    final String externalResource = getTemplatedUrl(imageSource, feature);

                    ImageCacher.CachedImage cachedImage = null;
                    // Because of operator precedence the dips flag excludes the rest: with
                    // convertDipsToPixels only "_dips2pix" is added, and otherwise the desktop
                    // flag, pixel hint, scale and option width are appended. For example, "a.png"
                    // with pixels 64, scale 2.0 and no sizes gives "a.png642.0_null_null_".
                    String cacheKey = externalResource +
                            (options.convertDipsToPixels ? "_dips2pix" : (options.convertPixelsToDesktopPixels ? "_pix2dt" : "") + (options.pixels != null && options.pixels > 0 ? options.pixels + "" : "") + (options.scaleFactor != null && options.scaleFactor != 1 ? options.scaleFactor + "" : "") + (options.width != null ? options.width + "" : ""))
                            + "_" + width + "_" + height + "_";
                    // The retriever is chosen from the templated URL; a null retriever makes the
                    // download task release its waiting callbacks with null.
                    final ImageRetriever imageRetriever = ImageRetrieverFactory.getImageRetriever(externalResource);

                    if (options.useCache) {
                        cachedImage = ImageCacher.getInstance().getCachedImage(cacheKey, options.pixels);
                        if (cachedImage != null) {
                            bitmap = cachedImage.getBitmap();
                        }
                    }
                    if (bitmap == null) {
                        // A request for a templated URL that is already pending, from any Image
                        // instance, joins its list and returns null, so only the first request
                        // schedules a download. That first request's callback is stored even when
                        // null, and notifyCallbacks skips nulls.
                        synchronized (bitmapCallbacks) {
                            if (bitmapCallbacks.containsKey(externalResource)) {
                                if (bitmapCallback != null) {
                                    bitmapCallbacks.get(externalResource).add(bitmapCallback);
                                }
                                return bitmap;
                            }
                            List<BitmapCallback> list = new ArrayList<>();
                            list.add(bitmapCallback);
                            bitmapCallbacks.put(externalResource, list);
                        }
                        // These final copies are captured by the anonymous Runnable.
                        final String cacheKey2 = cacheKey;
                        final BitmapRetrievalOptions options2 = options;

                        // Runs on the shared static executor. getBitmap returns null right after
                        // scheduling, and every result from here on goes out through
                        // notifyCallbacks.
                        downloadPoolExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap downloadedBitmap = null;
                                try {
                                    // The header map is sent to the retriever as request hints.
                                    // The hotspot entry is pre-seeded with null and read back
                                    // after retrieval.
                                    HashMap<String, String> headerValues = new HashMap<>();
                                    headerValues.put("x-symbol-hotspot", null);
                                    if (options2.scaleFactor != null && options2.scaleFactor != 1) {
                                        headerValues.put("scale", options2.scaleFactor + "");
                                    }
                                    if (options2.width != null) {
                                        headerValues.put("width", options2.width + "");
                                    }
                                    if (options2.height != null) {
                                        headerValues.put("height", options2.height + "");
                                    }
                                    if (autoRotate) {
                                        headerValues.put("autoRotate", autoRotate.toString());
                                    }
                                    // Without a retriever, the waiting callbacks are released with
                                    // null.
                                    if (imageRetriever == null) {
                                        notifyCallbacks(externalResource, downloadedBitmap);
                                        return;
                                    }

                                    ImageRetrieverResponse response = imageRetriever.retrieve(externalResource, headerValues);
                                    // A response whose mime type contains "svg" is cached even
                                    // when a scale factor is set, and it skips the scale-factor
                                    // resize below.
                                    boolean isSVGBitmap = false;
                                    if (response != null) {
                                        downloadedBitmap = response.getBitmap();
                                        if (response.getMimeType() != null) {
                                            isSVGBitmap = response.getMimeType().toLowerCase().contains("svg");
                                        }
                                    }
                                    if (downloadedBitmap != null) {
                                        LOG.debug(Image.class, "Creating image with cache key : " + cacheKey2);
                                        // A non-null hotspot value found in the map after
                                        // retrieval is parsed into hotSpotX and hotSpotY. A
                                        // malformed value throws into the catch, which still
                                        // notifies with the downloaded bitmap.
                                        if (headerValues.get("x-symbol-hotspot") != null) {
                                            String hotSpotStr = headerValues.get("x-symbol-hotspot");
                                            setHotSpot(hotSpotStr);
                                        }

                                        // With a geometry the bitmap is only rectified and cached;
                                        // none of the sizing or scale-factor steps apply.
                                        if (geometry != null) {
                                            Bitmap _downloadedBitmap = GeoRectifier.rectifyBitmap(downloadedBitmap, geometry);
                                            // The source is recycled only when rectification
                                            // returned a new bitmap, so the returned bitmap is
                                            // never freed here.
                                            if (!downloadedBitmap.equals(_downloadedBitmap)) {
                                                downloadedBitmap.recycle();
                                            }
                                            downloadedBitmap = _downloadedBitmap;
                                            if (options2.useCache) {
                                                ImageCacher.getInstance().addCachedImage(cacheKey2, new ImageCacher.CachedImage(downloadedBitmap, headerValues, false), geometry != null);
                                            }
                                        } else {
                                            double bitmapWidth = downloadedBitmap.getWidth();
                                            double bitmapHeight = downloadedBitmap.getHeight();
                                            // With no explicit size, dips conversion takes
                                            // precedence over desktop-pixel conversion when both
                                            // flags are set.
                                            if (getWidth() == null && getHeight() == null) {
                                                if (options2.convertDipsToPixels || options2.convertPixelsToDesktopPixels) {
                                                    if (options2.convertDipsToPixels) {
                                                        bitmapWidth = GraphicsFactory.convertDipsToPixels(bitmapWidth);
                                                        bitmapHeight = GraphicsFactory.convertDipsToPixels(bitmapHeight);
                                                    } else {
                                                        bitmapWidth = (int) GraphicsFactory.pixelsToDesktopPixels(bitmapWidth);
                                                        bitmapHeight = (int) GraphicsFactory.pixelsToDesktopPixels(bitmapHeight);
                                                    }
                                                    Bitmap _downloadedBitmap = GraphicsFactory.createScaledBitmap(downloadedBitmap, (int) bitmapWidth, (int) bitmapHeight, true);
                                                    if (!downloadedBitmap.equals(_downloadedBitmap)) {
                                                        downloadedBitmap.recycle();
                                                    }
                                                    downloadedBitmap = _downloadedBitmap;
                                                    if (options2.useCache) {
                                                        ImageCacher.getInstance().addCachedImage(cacheKey2, new ImageCacher.CachedImage(downloadedBitmap, headerValues, false), geometry != null);
                                                    }
                                                } else if (options2.useCache && (options2.scaleFactor == null || options2.scaleFactor == 1 || options2.scaleFactor.equals(Double.NaN) || isSVGBitmap)) { // the bitmap is not cached here if it will be scaled below
                                                    ImageCacher.getInstance().addCachedImage(cacheKey2, new ImageCacher.CachedImage(downloadedBitmap, headerValues, false), geometry != null);
                                                }
                                            } else {
                                                int width;
                                                int height;

                                                if (getWidth() != null && getHeight() == null) {
                                                    // Scale the height to reflect the definition width and resource aspect ratio
                                                    width = getWidth();
                                                    height = (int) (bitmapHeight / bitmapWidth * width);
                                                } else if (getHeight() != null && getWidth() == null) {
                                                    // Scale the width to reflect the definition height and resource aspect ratio
                                                    height = getHeight();
                                                    width = (int) (bitmapWidth / bitmapHeight * height);
                                                } else {
                                                    width = getWidth();
                                                    height = getHeight();
                                                }
                                                int scaledWidth = GraphicsFactory.convertDipsToPixels(width);
                                                int scaledHeight = GraphicsFactory.convertDipsToPixels(height);

                                                if (downloadedBitmap.getWidth() != scaledWidth || downloadedBitmap.getHeight() != scaledHeight) {
                                                    Bitmap _downloadedBitmap = GraphicsFactory.createScaledBitmap(downloadedBitmap, scaledWidth, scaledHeight, true);
                                                    if (!downloadedBitmap.equals(_downloadedBitmap)) {
                                                        downloadedBitmap.recycle();
                                                    }
                                                    downloadedBitmap = _downloadedBitmap;
                                                    if (options2.useCache) {
                                                        ImageCacher.getInstance().addCachedImage(cacheKey2, new ImageCacher.CachedImage(downloadedBitmap, headerValues, false), geometry != null);
                                                    }
                                                }
                                            }
                                            // The size is read again because one of the branches
                                            // above may have replaced the bitmap.
                                            bitmapWidth = downloadedBitmap.getWidth();
                                            bitmapHeight = downloadedBitmap.getHeight();

                                            // This final step scales every non-SVG download that
                                            // has a real factor, including bitmaps already cached
                                            // above, and adds the result again under the same key;
                                            // for example, 100x40 at 1.5 becomes 150x60.
                                            if (options2.scaleFactor != null && options2.scaleFactor != 1 && !options2.scaleFactor.equals(Double.NaN) && !isSVGBitmap) {
                                                bitmapWidth *= options2.scaleFactor;
                                                bitmapHeight *= options2.scaleFactor;

                                                Bitmap _downloadedBitmap = GraphicsFactory.createScaledBitmap(downloadedBitmap, (int) bitmapWidth, (int) bitmapHeight, true);
                                                // With caching on, the pre-scale bitmap may already
                                                // be in the cache, so it is recycled only when
                                                // caching is off.
                                                if (!options2.useCache && !downloadedBitmap.equals(_downloadedBitmap)) {
                                                    downloadedBitmap.recycle();
                                                }
                                                downloadedBitmap = _downloadedBitmap;
                                                if (options2.useCache) {
                                                    ImageCacher.getInstance().addCachedImage(cacheKey2, new ImageCacher.CachedImage(downloadedBitmap, headerValues, false), geometry != null);
                                                }
                                            }
                                        }
                                        // Min/max bounds are applied after caching, so cache
                                        // entries hold the unbounded bitmap.
                                        notifyCallbacks(externalResource, ensureMaxMinWidthAndHeight(downloadedBitmap));
                                    } else {
                                        LOG.error(Image.class, "The external resource " + externalResource + " returned no content.");
                                        // An empty response still produces a blank 50x50
                                        // placeholder, which is cached and delivered, so later
                                        // requests with this key reuse it instead of downloading
                                        // again.
                                        downloadedBitmap = GraphicsFactory.createBitmap(50, 50);

                                        if (options2.useCache) {
                                            ImageCacher.getInstance().addCachedImage(cacheKey2, new ImageCacher.CachedImage(downloadedBitmap, headerValues, false), geometry != null);
                                        }

                                        notifyCallbacks(externalResource, downloadedBitmap);
                                    }
                                } catch (Exception e) {
                                    // Any exception releases the waiting callbacks with whatever
                                    // bitmap existed at that point, typically null; without this,
                                    // callers blocked in a wait would never wake.
                                    LOG.warn(Image.class, "Failed to download image: " + externalUrl.getValue(), e);

                                    notifyCallbacks(externalResource, downloadedBitmap);
                                }
                            }
                        });
                    } else if (options.scaleFactor != null && options.scaleFactor != 1 && !imageRetriever.providesScaling()) {
                        try {
                            int bitmapWidth = bitmap.getWidth();
                            int bitmapHeight = bitmap.getHeight();
                            // Zero-size bitmaps are left as they are; a failure is logged and the
                            // unscaled cached bitmap is returned.
                            if (bitmapWidth > 0 && bitmapHeight > 0) {
                                bitmapWidth *= options.scaleFactor;
                                bitmapHeight *= options.scaleFactor;

                                Bitmap _bitmap = GraphicsFactory.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
                                bitmap = _bitmap;
                            }
                        } catch (Exception e) {
                            LOG.warn(Image.class, "Failed to download image: " + externalUrl.getValue(), e);
                        }
                    }
                }
            } else {
                // The default of 32 is written into the fields themselves, so later calls and
                // getWidth/getHeight also see 32.
                if (width == null) {
                    width = 32;
                }
                if (height == null) {
                    height = 32;
                }
                // The swatch starts as opaque white, so areas no step covers stay white.
                bitmap = GraphicsFactory.createBitmap(width, height, 0xFFFFFFFF);
                Canvas canvas = GraphicsFactory.createCanvas();
                bitmap.makeMutable();
                canvas.setBitmap(bitmap);
                if (backgroundColor != null) {
                    Paint paint = GraphicsFactory.createPaint();
                    // An empty or unparsable opacity keeps 1, and the alpha is opacity times 255,
                    // truncated; for example, 0.5 gives 127.
                    int bgColor = Color.parseColor(ScriptRunner.getPossibleScriptStringValue(options.self, backgroundColor));
                    float opacity = 1.0f;
                    if (backgroundOpacity != null) {
                        String opacityStr = ScriptRunner.getPossibleScriptStringValue(options.self, backgroundOpacity);
                        if (opacityStr != null && !opacityStr.trim().equals("")) {
                            try {
                                opacity = Float.parseFloat(opacityStr);
                            } catch (Throwable t) {
                                // Then leave opacity = 1;
                            }
                        }
                    }
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(bgColor);
                    paint.setAlpha((int) (opacity * 255));
                    canvas.drawRect(0, 0, width, height, paint);
                }
                if (borderColor != null) {
                    // Border width defaults to 1 and opacity to full; when set, the size and
                    // opacity strings must parse as floats, or the exception leaves getBitmap.
                    float _borderSize = 1;
					if (borderSize != null) {
						_borderSize = Float.parseFloat(ScriptRunner.getPossibleScriptStringValue(options.self, borderSize));
					}
					float opacity = 1;
					if (borderOpacity != null) {
						opacity = Float.parseFloat(ScriptRunner.getPossibleScriptStringValue(options.self, borderOpacity));
					}
					int _borderColor = Color.parseColor(ScriptRunner.getPossibleScriptStringValue(options.self, borderColor));
					Paint paint = GraphicsFactory.createPaint();
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(_borderColor);
					paint.setStrokeWidth(_borderSize);
					paint.setAlpha((int) (opacity * 255));
					canvas.drawRect(0, 0, width, height, paint);
				}
				if (textColor != null) {
					Paint paint = GraphicsFactory.createPaint();
					int color;
					try {
						// Text color is not script-resolved, and it falls back to black when it
						// cannot be parsed.
						color = Color.parseColor(textColor);
					} catch (Exception e) {
						color = 0xFF000000;
					}
					if (backgroundColor == null) {
						// If there is no background, make sure contrast in text color vs. white background
						int brightness = ((Color.red(color) * 299) + (Color.green(color) * 587) + (Color.blue(color) * 114)) / 1000;
						if (brightness > 175) {
							// Draw a black background
							paint.setColor(0xFF000000);
							canvas.drawRect(0, 0, width, height, paint);
						}
					}
					paint.setColor(color);
					paint.setStyle(Paint.Style.FILL);
					paint.setTextAttributes(textBold, textItalic, textUnderline);
					// The four corners of the whole bitmap give FontSizeUtil the box the sample
					// text must fit.
					Point[] points = new Point[4];
					points[0] = GraphicsFactory.createPoint(0, 0);
					points[1] = GraphicsFactory.createPoint(0, height);
					points[2] = GraphicsFactory.createPoint(width, height);
					points[3] = GraphicsFactory.createPoint(width, 0);
					RectF rect = GraphicsFactory.createRectF(0, 0, width, height);
					// A single sample glyph, centered both ways, previews the text color and
					// style.
					String text = "A";
					FontSizeUtil.setRequiredFontSize(canvas, paint, text, points, 0, 1024);
					canvas.drawText(text, rect, Paint.Align.CENTER, Paint.Align.CENTER, paint, 0);
				}
			}

			// Every path that has not returned earlier ends here with min/max bounds applied;
			// after a download is scheduled, bitmap is still null, so null is returned.
			return ensureMaxMinWidthAndHeight(bitmap);
		}
	}

	/**
	 * Each {name} match supplies a key that is looked up in the feature data, and "${name}" is
	 * replaced with the value, or with an empty string when there is none. The matcher scans the
	 * original string, so replacements never shift later matches, and with a null feature the
	 * input comes back unchanged. For example, "media?id=${id}" with id 7 gives "media?id=7".
	 */
	public static String getTemplatedUrl(String externalResource, Feature feature) {
		Matcher m = Pattern.compile("\\{(.*?)\\}").matcher(externalResource);
		while (m.find()) {
			if (feature != null) {
				String param = m.group(1);
				String value = feature.getData(param);
				externalResource = externalResource.replace("${" + param + "}", value == null ? "" : value);
			}
		}
		return externalResource;
	}


	/**
	 * Bounds are converted to pixels, an unset maximum defaults to the larger of the actual size
	 * and the minimum, and each minimum is capped at its maximum. The bitmap is then grown to the
	 * minima keeping aspect and shrunk to the maxima with adjustWidthAndHeight. For example,
	 * 300x100 with maxWidth 150 at a density where dips equal pixels sets maxHeight to 100 and
	 * gives 150x50.
	 */
	private Bitmap ensureMaxMinWidthAndHeight(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// Fast path: with no bound set, the bitmap is returned untouched.
		if (minWidth <= 0 && maxWidth <= 0 && minHeight <= 0 && maxHeight <= 0) {
			return bitmap;
		}
		
		// Convert the DIPs values of max/min width and height to pixels
		int maxWidth = this.maxWidth > 0 ? GraphicsFactory.convertDipsToPixels(this.maxWidth) : this.maxWidth;
		int maxHeight = this.maxHeight > 0 ? GraphicsFactory.convertDipsToPixels(this.maxHeight) : this.maxHeight;
		int minWidth = this.minWidth > 0 ? GraphicsFactory.convertDipsToPixels(this.minWidth) : this.minWidth;
		int minHeight = this.minHeight > 0 ? GraphicsFactory.convertDipsToPixels(this.minHeight) : this.minHeight;
		
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		
		if (maxWidth <= 0) {
			maxWidth = Math.max(width, minWidth);
		}
		
		if (maxHeight <= 0) {
			maxHeight = Math.max(height, minHeight);
		}
		
		// Capping the minimum at the maximum keeps growth on that axis from passing the maximum.
		if (minWidth > maxWidth) {
			minWidth = maxWidth;
		}
		
		if (minHeight > maxHeight) {
			minHeight = maxHeight;
		}

		if (width >= minWidth && width <= maxWidth &&
			height >= minHeight && height <= maxHeight) {
			return bitmap;
		}
		
		// Growing one side scales the other by the same ratio; for example, 50x20 with minWidth
		// 100 becomes 100x40.
		if (width < minWidth) {
			double scaleRatio = minWidth / (width + 0.0);
			width = minWidth;
			height = (int)((height * scaleRatio));
		}

		if (height < minHeight) {
			double scaleRatio = minHeight / (height + 0.0);
			height = minHeight;
			width = (int)((width * scaleRatio));
		}

		int[] adjusted = adjustWidthAndHeight(width, height, maxWidth, maxHeight);
		// The original is returned when the final size equals its current size, which avoids a
		// copy.
		if (bitmap.getWidth() == adjusted[0] && bitmap.getHeight() == adjusted[1]) {
			return bitmap;
		}
		return GraphicsFactory.createScaledBitmap(bitmap, adjusted[0], adjusted[1], true);
	}


	/**
	 * Only shrinks, never enlarges, using the smaller of the two ratios so the aspect ratio is
	 * kept; a non-positive maximum leaves that axis unlimited. Null input returns an empty array,
	 * so callers must check the length. For example, 400x200 with maxWidth 100 and maxHeight 0
	 * gives ratio 0.25 and 100x50.
	 */
	public static int[] adjustWidthAndHeight(Integer width, Integer height, int maxWidth, int maxHeight) {
		if (width == null || height == null) {
			return new int[0];
		}
		if ((maxWidth > 0 || maxHeight > 0)) {
			double shrinkRatioW = 0, shrinkRatioH = 0;
			if (maxWidth > 0 && width > maxWidth) {
				shrinkRatioW = 1.0 * maxWidth / width;
			} else {
				shrinkRatioW = 1;
			}

			if (maxHeight > 0 && height > maxHeight) {
				shrinkRatioH = 1.0 * maxHeight / height;
			} else {
				shrinkRatioH = 1;
			}
			// Both ratios equal to 1 means the size already fits, and it is returned unchanged.
			if ((shrinkRatioW <= 0 || shrinkRatioW >= 1) && (shrinkRatioH <= 0 || shrinkRatioH >= 1)) {
				return new int[] { width, height };
			}
			double shrinkRatio = Math.min(shrinkRatioW, shrinkRatioH);
			width = (int) (width * shrinkRatio);
			height = (int) (height * shrinkRatio);
		}
		return new int[] { width, height };
	}

	/**
	 * The pending list is removed under the lock, but the callbacks run outside it, so a callback
	 * can issue a new request; once the list is removed, a new request for the same URL starts a
	 * fresh download. Each exit path of the download task calls this once.
	 */
	private void notifyCallbacks(final String externalResource, Bitmap downloadedBitmap) {
		List<BitmapCallback> callbacks = null;
		synchronized(bitmapCallbacks) {
			if (bitmapCallbacks.containsKey(externalResource)) {
				callbacks = bitmapCallbacks.remove(externalResource);
			}
		}
		if (callbacks != null) {
			for (BitmapCallback callback : callbacks) {
				if (callback != null) {
					callback.bitmapRetrieved(downloadedBitmap);
				}
			}
		}
	}

	/**
	 * Expects two integers in dips separated by a single space, for example "8 16", and converts
	 * both to pixels. Any other number of parts is ignored, and non-integer parts throw
	 * NumberFormatException.
	 */
	private void setHotSpot(String hotSpotStr) {
		if (hotSpotStr != null) {
			String[] hotSpotPts = hotSpotStr.split(" ");				
			if (hotSpotPts != null && hotSpotPts.length == 2) {
				hotSpotX = Integer.valueOf(hotSpotPts[0]);
				hotSpotY = Integer.valueOf(hotSpotPts[1]);
				hotSpotX = GraphicsFactory.convertDipsToPixels(hotSpotX);
				hotSpotY = GraphicsFactory.convertDipsToPixels(hotSpotY);
			}
		}
	}
	
	/**
	 * Retrieve the image from resource file
	 */
	public static Image getImage(String resource, boolean scale, int dips) {
		// The bitmap is loaded only to read its size. In scale mode the width is the dips value
		// converted to pixels and the height keeps the aspect ratio, so a 100x50 resource at width
		// 40 gets height 20; the probe bitmap is recycled there. The returned Image loads the
		// resource again when its bitmap is requested.
		Bitmap buttonBI = GraphicsFactory.loadBitmapFromResource(resource, false);
		if (scale) {
			int width = GraphicsFactory.convertDipsToPixels(dips);
			int height = (int) (1.0 * buttonBI.getHeight() * ((1.0 * width) / (1.0 * buttonBI.getWidth())));
			buttonBI.recycle();
			return new Image(new Resource(resource), width, height);
		} else {
			return new Image(new Resource(resource), buttonBI.getWidth(), buttonBI.getHeight());
		}
	}

	/**
	 * For external images this is invoked on the download thread, once per registered request,
	 * possibly with null.
	 */
	public static interface BitmapCallback {
		public void bitmapRetrieved(Bitmap bitmap);		
	}
	
	/**
	 * Defaults: cache on, no pixel conversions, autoscale and autorotate on. pixels is a hint
	 * passed to ImageCacher lookups, width and height are sent as download headers, and a
	 * scaleFactor of null or 1 means no extra scaling.
	 */
	public static class BitmapRetrievalOptions {
		public boolean useCache = true;
		public Integer pixels;
		public Object self;
		public boolean convertDipsToPixels = false;
		public boolean convertPixelsToDesktopPixels = false;
		public boolean autoScale = true;
		public boolean autorotate = true;
		public Double scaleFactor;
		public Integer width;
		public Integer height;
	}
	
	/**
	 * Shared by every Image and keyed by templated URL; all access synchronizes on the map itself.
	 */
	private static Map<String, List<BitmapCallback>> bitmapCallbacks = new HashMap<String, List<BitmapCallback>>();
	/**
	 * A single download executor shared by all instances, with tasks waiting on an unbounded
	 * LinkedBlockingQueue.
	 */
	private static CCPSThreadPoolExecutor downloadPoolExecutor = new CCPSThreadPoolExecutor("Image Download Thread", 4, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private boolean allowCache = true;
	/**
	 * Boxed flag; it is only turned into a header string during a download.
	 */
	private Boolean autoRotate = false;
	private boolean autoScale = true;
	private boolean cacheInImage = false;
	/**
	 * Filled by the resource branch when cacheInImage is on.
	 */
	private Bitmap cachedBitmap;

	private Bitmap highlightedBitmap;

	/**
	 * Resource-branch cache shared by all instances, created on first use.
	 */
	private static Cache<ImageCacher.CachedImage> cache;

	/**
	 * Built on first call as a memory cache with a NullCache set as its sub-cache.
	 */
	private static Cache<ImageCacher.CachedImage> getResourceImageCache() {
		if (cache == null) {
			Cache<ImageCacher.CachedImage> nullCache = new NullCache<ImageCacher.CachedImage>();
			cache = new MemorySerializableObjectCache<ImageCacher.CachedImage>(250, 20);
			cache.setSubCache(nullCache);
		}
		return cache;
	}
	
	/**
	 * Scale the resource image and crop it to the given screen size
	 */
	@SuppressWarnings("all")
	public Bitmap scaleAndCrop(int screenWidth, int screenHeight) {
		// Requires a resource. The larger of the two scale ratios is chosen so the image covers
		// the screen, and the excess on the other axis is cropped evenly from both sides. For
		// example, 1000x500 onto 400x400 picks heightScale 0.8 and crops a 500x500 region starting
		// at x 250, which the 0.8 matrix then scales.
		String resourceName = getResource().getValue(null);
        Bitmap bitmap = GraphicsFactory.loadBitmapFromResource(resourceName, false);
		Double widthScale = (double) screenWidth / (double) bitmap.getWidth();
		Double heightScale = (double) screenHeight / (double) bitmap.getHeight();
		Matrix scale = GraphicsFactory.createMatrix();
		int xCropOffset = 0;
		int yCropOffset = 0;
		int width = 0;
		int height = 0;

		// When width needs more scaling, the full width is kept and a centered band of height is
		// cropped.
		if (widthScale > heightScale) {
			scale.postScale(widthScale.floatValue(), widthScale.floatValue());
			width = bitmap.getWidth();
			height = width * screenHeight / screenWidth;
			yCropOffset = (bitmap.getHeight() - height) / 2;
		} else {
			scale.postScale(heightScale.floatValue(), heightScale.floatValue());
			height = bitmap.getHeight();
			width = height * screenWidth / screenHeight;
			xCropOffset = (bitmap.getWidth() - width) / 2;
		}
		Bitmap croppedBitmap = GraphicsFactory.createBitmap(bitmap, xCropOffset, yCropOffset, width, height, scale, true);
        // The loaded source is recycled once the cropped copy exists.
        bitmap.recycle();
        bitmap = null;
		return croppedBitmap;
	}
	
	/**
	 * The smaller ratio wins, and a non-positive bound counts as ratio 1.0, so with a single bound
	 * the image can shrink to fit but cannot grow past its size. For example, 200x100 with width
	 * 50 and height 0 gives 50x25, while width 400 and height 0 gives min(2, 1) = 1 and leaves it
	 * unchanged.
	 */
	public static Bitmap scaleBitmapMaintainAspectRatio(Bitmap bitmap, int width, int height) {
		double wscale = 1.0, hscale = 1.0; 
		if (width > 0) {
			wscale = (double)width / bitmap.getWidth();
		}
		
		if (height > 0) {
			hscale = (double)height / bitmap.getHeight();
		}
		
		double scale = (wscale > hscale ? hscale : wscale);
		return GraphicsFactory.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), true);
	}

	public boolean isAllowCache() {
		return allowCache;
	}


	/**
	 * false forces useCache off, but only in the eight-argument getBitmap overload.
	 */
	public void setAllowCache(boolean allowCache) {
		this.allowCache = allowCache;
	}
	
	public void setAutoRotate(boolean autoRotate) {
		this.autoRotate = autoRotate;
	}	
	
	public LocalPath getLocalPath() {
		return localPath;
	}
}
