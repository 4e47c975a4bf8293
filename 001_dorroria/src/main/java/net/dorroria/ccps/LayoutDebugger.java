/*
 * Opens a non-modal dialog for inspecting and adjusting the layout of the scene graph under a root
 * StackPane. The constructor builds a TreeView that mirrors the node hierarchy, lays a
 * LayoutCanvas over the pane and shows the dialog. Selecting a tree item outlines that node in red
 * on the canvas and loads its min, pref and max sizes into AttributePane. Update writes the edited
 * sizes back to a Region and rebuilds the tree, and hiding the dialog clears the selection and
 * removes the canvas. Each component is built lazily by its getter and reused afterwards.
 */
package net.dorroria.ccps;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.transform.Transform;
import javafx.stage.Modality;

public class LayoutDebugger {
    private Dialog<Boolean> dialog;
    private TreeView<NodeWrapper> layoutTree;
    private LayoutCanvas canvas;
    private StackPane rootStackPane;
    private VBox contentPane;
    private AttributePane attributePane;


    /**
     * The tree is generated before the canvas is added, so the canvas is missing from the first
     * tree but appears after a rebuild by Update.
     */
    public LayoutDebugger(StackPane rootStackPane) {
        this.rootStackPane = rootStackPane;

        getLayoutTree().setRoot(generateTreeItem(rootStackPane));
        rootStackPane.getChildren().add(getCanvas());

        getDialog().show();
    }

    private Dialog<Boolean> getDialog() {
        if (dialog == null) {
            dialog = new Dialog<>();
            // Clearing the selection first fires the tree's selection listener with null, which
            // detaches the bounds and transform listeners and empties AttributePane; only then is
            // the canvas removed and unhooked from the pane.
            dialog.setOnHidden(new EventHandler<DialogEvent>() {
                @Override
                public void handle(DialogEvent event) {
                    layoutTree.getSelectionModel().clearSelection();
                    rootStackPane.getChildren().remove(getCanvas());
                    getCanvas().cleanup();
                }
            });
            dialog.initOwner(CCPSJavaGui.getRootWindow());
            dialog.initModality(Modality.NONE);
            dialog.setResizable(true);
            dialog.setTitle("Layout Debugger");
            dialog.getDialogPane().setContent(getContentPane());
            // Both buttons just close the dialog; the hidden handler does the same cleanup either
            // way.
            dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
            dialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        }
        return dialog;
    }

    /**
     * Places the tree on top, taking all spare height, and the attribute editor below it in a
     * scroll pane of preferred height 200.
     */
    private VBox getContentPane() {
        if (contentPane == null) {
            contentPane = new VBox();

            contentPane.getChildren().add(getLayoutTree());
            VBox.setVgrow(getLayoutTree(), Priority.ALWAYS);

            ScrollPane scrollPane = new ScrollPane(getAttributePane());
            scrollPane.setPrefHeight(200);
            contentPane.getChildren().add(scrollPane);

        }

        return contentPane;
    }

    private AttributePane getAttributePane() {
        if (attributePane == null) {
            attributePane = new AttributePane();
        }
        return attributePane;
    }

    /**
     * Editor for the six size constraints of the selected node; the node field holds the target
     * that Update writes to.
     */
    class AttributePane extends VBox {
        private Node node;

        private Button updateButton;
        private TextField minWidthField, minHeightField;
        private TextField prefWidthField, prefHeightField;
        private TextField maxWidthField, maxHeightField;

        public AttributePane() {
            setSpacing(5);

            getChildren().add(wrap(new Text("Min Width:"), getMinWidthField(), new Text("Min Height:"), getMinHeightField()));
            getChildren().add(wrap(new Text("Pref Width:"), getPrefWidthField(), new Text("Pref Height:"), getPrefHeightField()));
            getChildren().add(wrap(new Text("Max Width:"), getMaxWidthField(), new Text("Max Height:"), getMaxHeightField()));
            getChildren().add(getUpdateButton());
        }

