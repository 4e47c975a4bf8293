package net.dorroria.ccps.obj;

import net.dorroria.ccps.ScriptCallable;

/**
 * Scene position of the last mouse press, kept for scripts as the global "MouseInput".
 */
public class MouseInput {
    private final double x;
    private final double y;

    public MouseInput(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @ScriptCallable
    public double getX() {
        return x;
    }

    @ScriptCallable
    public double getY() {
        return y;
    }
}
