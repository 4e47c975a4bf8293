/*
 * Lets an event carry a mutable handled flag that gesture code sets and reads.
 */
package net.dorroria.ccps.gestures;

public interface IsHandled {

    boolean isHandled();

    void setHandled(boolean isHandled);

}
