/*
 * Draws a script-driven Button as an ImageButton. On first render it picks the image, text,
 * background, skin style and OnPress or OnChange action, then wraps the button with layout
 * parameters. A click runs the action's script through ScriptRunner, and the runButtonScript flag
 * ignores further clicks until the script's done callback. All graphic changes go through
 * updateImageButton, which does its work on the UI thread. Blinking uses a BlinkTimer task that
 * switches between normal and blink images; cancelBlinking stops the timer and restores the normal
 * images.
 */
package net.dorroria.ccps.obj.widget;

import java.util.TimerTask;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.paint.Color;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.JavaGuiBitmap;
import net.dorroria.ccps.obj.LayoutHelper;
import net.dorroria.ccps.obj.MouseInput;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.action.Action;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.ScriptRunner;

public class JavaGuiButton extends Button {

    private Node view;
    private ImageButton button;
    /**
     * False while a click's script runs; reset by the script callback, or at once when no script
     * is started.
     */
    private Boolean runButtonScript = true;
    private Action action;
    /**
     * Non-null exactly while blinking, which is what isBlinking reports.
     */
    private BlinkTimer blinkTimer;

    @Override
    public Node getView() {
        return view;
    }
    
    @Override
    public Node render(StylesWrapper styles, Object parentView, Renderable parent, final RenderState renderState) {
        this.parent = parent;
        // The button is built once; later calls return the cached view.
        if (view == null && shouldDisplay()) {
            button = new ImageButton();
            Boolean isEnabled = isEnabled();
            if (isEnabled != null) {
                button.setDisable(!isEnabled);
            }
            handleOnLoadAction(renderState);
            // The normal image is preferred over the plain image.
            Image image = getNormalImage() != null ? getNormalImage() : getImage();
            Style style = StyleRetriever.retrieveStyle(getId(), getStyleClass(), styles);
            
            // An explicit background image wins over one from the style. Whether any exists
            // decides whether ImageButton makes its background transparent.
            Image bgImage = getBackgroundImage();
            if( bgImage == null && style != null && style.getBackgroundImage() != null ) {
                bgImage = style.getBackgroundImage();
            }
            if (image != null) {
                button.updateImage(image, bgImage != null);
            }
            // Uses buttonText unless it is blank, then the Text child's value unless blank. With
            // an image, the text goes below it.
            String textStr = buttonText;
            if (textStr == null || textStr.trim().equals("")) {
                Text text = getText();
                if (text != null && text.getValue() != null && !text.getValue().trim().equals("")) {
                    textStr = text.getValue();
                }
            }
            if (textStr != null && !textStr.trim().equals("")) {
                if (image != null) {
                    button.setContentDisplay(ContentDisplay.TOP);
                }
                button.setText(textStr);
            }

            // OnPress is preferred; OnChange is the fallback.
            action = (Action) findAction(OnPress.class);
            if (action == null) {
                action = (Action) findAction(OnChange.class);
            }

            // The filter consumes every touch event before it reaches the button's handlers.
            button.addEventFilter(TouchEvent.ANY, new EventHandler<Event>() {
                @Override
                public void handle(Event event) {
                    if (event instanceof MouseEvent) {
                        MouseEvent mouseEvent = (MouseEvent) event;
                        MouseInput input = new MouseInput(mouseEvent.getSceneX(), mouseEvent.getSceneY());
                        Global.put("MouseInput", input);
                    }
                    event.consume();
                }
            });

            // Every mouse event stores its scene coordinates in Global under "MouseInput".
            button.addEventHandler(MouseEvent.ANY, new EventHandler<Event>() {
                @Override
                public void handle(Event event) {
                    if (event instanceof MouseEvent) {
                        MouseEvent mouseEvent = (MouseEvent) event;
                        MouseInput input = new MouseInput(mouseEvent.getSceneX(), mouseEvent.getSceneY());
                        Global.put("MouseInput", input);
                    }
                }
            });

            button.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    if (runButtonScript) {
                        runButtonScript = false;
                        // OnChange flips the selection even when the button is disabled and no
                        // script runs.
                        if (action instanceof OnChange) {
                            setSelected(!isSelected());
                        }
                        // No OnPress/OnChange, or one whose condition failed at render: nothing runs.
                        if (!button.isDisabled() && action != null) {
                            ScriptRunner.runScript(action.getScript(), JavaGuiButton.this, action.isAsynchronous(), new ScriptRunner.ScriptCallback() {
                                @Override
                                public void done() {
                                    runButtonScript = true;
                                }
                            });
                        } else {
                            runButtonScript = true;
                        }
                    }
                }
            });
            // Queued on the UI thread, so graphic, background and highlight are applied after this
            // synchronous setup.
            updateImageButton(button, this, null, getNormalImage(), getPressedImage(), null, bgImage, isVisible());

            // Give multi-line text enough room
            if (button.getText() != null && button.getText().contains("\n")) {
                button.setMinHeight(50);
            }
            
            Style skinStyle;
            // Without an image, the skin's CSS class styles the button. With an image, only the
            // skin's text colour is used, shown as the pressed colour while selected.
            if( (skinStyle = getSkinStyle()) != null ) {
                if( image == null ) {
                    button.getStyleClass().add(skinStyle.getStyleClass());
                } else if( skinStyle.getTextColor() != null ) {
                    button.setSkinTextColor(Color.web(skinStyle.getTextColor()));
                    if( isSelected() ) {
                        button.setTextFill(ImageButton.PRESSED_COLOR);
                    }else {
                        button.setTextFill(Color.web(skinStyle.getTextColor()));
                    }
                }
            } 
            // view may be a LayoutHelper wrapper rather than the button itself.
            if ( style != null ) {
                view = LayoutHelper.applyLayoutParams(style, button, (Node)parentView);
            } else {
                view = button;
            }
        }
        return view;
    }
    
    @Override
    public void destroy() {
        // Only view is cleared; button stays, so later setters still change the old ImageButton.
        if( view != null ) {
            view = null;
        }
    }
    
    @Override
    protected void _setVisible(boolean visible) {
        if ( button != null ) {
            button.setVisible(visible);
        }
    }

    @Override
    protected void _setButtonText(final String buttonText) {
        if ( button != null ) {
            // The text change is posted to the UI thread.
            ThreadDispatcher.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                   button.setText(buttonText);         
                }
            });
        }
    }

    @Override
    protected void _setBackgroundImage() {
        // With no single, up or down image, only the background and highlight steps run.
        updateImageButton(button, this, null, null, null, null, getBackgroundImage(), isVisible());
    }

    @Override
    protected void _setNormalImage() {
        updateImageButton(button, this, null, getNormalImage(), getPressedImage(), null, getBackgroundImage(), isVisible());
    }

    /**
     * All work runs on the UI thread. Single-image mode is used when a single image is given, or
     * when only imageUp is given without imageDown. In that mode the button is hidden until its
     * bitmap is applied, then set back to visible. When both imageUp and imageDown are given, only
     * the padding is cleared here. The background is loaded with a null callback, and self must be
     * a Button because of the cast below.
     */
    private static void updateImageButton(final ImageButton imageAndButton, final Object self, final Image singleImageIn, final Image imageUp, final Image imageDown, final Image disabled, final Image backgroundImage, final boolean visible) {
        ThreadDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (imageAndButton != null) {
                    Image singleImage = singleImageIn;
                    // Example: (null, up, null) uses up as the single image; (null, up, down) goes
                    // to the padding branch.
                    if (singleImage == null && imageUp != null && imageDown == null) {
                        singleImage = imageUp;
                    }
                    if (singleImage != null) {
                        imageAndButton.setVisible(false);
                        Bitmap bitmap = singleImage.getBitmap(new Image.BitmapCallback() {
                            @Override
                            public void bitmapRetrieved(final Bitmap bitmap) {
                                ThreadDispatcher.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JavaGuiBitmap guiBitmap = (JavaGuiBitmap)bitmap;
                                        // When the bitmap arrives later, the graphic is replaced
                                        // only if there is a background image, but visibility is
                                        // restored either way.
                                        if( backgroundImage != null ) {
                                            imageAndButton.setGraphic(new ImageView(guiBitmap.getInnerImage())); 
                                        }                                                   
                                        imageAndButton.setVisible(visible);
                                    }
                                });
                            }
                        }, self);
                        if (bitmap != null) {
                            JavaGuiBitmap guiBitmap = (JavaGuiBitmap)bitmap;
                            imageAndButton.setGraphic(new ImageView(guiBitmap.getInnerImage()));                     
                            imageAndButton.setVisible(visible);
                        }
                    } else if (imageUp != null && imageDown != null) {
                        imageAndButton.setPadding(new Insets(0, 0, 0, 0));
                    }
                    if (backgroundImage != null) {
                        javafx.scene.image.Image img = ((JavaGuiBitmap)backgroundImage.getBitmap(null)).getInnerImage();
                        // -1 for both width and height means automatic size, so the background is
                        // drawn centered at its natural size without repeating.
                        imageAndButton.setBackground(new Background(new BackgroundImage(img, BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT, BackgroundPosition.CENTER, new BackgroundSize(-1,-1,true, true, false, false))));
                    }
                    boolean highlight = ((net.dorroria.ccps.obj.widget.Button)self).isHighlighted();
                    if (highlight) {
                        imageAndButton.highlightImage();
                    } else {
                        imageAndButton.unhighlightImage();
                    }
                }
            }
        });
    }

    @Override
    protected void _setEnabled(boolean enabled) {
        if ( button != null ) {
            button.setDisable(!enabled);
        }
    }

    @Override
    protected void renderSelection(boolean selected) {
        if ( button != null ) {
            Style skinStyle = getSkinStyle();
            if( selected ) {
                // Opaque form of the pressed tint's blue.
                button.setTextFill(Color.rgb(15, 158, 253));
            } else {
                if( skinStyle != null && skinStyle.getTextColor() != null ) {
                    button.setTextFill(Color.web(skinStyle.getTextColor()));
                } else {
                    button.setTextFill(ImageButton.DEFAULT_TEXT_COLOR);
                }
            }
            // Shows the pressed image when selected, otherwise the plain image.
            button.updateImage(selected ? getPressedImage() : getImage(), getBackgroundImage() != null);
        }
    }

    @Override
    protected void startBlinking(Long showTime, Long hideTime) {
        // The task fires every period, and the longer phase adds an extra sleepTime. With show 500
        // and hide 200: period is 200 and sleepTime is 300. The run that ends the blink phase
        // sleeps 300 because showTime exceeds 200. The run that ends the normal phase does not
        // sleep.
        final long period = Math.min(showTime, hideTime);
        final long sleepTime = Math.max(showTime, hideTime) - period;
        cancelBlinking();
        blinkTimer = new BlinkTimer();
        blinkTimer.schedule(new TimerTask() {
            // Holds the timer that owns this task, so it keeps using the same lock and cancel
            // check after cancelBlinking clears blinkTimer or a new timer starts.
            private BlinkTimer curTimer = blinkTimer;
            boolean showingBlink = false;
            @Override
            public void run() {                
                try {      
                    if (!showingBlink && hideTime > period) { 
                        Thread.sleep(sleepTime); 
                    } else if (showingBlink && showTime > period) {
                        Thread.sleep(sleepTime);
                    }
                } catch (InterruptedException ex) {
                    // An interrupted sleep ends this run without switching images or flipping the
                    // phase.
                    return;
                }
                // cancelBlinking cancels under the same lock, so once it finishes, no run of this
                // task can queue images.
                synchronized(curTimer) {
                    if (!curTimer.isCancelled()) {
                        // Each run first queues the normal image set, then the set for the new
                        // phase; the UI thread applies them in that order.
                        updateImageButton(button, JavaGuiButton.this, null, getNormalImage(), getPressedImage(), null, getBackgroundImage(), isVisible());
                        if (!showingBlink) {
                            updateImageButton(button, JavaGuiButton.this, null, getBlinkImage(), getBlinkPressedImage(), null, getBackgroundImage(), isVisible());
                        } else {
                            updateImageButton(button, JavaGuiButton.this, null, getNormalImage(), getPressedImage(), null, getBackgroundImage(), isVisible());
                        }
                    }
                }
                showingBlink = !showingBlink;
            }
        }, period, period);
     }

     @Override
     @ScriptCallable
     public void cancelBlinking() {
         // Does nothing when not blinking; otherwise restores the normal images after cancelling.
         if (blinkTimer != null) {
             synchronized(blinkTimer) {
                 blinkTimer.cancel();
                 updateImageButton(button, JavaGuiButton.this, null, getNormalImage(), getPressedImage(), null, getBackgroundImage(), isVisible());
                 blinkTimer = null;
             }
         }
     }

     @Override
     @ScriptCallable
     public Boolean isBlinking() {
         return blinkTimer != null;
     }

    @Override
    protected void reloadWidget() {
        if ( button != null ) {
            // Removes classes starting with "gen-css-" before re-adding the skin's class, so
            // repeated reloads do not pile up old classes.
            button.getStyleClass().removeIf(s -> s.startsWith("gen-css-"));
            Style skinStyle;
            if( (skinStyle = getSkinStyle()) != null ) {
                // Unlike render, the skin class is used only when both the normal image and the
                // plain image are missing.
                if( getNormalImage() == null && getImage() == null ) {
                    button.getStyleClass().add(skinStyle.getStyleClass());
                } else if( skinStyle.getTextColor() != null ) {
                    button.setSkinTextColor(Color.web(skinStyle.getTextColor()));
                    if( isSelected() ) {
                        button.setTextFill(ImageButton.PRESSED_COLOR);
                    }else {
                        button.setTextFill(Color.web(skinStyle.getTextColor()));
                    }
                }
            }
        }
    }

}
