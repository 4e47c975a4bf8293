/*
 * Walks two lists together like a merge step, assuming both are sorted consistently with
 * fastCompare, and prunes them. Entries of the first list with no equal partner are removed, and
 * entries of the second list that matched are removed. Subclasses supply the key comparison and
 * the full equality test.
 */
package net.dorroria.ccps.geopackage;

import java.util.Iterator;
import java.util.List;

public abstract class ParallelMergeAlgorithm<T, V> {

    private final List<T> listT;
    private final List<V> listV;

    public ParallelMergeAlgorithm(List<T> listT, List<V> listV) {
        this.listT = listT;
        this.listV = listV;
    }

    /**
     * Both lists must support Iterator.remove. fastCompare is also called with null for an
     * exhausted side: (null, v) must not be negative, (t, null) must not be positive, and (null,
     * null) must return 0, which ends the loop.
     */
    public void execute() {
        Iterator<T> tIterator = listT.iterator();
        Iterator<V> vIterator = listV.iterator();

        boolean incrementT = true;
        boolean incrementV = true;
        T t = null;
        V v = null;
        while (true) {
            if (incrementT) {
                if (tIterator.hasNext()) {
                    t = tIterator.next();
                } else {
                    t = null;
                }
            }
            if (incrementV) {
                if (vIterator.hasNext()) {
                    v = vIterator.next();
                } else {
                    v = null;
                }
            }
            incrementT = false;
            incrementV = false;

            if (fastCompare(t, v) < 0) {
                tIterator.remove();
                incrementT = true;
            } else if (fastCompare(t, v) > 0) {
                incrementV = true;
            } else {
                if (t == null) {
                    break;
                } else if (v == null) {
                    incrementT = true;
                } else if (equal(t, v)) {
                    vIterator.remove();
                    incrementT = true;
                    incrementV = true;
                } else {
                    // Same key but not equal: t is dropped, and v stays to be compared with the
                    // next t.
                    tIterator.remove();
                    incrementT = true;
                }
            }
        }
    }

    protected abstract long fastCompare(T t, V v);

    protected abstract boolean equal(T t, V v);

}
