/*
 * Turns libGDX touch, mouse, scroll, key and gesture events into camera moves, listener callbacks
 * and map operations. A GestureDetector sits ahead of this object in an InputMultiplexer, so
 * fling, pan and pinch are handled there first. Raw touchDown, touchUp, touchDragged and
 * mouseMoved then run here, because the detector's own touchDown, tap and longPress callbacks
 * return false. Press and release only record state: the button, the press point and time, and a
 * pending tap. processInput, which must be called repeatedly, turns that state into long-press and
 * tap callbacks and runs key bindings. touchDown and pinchStop reset the zoom, tilt and twist
 * anchor, which drags and pinches share.
 */
package net.dorroria.map3d.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.controller.animation.camera.FlingAnimation;
import net.dorroria.map3d.controller.operations.ZoomOperation;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.input.cameras.CameraController;
import net.dorroria.map3d.input.cameras.GeoPreservingCameraController;
import net.dorroria.map3d.renderer.picking.PickOperative;
import net.dorroria.map3d.renderer.scene.SceneState;

public class InputController implements InputProcessor, GestureDetector.GestureListener {

    /**
     * Pixel distance on either axis at which movement stops counting as a click: 4 px still
     * counts, 5 px does not.
     */
    public static final int CLICK_BUFFER = 5;
    /**
     * Milliseconds processInput waits after the last tap release before it delivers a tap that is
     * not yet a double.
     */
    public static final int MULTI_CLICK_INTERVAL = 250;
    /**
     * Milliseconds a press must stay down, without moving CLICK_BUFFER away, before processInput
     * reports a long press.
     */
    public static final int LONG_PRESS_INTERVAL = 500;

    private SceneState sceneState;
    private CameraController cameraController;
    /**
     * -1 means there is no press to build a tap from; touchUp skips tap detection in that case.
     */
    private int lastTouchedX = -1;
    private int lastTouchedY = -1;
    /**
     * 0 means no long press is pending; the field is cleared by dragging away, by release, or once
     * the long press fires.
     */
    private long lastTouchTime = 0;
    /**
     * Last pointer position seen by mouseMoved or touchDragged; drag deltas are taken from it and
     * scroll zoom is anchored at it.
     */
    private int lastMovedX;
    private int lastMovedY;
    /**
     * Tap waiting for a decision; pendingTapX < 0 means none. The count grows with each release at
     * the same spot with the same button.
     */
    private int pendingTapX = -1;
    private int pendingTapY = -1;
    private int pendingTapCount = 0;
    private int pendingTapButton = 0;
    private long pendingTapTime = 0;
    /**
     * Screen anchor for zoom, twist and tilt during a drag or pinch; a negative value means the
     * next event chooses it.
     */
    private int zoomRotateX;
    private int zoomRotateY;

    // Gesture handling
    private double lastPinchCenterX = -1;
    /**
     * Previous pinch sample; lastPinchSpan < 0 marks that the next pinch call starts a new pinch.
     */
    private double lastPinchCenterY = -1;
    private double lastPinchY1 = -1;
    private double lastPinchY2 = -1;
    private double lastPinchSpan = -1;
    private double lastPinchAngle = 0;
    /**
     * Once either mode is set it holds for the rest of the pinch, until pinchStop clears both.
     */
    private boolean isPinchTilting = false;
    private boolean isPinchZooming = false;
    private double lastPanX = -1;
    private double lastPanY = -1;
    /**
     * Makes gestureStarted run once per pan rather than on every pan event.
     */
    private boolean isPanning = false;
    /**
     * Set by touchDown and used up by the first qualifying touchUp, so each press adds at most one
     * to the tap count.
     */
    private boolean isValidTouchUp = false;

    /**
     * Minimum velocity on at least one axis for a fling to start an animation.
     */
    private int flingBuffer = 150;

    /**
     * Button of the current press, read by pan and touchDragged because those callbacks do not
     * receive it; it is -1 after release.
     */
    private int button;

    /**
     * Keys held now, from keyDown and keyUp.
     */
    private Set<Integer> keysDown = new HashSet<>();
    /**
     * Held keys that processInput has already seen, used to tell a first press from a held repeat.
     */
    private Set<Integer> keysDownProcessed = new HashSet<>();

