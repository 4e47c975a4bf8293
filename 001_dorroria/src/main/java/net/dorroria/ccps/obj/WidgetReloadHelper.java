/*
 * Re-renders a widget in place inside its parent Pane. The old node's child index, HBox and VBox
 * grow priorities and pick-on-bounds setting are read before destroy. They are copied onto the
 * freshly rendered node, which then replaces the old one at the same index.
 */
package net.dorroria.ccps.obj;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.panel.JavaGuiOverlayHandler;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.Widget;

public class WidgetReloadHelper {

	public static void reloadWidget(Widget widget, Node view, Node parentView, StylesWrapper curStyles) {
		if (view != null && parentView != null && parentView instanceof Pane) {
			Pane parentPane = (Pane) parentView;
			// The view must already be a child of the parent, since an index of -1 makes the later
			// set throw.
			int curIndex = parentPane.getChildren().indexOf(view);
			Priority hGrowPriority = HBox.getHgrow(view);
			Priority vGrowPriority = VBox.getVgrow(view);
			boolean isPickOnBounds = view.isPickOnBounds();

			widget.destroy();
			Node node = (Node) widget.render(curStyles, parentView, widget, RenderState.NEW);

			if (hGrowPriority != null) {
				HBox.setHgrow(node, hGrowPriority);
			}
			if (vGrowPriority != null) {
				VBox.setVgrow(node, vGrowPriority);
			}

			if (!isPickOnBounds) {
				JavaGuiOverlayHandler.disablePickBounds(node);
			}
			parentPane.getChildren().set(curIndex, node);
		}
	}
}
