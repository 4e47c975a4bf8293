package net.dorroria.ccps.obj.panel.listpanel;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiLimitedListGroupRenderable extends JavaGuiListGroupRenderable {


    public JavaGuiLimitedListGroupRenderable(ListGroup listGroup) {
        super(listGroup);
    }


    @Override
    public Node render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {

        int maxItems = ((LimitedListGroup) this.listGroup).getMaxItems();
        // The cached view is dropped so the group is rebuilt on every render with the current
        // maximum.
        this.destroy();

        Node node = this.renderWithLimit(styles, parentView, parent, renderState, maxItems, false);
        // The count covers all items, hidden ones included, so the limit item appears only when
        // the list holds more items than the maximum.
        if (this.listGroup.getListItems().size() > maxItems && ((LimitedListGroup) this.listGroup).getLimitItem() != null) {
            // add link to the auto limit
            ((LimitedListGroup) this.listGroup).getLimitItem().setDynamicData(listGroup.getDynamicData());

            // Just add the limit item at the end of the VBox (it should be the last node in the parent node).
            List<Node> children = ((Pane) node).getChildren();
            // The padding pane's only child is the list VBox, so the last child is that VBox.
            Pane listVBox = (Pane)children.get(children.size() - 1);

            listVBox.getChildren().add((Node) ((LimitedListGroup) this.listGroup).getLimitItem().render(styles, node, this, renderState));
        }

        return node;
    }
}
