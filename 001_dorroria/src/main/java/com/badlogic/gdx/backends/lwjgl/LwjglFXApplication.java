/*
 * Drives a libGDX listener on a render thread in mainLoop and bridges it to the JavaFX thread in
 * both directions. FXGraphics owns the GL context and framebuffer object and reports the
 * ImageView's fit size, which mainLoop polls to trigger resize. FXInput collects JavaFX events on
 * the FX thread, and mainLoop replays them once per pass. After each rendered frame, showFrame
 * converts pixels and swaps them into arrays guarded by frameLock, and drawFrame later paints the
 * newest one. createContext must run before listener.create, because it installs the GL wrappers
 * in Gdx.
 */
package com.badlogic.gdx.backends.lwjgl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.ContextAttribs;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.Pbuffer;
import org.lwjgl.opengl.PixelFormat;

import com.badlogic.gdx.AbstractInput;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.utils.GdxRuntimeException;

import javafx.application.Platform;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.stage.Window;

/**
 * Runs a libGDX ApplicationListener on an off-screen OpenGL context (a small LWJGL Pbuffer) and
 * shows each frame in a JavaFX ImageView. Frames are drawn into a framebuffer object that stands in
 * for the default framebuffer (binding framebuffer 0 binds it) and is sized to the ImageView's fit
 * size. Mouse, scroll and key events of the ImageView are handed to Gdx.input. The application
 * exits when the window that showed the ImageView is closed (ending the JVM if config.forceExit).
 */
public class LwjglFXApplication extends LwjglApplication {

    /**
     * Volatile because callers of invertColor set it while the render thread reads it in
     * showFrame.
     */
    private volatile boolean invertColor;
    /**
     * Guards the five fields on the lines below, which both showFrame on the render thread and
     * drawFrame on the FX thread touch.
     */
    private final Object frameLock = new Object();
    /**
     * frontPixels is the newest finished frame as ARGB ints, top row first; backPixels is the
     * array showFrame may refill next, reused only while its length still equals width*height.
     */
    private int[] frontPixels, backPixels;
    private int frontWidth, frontHeight;
    /**
     * True while a drawFrame is queued on the FX thread and has not yet started, so a burst of
     * frames posts at most one runLater.
     */
    private boolean framePending;
    /**
     * Touched only on the FX thread; remembers which window already has a close listener, so each
     * window gets one listener.
     */
    private Window watchedWindow;

    public LwjglFXApplication(ApplicationListener listener, ImageView imageView, LwjglApplicationConfiguration config) {
        // FXGraphics subscribes to the ImageView's fit size as soon as it is constructed.
        super(listener, config, new FXGraphics(config, imageView));
        // Lets the ImageView take keyboard focus, which together with requestFocus on mouse press
        // routes key events to it; the cast on the next line holds because createInput returns an
        // FXInput.
        imageView.setFocusTraversable(true);
        ((FXInput) input).attach(imageView);
    }

    /** Shows the frames with inverted colours (the rendering itself is unchanged). */
    public void invertColor(boolean invert) {
        this.invertColor = invert;
        // Makes the next loop pass render and show a frame, so the colour change appears even when
        // nothing else asks for a frame.
        graphics.requestRendering();
    }

    @Override
    public LwjglInput createInput(LwjglApplicationConfiguration config) {
        // Replaces the superclass input so that mainLoop's input.update and processEvents reach
        // the JavaFX event queue.
        return new FXInput();
    }

