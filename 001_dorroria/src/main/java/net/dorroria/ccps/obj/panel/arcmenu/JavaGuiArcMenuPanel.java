/*
 * Draws the arc menu in JavaFX. A lazily created Pane turns input events into MotionEvents and
 * passes them to ArcMenuPanel.onTouchEvent, which calls back here to place item images, animate
 * them outward, swap hover images and show a label. Item images and the label are children of the
 * same Pane, so clearing it removes both. A mouse release anywhere on the primary stage hides the
 * menu later on the JavaFX application thread.
 */
package net.dorroria.ccps.obj.panel.arcmenu;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;

import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.gestures.JavaGuiMotionEvent;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.JavaGuiBitmap;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiArcMenuPanel extends ArcMenuPanel {
    private Pane view;
    private Text measureText;
    private Text renderedText;

    public JavaGuiArcMenuPanel() {
        measureText = new Text();
        renderedText = new Text();

        DropShadow ds = new DropShadow();
        ds.setRadius(4);
        ds.setOffsetX(2);
        ds.setOffsetY(2);
        ds.setColor(Color.BLACK);

        // Both nodes get the same origin, effect, fill and font, so the size from measureText
        // matches the label actually shown. TOP origin makes the layout Y the label's top edge.
        for (Text text : new Text[]{measureText, renderedText}) {
            text.setTextOrigin(VPos.TOP);
            text.setEffect(ds);
            text.setCache(true);
            text.setFill(Color.WHITE);
            text.setFont(Font.font(null, FontWeight.NORMAL, TEXT_SIZE));
        }
    }

    @Override
    public Object getView() {
        // Built once and reused. After destroy nulls it, the next call builds a new pane with new
        // handlers.
        if (view == null){
            view = new Pane();
            view.addEventHandler(InputEvent.ANY, new EventHandler<Event>() {
                @Override
                public void handle(Event event) {
                    if (shouldDisplay()){
                        // When checkForRightClick returns true, the event is consumed and never
                        // becomes a MotionEvent.
                        if (JavaGuiMotionEvent.checkForRightClick(event,JavaGuiArcMenuPanel.this)){
                            event.consume();
                            return;
                        }
                    }

                    MotionEvent motionEvent = JavaGuiMotionEvent.fromEvent(event);
                    // Events that cannot be converted give null and pass through. Converted ones
                    // are consumed only while the menu is shown, since onTouchEvent returns false
                    // otherwise.
                    if (motionEvent != null){
                        if (onTouchEvent(motionEvent)){
                            event.consume();
                        }
                    }
                }
            });
            // Filters on the whole stage so that a release outside this pane still hides the menu.
            // runLater delays the hide until this dispatch ends, so the pane's own handler first
            // runs the item under the pointer.
            CCPSJavaGui.getPrimarystage().addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    });
                }
            });
        }
        return view;
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        return getView();
    }

    @Override
    public void destroy() {
        view = null;
    }

    @Override
    protected void reloadWidget() {
        //Nothing to do
    }

    @Override
    public ImageView showBitmapAt(float x, float y, Bitmap bitmap) {
        // getView creates the pane on demand, so this also works before render.
        Pane pane = (Pane) getView();
        JavaGuiBitmap jgb = (JavaGuiBitmap) bitmap;
        ImageView imageView = new ImageView(jgb.getInnerImage());
        imageView.setLayoutX(x);
        imageView.setLayoutY(y);
        // Placed centred on the touch point; bindChildAnimation then moves it out to the arc by
        // translation.
        pane.getChildren().add(imageView);
        return imageView;
    }

    @Override
    public void bindChildAnimation(Object imgView, float transX, float transY, long duration) {
        ImageView imageView = (ImageView) imgView;
        Timeline timeline = new Timeline();
        // Translation starts at the node's current value (0 for a new view) and reaches
        // transX/transY after duration ms.
        KeyValue kvX = new KeyValue(imageView.translateXProperty(), transX, new OvershootInterpolator());
        KeyValue kvY = new KeyValue(imageView.translateYProperty(), transY, new OvershootInterpolator());
        KeyFrame kf = new KeyFrame(Duration.millis(duration), kvX, kvY);
        timeline.getKeyFrames().add(kf);
        timeline.play();
    }

    @Override
    public void _hide() {
        Pane pane = (Pane) getView();
        // Removes the item images and the label in one step.
        pane.getChildren().clear();
    }

    class OvershootInterpolator extends Interpolator {
        private final double mTension;

        public OvershootInterpolator() {
            mTension = 2.0;
        }

        public OvershootInterpolator(float tension) {
            mTension = tension;
        }

        @Override
        protected double curve(double t) {
            // Overshoot curve with t shifted by -1. With tension 2: t=0 gives 0, t=1 gives 1,
            // t=0.5 gives 1.125. So images pass the arc point, peak near 1.13 around t=0.56, then
            // settle back.
            t -= 1.0f;
            return t * t * ((mTension + 1) * t + mTension) + 1.0f;
        }
    }

    @Override
    public void updateBitmap(Object imgView, Bitmap bitmap) {
        ImageView imageView = (ImageView) imgView;
        // The bitmap must be a JavaGuiBitmap, or the cast throws.
        JavaGuiBitmap jgb = (JavaGuiBitmap) bitmap;
        imageView.setImage(jgb.getInnerImage());
    }

    @Override
    public int[] measureText(String text) {
        measureText.setText(text);
        // The node needs a Scene for applyCss to resolve its styling before getLayoutBounds is
        // read.
        new Scene(new Group(measureText));   //Gotta do this to get calculation for getLayoutBounds() right
        measureText.applyCss();
        // Returns {width, height} cut to whole pixels. ArcMenuPanel centres the label with width/2
        // and lifts it by height.
        return new int[]{(int) measureText.getLayoutBounds().getWidth(), (int) measureText.getLayoutBounds().getHeight()};
    }

    @Override
    public void showTextAt(float x, float y, String text) {
        // renderedText is a single node, and a Pane rejects a child added twice, so it is removed
        // first.
        removeText();
        renderedText.setText(text);
        renderedText.setLayoutX(x);
        renderedText.setLayoutY(y);
        Pane pane = (Pane) getView();
        pane.getChildren().add(renderedText);
    }

    @Override
    public void removeText() {
        Pane pane = (Pane) getView();
        // Has no effect when the label is not showing.
        pane.getChildren().remove(renderedText);
    }
}
