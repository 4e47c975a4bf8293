/*
 * Callbacks fed by InputController; each returns true to consume the event and stop later
 * listeners.
 */
package net.dorroria.map3d.input;

public interface InputListener {
    /**
     * These match libGDX's button codes.
     */
    int LEFT = 0;
    int RIGHT = 1;
    int MIDDLE = 2;

    boolean mouseMoved(int screenX, int screenY);

    boolean touchDown(int screenX, int screenY, int button);

    boolean touchUp(int screenX, int screenY, int button);

    boolean tap(int screenX, int screenY, int count, int button);

    boolean longPress(int screenX, int screenY, int button);
}