        /**
         * Lays the given nodes out in one row, in argument order, five pixels apart.
         */
        private HBox wrap(Node... childrenNodes) {
            HBox hbox = new HBox();
            hbox.setSpacing(5);

            for (Node childNode : childrenNodes) {
                hbox.getChildren().add(childNode);
            }

            return hbox;
        }

        /**
         * Fills the fields from a Region and enables them, or clears and disables them for a null
         * or non-Region node. Values are turned into text by NodeWrapper.getSizeStr, and Update
         * reads them back through NodeWrapper.getSize.
         */
        public void update(Node node) {
            this.node = node;

            boolean enable;
            if (node != null && node instanceof Region) {
                Region region = (Region) node;
                getMinWidthField().setText(NodeWrapper.getSizeStr(region.getMinWidth()));
                getMinHeightField().setText(NodeWrapper.getSizeStr(region.getMinHeight()));
                getPrefWidthField().setText(NodeWrapper.getSizeStr(region.getPrefWidth()));
                getPrefHeightField().setText(NodeWrapper.getSizeStr(region.getPrefHeight()));
                getMaxWidthField().setText(NodeWrapper.getSizeStr(region.getMaxWidth()));
                getMaxHeightField().setText(NodeWrapper.getSizeStr(region.getMaxHeight()));
                enable = true;
            }
            else {
                getMinWidthField().setText("");
                getMinHeightField().setText("");
                getPrefWidthField().setText("");
                getPrefHeightField().setText("");
                getMaxWidthField().setText("");
                getMaxHeightField().setText("");
                enable = false;
            }

            getMinWidthField().setDisable(!enable);
            getMinHeightField().setDisable(!enable);
            getPrefWidthField().setDisable(!enable);
            getPrefHeightField().setDisable(!enable);
            getMaxWidthField().setDisable(!enable);
            getMaxHeightField().setDisable(!enable);
        }

