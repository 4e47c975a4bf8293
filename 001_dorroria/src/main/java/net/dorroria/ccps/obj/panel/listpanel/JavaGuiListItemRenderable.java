/*
 * Builds and maintains the JavaFX row for one list item. The row is an HBox that can hold an add
 * or delete button, an image, and a text column with the name and description. It is wrapped in a
 * clickable HBox when the item has press or edit actions. render builds the view only while none
 * is cached and the item should display; reload, descriptionChanged and setEnabled then change the
 * cached nodes in place, and destroy drops the view and image view so a later render can build
 * them again. A focus request made before the view exists is kept in hasRequestedFocus and carried
 * out once the view joins a scene.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.JavaGuiBitmap;
import net.dorroria.ccps.graphics.JavaGuiColorConverter;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.action.OnDelete;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.ImageButton;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.util.HTMLUtils;

public class JavaGuiListItemRenderable extends StyledListItemRenderable {

    protected static final String BORDER_STYLE =
            "-fx-border-color: #909090;";

    protected ListItem listItem;
    /**
     * Set by requestFocus when no view exists yet; every render while it is set adds a scene
     * listener that focuses the view and clears it.
     */
    protected boolean hasRequestedFocus = false;

    private HBox view;
    private ImageView imageView;
    private Label nameLabel;
    private Region descriptionLabel;
    /**
     * Background saved on mouse press so the release handler can put it back; a press replaces it
     * each time.
     */
    private Background oldBackground;

    public JavaGuiListItemRenderable(ListItem listItem) {
        this.listItem = listItem;
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public Node render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        // Ignores parentView and always turns on click handling.
        return render(styles, parent, true, renderState);
    }

    @Override
    public HBox render(StylesWrapper styles, Renderable parent, boolean handleClicks, RenderState renderState) {
        // The parent is updated on every call, even when a cached view is returned.
        listItem.setParent(parent);
        // The row is built once: later calls return the cached view, and an item that should not
        // display returns null while nothing is cached.
        if (view == null && listItem.shouldDisplay()) {
            // The on-load action runs only when the view is built, not on later renders.
            listItem.handleOnLoadAction(renderState);

            Style skinStyle = getSkinStyle();
            String styleClass = null;
            if (skinStyle != null) {
                styleClass = skinStyle.getStyleClass();
            }

            // Appends the skin's style class to the item's classes unless it is already there,
            // e.g. item class "row" with skin class "dark" becomes "row dark".
            if (styleClass != null) {
                if (listItem.getStyleClass() == null) {
                    listItem.setStyleClass(styleClass);
                } else if (!listItem.getStyleClass().contains(styleClass)) {
                    listItem.setStyleClass(listItem.getStyleClass() + " " + styleClass);
                }
            }
            // The style is looked up after the merge, so the skin class takes part in the lookup.
            Style style = StyleRetriever.retrieveStyle(listItem.getId(), listItem.getStyleClass(), styles);

            HBox outerHBox = new HBox();
            outerHBox.setAlignment(Pos.CENTER_LEFT);

            // Only shown while editing; when both actions exist the delete button wins and no add
            // button is made.
            if (listItem.isEditing() && (listItem.hasDeleteAction() || listItem.hasAddAction())) {
                ImageButton imageButton = null;

                if (listItem.hasDeleteAction()) {
                    imageButton = new ImageButton(new Image(new Resource("remove_icon.png"), 36, 36));
                    handleDeleteAction(imageButton);
                } else if (listItem.hasAddAction()) {
                    imageButton = new ImageButton(new Image(new Resource("add_icon.png"), 36, 36));
                    imageButton.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent arg0) {
                            listItem.handleOnAddAction();
                        }

                    });
                }

                // Right padding of 5 keeps the button apart from the image or text that follows.
                if (imageButton != null) {
                    StackPane padPane = new StackPane(imageButton);
                    padPane.setPadding(new Insets(0, 5, 0, 0));
                    outerHBox.getChildren().add(padPane);
                }
            }

            // The image gets two pads: 2 on every side of the image, then 5 more on the right.
            if (listItem.getImage() != null) {
                imageView = new ImageView();
                updateImage();
                StackPane padPane = new StackPane(imageView);
                padPane.setPadding(new Insets(2, 2, 2, 2));
                StackPane outerPadPane = new StackPane(padPane);
                outerPadPane.setPadding(new Insets(0, 5, 0, 0));
                outerHBox.getChildren().add(outerPadPane);
            }

            VBox innerTextVBox = new VBox();
            innerTextVBox.setAlignment(Pos.CENTER_LEFT);
            // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the column is not squeezed below its
            // preferred height and wrapped text stays fully visible.
            innerTextVBox.setMinHeight(Double.NEGATIVE_INFINITY);
            // The text column is added only when there is a name or a non-blank description.
            boolean addInnerText = false;

            if (listItem.getName() != null) {
                // Compact names get vertical padding and default colours; other names start white
                // and bold at the default size. The style's text colour and the title font family
                // below override either case.
                if (listItem.isCompact()) {
                    nameLabel = new Label();
                    nameLabel.setPadding(new Insets(GraphicsFactory.convertDipsToPixels(5), 0, GraphicsFactory.convertDipsToPixels(10), 0));
                } else {
                    nameLabel = new Label();
                    nameLabel.setTextFill(Color.web("#FFFFFF"));
                    nameLabel.setFont(Font.font(null, FontWeight.BOLD, Font.getDefault().getSize()));
                }

                if (styleClass != null) {
                    nameLabel.getStyleClass().add(styleClass);
                }
                if (style != null && style.getTextColor() != null) {
                    nameLabel.setTextFill(Color.web(style.getTextColor()));
                }

                if (listItem.getTitleFontFamily() != null) {
                    String fontFamily = listItem.getTitleFontFamily();
                    // Only an installed font family is applied. Font.font(family) also drops the
                    // bold weight set above.
                    if (fontFamily != null && Font.getFamilies().contains(fontFamily)) {
                        nameLabel.setFont(Font.font(fontFamily));
                    }
                }

                // The name is trimmed; a null value leaves the label empty.
                if (listItem.getName() != null && listItem.getName().getValue(listItem) != null) {
                    nameLabel.setText(listItem.getName().getValue(listItem).trim());
                }
                nameLabel.setWrapText(true);
                innerTextVBox.getChildren().add(nameLabel);
                addInnerText = true;
            }

            if (listItem.getDescription() != null) {
                String descriptionText = listItem.getDescription().getValue(listItem);

                Paint fill;
                // Secondary colour order: the skin's colour when the item style has none, then the
                // item style's colour, then grey #B8B8B8.
                if (skinStyle != null && skinStyle.getSecondaryTextColor() != null && (style == null || style.getSecondaryTextColor() == null)) {
                    fill = Color.web(skinStyle.getSecondaryTextColor());
                } else if (style != null && style.getSecondaryTextColor() != null) {
                    fill = Color.web(style.getSecondaryTextColor());
                } else {
                    fill = Color.web("#B8B8B8");
                }
                // The description font is two points smaller than the default, at normal weight.
                Font font = Font.font(null, FontWeight.NORMAL, Font.getDefault().getSize() - 2);
                descriptionLabel = HTMLUtils.renderText(listItem.getDescription(), listItem, font, fill);
                VBox.setVgrow(descriptionLabel, Priority.ALWAYS);
                innerTextVBox.getChildren().add(descriptionLabel);
                // A blank description is still added but hidden and unmanaged, so it takes no
                // layout space and descriptionChanged can show it later.
                if (descriptionText == null || descriptionText.trim().equals("")) {
                    descriptionLabel.setVisible(false);
                    descriptionLabel.setManaged(false);
                } else {
                    addInnerText = true;
                }

            }

            if (addInnerText) {
                outerHBox.getChildren().add(innerTextVBox);
            }

            if (handleClicks) {
                // handleClicks may return a new wrapper around outerHBox, so the padding,
                // background and style class below go on the wrapper.
                outerHBox = (HBox) handleClicks(outerHBox);
            }


            // Indentation is 15 dips per level, e.g. level 2 gives the pixel value of 30 dips.
            int leftIndent = GraphicsFactory.convertDipsToPixels(15) * listItem.getIndentationLevel();

            // Non-compact rows with text get 15 top and bottom, 10 right, and 10 plus the indent
            // on the left. Rows without text get only 10 at the bottom and the indent on the left.
            // Compact rows put the indent plus 10 in the top inset.
            if (!listItem.isCompact()) {
                if (addInnerText) {
                    outerHBox.setPadding(new Insets(GraphicsFactory.convertDipsToPixels(15), GraphicsFactory.convertDipsToPixels(10),
                            GraphicsFactory.convertDipsToPixels(15), GraphicsFactory.convertDipsToPixels(10) + leftIndent));
                } else {
                    outerHBox.setPadding(new Insets(0, 0, GraphicsFactory.convertDipsToPixels(10), leftIndent));
                }
            } else {
                outerHBox.setPadding(new Insets(leftIndent + GraphicsFactory.convertDipsToPixels(10), 0, 0, 0));
            }
            if (style != null && style.getBackgroundColor() != null) {
                outerHBox.setBackground(new Background(new BackgroundFill(JavaGuiColorConverter.convertColorStringToPaint(style.getBackgroundColor()), null, null)));
            }
            if (styleClass != null) {
                outerHBox.getStyleClass().add(styleClass);
            }

            view = outerHBox;

            // Applies the item's enabled state to the newly built view.
            setEnabled(listItem.isEnabled());
        }

        // Waits for the view to join a scene, because focus and scene coordinates need one.
        if (hasRequestedFocus && view != null) {
            view.sceneProperty().addListener((observable, oldScene, newScene) -> {
                if (newScene != null) {
                    // runLater runs the focus and scroll after the current scene change has been
                    // handled.
                    Platform.runLater(() -> {
                        view.requestFocus();
                        hasRequestedFocus = false;

                        // Scrolls to the row's bottom edge in scene coordinates divided by the
                        // content height. For example, a bottom edge at 300 in content 1200 high
                        // gives a vvalue of 0.25.
                        ScrollPane sp = (ScrollPane) getScrollParent(view);
                        if (sp != null) {
                            double spHeight = sp.getContent().getBoundsInLocal().getHeight();
                            double tiY = view.localToScene(view.getBoundsInLocal()).getMaxY();
                            sp.setVvalue(tiY / spHeight);
                        }
                    });
                }
            });
        }

        return view;
    }

    /**
     * If this `ListItem` is clickable, add an `HBox` around the existing `HBox`
     * so that the background can change during click
     */
    protected Node handleClicks(HBox parentHBox) {
        return handleClicks(parentHBox, null);
    }

    /**
     * Wraps the row only when there is a press action, an edit action while editing, or a handler;
     * otherwise the given box is returned unchanged.
     */
    protected HBox handleClicks(HBox parentNode, EventHandler<MouseEvent> handler) {
        boolean transitionVisible;
        if (listItem.findOnPressAction(listItem) != null || (listItem.findOnEditAction(listItem) != null && listItem.isEditing()) || handler != null) {
            HBox wrapperHBox = new HBox();
            wrapperHBox.setAlignment(Pos.CENTER_LEFT);
            // The inner row grows to take the free width, which pushes any arrow label to the
            // right edge.
            HBox.setHgrow(parentNode, Priority.ALWAYS);
            wrapperHBox.getChildren().add(parentNode);

            wrapperHBox.setOnMousePressed(new EventHandler<MouseEvent>() {
                public void handle(MouseEvent event) {
                    // change background color
                    oldBackground = wrapperHBox.getBackground();
                    // Shows the pressed colour until the mouse is released.
                    wrapperHBox.setBackground(new Background(new BackgroundFill(ImageButton.PRESSED_COLOR, null, null)));
                }
            });
            wrapperHBox.setOnMouseReleased(new EventHandler<MouseEvent>() {
                public void handle(MouseEvent event) {
                    // restore background color
                    wrapperHBox.setBackground(oldBackground);
                }
            });
            wrapperHBox.setOnMouseClicked(new EventHandler<MouseEvent>() {
                public void handle(MouseEvent event) {
                    // The item's own press action runs first; the extra handler runs only when
                    // that returns false.
                    if (!listItem.handleOnPressAction(listItem)) {
                        if (handler != null) handler.handle(event);
                    }
                }
            });
            // The ">" arrow shows for boolean items only when the transition is on with a
            // transition-type control. Radio items show it when editing or when they have a press
            // action. Other items show it when their controls are visible.
            if (listItem instanceof BooleanListItem) {
                BooleanListItem b = (BooleanListItem) listItem;
                transitionVisible = b.isTransitionOn() &&
                        (b.getControlType() == BooleanListItem.ControlType.transition ||
                                b.getControlType() == BooleanListItem.ControlType.checkmark_transition ||
                                b.getControlType() == BooleanListItem.ControlType.inline_transition);
            } else if (listItem instanceof RadioListItem) {
                transitionVisible = (listItem.isEditing() || listItem.hasOnPressAction());
            } else {
                transitionVisible = listItem.isControlsVisible();
            }
            // Items with sub items show an open or closed arrow instead of ">".
            if (transitionVisible && !listItem.hasSubItems) {
                Label transLabel = handleArrow(">");
                transLabel.setPadding(new Insets(0, 5, 0, 0));
                wrapperHBox.getChildren().add(transLabel);
            }
            if (listItem.hasSubItems) {
                String arrowChar;
                // "v" marks an open sub menu and "^" a closed one.
                if (listItem.isSubMenuOpen()) {
                    arrowChar = "v";
                } else {
                    arrowChar = "^";
                }
                Label transLabel = handleArrow(arrowChar);
                wrapperHBox.getChildren().add(transLabel);
            }

            return wrapperHBox;
        } else {
            return parentNode;
        }
    }

    private Label handleArrow(String arrowChar) {
        Label transLabel = new Label();
        transLabel.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        transLabel.setPadding(new Insets(GraphicsFactory.convertDipsToPixels(5), 0, 0, 0));
        // Any right text comes before the arrow with a space, e.g. right text "3" gives "3 >".
        transLabel.setText((listItem.getRightTextString() != null ? listItem.getRightTextString()+ " " : "") + arrowChar);
        transLabel.setTextFill(Color.web("#B8B8B8"));
        transLabel.setFont(Font.font(null, FontWeight.BOLD, Font.getDefault().getSize()));
        // The skin's text colour, when set, replaces the default grey.
        Style labelStyle = getSkinStyle();

        if (labelStyle != null && labelStyle.getTextColor() != null) {
            transLabel.setTextFill(Color.web(labelStyle.getTextColor()));
        }
        return transLabel;
    }

    protected void updateImage() {
        // Auto scaling applies only when neither image width nor height is set.
        Boolean autoScale = (listItem.getImageWidth() == null && listItem.getImageHeight() == null);

        // The item's dynamic data is passed on only when it is a Feature.
        Feature feature = listItem.getDynamicData() instanceof Feature ? (Feature) listItem.getDynamicData() : null;

        // A bitmap returned here is shown at once; the callback handles a bitmap delivered later
        // and applies it on the UI thread.
        Bitmap bitmap = listItem.getImage().getBitmap(new Image.BitmapCallback() {
            @Override
            public void bitmapRetrieved(final Bitmap bitmap) {
                ThreadDispatcher.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // imageView is null after destroy, so a late bitmap is then
                                // ignored.
                                if (imageView != null) {
                                    JavaGuiBitmap jgb;
                                    // The fallback image is used only when the callback delivers
                                    // no bitmap.
                                    if (bitmap == null && listItem.getFallbackImage() != null) {
                                        // if no bitmap was found, retrieve the fallback image if one exists
                                        jgb = (JavaGuiBitmap) listItem.getFallbackImage().getBitmap(null);
                                        if (jgb != null) {
                                            imageView.setImage(jgb.getInnerImage());
                                            adjustImageSize();
                                        }
                                    } else if (bitmap != null) {
                                        imageView.setImage(((JavaGuiBitmap) bitmap).getInnerImage());
                                        adjustImageSize();
                                    }
                                }
                            }
                        });
            }

        }, true, null, listItem, false, autoScale, true, feature);

        if (bitmap != null) {
            imageView.setImage(((JavaGuiBitmap) bitmap).getInnerImage());
            adjustImageSize();
        }
    }

    /**
     * Works out a target size and then fits the image view to it. With only the image width set,
     * the height follows the image ratio: a 200x100 image with width 50 gives height 25. The same
     * holds the other way round, and when both are set both are used as given. The result is
     * capped to 100x100 by Image.adjustWidthAndHeight.
     */
    public void adjustImageSize() {
        javafx.scene.image.Image img = imageView.getImage();
        if (img == null) return;

        int width = (int) img.getWidth();
        int height = (int) img.getHeight();

        double bitmapWidth = img.getWidth();
        double bitmapHeight = img.getHeight();

        if (listItem.getImageWidth() != null || listItem.getImageHeight() != null) {
            if (listItem.getImageWidth() != null && listItem.getImageHeight() == null) {
                width = listItem.getImageWidth();
                height = (int) (bitmapHeight / bitmapWidth * width);

            } else if (listItem.getImageHeight() != null && listItem.getImageWidth() == null) {
                height = listItem.getImageHeight();
                width = (int) (bitmapWidth / bitmapHeight * height);

            } else {
                width = listItem.getImageWidth();
                height = listItem.getImageHeight();

            }

        }

        int maxWidth = 100;
        int maxHeight = 100;
        int[] adjusted = Image.adjustWidthAndHeight(width, height, maxWidth, maxHeight);
        // With the ratio preserved, setting only one fit dimension still scales the other to
        // match.
        imageView.setPreserveRatio(true);
        // A fit size is set only when it differs from the image's own size.
        if (img.getWidth() != adjusted[0]) {
            imageView.setFitWidth(adjusted[0]);
        }
        if (img.getHeight() != adjusted[1]) {
            imageView.setFitHeight(adjusted[1]);
        }

    }

    private void handleDeleteAction(final ImageButton imageButton) {
        // The delete handler is attached only while the item is editing.
        if (imageButton != null && listItem.isEditing()) {
            imageButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent arg0) {
                    // The dialog names the item by its name, else by its description, else by an
                    // empty string.
                    String name = "";
                    if (listItem.getName() != null) {
                        name = listItem.getName().getValue(listItem);
                    } else if (listItem.getDescription() != null) {
                        name = listItem.getDescription().getValue(listItem);
                    }
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle(I18N.getString("confirm_delete"));
                    alert.setHeaderText("");
                    alert.setContentText(I18N.getMessage("verify_delete", new Object[]{name}));
                    // The dialog is owned by the button's window, so the button must already be in
                    // a scene.
                    alert.initOwner(imageButton.getScene().getWindow());

                    // showAndWait blocks until the user closes the dialog; only OK runs the
                    // OnDelete action and reloads the parent.
                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.get() == ButtonType.OK) {
                        listItem.execAction(OnDelete.class);
                        if (listItem.getParent() != null) {
                            listItem.getParent().reload();
                        }
                    }
                }

            });
        }

    }

    /* (non-Javadoc)
     * @see net.dorroria.ccps.obj.Renderable#reload()
     */
    @Override
    public void reload() {
        // Only the name and description text are refreshed; image, style and layout stay as built.
        // The name comes from getNameString, not the trimmed value render used.
        if (nameLabel != null && listItem.getName() != null) {
            nameLabel.setText(listItem.getNameString());
        }
        if (descriptionLabel != null && listItem.getDescription() != null) {
            HTMLUtils.updateText(descriptionLabel, listItem.getDescription(), listItem);
        }
    }

    /* (non-Javadoc)
     * @see net.dorroria.ccps.obj.Renderable#destroy()
     */
    @Override
    public void destroy() {
        // Clearing view lets the next render build a fresh row and makes pending image callbacks
        // skip their update.
        if (view != null) {
            view = null;
            imageView = null;
        }
    }

    /* (non-Javadoc)
     * @see net.dorroria.ccps.obj.panel.listpanel.ListItemRenderable#descriptionChanged()
     */
    @Override
    public void descriptionChanged() {

        // Follows render's rule: a non-blank description is refreshed and shown, a blank one is
        // hidden and takes no layout space.
        if (descriptionLabel != null) {
            String text = (listItem != null && listItem.getDescription() != null) ? listItem.getDescription().getValue(listItem) : null;

            if (text != null && !text.trim().equals("")) {
                HTMLUtils.updateText(descriptionLabel, listItem.getDescription(), listItem);
                descriptionLabel.setManaged(true);
                descriptionLabel.setVisible(true);
            } else {
                descriptionLabel.setManaged(false);
                descriptionLabel.setVisible(false);
            }
        }

    }

    /* (non-Javadoc)
     * @see net.dorroria.ccps.obj.panel.listpanel.ListItemRenderable#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Before the first render there is no view, so the state is applied later when render
        // calls this.
        if (getView() != null) {
            getView().setDisable(!enabled);
        }
    }

    /* (non-Javadoc)
     * @see net.dorroria.ccps.obj.panel.listpanel.ListItemRenderable#clonePopulate(net.dorroria.ccps.obj.panel.listpanel.ListItem)
     */
    @Override
    public void clonePopulate(ListItem listItem) {
    }

    /* (non-Javadoc)
     * @see net.dorroria.ccps.obj.panel.listpanel.ListItemRenderable#getListPosition()
     */
    @Override
    public int getListPosition() {
        // The position is the item's index among its parent group's items, or -1 when indexOf does
        // not find it.
        ListGroup par = (ListGroup) listItem.getParent();
        return par.getListItems().indexOf(listItem);
    }

    /* (non-Javadoc)
     * @see net.dorroria.ccps.obj.panel.listpanel.ListItemRenderable#requestFocus()
     */
    @Override
    public void requestFocus() {
        // Focuses now when the row exists; otherwise the request waits for render to attach the
        // view to a scene.
        if (view != null) {
            view.requestFocus();
            hasRequestedFocus = false;
        } else {
            hasRequestedFocus = true;
        }
    }

    /**
     * Walks up the parent chain until it meets a ScrollPane, returning null after passing the
     * root.
     */
    private Node getScrollParent(Node n) {
        if (n == null) return null;
        if (n.getParent() instanceof ScrollPane) {
            return n.getParent();
        }

        return getScrollParent(n.getParent());
    }
}
