/*
 * Shows the widget's Image in a JavaFX ImageView built on the first render call, wrapped in layout
 * parameters when a style matches. updateImage asks the Image for its bitmap with a callback, so a
 * bitmap returned at once is shown immediately and one delivered later is applied on the UI thread
 * if the view still exists. Either way, adjustImageSize then scales the view to the image's
 * maximum or fixed size.
 */
package net.dorroria.ccps.obj.widget;

import javafx.scene.Node;
import javafx.scene.image.ImageView;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.JavaGuiBitmap;
import net.dorroria.ccps.obj.LayoutHelper;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiImageWidget extends ImageWidget {

    private Node view;
    private ImageView imageView;

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public Node render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        if (view == null && shouldDisplay()) {
            handleOnLoadAction(renderState);
            imageView = new ImageView();
            // Must follow the creation of imageView, because updateImage sets the image on it
            // directly when the bitmap comes back at once.
            updateImage();
            Style style = StyleRetriever.retrieveStyle(getId(), getStyleClass(), styles);
            if (style != null) {
                view = LayoutHelper.applyLayoutParams(style, imageView, (Node) parentView);
            } else {
                view = imageView;
            }
        }
        return view;
    }

    @Override
    protected void updateImage() {

        Image imageSource = getImage();
        // Handles both outcomes: a bitmap returned directly is applied below, and one passed to
        // the callback is applied on the UI thread.
        Bitmap bitmap = imageSource.getBitmap(new Image.BitmapCallback() {
            @Override
            public void bitmapRetrieved(final Bitmap bitmap) {
                ThreadDispatcher.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the update when destroy has already cleared imageView or the
                        // delivered bitmap is null.
                        if (imageView != null && bitmap != null) {
                            imageView.setImage(((JavaGuiBitmap)bitmap).getInnerImage());
                            adjustImageSize();
                        }
                    }
                });
            }
        }, this);
        if (bitmap != null) {
            javafx.scene.image.Image image = ((JavaGuiBitmap)bitmap).getInnerImage();
            imageView.setImage(image);
            adjustImageSize();
        }

    }

    public void adjustImageSize() {
        javafx.scene.image.Image img = imageView.getImage();
        if (img == null) {
            return;
        }
        Image image = getImage();
        if (image == null) {
            return;
        }
        int width = (int)img.getWidth();
        int height = (int)img.getHeight();
        // A positive max width wins, otherwise the fixed width is used, otherwise 0; a max width
        // of 0 with a width of 100 gives convertDipsToPixels(100). The height below follows the
        // same rule.
        int maxWidth = image.getMaxWidth() <= 0 ? (image.getWidth() == null ? 0 : GraphicsFactory.convertDipsToPixels(image.getWidth())) :
                GraphicsFactory.convertDipsToPixels(image.getMaxWidth());
        int maxHeight = image.getMaxHeight() <= 0 ? (image.getHeight() == null ? 0 : GraphicsFactory.convertDipsToPixels(image.getHeight())) :
                GraphicsFactory.convertDipsToPixels(image.getMaxHeight());
        // With neither axis bounded, the image keeps its natural size.
        if (maxWidth <= 0 && maxHeight <= 0) {
            return;
        }
        // Element 0 of the result is the fit width and element 1 the fit height.
        int[] adjusted = Image.adjustWidthAndHeight(width, height, maxWidth, maxHeight);
        imageView.setFitWidth(adjusted[0]);
        imageView.setFitHeight(adjusted[1]);
    }

    @Override
    public void destroy() {
        if (view != null) {
            // Clearing imageView also makes any callback that arrives afterwards do nothing.
            view = null;
            imageView = null;
        }
    }

    @Override
    protected void reloadWidget() {
    }

}