        private Button getUpdateButton() {
            if (updateButton == null) {
                updateButton = new Button("Update");
                updateButton.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // A non-Region node gets no size changes but still triggers the tree
                        // rebuild below.
                        if (node != null) {
                            if (node instanceof Region) {
                                Region region = (Region) node;
                                region.setMinWidth(NodeWrapper.getSize(getMinWidthField().getText()));
                                region.setMinHeight(NodeWrapper.getSize(getMinHeightField().getText()));
                                region.setPrefWidth(NodeWrapper.getSize(getPrefWidthField().getText()));
                                region.setPrefHeight(NodeWrapper.getSize(getPrefHeightField().getText()));
                                region.setMaxWidth(NodeWrapper.getSize(getMaxWidthField().getText()));
                                region.setMaxHeight(NodeWrapper.getSize(getMaxHeightField().getText()));
                            }

                            // Rebuilding replaces every TreeItem, so the selection is saved as row
                            // indices first and reapplied by index, not by node identity.
                            Integer[] selectedIndices = getLayoutTree().getSelectionModel().getSelectedIndices().toArray(new Integer[0]);
                            getLayoutTree().setRoot(generateTreeItem(rootStackPane));

                            for (Integer selectedIndex : selectedIndices) {
                                getLayoutTree().getSelectionModel().select(selectedIndex);
                            }
                        }
                    }
                });
            }

            return updateButton;
        }

        private TextField getMinWidthField() {
            if (minWidthField == null) {
                minWidthField = new TextField();
            }
            return minWidthField;
        }

        private TextField getMinHeightField() {
            if (minHeightField == null) {
                minHeightField = new TextField();
            }
            return minHeightField;
        }

        private TextField getPrefWidthField() {
            if (prefWidthField == null) {
                prefWidthField = new TextField();
            }
            return prefWidthField;
        }

        private TextField getPrefHeightField() {
            if (prefHeightField == null) {
                prefHeightField = new TextField();
            }
            return prefHeightField;
        }

        private TextField getMaxWidthField() {
            if (maxWidthField == null) {
                maxWidthField = new TextField();
            }
            return maxWidthField;
        }

        private TextField getMaxHeightField() {
            if (maxHeightField == null) {
                maxHeightField = new TextField();
            }
            return maxHeightField;
        }
    }

    /**
     * Built lazily with a minimum size of 800×600. The selection listener keeps state between
     * calls, namely the watched node and the two listeners attached to it, so those listeners can
     * be removed before the next node is watched.
     */
    private TreeView<NodeWrapper> getLayoutTree() {
        if (layoutTree == null) {
            layoutTree = new TreeView<>();
            layoutTree.setMinSize(800, 600);
            layoutTree.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<TreeItem<NodeWrapper>>() {
                private Node watchedNode;
                private ChangeListener<Bounds> boundsListener;
                private ChangeListener<Transform> transformListener;

                @Override
                public void changed(ObservableValue<? extends TreeItem<NodeWrapper>> observable, TreeItem<NodeWrapper> oldValue, TreeItem<NodeWrapper> newValue) {
                    // Listeners are only attached to Region nodes, so only those need detaching.
                    if (watchedNode != null && watchedNode instanceof Region) {
                        if (boundsListener != null) {
                            ((Region) watchedNode).boundsInLocalProperty().removeListener(boundsListener);
                            boundsListener = null;
                        }
                        if (transformListener != null) {
                            ((Region) watchedNode).localToSceneTransformProperty().removeListener(transformListener);
                            transformListener = null;
                        }
                    }
                    watchedNode = null;

                    if (newValue != null) {
                        watchedNode = newValue.getValue().getNode();

                        // Only Regions are watched for later changes; any other node is outlined
                        // once, at selection time.
                        if (watchedNode instanceof Region) {
                            boundsListener = new ChangeListener<Bounds>() {
                                @Override
                                public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
                                    paintNodeBounds(watchedNode);
                                }
                            };

                            ((Region) watchedNode).boundsInLocalProperty().addListener(boundsListener);

                            // Moving an ancestor changes the scene transform without touching
                            // local bounds, so both listeners are needed to keep the outline in
                            // place.
                            transformListener = new ChangeListener<Transform>() {
                                @Override
                                public void changed(ObservableValue<? extends Transform> observable, Transform oldValue, Transform newValue) {
                                    paintNodeBounds(watchedNode);
                                }
                            };

                            ((Region) watchedNode).localToSceneTransformProperty().addListener(transformListener);
                        }

                        paintNodeBounds(watchedNode);
                    }

                    // Also runs for a null selection, which clears and disables the editor.
                    getAttributePane().update(newValue != null ? newValue.getValue().getNode() : null);
                }
            });
        }

        return layoutTree;
    }

    /**
     * Converts the node's local bounds into scene coordinates and clears the whole canvas before
     * drawing, so only the latest node stays outlined.
     */
    private void paintNodeBounds(Node node) {
        Bounds sceneBounds = node.localToScene(node.getBoundsInLocal());

        GraphicsContext gc = getCanvas().getGraphicsContext2D();
        gc.clearRect(0, 0, getCanvas().getWidth(), getCanvas().getHeight());

        gc.setStroke(Color.RED);
        gc.strokeRect(sceneBounds.getMinX(), sceneBounds.getMinY(), sceneBounds.getWidth(), sceneBounds.getHeight());
    }

    private LayoutCanvas getCanvas() {
        if (canvas == null) {
            canvas = new LayoutCanvas(rootStackPane);
        }

        return canvas;
    }

    /**
     * Recursively mirrors the node and its children into expanded TreeItems. The result is a
     * snapshot: later scene-graph changes appear only after it is generated again.
     */
    private TreeItem<NodeWrapper> generateTreeItem(Node curNode) {
        TreeItem<NodeWrapper> treeItem = new TreeItem<>(new NodeWrapper(curNode));
        treeItem.setExpanded(true);

        if (curNode instanceof Parent) {
            Parent parent = (Parent) curNode;
            for (Node childNode : parent.getChildrenUnmodifiable()) {
                treeItem.getChildren().add(generateTreeItem(childNode));
            }
        }

        return treeItem;
    }
}
