/*
 * GestureListener subclass that adds no members and keeps all inherited behaviour.
 */
package net.dorroria.ccps.gestures;

public class JavaGuiGestureListener extends GestureListener {

}
