/*
 * Shows off-screen AWT drawing in a resizable JavaFX canvas. The constructor registers a draw
 * operation with AnimationLoop, and width or height changes request a redraw. Each frame, draw
 * clears a bitmap the size of the node, lets the subclass paint onto it through dispatchDraw,
 * converts the result to a JavaFX image and paints it. destroy removes the registration.
 */
package net.dorroria.ccps.graphics;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.WritableImage;

import net.dorroria.ccps.obj.AnimationLoop;

/**
 * This class is used to create a canvas component for rendering bitmap images. It is extended by
 * any class that implements a separate view to serve as a UI.
 * 
 */

public abstract class RenderCanvas extends javafx.scene.canvas.Canvas {

    private AnimationLoop.DrawOp drawOp;
    private JavaGuiCanvas javaGuiCanvas;
    private WritableImage writableImage;
    private GraphicsContext gc;

    /**
     * Remembers whether the last frame drew content, so that when shouldDraw turns false one
     * cleared frame is still pushed and later frames return early.
     */
    boolean isDrawing = true;

    public RenderCanvas() {
        javaGuiCanvas = new JavaGuiCanvas();
        gc = getGraphicsContext2D();
        widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                layoutChanged();

            }
        });

        heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                layoutChanged();

            }
        });

        drawOp = new AnimationLoop.DrawOp() {
            @Override
            public void draw() {
                RenderCanvas.this.draw();
            }
        };
        AnimationLoop.registerDrawOp(drawOp);
    }

    protected void draw() {
        // Skips frames before layout gives the node a size, when a zero-sized bitmap could not be
        // made.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        boolean shouldDraw = shouldDraw();
        if (!shouldDraw && !isDrawing) {
            return;
        }
        JavaGuiBitmap bitmap = javaGuiCanvas.getBitmap();
        // The bitmap is replaced when its size no longer matches the rounded node size, and
        // writableImage is dropped so toFXImage allocates an image of the new size.
        if (bitmap == null || bitmap.getWidth() != Math.round(getWidth()) || bitmap.getHeight() != Math.round(getHeight())) {
            bitmap = new JavaGuiBitmap((int) getWidth(), (int) getHeight()) {
                @Override
                public Graphics2D getGraphics() {
                    return getOrCreateBufferedImage().createGraphics();
                }
            };
            javaGuiCanvas.setBitmap(bitmap);
            writableImage = null;
        }
        // Every frame starts fully transparent, so nothing from the previous frame survives.
        bitmap.eraseColor(0x00000000);
        if (shouldDraw) {
            dispatchDraw(javaGuiCanvas);
        }
        BufferedImage bImg = bitmap.getOrCreateBufferedImage();
        // Clearing first is needed because drawing a transparent image over old canvas content
        // would not remove it.
        gc.clearRect(0, 0, getWidth(), getHeight());
        writableImage = SwingFXUtils.toFXImage(bImg, writableImage);
        gc.drawImage(writableImage, 0, 0);
        isDrawing = shouldDraw;
    }

    protected void layoutChanged() {
        AnimationLoop.triggerDraw();
    }

    public void destroy() {
        AnimationLoop.unregisterDrawOp(drawOp);
    }

    /**
     * JavaFX canvases are not resizable by default; returning true, with -1 preferred sizes, lets
     * the parent layout set the size.
     */
    public boolean isResizable() {
        return true;
    }

    public double prefWidth(double height) {
        return -1;
    }

    public double prefHeight(double width) {
        return -1;
    }

    protected abstract boolean shouldDraw();

    protected abstract void dispatchDraw(Canvas canvas);

}
