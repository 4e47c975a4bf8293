/*
 * Builds the JavaFX view for a tabbed screen. It chooses between two layouts: the screen's panel
 * alone, or a column with an optional button bar, a title row and a TabPane that holds one
 * scrollable page per Tab. The built node is kept in view and is released by destroy() before any
 * rebuild. The selected JavaFX tab is stored in shownTab, which outlives each built TabPane, so
 * render can pass it back to the selection model on the next build.
 */
package net.dorroria.ccps.obj.screen;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.NavigationHandler;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.JavaGuiBitmap;
import net.dorroria.ccps.obj.LayoutHelper;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.obj.widget.ImageButton;

public class JavaGuiTabbedScreenRenderer extends JavaGuiScreenRenderer {

    /**
     * Written by the selection listener on each selection change and read on the next render; it
     * is not cleared by destroy().
     */
    private javafx.scene.control.Tab shownTab;
    /**
     * Holds null until render runs and again after destroy(); it is either the panel's node or the
     * VBox built in the tabbed branch.
     */
    private Node view;

    public JavaGuiTabbedScreenRenderer(TabbedScreen screen) {
        super(screen);
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public Node render(StylesWrapper styles, Object parentView, final Renderable parent, final RenderState renderState) {
        // A second render first tears down the tabs and children of the previous build, so nodes
        // from the old tree are not left attached.
        if (view != null) {
            destroy();
        }
        // The on-load action runs before any node is built, so its effects on title or buttons
        // show up in this render.
        screen.handleOnLoadAction(renderState);
        // The back button needs both a navigation history that wants one and a non-null action to
        // call; with no action the button is left out even when navigation asks for it.
        boolean showBackButton = NavigationHandler.getInstance().isNavigationBackNeeded(screen.getId()) && screen.getBackButtonAction() != null;
        // Falls back to rendering only the panel when there is no back button, no title text, no
        // title bar buttons and no bar buttons; for example, a screen whose only content is its
        // tabs and that has no title takes this branch and gets its panel view, and its tabs are
        // not rendered.
        if (!showBackButton && (screen.getTitle() == null || screen.getTitle().getValue() == null) && (screen.getTitleBar() == null || screen.getTitleBar().getButtons().size() <= 0) && (screen.getButtonBar() == null || screen.getButtonBar().getBarButtons() == null || screen.getButtonBar().getBarButtons().size() <= 0)) {
            view = (Node) screen.getPanel().render(styles, parentView, screen, renderState);
        } else {
            VBox contentVBox = new VBox();
            HBox titleHBox = new HBox();
            titleHBox.setPadding(new Insets(0.0, 5.0, 0.0, 5.0));
            titleHBox.setStyle("-fx-background-color: #909090;");
            titleHBox.setAlignment(Pos.CENTER);
            if (showBackButton) {
                // The icon follows the current skin, so dark-button skins get the dark variant of
                // the back arrow.
                ImageButton imageButton = new ImageButton(new Image(new Resource(AppContext.getCurrentSkin().usesDarkButtons() ? "back_up_dark.png" : "back_up.png")));
                imageButton.setAlignment(Pos.CENTER);
                imageButton.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        screen.getBackButtonAction().backButtonPressed();
                    }
                });
                titleHBox.getChildren().add(imageButton);
            }
            if (screen.getTitle() != null && screen.getTitle().getValue() != null) {
                Label titleLabel = new Label(screen.getTitle().getValue());
                titleLabel.setAlignment(Pos.CENTER);
                // An unbounded max width together with ALWAYS hgrow lets the label take all spare
                // room in the row, which centres the title between the back button and the
                // right-hand buttons.
                titleLabel.setMaxWidth(Double.MAX_VALUE);
                titleLabel.setTextFill(Color.web("#FFFFFF"));
                titleLabel.setFont(Font.font(null, FontWeight.BOLD, Font.getDefault().getSize()));
                HBox.setHgrow(titleLabel, Priority.ALWAYS);
                titleHBox.getChildren().add(titleLabel);
            }
            TitleBar titleBarObj = screen.getTitleBar();
            if (titleBarObj != null && titleBarObj.getButtons().size() > 0) {
                HBox buttonsHBox = new HBox();
                buttonsHBox.setAlignment(Pos.CENTER);
                buttonsHBox.setSpacing(5.0);
                // Only buttons whose shouldDisplay() is true are rendered; they are given the
                // caller's parent rather than the screen.
                for (Button button : titleBarObj.getButtons()) {
                    if (button.shouldDisplay()) {
                        Node renderedNode = (Node) button.render(styles, buttonsHBox, parent, renderState);
                        buttonsHBox.getChildren().add(renderedNode);
                    }
                }
                titleHBox.getChildren().add(buttonsHBox);
            }
            if (screen.getButtonBar() != null && screen.getButtonBar().getBarButtons() != null && screen.getButtonBar().getBarButtons().size() > 0) {
                // The button bar is added before the title row, so it sits above it in the column.
                // Its visibility is then set from the screen's stored flag so a rebuilt view keeps
                // the last shown or hidden state.
                contentVBox.getChildren().add((Node) screen.getButtonBar().render(styles, contentVBox, screen, renderState));
                setButtonBarVisible(screen.isButtonBarVisible());
            }
            contentVBox.getChildren().add(titleHBox);
            TabPane tabPane = new TabPane();
            // Each Tab is rendered into its own ScrollPane, and fit-to-width and fit-to-height
            // stretch the content to the viewport when it is smaller.
            for (final Tab tab : ((TabbedScreen) screen).getTabs()) {
                final javafx.scene.control.Tab listTab = new javafx.scene.control.Tab();
                listTab.setClosable(false);
                listTab.setText(tab.getTitle().getValue());
                if (tab.getImage() != null) {
                    // The bitmap callback may run off the JavaFX thread, so the graphic is set
                    // through runOnUiThread; the tab is shown with its text only until the image
                    // arrives.
                    tab.getImage().getBitmap(new Image.BitmapCallback() {
                        @Override
                        public void bitmapRetrieved(final Bitmap bitmap) {
                            ThreadDispatcher.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The cast assumes the image layer produces JavaGuiBitmap
                                    // instances under this renderer.
                                    JavaGuiBitmap guiBitmap = (JavaGuiBitmap) bitmap;
                                    listTab.setGraphic(new ImageView(guiBitmap.getInnerImage()));
                                }
                            });
                        }
                    });
                }
                ScrollPane content = new ScrollPane();
                content.setContent((Node) tab.render(styles, content, screen, renderState));
                content.setFitToWidth(true);
                content.setFitToHeight(true);
                listTab.setContent(content);
                tabPane.getTabs().add(listTab);
            }
            // The listener is attached after the tabs have been added.
            tabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<javafx.scene.control.Tab>() {
                @Override
                public void changed(ObservableValue<? extends javafx.scene.control.Tab> ov, javafx.scene.control.Tab oldTab, javafx.scene.control.Tab newTab) {
                    shownTab = newTab;
                }
            });
            if (shownTab != null) {
                tabPane.getSelectionModel().select(shownTab);
            }
            contentVBox.getChildren().add(tabPane);
            // SOMETIMES lets the TabPane take the vertical space left over after the title row and
            // button bar.
            VBox.setVgrow(tabPane, Priority.SOMETIMES);
            contentVBox.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            view = contentVBox;
        }
        // The background image is applied in both branches, so a plain-panel screen also gets its
        // styled background.
        Style style = StyleRetriever.retrieveStyle(screen.getId(), screen.getStyleClass(), styles);
        if (style != null && style.getBackgroundImage() != null) {
            LayoutHelper.setBackgroundImage(view, style.getBackgroundImage());
        }
        return view;
    }

    @Override
    public void destroy() {
        if (view != null) {
            // Each tab is destroyed before the children are cleared, and view is then nulled so a
            // later render or destroy sees nothing to tear down.
            for (Tab tab : ((TabbedScreen) screen).getTabs()) {
                tab.destroy();
            }
            ((VBox) view).getChildren().clear();
            view = null;
        }
    }

    @Override
    public void reloadWidget() {
    }
}
