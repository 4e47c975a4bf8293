package net.dorroria.ccps.obj;

import javafx.animation.FadeTransition;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * Fade transitions for overlay nodes (toasts, map controls).
 */
public class TransitionHelper {

    public static void fadeIn(long durationMs, Node node) {
        FadeTransition fade = new FadeTransition(Duration.millis(durationMs), node);
        fade.setFromValue(0.0);
        fade.setToValue(1.0);
        fade.play();
    }

    /**
     * Fades the node out from its current opacity and then removes it from parent.
     */
    public static void fadeOut(long durationMs, final Node node, final StackPane parent) {
        FadeTransition fade = new FadeTransition(Duration.millis(durationMs), node);
        fade.setToValue(0.0);
        fade.setOnFinished(event -> {
            if (parent != null) {
                parent.getChildren().remove(node);
            }
        });
        fade.play();
    }
}