    @Override
    protected void mainLoop() {
        FXGraphics fxGraphics = (FXGraphics) graphics;
        try {
            // The context is created and made current here on the render thread, which then issues
            // every GL call; an LWJGL failure ends the loop as a GdxRuntimeException before
            // listener.create runs.
            fxGraphics.createContext();
        } catch (LWJGLException e) {
            throw new GdxRuntimeException(e);
        }
        listener.create();
        // -1 never equals a size from getWidth/getHeight, which are at least 1, so the first pass
        // always sets the viewport and calls resize.
        int lastWidth = -1, lastHeight = -1;
        fxGraphics.lastTime = System.nanoTime();
        while (running) {
            int width = fxGraphics.getWidth(), height = fxGraphics.getHeight();
            // The size is polled because FX listeners change it; for example, a fit size changing
            // from 800x600 to 1024x768 gives one glViewport, one resize(1024, 768) and a forced
            // render.
            if (width != lastWidth || height != lastHeight) {
                lastWidth = width;
                lastHeight = height;
                Gdx.gl.glViewport(0, 0, width, height);
                listener.resize(width, height);
                fxGraphics.requestRendering();
            }
            // Runnables posted to the application run first and their result starts shouldRender;
            // running is checked again because one of them may have called exit.
            boolean shouldRender = executeRunnables();
            if (!running) {
                break;
            }
            input.update();
            // The graphics flag is or-ed in, so a render request, a queued input event (which
            // requests rendering) or a posted runnable is enough to draw.
            shouldRender |= fxGraphics.shouldRender();
            // Events are replayed before render, so the listener sees this pass's input state.
            input.processEvents();
            if (audio != null) {
                audio.update();
            }
            if (shouldRender) {
                fxGraphics.updateTime();
                fxGraphics.frameId++;
                // Redirects drawing into the framebuffer object and reallocates it if the size
                // changed since the last frame.
                fxGraphics.bindFrame(width, height);
                listener.render();
                // Through Gdx.gl, binding 0 is translated to the frame's framebuffer object, so
                // this rebinds it in case render() left another framebuffer bound, and
                // glReadPixels in showFrame reads from it.
                Gdx.gl.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
                showFrame(width, height);
            }
            // With foregroundFPS set, Display.sync paces the loop; otherwise an idle pass sleeps
            // 16 ms so the loop does not spin, while passes that rendered continue at once. An
            // interrupt only cuts the sleep short.
            int frameRate = fxGraphics.config.foregroundFPS;
            if (frameRate > 0) {
                Display.sync(frameRate);
            } else if (!shouldRender) {
                try {
                    Thread.sleep(16);
                } catch (InterruptedException ignored) {
                }
            }
        }
        // Shutdown runs the lifecycle listeners first, then the application listener, then
        // destroys the pbuffer that holds the GL context, then disposes audio.
        synchronized (lifecycleListeners) {
            for (LifecycleListener lifecycleListener : lifecycleListeners) {
                lifecycleListener.pause();
                lifecycleListener.dispose();
            }
        }
        listener.pause();
        listener.dispose();
        fxGraphics.pbuffer.destroy();
        if (audio != null) {
            audio.dispose();
        }
        // Exit status -1 ends the whole JVM, including the JavaFX thread.
        if (fxGraphics.config.forceExit) {
            System.exit(-1);
        }
    }

    /** Reads the frame (bottom-up BGRA) into the back buffer and hands it to the FX thread. */
    private void showFrame(int width, int height) {
        FXGraphics fxGraphics = (FXGraphics) graphics;
        // readBuffer is an int view, so its capacity is compared with the pixel count; it grows
        // when the frame grows and is kept when it shrinks. For example, 640x480 needs 307200
        // ints, that is 1228800 bytes.
        if (fxGraphics.readBuffer == null || fxGraphics.readBuffer.capacity() < width * height) {
            fxGraphics.readBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        }
        IntBuffer pixels = fxGraphics.readBuffer;
        pixels.clear();
        // Pack alignment 1 keeps rows tightly packed, matching the y * width indexing below.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        // With BGRA and 8_8_8_8_REV, each int holds alpha in its top byte, then red, green and
        // blue, which is the layout getIntArgbInstance expects in drawFrame.
        GL11.glReadPixels(0, 0, width, height, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
        // After a resize, neither buffer has the new length, so a fresh array is allocated and the
        // old ones are dropped.
        int[] argb = backPixels != null && backPixels.length == width * height ? backPixels : new int[width * height];
        // XOR with 0x00FFFFFF flips the colour bytes and keeps alpha, so 0xFF102030 becomes
        // 0xFFEFDFCF; a mask of 0 leaves pixels unchanged.
        int mask = invertColor ? 0x00FFFFFF : 0;
        for (int y = 0; y < height; y++) {
            // GL rows start at the bottom, so source row y goes to destination row height-1-y;
            // with height 480, row 0 lands in row 479.
            int row = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                // Alpha is forced to 0xFF, so the image is opaque whatever alpha the listener left
                // in the framebuffer.
                argb[row + x] = (0xFF000000 | pixels.get(y * width + x)) ^ mask;
            }
        }
        // The swap makes argb the front frame and the old front the next back buffer. drawFrame
        // copies frontPixels while holding the same lock, so the array filled outside the lock is
        // never the one being painted.
        synchronized (frameLock) {
            backPixels = frontPixels;
            frontPixels = argb;
            frontWidth = width;
            frontHeight = height;
            // An already queued drawFrame will paint this newer frame, so frames rendered faster
            // than the FX thread draws are dropped rather than queued.
            if (framePending) {
                return;
            }
            framePending = true;
        }
        Platform.runLater(this::drawFrame);
    }