    /**
     * Bindings are checked in insertion order.
     */
    private List<KeyBinding> keyBindings = new LinkedList<>();
    /**
     * Listeners are tried in insertion order without duplicates; the first to return true stops
     * dispatch for that event.
     */
    private Set<InputListener> inputListeners = new LinkedHashSet<>();


    public InputController(SceneState sceneState, Ellipsoid globe) {
        this.sceneState = sceneState;
        cameraController = new GeoPreservingCameraController(sceneState.getCamera(), globe);
    }

    public void startListeningForInput() {
        // The detector comes first, so its pan return value decides whether touchDragged also sees
        // a drag. Its arguments are libGDX's tap square half-size, tap count interval, long-press
        // duration and maximum fling delay, in seconds.
        InputMultiplexer multiplexer = new InputMultiplexer(new GestureDetector(0, 0.4f, 1.1f, 0.15f, this), this);
        Gdx.input.setInputProcessor(multiplexer);
    }

    public void stopListeningForInput() {
        // With no processor set, neither the detector nor this object receives events.
        Gdx.input.setInputProcessor(null);
    }

    // --- Gesture handling ---

    // GestureDetector is being used for touch detection, but we override
    // the methods and return false to get the event to the custom touch methods
    // below instead.

    @Override
    public boolean touchDown(float x, float y, int pointer, int button) {
        return false;
    }

    @Override
    public boolean tap(float x, float y, int count, int button) {
        // Tap handled by main input processor
        return false;
    }

