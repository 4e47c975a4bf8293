/*
 * Enum with three states, NEW, SAME and BACK, in ordinal order.
 */
package net.dorroria.ccps;

public enum RenderState {
    NEW, SAME, BACK
}
