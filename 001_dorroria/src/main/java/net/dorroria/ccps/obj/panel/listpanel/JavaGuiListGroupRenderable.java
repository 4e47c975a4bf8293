package net.dorroria.ccps.obj.panel.listpanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.JavaGuiBitmap;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnMove;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.Widget;
import net.dorroria.ccps.script.ScriptRunner;

public class JavaGuiListGroupRenderable extends ListGroupRenderable {

    /**
     * Applied only when the group's style defines no border.
     */
    private static final String BORDER_STYLE = "-fx-border-color: #909090; -fx-border-radius: 5; -fx-background-radius: 5;";
    private static final String HEADER_STYLE = "-fx-background-color: #191919;";

    protected ListGroup listGroup;
    /**
     * Maps each rendered row node's hashCode to its item; the drag handlers use it to map rows
     * back to items.
     */
    private Map<Integer, ListItem> cellMap;
    private Node view;
    /**
     * Stays null until the first displayed item is rendered. The handlers unbox it, but they exist
     * only on rows rendered after it is set.
     */
    private Boolean editable;

    public JavaGuiListGroupRenderable(ListGroup listGroup) {
        this.listGroup = listGroup;
    }

    @Override
    public Node getView() {
        return view;
    }

    /**
     * Renders the list group, with each list item rendered into it according
     * to its type.
     */
    @Override
    public Node render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        // A single render leaves out empty groups and returns null for them.
        return this.render(styles, parentView, parent, renderState, false);
    }

    @Override
    public Node render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState, boolean renderEmptyGroups) {
        return this.renderWithLimit(styles, parentView, parent, renderState, null, renderEmptyGroups);
    }

    /**
     * Render list group with a maximum number of {@code ListItem} objects.  If {@code limit} is null, there is no limit.
     *
     * @param styles      the style information
     * @param parentView  the parent view
     * @param parent      the parent {@code Renderable}
     * @param renderState the current render state
     * @param limit       or null
     * @param renderEmptyGroups whether to render the group when no item is displayed
     * @return the rendered list group, or null if nothing was rendered and empty groups are not rendered
     */
    protected Node renderWithLimit(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState, Integer limit, boolean renderEmptyGroups) {
        this.listGroup.setParent(parent);
        // Built once; destroy clears the view so the next render rebuilds it.
        if (this.view == null) {
            // assemble the contents of the label/list item.
            cellMap = new HashMap<>();
            VBox listVBox = new VBox(); //list group vbox
            Style style = StyleRetriever.retrieveStyle(listGroup.getId(), listGroup.getStyleClass(),styles);
            if (style==null || style.getBorder()==null) {
                listVBox.setStyle(BORDER_STYLE);
            }

            // The dynamic value  has to be set up before accessing the name otherwise
            // the name of the field can be empty when the field group is dynamic.
            listGroup.handleOnLoadAction(renderState);
            if (this.listGroup.getName() != null) {
                String name = this.listGroup.getName().getValue(this.listGroup);
                if (name != null && name.length() > 0) {
                    Style titleStyle = getTitleSkinStyle(listGroup.getId(), this.listGroup.getStyleClass(), styles);
                    HBox titleHBox = new HBox();

                    titleHBox.setPadding(new Insets(0, 5, 0, 5));
                    // The skin title class is used only when it sets a background colour;
                    // otherwise the fixed dark header is used.
                    if (titleStyle != null && titleStyle.getBackgroundColor() != null) {
                        titleHBox.getStyleClass().add(titleStyle.getStyleClass());
                    } else {
                        titleHBox.setStyle(HEADER_STYLE);
                    }
                    titleHBox.setAlignment(Pos.CENTER_LEFT);
                    Label titleLabel = new Label();
                    if (titleStyle != null && titleStyle.getTextColor() != null) {
                        titleLabel.setTextFill(Color.web(titleStyle.getTextColor()));
                    } else {
                        titleLabel.setTextFill(Color.web("#B5B5B5"));
                    }
                    if (titleStyle != null && titleStyle.getFont() != null) {
                        // The skin font size is cut to a whole number.
                        titleLabel.setFont(Font.font(null,
                                FontWeight.BOLD,
                                titleStyle.getFont().getSize().intValue()));
                    } else {
                        titleLabel.setFont(Font.font(null,
                                FontWeight.BOLD,
                                Font.getDefault().getSize()));
                    }
                    titleLabel.setText(name);
                    titleHBox.getChildren().add(titleLabel);

                    // add title to list vbox
                    listVBox.getChildren().add(titleHBox);
                }
            }

            // If the list group is dynamic, replace its list items with the generated ones
            // before the list items are rendered.
            if (this.listGroup.isDynamic()) {
                // Every generated widget must be a ListItem. A null result keeps the current
                // items.
                List<Widget> widgets = this.listGroup.handleDynamic(renderState);
                if (widgets != null) {

                    List<ListItem> curListItems = new ArrayList<>();
                    for (Widget e : widgets) {
                        curListItems.add((ListItem) e);
                    }

                    this.listGroup.setListItems(curListItems);
                }
            }
            int curItemsRendered = 0;
            boolean renderedItem = false;

            List<ListItem> listItems = this.listGroup.getListItems();
            if (listItems != null && listItems.size() > 0) {
                // With reverse order, i = 0 takes the last item: for 3 items, i = 0, 1, 2 read
                // indexes 2, 1, 0.
                for (int i = 0; i < listItems.size(); i++) {
                    ListItem listItem = null;
                    if (this.listGroup.isReverseOrder()) {
                        listItem = listItems.get(listItems.size() - (i + 1));
                    } else {
                        listItem = listItems.get(i);
                    }

                    listItem.setEditing(this.listGroup.isEditing());
                    // Every item gets the group's editing flag, so the group's flag is set along
                    // with it.
                    this.setEditable(this.listGroup.isEditing());

                    //if too many items have been rendered stop
                    if (limit != null && curItemsRendered >= limit.intValue()) {
                        break;
                    }

                    if (listItem.shouldDisplay()) {
                        //javafx: The HBox used to contain the label image and the text and set border
                        // render the list item into the HBox and assign it to the node
                        HBox itm = (HBox) listItem.render(styles, listVBox, this.listGroup, renderState);
                        // The drag handlers are on every shown row but do nothing unless the group
                        // is editable.
                        itm.setOnDragDetected(this.createDragDetectedHandler(itm, listVBox));
                        itm.setOnDragOver(this.createDragOverHandler(itm, listVBox));
                        itm.setOnDragDropped(this.createDragDroppedHandler(itm, listVBox));

                        // if in edit mode, add the image for editing
                        if (this.getEditable() && listItem.hasMoveAction()) {
                            ImageView editImage = new ImageView();
                            editImage.setPickOnBounds(true);

                            JavaGuiBitmap finishBitmap = (JavaGuiBitmap) GraphicsFactory.loadBitmapFromResource("dragtoggle.png", true);
                            editImage.setImage(finishBitmap.getInnerImage());

                            //set appropriate cursor when hovering over the edit icon
                            editImage.setOnMouseEntered(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {
                                    // The cursor is set on the whole group view, not just the
                                    // icon.
                                    view.setCursor(Cursor.MOVE);
                                }
                            });
                            editImage.setOnMouseExited(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {
                                    view.setCursor(Cursor.DEFAULT);
                                }
                            });

                            StackPane editPadPane = new StackPane(editImage);
                            editPadPane.setPadding(new Insets(0.0, 0.0, 0.0, 0.0));
                            editPadPane.setStyle("-fx-alignment: center-right;"); // right align-vertical center
                            HBox.setHgrow(editPadPane, Priority.NEVER);
                            itm.getChildren().add(editPadPane);
                        }

                        Style skinStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LISTITEM);
                        String styleClass = null;
                        if (skinStyle != null) {
                            styleClass = skinStyle.getStyleClass();
                        }

                        //add label style to the HBox
                        if (styleClass != null) {
                            itm.getStyleClass().add(styleClass);
                        } else {
                            itm.getStyleClass().add("listItemHbox");
                        }
                        // put the node in the cellmap/insert node into the list group VBox
                        cellMap.put(itm.hashCode(), listItem);
                        listVBox.getChildren().add(itm);
                        renderedItem = true;
                    }

                    curItemsRendered++;
                }
            }

            // When nothing was shown, the view stays null, so the next render builds the group
            // again.
            if (!renderedItem && !renderEmptyGroups) {
                return null;
            }

            // renderable list group label and item (in the same VBox)
            VBox.setVgrow(listVBox, Priority.ALWAYS);
            //pad the VBox
            StackPane paddingPane = new StackPane(listVBox);
            // 2 dp of padding on each side.
            paddingPane.setPadding(new Insets(GraphicsFactory.convertDipsToPixels(2), GraphicsFactory.convertDipsToPixels(2), GraphicsFactory.convertDipsToPixels(2), GraphicsFactory.convertDipsToPixels(2)));
            //set ListGroup Node to the padded VBox
            this.view = paddingPane;
        }
        return this.view;
    }

    @Override
    public void addToRenderableObject(Object obj, Object child) {
        ((Pane) obj).getChildren().add((Node)child);
    }

    @Override
    public void reload() {

    }

    /**
     * Begins the Drag
     */
    private EventHandler<MouseEvent> createDragDetectedHandler(final Node cell, final VBox table) {
        return new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (getEditable()) {
                    Dragboard db = cell.startDragAndDrop(TransferMode.MOVE);
                    ClipboardContent content = new ClipboardContent();
                    // Get index of the cell in the listview and store it for when we move it later
                    content.putString(String.valueOf(table.getChildren().indexOf(cell)));

                    // Change the view that is following the mouse during the drag
                    SnapshotParameters snapParams = new SnapshotParameters();
                    snapParams.setFill(Color.TRANSPARENT);
                    db.setDragView(cell.snapshot(snapParams, null));
                    db.setContent(content);
                }
            }
        };
    }

    /**
     * Handler to preserve the integrity of a drop target.
     * Dropping is only allowed to occur in the list box and
     * existing rows, excluding the row that is being dragged.
     */
    private EventHandler<DragEvent> createDragOverHandler(final Node cell, final VBox table) {
        return new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                if (getEditable()) {
                    cell.setOpacity(1.0f);
                    // Only plain integers written by the drag-detected handler are accepted.
                    final String INTEGER_REGEX = "-?\\d+";

                    Dragboard dragboard = event.getDragboard();
                    if (dragboard.hasString()) {
                        String value = dragboard.getString();

                        // Conditional here is to ensure no irregular drops.
                        if (Pattern.matches(INTEGER_REGEX, value)) {
                            try {
                                int index = Integer.parseInt(value);
                                // A row is never a drop target for itself.
                                if (index != table.getChildren().indexOf(cell) && (index != -1)) {
                                    if ((index < (table.getChildren().size() - 1)) || (table.getChildren().indexOf(cell) != -1)) {
                                        // accept it only if it is not dropped on itself.
                                        event.acceptTransferModes(TransferMode.MOVE);
                                    }
                                }
                            } catch (NumberFormatException e) {
                                // Irregular drop, ignore.
                            }
                        }
                    }
                }
            }
        };
    }

    private EventHandler<DragEvent> createDragDroppedHandler(final Node cell, final VBox table) {
        return new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                if (getEditable()) {
                    Dragboard db = event.getDragboard();
                    // The drop target's position in the VBox.
                    int index = table.getChildren().indexOf(cell);
                    // Holds drop in list space; i.e., takes last place if off-list.
                    if ((index < 0) || (index >= table.getChildren().size())) {
                        index = table.getChildren().size() - 1;
                    }
                    // Index of the dragged item.
                    int startItem = Integer.parseInt(db.getString());
                    //get listItems for UI and then find initial order index of the items in listItems list
                    ListItem start = cellMap.get(cell.hashCode());
                    ListItem end = cellMap.get(table.getChildren().get(startItem).hashCode());
                    int initialIndex = listGroup.getListItems().indexOf(start);
                    int finalIndex = listGroup.getListItems().indexOf(end);
                    // The rows from min to max are the ones whose position changes.
                    int minIndex = Math.min(startItem, index);
                    int maxIndex = Math.max(startItem, index);
                    // Removes item copy from start space, while reading in new item at target space.
                    table.getChildren().add(index, table.getChildren().remove(startItem));
                    // The same move in the item list: C is at 2 and A at 0; removing A leaves [B,
                    // C], and adding at 2 gives [B, C, A].
                    listGroup.getListItems().add(initialIndex, listGroup.getListItems().remove(finalIndex));

                    // run OnMove script for each item from min index to max index
                    for (int i = minIndex; i <= maxIndex; i++) {
                        ListItem item = cellMap.get(table.getChildren().get(i).hashCode());
                        if (item != null) {
                            if (item.hasMoveAction()) {
                                OnMove onMoveAction = item.findOnMoveAction();
                                ScriptRunner.runScript(onMoveAction.getScript(), item, onMoveAction.isAsynchronous());
                            }
                        }
                    }
                    // run script for Listgroup OnMove
                    if (listGroup.hasMoveAction()) {
                        OnMove onMoveAction = listGroup.findOnMoveAction();
                        ScriptRunner.runScript(onMoveAction.getScript(), listGroup, onMoveAction.isAsynchronous());
                    }
                    event.setDropCompleted(true);
                }
            }
        };
    }

    public Boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    @Override
    public void destroy() {
        // Items are destroyed only if the group was rendered. Clearing the view makes the next
        // render rebuild it.
        if (this.view != null) {
            if (this.listGroup.getListItems() != null && this.listGroup.getListItems().size() > 0) {
                for (ListItem listItem : this.listGroup.getListItems()) {
                    listItem.destroy();
                }
            }
            this.view = null;
        }
    }
}
