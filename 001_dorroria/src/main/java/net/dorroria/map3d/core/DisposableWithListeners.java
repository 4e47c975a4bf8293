/*
 * Disposable that tells its registered listeners when it is disposed.
 */
package net.dorroria.map3d.core;

import java.util.HashSet;
import java.util.Set;

public class DisposableWithListeners implements Disposable {

    /**
     * A HashSet, so adding the same listener twice registers it once.
     */
    private Set<DisposeListener> listeners = new HashSet<>();
    
    public void addDisposeListener(DisposeListener listener) {
        this.listeners.add(listener);
    }

    public void removeDisposeListener(DisposeListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void dispose() {
        for (DisposeListener listener : this.listeners) {
            listener.isDisposed(this);
        }
        // Cleared after notifying, so a second dispose call notifies nobody.
        this.listeners.clear();
    }
    
}