    /** On the FX thread: copies the latest frame into the ImageView's image. */
    private void drawFrame() {
        ImageView imageView = ((FXGraphics) graphics).imageView;
        synchronized (frameLock) {
            framePending = false;
            // A new WritableImage is made when the view shows no image, shows one that is not
            // writable, or shows one whose size differs from the frame's; otherwise the pixels go
            // into the existing image.
            WritableImage image = imageView.getImage() instanceof WritableImage ? (WritableImage) imageView.getImage() : null;
            if (image == null || (int) image.getWidth() != frontWidth || (int) image.getHeight() != frontHeight) {
                image = new WritableImage(frontWidth, frontHeight);
                imageView.setImage(image);
            }
            // The scan stride of frontWidth ints matches the tightly packed rows that showFrame
            // produced.
            image.getPixelWriter().setPixels(0, 0, frontWidth, frontHeight, javafx.scene.image.PixelFormat.getIntArgbInstance(),
                    frontPixels, 0, frontWidth);
        }
        // The window is looked up on every draw, since the ImageView may have no scene or window
        // yet; once that window stops showing, exit() ends mainLoop.
        Window window = imageView.getScene() == null ? null : imageView.getScene().getWindow();
        if (window != null && window != watchedWindow) {
            watchedWindow = window;
            window.showingProperty().addListener((o, wasShowing, showing) -> {
                if (!showing) {
                    exit();
                }
            });
        }
    }

    /** Graphics of an off-screen context whose size is the ImageView's fit size. */
    static class FXGraphics extends LwjglGraphics {
        private final ImageView imageView;
        /**
         * Volatile because FX-thread listeners write these while the render thread reads them
         * through getWidth and getHeight; they start at 1 and never drop below it.
         */
        private volatile int width = 1, height = 1;
        /**
         * The pbuffer is 1x1 and only owns the context; the visible frame lives in the framebuffer
         * object.
         */
        Pbuffer pbuffer;
        /**
         * Direct buffer for glReadPixels, allocated and grown by showFrame.
         */
        IntBuffer readBuffer;
        /**
         * frameWidth and frameHeight hold the size the renderbuffers were last allocated with;
         * their initial 0 makes the first bindFrame allocate.
         */
        private int frameBuffer, colorBuffer, depthBuffer, frameWidth, frameHeight;

        FXGraphics(LwjglApplicationConfiguration config, ImageView imageView) {
            super(config);
            this.imageView = imageView;
            // Either fit property changing on the FX thread re-reads both values and requests a
            // render.
            imageView.fitWidthProperty().addListener((o, old, value) -> updateSize());
            imageView.fitHeightProperty().addListener((o, old, value) -> updateSize());
            updateSize();
        }

        private void updateSize() {
            // Truncates and clamps to at least 1: an unset fit width of 0 gives 1, and 640.7 gives
            // 640, so buffer and image sizes are never zero.
            width = Math.max(1, (int) imageView.getFitWidth());
            height = Math.max(1, (int) imageView.getFitHeight());
            requestRendering();
        }

