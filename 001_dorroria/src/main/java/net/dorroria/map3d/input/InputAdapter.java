/*
 * Base for listeners that handle only some events. Every callback returns false, meaning not
 * handled, so subclasses override only the events they need.
 */
package net.dorroria.map3d.input;

public abstract class InputAdapter implements InputListener {
    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int button) {
        return false;
    }

    @Override
    public boolean tap(int screenX, int screenY, int count, int button) {
        return false;
    }

    @Override
    public boolean longPress(int screenX, int screenY, int button) {
        return false;
    }
}
