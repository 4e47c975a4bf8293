/*
 * Renders a widget list item as an HBox containing the base list-item content and then the wrapped
 * widget's own node, which grows to fill the row. Dynamic data held by the item is pushed into the
 * widget before the widget renders. A row click handler is added only when the item has an OnPress
 * action. The row is cached until destroy, which also destroys the widget.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiWidgetListItemRenderable extends JavaGuiListItemRenderable implements WidgetListItemRenderable {
    private Node view;
    
    public JavaGuiWidgetListItemRenderable(WidgetListItem listItem) {
        super(listItem);
    }

    private WidgetListItem getListItem() {
        return (WidgetListItem) listItem;
    }

    @Override
    public Node render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        listItem.setParent(parent);
        if(view == null) {
            // Dynamic data is copied only when both the widget and the data exist; otherwise the
            // widget keeps whatever data it already has.
            if(getListItem().getWidget() != null && getListItem().getDynamicData() != null) {
                getListItem().getWidget().setDynamicData(getListItem().getDynamicData());
            }
            
            HBox widgetListItem = new HBox();
            widgetListItem.setAlignment(Pos.CENTER);
            
            Node node = super.render(styles, this, false, renderState);
            widgetListItem.getChildren().add(node);
            
            // The widget renders with the base content node as its parent view and the list item
            // as its parent renderable. A null result adds nothing to the row.
            Node renderedNode = (Node) (getListItem().getWidget()).render(styles, node, getListItem(), renderState);
            
            if(renderedNode != null) {
                widgetListItem.getChildren().add(renderedNode );
                HBox.setHgrow(renderedNode, Priority.ALWAYS);
            }
            
            // Without an OnPress action no click handler is installed, so the row is left to the
            // widget's own event handling.
            if(getListItem().findOnPressAction(getListItem()) != null) {
                widgetListItem = handleClicks(widgetListItem, new EventHandler<MouseEvent>(){
                    @Override
                    public void handle(MouseEvent event) {
                        getListItem().handleOnPressAction(getListItem());
                    }
                });
            }
           view = widgetListItem; 
        }
        return view;
    }

    @Override
    public Node getView() {
        return view;
    }
    
    @Override
    public void destroy() {
        // Unlike the other item renderers, destroy always destroys the wrapped widget, even when
        // no view was built.
        super.destroy();
        view = null;
        (getListItem().getWidget()).destroy();
    }
}
