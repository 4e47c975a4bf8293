/*
 * Builds and caches the JavaFX view of a list panel. On the first render it runs the panel's load
 * action and, for a dynamic panel, may replace its items with freshly produced widgets. It then
 * renders each displayed item into a VBox and wraps that box in a ScrollPane when the panel is
 * scrollable and not nested in a WidgetListItem. Later render calls return the cached view until
 * destroy clears it. reload relies on that to put a rebuilt view into the same slot of the parent
 * Pane.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.obj.LayoutHelper;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.Widget;

public class JavaGuiListPanelRenderer implements Renderable{
    private ListPanel listPanel;
    private Node view;
    /**
     * parentView and curStyles are kept from the first render so reload can rebuild the view
     * without the caller supplying them again.
     */
    private Node parentView;
    private StylesWrapper curStyles;

    public JavaGuiListPanelRenderer(ListPanel listPanel) {
        this.listPanel = listPanel;
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public Node render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        // The parent is updated on every call, including calls that only return the cached view.
        listPanel.setParent(parent);
        if (view == null) {
            this.parentView = (Node)parentView;
            curStyles = styles;
            
            listPanel.handleOnLoadAction(renderState);
            
            final VBox listVBox = new VBox();
            
            // Each dynamic widget is cast to ListBase, so handleDynamic must return only list
            // groups or items. A null result keeps the panel's existing items.
            if(listPanel.shouldDisplay() && listPanel.isDynamic()) {
                List<Widget> widgets = listPanel.handleDynamic(renderState);
                if(widgets != null) {
                    List<ListBase> curListItems = new ArrayList<ListBase>();
                    for(Widget widget : widgets) {
                        curListItems.add((ListBase)widget);
                    }
                    listPanel.setListItems(curListItems);
                }
            }
            
            List<ListBase> listItems = listPanel.getListItems();
            if (listItems != null && listItems.size() > 0) {
                for (ListBase listItem : listItems) {
                    // The panel's editing flag is pushed into each item before it renders, so all
                    // rows render in the panel's current editing mode.
                    listItem.setEditing(listPanel.isEditing());
                    if (listItem.shouldDisplay()) {
                        Node renderedNode = (Node)listItem.render(styles, listVBox, listPanel, renderState);
                        if (renderedNode != null) {
                            listVBox.getChildren().add(renderedNode);
                        }
                    }
                }
            }

            Node contentView = listVBox;
            
            // A list rendered inside a WidgetListItem is never wrapped in a ScrollPane, even when
            // it is scrollable; it only grows vertically within its parent.
            if(parent instanceof WidgetListItem) {
                VBox.setVgrow(contentView, Priority.ALWAYS);
            } else if (listPanel.isScrollable()) {
                ScrollPane scrollPane = new ScrollPane(listVBox);
                scrollPane.setFitToWidth(true);
                scrollPane.setFitToHeight(true);
                VBox.setVgrow(scrollPane, Priority.ALWAYS);
                contentView = scrollPane;
                
                // Focus is requested later on the FX thread. The view check skips the request if
                // destroy ran before the runnable executes. A reload passes BACK, so it schedules
                // no focus request.
                if (renderState == RenderState.NEW) {
                    final ScrollPane fscrollPane = scrollPane;
                    Platform.runLater(new Runnable(){
                        @Override
                        public void run() {
                            if (view != null) {
                                fscrollPane.requestFocus();
                            }
                        }
                    });
                }
            }           
            
            Style skinStyle;
            if ((skinStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LISTPANEL)) != null) {
                contentView.getStyleClass().add(skinStyle.getStyleClass());
            }

            // When the panel has its own style, LayoutHelper may return a different node, and that
            // node is what gets cached and returned.
            Style style = StyleRetriever.retrieveStyle(listPanel.getId(), listPanel.getStyleClass(), styles);
            if (style != null) {
                this.view = LayoutHelper.applyLayoutParams(style, contentView, (Node)parentView);
            } else {
                this.view = contentView;
            }             
        }
        return view;
    }
    
    @Override
    public void reload() {
        // Rebuilding in place needs a Pane parent to find the old node's position; with any other
        // parent, reload does nothing.
        if(view != null && parentView != null && parentView instanceof Pane) {
            Pane parentPane = (Pane)parentView;
            // The index is read before destroy, because destroy clears view and the old node could
            // no longer be located.
            int curIndex = parentPane.getChildren().indexOf(view);
            destroy();
            Node node = (Node) render(curStyles, parentView, listPanel, RenderState.BACK);
            parentPane.getChildren().set(curIndex, node);
        }
    }    

    @Override
    public void destroy() {
        // Only the items and the cached reference are released; the old node stays in its parent
        // until the caller replaces it, as reload does.
        if (view != null) {
            if(listPanel.getListItems() != null && listPanel.getListItems().size() > 0) {
                for(ListBase listItem : listPanel.getListItems()) {
                    listItem.destroy();
                }
            }
            view = null;
        }
    }
}