        void createContext() throws LWJGLException {
            usingGL30 = config.useGL30;
            // Colour bits are the sum of the channel bits, for example 8+8+8 = 24, with alpha,
            // depth, stencil and samples passed separately.
            PixelFormat format = new PixelFormat(config.r + config.g + config.b, config.a, config.depth, config.stencil, config.samples);
            // With useGL30, a core-profile context of the configured version is requested;
            // otherwise attribs stays null and LWJGL creates its default context.
            ContextAttribs attribs = usingGL30
                    ? new ContextAttribs(config.gles30ContextMajorVersion, config.gles30ContextMinorVersion)
                            .withForwardCompatible(false).withProfileCore(true)
                    : null;
            pbuffer = new Pbuffer(1, 1, format, null, null, attribs);
            pbuffer.makeCurrent();
            initiateGL();
            // These names can only be generated once the context is current and initiateGL has
            // run; bindFrame gives them storage later.
            frameBuffer = GL30.glGenFramebuffers();
            colorBuffer = GL30.glGenRenderbuffers();
            depthBuffer = GL30.glGenRenderbuffers();
            // Both wrappers override glBindFramebuffer so that code which unbinds a framebuffer by
            // binding 0 returns to the frame's framebuffer object instead of the pbuffer.
            if (usingGL30) {
                gl30 = new LwjglGL30() {
                    @Override
                    public void glBindFramebuffer(int target, int framebuffer) {
                        super.glBindFramebuffer(target, framebuffer == 0 ? frameBuffer : framebuffer);
                    }
                };
                // gl20 and gl30 are the same object, so the translation applies through either
                // interface.
                gl20 = gl30;
            } else {
                gl20 = new LwjglGL20() {
                    @Override
                    public void glBindFramebuffer(int target, int framebuffer) {
                        super.glBindFramebuffer(target, framebuffer == 0 ? frameBuffer : framebuffer);
                    }
                };
            }
            // Installed before mainLoop calls listener.create, so every GL call the listener makes
            // through Gdx goes through the wrappers.
            Gdx.gl = gl20;
            Gdx.gl20 = gl20;
            Gdx.gl30 = gl30;
        }

