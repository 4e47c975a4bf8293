/*
 * Wraps one changeable alignment value taken from the nested enumeration.
 */
package net.dorroria.ccps.obj.style;

public class Alignment {
    public enum AlignmentValue {
        left, right, center, top, bottom, NONE
    }

    private AlignmentValue value;

    /**
     * Leaves value null, so getValue returns null until setValue is called.
     */
    public Alignment() {
    }

    public Alignment(AlignmentValue value) {
        this.value = value;
    }

    public AlignmentValue getValue() {
        return value;
    }

    public void setValue(AlignmentValue value) {
        this.value = value;
    }
}