    @Override
    public boolean longPress(float x, float y) {
        // Long press handled by main input processor
        return false;
    }

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        // At least one axis must reach flingBuffer in size. For example (100, -200) passes on Y,
        // while (100, 120) is ignored.
        if ((!MathUtilsD.isZero(velocityX, 1e-6) || !MathUtilsD.isZero(velocityY, 1e-6)) && (velocityX >= flingBuffer || velocityX <= -flingBuffer || velocityY >= flingBuffer || velocityY <= -flingBuffer)) {
            // Raises the shared picking-cancel flag; touchUp lowers it again.
            PickOperative.cancelPicking = true;
            // Only plain left-button flings animate; with Shift held, a left drag means twist and
            // tilt in touchDragged instead.
            if (button == Buttons.LEFT && (!keysDown.contains(Keys.SHIFT_LEFT) && !keysDown.contains(Keys.SHIFT_RIGHT))) {
                Ellipsoid globe = Context.getInstance().getGlobe();
                // If the last pan point misses the globe, the fling is not animated.
                Vector3d pt = sceneState.getCamera().getPointOnEllipsoid(lastPanX, lastPanY, globe);
                if (pt == null) {
                    return false;
                }
                // Prefers the screen centre as the fling origin when it lies on the globe.
                int screenX = sceneState.getViewport().getWidth() / 2;
                int screenY = sceneState.getViewport().getHeight() / 2;
                pt = sceneState.getCamera().getPointOnEllipsoid(screenX, screenY, globe);
                if (pt == null) {
                    // Screen center is off the globe, so fling from the last pan position
                    screenX = (int)lastPanX;
                    screenY = (int)lastPanY;
                }
                FlingAnimation fling = FlingAnimation.createFlingAnimation(screenX, screenY, velocityX, velocityY, 0.5);
                Context.getInstance().getMapController().executeCameraAnimation(fling);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY) {
        PickOperative.cancelPicking = true;

        // Moving CLICK_BUFFER or more from the press point cancels the pending long press.
        if (lastTouchTime > 0 && (Math.abs(x - lastTouchedX) >= CLICK_BUFFER || Math.abs(y - lastTouchedY) >= CLICK_BUFFER)) {
            lastTouchTime = 0;
        }
        // Returning true stops the multiplexer, so touchDragged does not also handle a plain left
        // drag. Shift or other buttons return false and fall through to it.
        if (button == Buttons.LEFT && (!keysDown.contains(Keys.SHIFT_LEFT) && !keysDown.contains(Keys.SHIFT_RIGHT))) {
            if (!isPanning) {
                cameraController.gestureStarted();
                isPanning = true;
            }
            // Kept as the fling origin for when the screen centre is off the globe.
            lastPanX = x;
            lastPanY = y;
            cameraController.pan(x, y, deltaX, deltaY, sceneState);
            sceneState.updateCamera();
            return true;
        }
        return false;
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button) {
        isPanning = false;
        return false;
    }

    @Override
    public boolean zoom(float initialDistance, float distance) {
        // Zoom is taken from span changes in pinch; this only reports the event as handled.
        return true;
    }

    @Override
    public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        // The first call of a pinch seeds the previous sample from the initial pointers and starts
        // a camera gesture.
        if (lastPinchSpan < 0) {
            lastPinchCenterX = (initialPointer1.x + initialPointer2.x) / 2;
            lastPinchCenterY = (initialPointer1.y + initialPointer2.y) / 2;
            lastPinchY1 = initialPointer1.y;
            lastPinchY2 = initialPointer2.y;
            lastPinchSpan = initialPointer1.dst(initialPointer2);
            lastPinchAngle = MathUtilsD.atan((initialPointer2.y - initialPointer1.y) / (initialPointer2.x - initialPointer1.x));
            cameraController.gestureStarted();
        }
        // Tilt stays anchored at the pinch's first centre, while zoom and twist follow the current
        // centre.
        if (zoomRotateX < 0 || zoomRotateY < 0) {
            zoomRotateX = (int)lastPinchCenterX;
            zoomRotateY = (int)lastPinchCenterY;
        }
        double pinchCenterX = (pointer1.x + pointer2.x) / 2;
        double pinchCenterY = (pointer1.y + pointer2.y) / 2;
        double span = pointer1.dst(pointer2);
        double angle = MathUtilsD.atan((pointer2.y - pointer1.y) / (pointer2.x - pointer1.x));
        double deltaX = pinchCenterX - lastPinchCenterX;
        double deltaY = pinchCenterY - lastPinchCenterY;
        double absDeltaX = Math.abs(deltaX);
        double absDeltaY = Math.abs(deltaY);
        double deltaSpan = span - lastPinchSpan;
        double deltaY1 = pointer1.y - lastPinchY1;
        double deltaY2 = pointer2.y - lastPinchY2;
        // The mode is chosen from movement since the pinch began; if neither test passes, the
        // choice is tried again on the next call.
        if (!isPinchTilting && !isPinchZooming) {
            // Decide what interaction this is
            double deltaInitialY1 = initialPointer1.y - pointer1.y;
            double deltaInitialY2 = initialPointer2.y - pointer2.y;
            // Both fingers moving the same vertical way by more than 15 px means tilt; for
            // example, both rising 20 px and 18 px.
            if (MathUtilsD.sign(deltaInitialY1) == MathUtilsD.sign(deltaInitialY2) && Math.abs(deltaInitialY1) > 15 && Math.abs(deltaInitialY2) > 15) {
                // Tilting?
                isPinchTilting = true;
            } else {
                // Zooming or twisting?
                double deltaInitialSpan = span - initialPointer1.dst(initialPointer2);
                double deltaInitialAngle = angle - MathUtilsD.atan((initialPointer2.y - initialPointer1.y) / (initialPointer2.x - initialPointer1.x));
                // Otherwise a span change over 15 px, or an angle change over π/32 rad, means zoom
                // mode, which also covers pan and twist.
                if (Math.abs(deltaInitialSpan) > 15 || Math.abs(deltaInitialAngle) > 0.09817477042468103) {
                    isPinchZooming = true;
                }
            }
        }
        if (isPinchTilting) {
            // Fingers moving up or down, but spread constant
            if (Math.abs(deltaSpan) < 5 && absDeltaY > 0.01 && absDeltaY < 20 && MathUtilsD.sign(deltaY1) == MathUtilsD.sign(deltaY2)) {
                // The centre rising 10 px (deltaY = -10) tilts by +0.05.
                cameraController.tilt(zoomRotateX, zoomRotateY, -deltaY * 0.005, sceneState);
            }
        } else if (isPinchZooming) {
            // Pans only for small moves on both axes; a step of 20 px or more on either axis is
            // treated as a jump and skipped.
            if (absDeltaX > 0.01 && absDeltaY > 0.01 && absDeltaX < 20 && absDeltaY < 20) {
                // Spread with multiple fingers moving up and down is a zoom and pan
                cameraController.pan(lastPinchCenterX, lastPinchCenterY, deltaX, deltaY, sceneState);
                // A span step of 25 px or more is not used for zoom.
                if (Math.abs(deltaSpan) < 25) {
                    cameraController.zoom(pinchCenterX, pinchCenterY, deltaSpan, sceneState);
                }
            }
            double deltaAngle = angle - lastPinchAngle;
            if (Math.abs(deltaAngle) > 1e-6) {
                // Folds the change back by π, so crossing the vertical does not read as a near
                // half-turn twist. For example, going from 1.5 to -1.5 gives -3.0, which folds to
                // about 0.14.
                if (deltaAngle < -1.5707963267948966) {
                    deltaAngle += 3.141592653589793;
                } else if (deltaAngle > 1.5707963267948966) {
                    deltaAngle -= 3.141592653589793;
                }
                if (Math.abs(deltaAngle) < 0.19634954084936207) {
                    // Ignore large jumps in twisting because they are unrealistic for the user to make
                    cameraController.twist(pinchCenterX, pinchCenterY, deltaAngle, sceneState);
                }
            }
        }
        // Only the span, centre and angle are carried to the next call; lastPinchY1 and
        // lastPinchY2 keep their first-sample values.
        sceneState.updateCamera();

        lastPinchSpan = span;
        lastPinchCenterX = pinchCenterX;
        lastPinchCenterY = pinchCenterY;
        lastPinchAngle = angle;
        return true;
    }

