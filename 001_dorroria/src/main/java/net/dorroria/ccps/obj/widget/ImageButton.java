/*
 * Shows an image as a JavaFX button's graphic and tints it while the mouse is held down. The first
 * updateImage call runs init, which installs the press, release and exit handlers and sets the
 * text fill; the no-argument constructor does not do this, so a button built that way reacts to
 * presses only after updateImage is called. On press, a tinted copy of the current image is cached
 * in pressedImage and shown, and the image it came from is kept in normalImage. Release or exit
 * shows normalImage again. highlightImage and unhighlightImage apply or remove a similar tint
 * without a press.
 */
package net.dorroria.ccps.obj.widget;

import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.JavaGuiBitmap;

public class ImageButton extends javafx.scene.control.Button {

    /**
     * Applied only when there is no background image, so the button's own background is
     * transparent and only the graphic shows.
     */
    private final String STYLE_NORMAL = "-fx-background-color: transparent; -fx-padding: 0,0,0,0;";
    /**
     * Translucent blue blended into image pixels on press; it is also the pressed text colour when
     * a skin colour is set.
     */
    public static final Color PRESSED_COLOR = Color.rgb(15, 158, 253, 0.4);
    private Image normalImage;
    private Image pressedImage;
    private ImageView imageView;
    /**
     * Guards init so handlers and style are set once; a later updateImage with a different
     * hasBackgroundImg does not change the style.
     */
    private boolean initialized = false;
    private Color skinTextColor = null;
    public static final Color DEFAULT_TEXT_COLOR = Color.WHITE;
    
    public ImageButton() {
        this(null);
    }
    public ImageButton(net.dorroria.ccps.obj.image.Image image) {
        imageView = new ImageView();
        setGraphic(imageView);
        if (image != null) {
            updateImage(image, false);
        }
    }
    
    private void init(boolean hasBackgroundImg) {
        if (!initialized) {
            // Until setSkinTextColor is called the text is white.
            setTextFill(skinTextColor != null ? skinTextColor : DEFAULT_TEXT_COLOR);
            if (!hasBackgroundImg) {
                setStyle(STYLE_NORMAL);
            }
            setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (isDisabled()) {
                        return;
                    }
                    ImageView imageView = (ImageView) getGraphic();
                    // If the view's image changed since the last press, for example after an
                    // asynchronous bitmap arrived, the cached tinted copy is stale, so the current
                    // image becomes the new normal one and the cache is dropped.
                    if (normalImage != imageView.getImage()) {
                        normalImage = imageView.getImage();
                        pressedImage = null;
                    }
                    
                    if (pressedImage == null) {
                        PixelReader reader = imageView.getImage().getPixelReader();
                        int width = (int) normalImage.getWidth();
                        int height = (int) normalImage.getHeight();
                        WritableImage dest = new WritableImage(width, height);
                        PixelWriter writer = dest.getPixelWriter();
                        for (int x = 0; x < width; x++) {
                            for (int y = 0; y < height; y++) {
                                Color color = reader.getColor(x, y);
                                // Pixels below half opacity keep their colour, so soft transparent
                                // edges are not tinted.
                                if (color.getOpacity() >= 0.5) {
                                    color = blend(color, PRESSED_COLOR);
                                }
                                writer.setColor(x, y, color);
                            }
                        }
                        pressedImage = dest;
                    }
                    imageView.setImage(pressedImage);
                    // Without a skin colour, white is blended with the tint: total opacity 1.4
                    // gives weights about 0.714 and 0.286, so red comes out about 0.73, green
                    // about 0.89, blue about 1.0 and alpha 1.
                    setTextFill(skinTextColor != null ? PRESSED_COLOR : blend(DEFAULT_TEXT_COLOR, PRESSED_COLOR));
                    event.consume();
                }
            });

            setOnMouseReleased(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    ImageView imageView = (ImageView) getGraphic();
                    // Restores only if the pressed copy is still shown; if something replaced the
                    // image during the press, that image is left alone.
                    if (imageView.getImage() == pressedImage) {
                        imageView.setImage(normalImage);
                        setTextFill(skinTextColor != null ? skinTextColor : DEFAULT_TEXT_COLOR);
                    }
                }
            });

            setOnMouseExited(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    ImageView imageView = (ImageView) getGraphic();
                    if (imageView.getImage() == pressedImage) {
                        imageView.setImage(normalImage);
                        setTextFill(skinTextColor != null ? skinTextColor : DEFAULT_TEXT_COLOR);
                    }
                }
            });
            initialized = true;
        }
    }
    
    /**
     * Installs handlers on first use, then sets the image at once if the bitmap is returned now,
     * or later on the UI thread through the callback.
     */
    public final void updateImage(net.dorroria.ccps.obj.image.Image image, boolean hasBackgroundImg) {
        init(hasBackgroundImg);
        if (image != null) {
            Bitmap bitmap = image.getBitmap(new net.dorroria.ccps.obj.image.Image.BitmapCallback() {
                @Override
                public void bitmapRetrieved(final Bitmap bitmap) {
                    ThreadDispatcher.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImage((Image)((JavaGuiBitmap)bitmap).getInnerImage());
                        }
                    });
                }
            }, this);
            if (bitmap != null) {
                imageView.setImage((Image)((JavaGuiBitmap)bitmap).getInnerImage());
            }
        }
    }

    /**
     * Expects the view to already hold an image. Unlike the press handler it tints every pixel
     * that is not fully transparent, and it leaves normalImage and pressedImage unchanged.
     */
    public void highlightImage() {
        PixelReader reader = imageView.getImage().getPixelReader();
        int width = (int) imageView.getImage().getWidth();
        int height = (int) imageView.getImage().getHeight();
        WritableImage dest = new WritableImage(width, height);
        PixelWriter writer = dest.getPixelWriter();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                Color color = reader.getColor(x, y);
                if (color.getOpacity() != 0) {
                    color = blend(color, PRESSED_COLOR);
                }
                writer.setColor(x, y, color);
            }
        }
        imageView.setImage(dest);
    }

    public void unhighlightImage() {
        // normalImage is set only by a press, so before the first press this does nothing.
        if (normalImage != null) {
            imageView.setImage(normalImage);
        }
    }

    /**
     * Averages the colour channels weighted by each colour's opacity and keeps the larger opacity.
     * Every caller passes PRESSED_COLOR as b, so the total is at least 0.4. Example: opaque red
     * gives red about 0.73, green about 0.18 and blue about 0.28.
     */
    private Color blend(Color a, Color b) {
        double total = a.getOpacity() + b.getOpacity();
        double ratio0 = a.getOpacity() / total;
        double ratio1 = b.getOpacity() / total;
        double r = ratio0 * a.getRed() + ratio1 * b.getRed();
        double g = ratio0 * a.getGreen() + ratio1 * b.getGreen();
        double _b = ratio0 * a.getBlue() + ratio1 * b.getBlue();
        double _a = Math.max(a.getOpacity(), b.getOpacity());
        return new Color(r, g, _b, _a);
    }

    /**
     * Only stores the colour. init, release and exit use it later; the caller must set the current
     * fill itself.
     */
    public void setSkinTextColor(Color skinTextColor) {
        this.skinTextColor = skinTextColor;
    }  
}
