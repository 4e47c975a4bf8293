/*
 * Disposes every non-null element of an array or collection, and does nothing when the array or
 * collection itself is null.
 */
package net.dorroria.map3d.core;

import java.util.Collection;

public class BatchDisposer {

    public static void dispose(Disposable... disposables) {
        if (disposables != null) {
            for (Disposable d : disposables) {
                if (d != null) {
                    d.dispose();
                }
            }
        }
    }

    public static void dispose(Collection<Disposable> disposables) {
        if (disposables != null) {
            for (Disposable d : disposables) {
                if (d != null) {
                    d.dispose();
                }
            }
        }
    }
}
