/*
 * Builds a one-line text description of a JavaFX node's layout settings for debugging, and
 * converts sizes between numbers and the words FILL, PREFERRED and COMPUTE. The wrapper keeps the
 * node and exposes it through getNode, while toString reads that node each time it is called.
 * toString uses getSizeStr to turn each Region size into text, and getSize converts those words,
 * or any plain number, back into a double.
 */
package net.dorroria.ccps;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Wraps a node so that its layout settings can be shown for debugging.
 */
class NodeWrapper {
    private Node node;

    public NodeWrapper(Node node) {

        this.node = node;
    }

    public Node getNode() {
        return node;
    }

    @Override
    public String toString() {

        // Parts are appended in a fixed order: class name, label text, alignment, sizes, padding,
        // grow priorities, and last the node's own toString as a reference id.
        StringBuilder layoutDebugBuilder = new StringBuilder();
        layoutDebugBuilder.append(node.getClass().getSimpleName());

        if (node instanceof Labeled) {
            Labeled labeled = (Labeled)node;
            // Newlines in the label text become spaces so that the description stays on one line.
            layoutDebugBuilder.append("(\"" + labeled.getText().replace("\n", " ") + "\")");
        }

        // hasProperties is checked first so that reading the alignment does not make JavaFX create
        // an empty properties map on the node.
        if (node.hasProperties()) {
            // StackPane.setAlignment stores a child's alignment under this key, so the value
            // appears only for nodes given an explicit alignment.
            Object value = node.getProperties().get("stackpane-alignment");
            if (value != null) {
                layoutDebugBuilder.append(" Alignment: " + value);
            }
        }

        if (node instanceof Region) {
            Region region = (Region)node;
            layoutDebugBuilder.append(" mW: " + getSizeStr(region.getMinWidth()) + " mH: " + getSizeStr(region.getMinHeight()) +
                    " PW: " + getSizeStr(region.getPrefWidth()) + " PH: " + getSizeStr(region.getPrefHeight()) +
                    " MW: " + getSizeStr(region.getMaxWidth()) + " MH: " + getSizeStr(region.getMaxHeight()));
        }
        if (node instanceof StackPane) {
            StackPane stackPane = (StackPane)node;
            Insets insets = stackPane.getPadding();
            // Only padding sides above zero are shown, so a StackPane without padding adds nothing
            // here.
            if (insets.getLeft() > 0) {
                layoutDebugBuilder.append(" PadL: " + insets.getLeft());
            }

            if (insets.getRight() > 0) {
                layoutDebugBuilder.append(" PadR: " + insets.getRight());
            }
            if (insets.getTop() > 0) {
                layoutDebugBuilder.append(" PadT: " + insets.getTop());
            }
            if (insets.getBottom() > 0) {
                layoutDebugBuilder.append(" PadB: " + insets.getBottom());
            }
        }
        // HBox.getHgrow and VBox.getVgrow return null when no grow constraint was set, and then
        // that part is left out.
        Priority hGrowPriority = HBox.getHgrow(node);
        if (hGrowPriority != null) {
            layoutDebugBuilder.append(" HGrow: " + hGrowPriority.toString());
        }

        Priority vGrowPriority = VBox.getVgrow(node);
        if (vGrowPriority != null) {
            layoutDebugBuilder.append(" VGrow: " + vGrowPriority.toString());
        }


        layoutDebugBuilder.append(" RefID: " + node.toString());

        return layoutDebugBuilder.toString();
    }

    /**
     * Maps the JavaFX size constants to words: -1 (USE_COMPUTED_SIZE) gives "COMPUTE",
     * NEGATIVE_INFINITY (USE_PREF_SIZE) gives "PREFERRED", and Double.MAX_VALUE gives "FILL". Any
     * other value is printed as a number, for example 120.0 gives "120.0".
     */
    static String getSizeStr(double size) {

        if (size == Double.MAX_VALUE) {
            return "FILL";
        } else if (size == Double.NEGATIVE_INFINITY) {
            return "PREFERRED";
        } else if (size == -1) {
            return "COMPUTE";
        } else {
            return Double.toString(size);
        }
    }

    /**
     * Reverses getSizeStr, matching the words without regard to case, so "fill" gives
     * Double.MAX_VALUE. Any other text goes to Double.parseDouble, which throws
     * NumberFormatException if it is not a number.
     */
    static double getSize(String size) {

        if (size.equalsIgnoreCase("FILL")) {
            return Double.MAX_VALUE;
        }
        if (size.equalsIgnoreCase("PREFERRED")) {
            return Double.NEGATIVE_INFINITY;
        }
        if (size.equalsIgnoreCase("COMPUTE")) {
            return -1;
        }

        return Double.parseDouble(size);
    }
}
