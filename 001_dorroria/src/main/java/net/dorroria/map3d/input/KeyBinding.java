/*
 * Ties a key code and modifier mask to an Operation. InputController runs the operation while the
 * key is held, on every pass or once per press depending on repeat.
 */
package net.dorroria.map3d.input;

import net.dorroria.map3d.controller.Operation;

public class KeyBinding {

    /**
     * Bit flags that can be OR-ed together: SHIFT_MASK | CTRL_MASK = 5 needs both Shift and Ctrl
     * held.
     */
    public static final int SHIFT_MASK = 1;
    public static final int ALT_MASK = 2;
    public static final int CTRL_MASK = 4;

    private int keyCode;
    private boolean repeat;
    private int mask;
    private Operation operation;

    /**
     * Mask 0 means the binding matches only when no modifier key is down.
     */
    public KeyBinding(int keyCode, boolean repeat, Operation operation) {
        this(keyCode, 0, repeat, operation);
    }

    public KeyBinding(int keyCode, int mask, boolean repeat, Operation operation) {
        this.keyCode = keyCode;
        this.repeat = repeat;
        this.mask = mask;
        this.operation = operation;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public int getMask() {
        return mask;
    }

    public Operation getOperation() {
        return operation;
    }
}
