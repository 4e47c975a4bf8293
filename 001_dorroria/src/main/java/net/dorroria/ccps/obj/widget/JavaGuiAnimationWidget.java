/*
 * Shows an animation in a JavaFX ImageView, wrapped by LayoutHelper when a style matches. _start
 * builds a looping Timeline whose key frames switch the view's image at cumulative frame times.
 * _start does nothing until render has created the ImageView. destroy drops the view and timeline,
 * so the next render builds a new view.
 */
package net.dorroria.ccps.obj.widget;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.graphics.JavaGuiBitmap;
import net.dorroria.ccps.obj.LayoutHelper;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiAnimationWidget extends AnimationWidget {

    Timeline t;
    ImageView iv;
    private Node view;

    @Override
    public Object getView() {
        return view;
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        this.parent = parent;
        // Built once and only when the widget should display; later calls return the cached view.
        if (view == null && shouldDisplay()) {
            iv = new ImageView();
            Style style = StyleRetriever.retrieveStyle(getId(), getStyleClass(), styles);
            if (style != null) {
                view = LayoutHelper.applyLayoutParams(style, iv, (Node) parentView);
            } else {
                view = iv;
            }
        }
        return view;
    }

    @Override
    public void destroy() {
        iv = null;
        t = null;
        view = null;
    }

    @Override
    protected void _start() {
        if( iv != null) {
            iv.setVisible(true);
            t = new Timeline();
            // Key times accumulate: frames lasting 100 and 200 ms get key frames at 0 and 100 ms,
            // and the closing frame is placed at 300 ms.
            int i=0;
            for (Frame f : getFrames()) {
                t.getKeyFrames().add(
                    new KeyFrame(Duration.millis(i), new KeyValue(iv.imageProperty(), (javafx.scene.image.Image)((JavaGuiBitmap)f.getImage().getBitmap()).getInnerImage()))
                );
                i += f.getDuration();
            }
            // With no frames the timeline gets no key frames and is not played.
            if( !getFrames().isEmpty()) {
                // Closing key frame returns to the first image so the loop is seamless
                Frame f = getFrames().get(0);
                t.getKeyFrames().add(
                        new KeyFrame(Duration.millis(i), new KeyValue(iv.imageProperty(), (javafx.scene.image.Image)((JavaGuiBitmap)f.getImage().getBitmap()).getInnerImage()))
                );
                // Runs until _stop; each _start makes a new Timeline and plays it from the
                // beginning.
                t.setCycleCount(Timeline.INDEFINITE);
                t.playFromStart();
            }
        }
    }

    @Override
    protected void _stop() {
        // _stop hides the view but keeps the timeline, so _start can run again.
        if( t != null) {
            t.stop();
        }
        if( iv != null) {
            iv.setVisible(false);
        }
    }

    @Override
    protected void reloadWidget() {
    }

}