    @Override
    public void pinchStop() {
        // Reset pinch
        lastPinchSpan = -1;
        lastPinchCenterX = -1;
        lastPinchCenterY = -1;
        lastPinchY1 = -1;
        lastPinchY2 = -1;
        lastPinchAngle = 0;
        zoomRotateX = -1;
        zoomRotateY = -1;
        isPinchTilting = false;
        isPinchZooming = false;
    }

    // --- Main processor ---

    @Override
    public boolean keyDown(int keycode) {
        // Keys are only recorded here; bindings run in processInput. Returning false lets later
        // processors see the key.
        keysDown.add(keycode);
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        keysDown.remove(keycode);
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Saved for pan and touchDragged, which are not told the button.
        this.button = button;

        zoomRotateX = -1;
        zoomRotateY = -1;

        // Cleared first, so a press that a listener consumes leaves touchUp with no tap to detect.
        lastTouchedX = -1;

        // Only the first pointer goes to listeners; the first listener to return true consumes the
        // press.
        if (pointer == 0) {
            for (InputListener listener : inputListeners) {
                if (listener.touchDown(screenX, screenY, button)) {
                    return true;
                }
            }
        }

        lastTouchedX = screenX;
        lastTouchedY = screenY;
        // Starts the long-press timer checked in processInput.
        lastTouchTime = System.currentTimeMillis();
        isValidTouchUp = true;

        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // Lowers the flag raised by fling and pan.
        PickOperative.cancelPicking = false;
        // Releasing ends any long-press wait.
        lastTouchTime = 0;
        this.button = -1;

        // Taps are recorded only for pointer 0, after a press that was not consumed or
        // long-pressed, and only while at least one listener is registered. With no listeners,
        // even the double-tap zoom never happens.
        if (pointer == 0 && lastTouchedX >= 0 && !inputListeners.isEmpty()) {
            for (InputListener listener : inputListeners) {
                if (listener.touchUp(screenX, screenY, button)) {
                    return true;
                }
            }

            // No listener has handled this, so process as a tap gesture (single or double-click)
            if (Math.abs(screenX - lastTouchedX) < CLICK_BUFFER && Math.abs(screenY - lastTouchedY) < CLICK_BUFFER) {
                // A pending tap elsewhere with the same button is dropped, so this tap starts
                // fresh.
                if (pendingTapX >= 0 && pendingTapButton == button && (Math.abs(screenX - pendingTapX) >= CLICK_BUFFER || Math.abs(screenY - pendingTapY) >= CLICK_BUFFER)) {
                    pendingTapX = -1;
                }
                // A new tap, or one with a different button, starts a new count at the press
                // point.
                if (pendingTapX < 0 || pendingTapButton != button) {
                    pendingTapX = lastTouchedX;
                    pendingTapY = lastTouchedY;
                    pendingTapButton = button;
                    pendingTapCount = 0;
                }
                if (isValidTouchUp) {
                    pendingTapCount++;
                }
                isValidTouchUp = false;
                // Restarts the MULTI_CLICK_INTERVAL window. Two taps at one spot within 250 ms
                // reach a count of 2, and processInput delivers that at once.
                pendingTapTime = System.currentTimeMillis();
            }
        }

        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        // Moving CLICK_BUFFER or more cancels the long press.
        if (lastTouchTime > 0 && (Math.abs(screenX - lastTouchedX) >= CLICK_BUFFER || Math.abs(screenY - lastTouchedY) >= CLICK_BUFFER)) {
            lastTouchTime = 0;
        }
        // The first drag of a press fixes the anchor at that point and starts a camera gesture.
        if (zoomRotateX < 0 || zoomRotateY < 0) {
            zoomRotateX = screenX;
            zoomRotateY = screenY;
            cameraController.gestureStarted();
        }
        // Right-drag zooms from vertical movement: moving up 10 px gives deltaY = +10.
        if (button == Buttons.RIGHT) {
            int deltaY = lastMovedY - screenY;
            if (deltaY != 0) {
                cameraController.zoom(zoomRotateX, zoomRotateY, deltaY, sceneState);
            }
        } else if (button == Buttons.MIDDLE || keysDown.contains(Keys.SHIFT_LEFT) || keysDown.contains(Keys.SHIFT_RIGHT)) {
            int deltaX = lastMovedX - screenX;
            if (deltaX != 0) {
                cameraController.twist(zoomRotateX, zoomRotateY, deltaX * 0.005, sceneState);
            }
            int deltaY = lastMovedY - screenY;
            if (deltaY != 0) {
                cameraController.tilt(zoomRotateX, zoomRotateY, deltaY * 0.005, sceneState);
            }
        }
        // Kept as the base for the next drag delta.
        lastMovedX = screenX;
        lastMovedY = screenY;
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        // Recorded before the listeners run, so the scroll anchor tracks the pointer even when a
        // listener consumes the move.
        lastMovedX = screenX;
        lastMovedY = screenY;

        for (InputListener listener : inputListeners) {
            if (listener.mouseMoved(screenX, screenY)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        cameraController.gestureStarted();
        // One scroll unit is 14 zoom units, with the sign flipped: amountY = 1 gives -14.
        cameraController.zoom(lastMovedX, lastMovedY, -amountY * 14.0, sceneState);
        sceneState.updateCamera();
        return true;
    }

    public void processInput() {
        // Read lazily, at most once per call, and shared by the long-press and tap checks.
        Long curTime = null;

        if (lastTouchTime > 0) {
            // Check if it has been at least LONG_PRESS_INTERVAL
            curTime = System.currentTimeMillis();
            // A press held 500 ms without release or moving away is offered to the listeners once,
            // in order, until one accepts it.
            if (curTime - lastTouchTime >= LONG_PRESS_INTERVAL) {
                // Process as long press

                for (InputListener listener : inputListeners) {
                    if (listener.longPress(lastTouchedX, lastTouchedY, pendingTapButton)) {
                        break;
                    }
                }

                // Clearing both stops the long press from repeating, and makes the later touchUp
                // skip tap detection, so a long press never also counts as a tap.
                lastTouchTime = 0;
                lastTouchedX = -1;
            }
        }

        if (pendingTapX >= 0) {
            boolean processTap = false;
            // A count of exactly 2 is delivered at once; a count of 1 or of 3 and more waits for
            // the interval.
            if (pendingTapCount == 2) {
                // Double-tap, so process immediately
                processTap = true;
            } else {
                // Check if enough time has passed to decide
                // that there won't be any double-tap
                if (curTime == null) {
                    curTime = System.currentTimeMillis();
                }
                // For example, with pendingTapTime = t, the tap still waits at t + 249 and is
                // delivered at t + 250.
                processTap = (curTime - pendingTapTime >= MULTI_CLICK_INTERVAL);
            }

            if (processTap) {
                boolean processed = false;

                for (InputListener listener : inputListeners) {
                    if (listener.tap(pendingTapX, pendingTapY, pendingTapCount, pendingTapButton)) {
                        processed = true;
                        break;
                    }
                }

                // A tap with a count of 2 or more that no listener takes becomes a ZoomOperation
                // at the tap point.
                if (!processed && pendingTapCount >= 2) {
                    // Unhandled double-tap zooms in
                    Context.getInstance().getMapController().performOperation(new ZoomOperation(pendingTapX, pendingTapY, 60, true));
                }

                // Cleared whether or not a listener took the tap.
                pendingTapX = -1;
            }
        }

        // Released keys leave the processed set, so pressing them again counts as a first press.
        keysDownProcessed.retainAll(keysDown);
        for (int key : keysDown) {
            // add returns false when an earlier call already saw the key, which marks a held
            // repeat.
            boolean repeated = !keysDownProcessed.add(key);
            for (KeyBinding binding : keyBindings) {
                if (binding.getKeyCode() != key) {
                    continue;
                }
                boolean validMask = true;
                // A nonzero mask needs each listed modifier held, on either side; unlisted
                // modifiers may also be down. For example, mask 5 (Shift | Ctrl) still matches
                // with Alt held. Mask 0 matches only when no Shift, Alt or Ctrl is down.
                if (binding.getMask() != 0) {
                    // Check modifiers
                    if ((binding.getMask() & KeyBinding.SHIFT_MASK) != 0 && !keysDown.contains(Keys.SHIFT_LEFT) && !keysDown.contains(Keys.SHIFT_RIGHT)) {
                        validMask = false;
                    }
                    if ((binding.getMask() & KeyBinding.ALT_MASK) != 0 && !keysDown.contains(Keys.ALT_LEFT) && !keysDown.contains(Keys.ALT_RIGHT)) {
                        validMask = false;
                    }
                    if ((binding.getMask() & KeyBinding.CTRL_MASK) != 0 && !keysDown.contains(Keys.CONTROL_LEFT) && !keysDown.contains(Keys.CONTROL_RIGHT)) {
                        validMask = false;
                    }
                } else {
                    // Make sure no modifiers are down for this
                    if (keysDown.contains(Keys.SHIFT_LEFT) || keysDown.contains(Keys.SHIFT_RIGHT)) {
                        validMask = false;
                    }
                    if (keysDown.contains(Keys.ALT_LEFT) || keysDown.contains(Keys.ALT_RIGHT)) {
                        validMask = false;
                    }
                    if (keysDown.contains(Keys.CONTROL_LEFT) || keysDown.contains(Keys.CONTROL_RIGHT)) {
                        validMask = false;
                    }
                }
                // Every matching binding for the key runs. Non-repeat bindings run only on the
                // first call after the press; repeat bindings run on every call while the key is
                // held.
                if (validMask && (!repeated || binding.isRepeat())) {
                    Context.getInstance().getMapController().performOperation(binding.getOperation());
                }
            }
        }
    }

    public CameraController getCameraController() {
        return cameraController;
    }

    public void addKeyBinding(KeyBinding keyBinding) {
        keyBindings.add(keyBinding);
    }

    public void removeKeyBinding(KeyBinding keyBinding) {
        keyBindings.remove(keyBinding);
    }

    public void addInputListener(InputListener inputListener) {
        // A listener that is already present is not added twice and keeps its place in the
        // dispatch order.
        inputListeners.add(inputListener);
    }

    public void removeInputListener(InputListener inputListener) {
        inputListeners.remove(inputListener);
    }
}