        /** Binds the frame's framebuffer object, first sizing its buffers to width x height. */
        void bindFrame(int width, int height) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBuffer);
            // Storage is reallocated only on a size change, which discards the previous contents;
            // frames of the same size reuse the buffers.
            if (width != frameWidth || height != frameHeight) {
                frameWidth = width;
                frameHeight = height;
                GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, colorBuffer);
                // 8 bits per channel match the BGRA read in showFrame.
                GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL11.GL_RGBA8, width, height);
                GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL30.GL_RENDERBUFFER, colorBuffer);
                GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depthBuffer);
                // Depth and stencil share one 24/8-bit renderbuffer attached at the depth-stencil
                // point, whatever config.depth and config.stencil request.
                GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_DEPTH24_STENCIL8, width, height);
                GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL30.GL_RENDERBUFFER, depthBuffer);
                // Only the renderbuffer is unbound; the framebuffer stays bound for render().
                GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, 0);
            }
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }
    }

    /** Input fed by the ImageView's JavaFX events, which are replayed on the render thread. */
    static class FXInput extends AbstractInput implements LwjglInput {
        /**
         * queued is filled on the FX thread under its own lock; processing is used only on the
         * render thread, so actions run without holding that lock.
         */
        private final List<Runnable> queued = new ArrayList<>();
        private final List<Runnable> processing = new ArrayList<>();
        /**
         * Indexed by the libGDX button codes that toGdxButton returns.
         */
        private final boolean[] buttons = new boolean[5];
        private InputProcessor processor;
        /**
         * x and y are the last mouse position in ImageView coordinates, truncated to whole pixels;
         * pressedButtons counts mapped buttons currently down.
         */
        private int x, y, deltaX, deltaY, pressedButtons;
        private boolean justTouched;
        private long eventTime;

        void attach(ImageView view) {
            // Every handler wraps its event in a Runnable, so the processor and the state fields
            // are touched only on the render thread.
            view.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
                // Focus is taken on press, so later key events are delivered to the view.
                view.requestFocus();
                queue(e, () -> touch(e, true));
            });
            view.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> queue(e, () -> touch(e, false)));
            view.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> queue(e, () -> {
                move(e);
                if (processor != null) {
                    processor.touchDragged(x, y, 0);
                }
            }));
            view.addEventHandler(MouseEvent.MOUSE_MOVED, e -> queue(e, () -> {
                move(e);
                if (processor != null) {
                    processor.mouseMoved(x, y);
                }
            }));
            view.addEventHandler(ScrollEvent.SCROLL, e -> queue(e, () -> {
                if (processor != null && e.getDeltaY() != 0) {
                    // Only the direction is passed, negated, as one step per event: deltaY 40
                    // gives -1 and deltaY -40 gives 1.
                    processor.scrolled(0, (float) -Math.signum(e.getDeltaY()));
                }
            }));
            view.addEventHandler(KeyEvent.KEY_PRESSED, e -> queue(e, () -> key(e, true)));
            view.addEventHandler(KeyEvent.KEY_RELEASED, e -> queue(e, () -> key(e, false)));
            view.addEventHandler(KeyEvent.KEY_TYPED, e -> queue(e, () -> {
                // Only the first character is forwarded; events with an empty character are
                // dropped.
                if (processor != null && !e.getCharacter().isEmpty()) {
                    processor.keyTyped(e.getCharacter().charAt(0));
                }
            }));
        }

        private void queue(javafx.event.Event event, Runnable action) {
            synchronized (queued) {
                queued.add(action);
            }
            // Consuming the event stops it from reaching the ImageView's parents.
            event.consume();
            // Asks for a render pass, so the queued action is replayed soon.
            Gdx.graphics.requestRendering();
        }

        private void move(MouseEvent e) {
            int newX = (int) e.getX(), newY = (int) e.getY();
            // Deltas are measured from the previous event, and processEvents zeroes them each
            // pass, so after several moves in one pass they hold only the last step.
            deltaX = newX - x;
            deltaY = newY - y;
            x = newX;
            y = newY;
        }

        private void touch(MouseEvent e, boolean down) {
            move(e);
            int button = toGdxButton(e.getButton());
            // Buttons with no mapping (-1) update the position but change no button state and
            // reach no processor.
            if (button < 0) {
                return;
            }
            // Only real transitions change the count, so a repeated press or release of the same
            // button cannot push pressedButtons out of step.
            if (down != buttons[button]) {
                pressedButtons += down ? 1 : -1;
            }
            buttons[button] = down;
            // Stays true until the next processEvents clears it.
            justTouched |= down;
            if (processor != null) {
                if (down) {
                    processor.touchDown(x, y, 0, button);
                } else {
                    processor.touchUp(x, y, 0, button);
                }
            }
        }

        private void key(KeyEvent e, boolean down) {
            int keyCode = toGdxKey(e.getCode());
            // Unmapped keys are ignored entirely, including by the processor.
            if (keyCode == Keys.UNKNOWN) {
                return;
            }
            if (down) {
                // Key repeat sends further KEY_PRESSED events while a key is held; only the first
                // counts as a press, yet each one still reaches processor.keyDown.
                if (!pressedKeys[keyCode]) {
                    pressedKeyCount++;
                    pressedKeys[keyCode] = true;
                    keyJustPressed = true;
                    justPressedKeys[keyCode] = true;
                }
            } else if (pressedKeys[keyCode]) {
                pressedKeyCount--;
                pressedKeys[keyCode] = false;
            }
            if (processor != null) {
                if (down) {
                    processor.keyDown(keyCode);
                } else {
                    processor.keyUp(keyCode);
                }
            }
        }

        private static int toGdxButton(MouseButton button) {
            switch (button) {
                case PRIMARY: return Buttons.LEFT;
                case SECONDARY: return Buttons.RIGHT;
                case MIDDLE: return Buttons.MIDDLE;
                case BACK: return Buttons.BACK;
                case FORWARD: return Buttons.FORWARD;
                // Any other JavaFX button, such as NONE, has no libGDX equivalent.
                default: return -1;
            }
        }

        private static int toGdxKey(KeyCode code) {
            if (code.isLetterKey()) {
                // Relies on the letter codes being consecutive: KeyCode.C gives Keys.A + 2.
                return Keys.A + (code.getChar().charAt(0) - 'A');
            }
            // The length check keeps only codes whose character is a single digit; DIGIT5 gives
            // Keys.NUM_0 + 5.
            if (code.isDigitKey() && code.getChar().length() == 1) {
                return Keys.NUM_0 + (code.getChar().charAt(0) - '0');
            }
            switch (code) {
                // Left and right modifier keys both map to the left-hand libGDX code.
                case SHIFT: return Keys.SHIFT_LEFT;
                case CONTROL: return Keys.CONTROL_LEFT;
                case ALT: return Keys.ALT_LEFT;
                case SPACE: return Keys.SPACE;
                case ENTER: return Keys.ENTER;
                case ESCAPE: return Keys.ESCAPE;
                case TAB: return Keys.TAB;
                case BACK_SPACE: return Keys.DEL;
                case DELETE: return Keys.FORWARD_DEL;
                case LEFT: return Keys.LEFT;
                case RIGHT: return Keys.RIGHT;
                case UP: return Keys.UP;
                case DOWN: return Keys.DOWN;
                case PLUS: case ADD: return Keys.PLUS;
                case MINUS: case SUBTRACT: return Keys.MINUS;
                case EQUALS: return Keys.EQUALS;
                // Keys not listed here come out as UNKNOWN, and key() drops them.
                default: return Keys.UNKNOWN;
            }
        }

        @Override
        public void update() {
        }

        @Override
        public void processEvents() {
            // The queue is moved over in one step under the lock, so the FX thread can keep adding
            // while the actions run.
            synchronized (queued) {
                processing.addAll(queued);
                queued.clear();
            }
            // Per-pass flags and deltas are cleared before the replay, so justTouched, the
            // just-pressed keys and the deltas describe only this pass's events.
            justTouched = false;
            if (keyJustPressed) {
                keyJustPressed = false;
                java.util.Arrays.fill(justPressedKeys, false);
            }
            deltaX = deltaY = 0;
            // Every event of one pass reports the same time, taken when the batch starts.
            eventTime = System.nanoTime();
            for (Runnable action : processing) {
                action.run();
            }
            processing.clear();
        }

        @Override public int getX() { return x; }
        @Override public int getX(int pointer) { return pointer == 0 ? x : 0; }
        @Override public int getDeltaX() { return deltaX; }
        @Override public int getDeltaX(int pointer) { return pointer == 0 ? deltaX : 0; }
        @Override public int getY() { return y; }
        @Override public int getY(int pointer) { return pointer == 0 ? y : 0; }
        @Override public int getDeltaY() { return deltaY; }
        @Override public int getDeltaY(int pointer) { return pointer == 0 ? deltaY : 0; }
        /**
         * Only pointer 0 exists, and it counts as touched while any mapped button is down.
         */
        @Override public boolean isTouched() { return pressedButtons > 0; }
        @Override public boolean justTouched() { return justTouched; }
        @Override public boolean isTouched(int pointer) { return pointer == 0 && isTouched(); }
        @Override public float getPressure() { return getPressure(0); }
        @Override public float getPressure(int pointer) { return isTouched(pointer) ? 1 : 0; }
        @Override public boolean isButtonPressed(int button) { return button >= 0 && button < buttons.length && buttons[button]; }
        /**
         * True when some press arrived this pass and this button is down, whichever button the
         * press came from.
         */
        @Override public boolean isButtonJustPressed(int button) { return justTouched && isButtonPressed(button); }
        @Override public int getMaxPointers() { return 1; }
        /**
         * No text dialog exists, so the listener is cancelled at once.
         */
        @Override public void getTextInput(TextInputListener listener, String title, String text, String hint) { listener.canceled(); }
        @Override public void getTextInput(TextInputListener listener, String title, String text, String hint, OnscreenKeyboardType type) { listener.canceled(); }
        @Override public void setOnscreenKeyboardVisible(boolean visible) { }
        @Override public void setOnscreenKeyboardVisible(boolean visible, OnscreenKeyboardType type) { }
        @Override public void vibrate(int milliseconds) { }
        @Override public void vibrate(long[] pattern, int repeat) { }
        @Override public void cancelVibrate() { }
        @Override public float getAzimuth() { return 0; }
        @Override public float getPitch() { return 0; }
        @Override public float getRoll() { return 0; }
        @Override public void getRotationMatrix(float[] matrix) { }
        @Override public long getCurrentEventTime() { return eventTime; }
        @Override public void setInputProcessor(InputProcessor processor) { this.processor = processor; }
        @Override public InputProcessor getInputProcessor() { return processor; }
        /**
         * Only a hardware keyboard is reported, and every sensor getter below returns 0.
         */
        @Override public boolean isPeripheralAvailable(Peripheral peripheral) { return peripheral == Peripheral.HardwareKeyboard; }
        @Override public int getRotation() { return 0; }
        @Override public Orientation getNativeOrientation() { return Orientation.Landscape; }
        @Override public void setCursorCatched(boolean catched) { }
        @Override public boolean isCursorCatched() { return false; }
        @Override public void setCursorPosition(int x, int y) { }
        @Override public float getAccelerometerX() { return 0; }
        @Override public float getAccelerometerY() { return 0; }
        @Override public float getAccelerometerZ() { return 0; }
        @Override public float getGyroscopeX() { return 0; }
        @Override public float getGyroscopeY() { return 0; }
        @Override public float getGyroscopeZ() { return 0; }
    }
}
