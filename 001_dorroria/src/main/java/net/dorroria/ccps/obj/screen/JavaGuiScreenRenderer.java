/*
 * Builds the JavaFX node tree for a Screen: either the panel's node alone, or a vertical box
 * holding an optional button bar, a title bar and the panel. The title bar can hold a back button,
 * a title label and title-bar buttons. The constructor gives the screen a back-button action
 * driven by the navigation history. render destroys any previous view first and keeps the parent
 * and styles so reloadWidget can rebuild with them. hide slides the current view left by the
 * context width.
 */
package net.dorroria.ccps.obj.screen;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.HistoryItem;
import net.dorroria.ccps.NavigationHandler;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.obj.LayoutHelper;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.WidgetReloadHelper;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.obj.widget.ImageButton;

public class JavaGuiScreenRenderer extends ScreenRenderer {

    /**
     * Inline header colour used when the skin supplies no title-bar style.
     */
    protected final String HEADER_STYLE = "-fx-background-color: #909090;";

    private Node view;
    private Node parentView;
    private StylesWrapper curStyles;

    public JavaGuiScreenRenderer(Screen screen) {
        super(screen);

        // Runs when the back button is pressed: an override on the last rendered screen wins;
        // otherwise a history entry is popped only if the layout allows dismissing and history
        // exists.
        screen.setBackButtonAction(new ScreenType.BackButtonAction() {
            @Override
            public void backButtonPressed() {
                boolean shouldDismiss = AppContext.getLayout().shouldDismiss();
                ScreenType screen = AppContext.getScreen(AppContext.getLayout().getLastRenderedScreenId());
                if (screen.hasBackButtonOverride()) {
                    screen.callBackButtonOverride();
                } else {
                    if (shouldDismiss && NavigationHandler.getInstance().hasHistory()) {
                        HistoryItem historyItem = NavigationHandler.getInstance().popHistory();

                        // Going back to "ContextMenu" instead clears all history and returns to
                        // the "ProductX" main screen.
                        if ("ContextMenu".equals(historyItem.getScreenId())) {
                            NavigationHandler.getInstance().clearHistory();
                            historyItem = new HistoryItem("ProductX", HistoryItem.HistoryLocation.main);
                        }

                        // Entries with a location other than main are popped without a screen
                        // change.
                        if (historyItem.getHistoryLocation().equals(HistoryItem.HistoryLocation.main)) {
                            AppContext.getLayout().changeScreen(historyItem.getScreenId(), RenderState.BACK, true);
                        }
                    }
                }
            }
        });
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public Node render(final StylesWrapper styles, Object parentView, final Renderable parent, final RenderState renderState) {
        // Stored so reloadWidget can rebuild with the same parent and styles later.
        this.parentView = (Node) parentView;
        this.curStyles = styles;

        // Destroying first also destroys the panel, so a re-render does not leave the old panel's
        // resources behind.
        if (view != null) {
            destroy();
        }

        screen.handleOnLoadAction(renderState);
        // The back button appears when navigation needs one and an action is installed, or
        // whenever the screen declares a back button.
        boolean showBackButton = NavigationHandler.getInstance().isNavigationBackNeeded(screen.getId()) && screen.getBackButtonAction() != null;
        if (!showBackButton && screen.hasBackButton()) {
            showBackButton = true;
        }

        Style titleStyle;

        // With no back button, no title text, no title-bar buttons and no bar buttons, the panel's
        // node is the whole view and no wrapper box is built.
        if (!showBackButton && (screen.getTitle() == null || screen.getTitle().getValue() == null) && (screen.getTitleBar() == null || screen.getTitleBar().getButtons().size() <= 0)
                && (screen.getButtonBar() == null || screen.getButtonBar().getBarButtons() == null || screen.getButtonBar().getBarButtons().size() <= 0)) {
            view = (Node) screen.getPanel().render(styles, parentView, screen, renderState);
        } else {
            VBox contentVBox = new VBox();
            HBox titleHBox = new HBox();
            titleHBox.setPadding(new Insets(0, 5, 0, 5));
            // titleStyle is assigned here and reused below for the label colour; without a skin
            // style the inline grey header is used.
            if ((titleStyle = getTitleBarSkinStyle()) != null) {
                titleHBox.getStyleClass().add(titleStyle.getStyleClass());
            } else {
                titleHBox.setStyle(HEADER_STYLE);
            }
            titleHBox.setAlignment(Pos.CENTER);

            if (showBackButton) {
                // Skins that use dark buttons get the dark back icon.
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
                // An unbounded max width together with ALWAYS growth lets the label take the free
                // space and stay centred between the back button and the buttons.
                titleLabel.setMaxWidth(Double.MAX_VALUE);
                if (titleStyle != null && titleStyle.getTextColor() != null) {
                    titleLabel.setTextFill(Color.web(titleStyle.getTextColor()));
                } else {
                    titleLabel.setTextFill(Color.web("#FFFFFF"));
                }
                titleLabel.setFont(Font.font(null, FontWeight.BOLD, Font.getDefault().getSize()));
                HBox.setHgrow(titleLabel, Priority.ALWAYS);
                titleHBox.getChildren().add(titleLabel);
            }

            TitleBar titleBarObj = screen.getTitleBar();
            if (titleBarObj != null && titleBarObj.getButtons().size() > 0) {
                HBox buttonsHBox = new HBox();
                buttonsHBox.setAlignment(Pos.CENTER_RIGHT);
                buttonsHBox.setSpacing(5);

                // With no title, the buttons box takes the free space instead, so the buttons sit
                // at the right edge.
                if (screen.getTitle() == null || screen.getTitle().getValue() == null) {
                    HBox.setHgrow(buttonsHBox, Priority.ALWAYS);
                }

                for (Button button : titleBarObj.getButtons()) {

                    if (button.shouldDisplay()) {
                        if (button.getText() != null) {
                            // The text value is copied into the button before rendering so the
                            // rendered node shows it.
                            button.setButtonText(button.getText().getValue());
                        }
                        button.handleOnLoadAction(renderState);
                        Node renderedNode = (Node) button.render(styles, buttonsHBox, parent, renderState);
                        buttonsHBox.getChildren().add(renderedNode);
                    }
                }
                titleHBox.getChildren().add(buttonsHBox);
            }

            // The button bar is added before the title bar, so it sits above it in the vertical
            // box.
            if (screen.getButtonBar() != null && screen.getButtonBar().getBarButtons() != null && screen.getButtonBar().getBarButtons().size() > 0) {
                contentVBox.getChildren().add((Node) screen.getButtonBar().render(styles, contentVBox, screen, renderState));
                setButtonBarVisible(screen.isButtonBarVisible());
            }

            contentVBox.getChildren().add(titleHBox);
            Node renderedPanel = (Node) screen.getPanel().render(styles, contentVBox, screen, renderState);
            contentVBox.getChildren().add(renderedPanel);

            // The panel takes all leftover vertical space below the bars.
            VBox.setVgrow(renderedPanel, Priority.ALWAYS);

            // A context screen is limited to CONTEXT_WIDTH, gets a black fill (hue 0, saturation
            // 1, brightness 0) and is pinned centre-left when its parent is a StackPane.
            if (screen.isContext()) {
                contentVBox.setMaxWidth(Screen.CONTEXT_WIDTH);
                contentVBox.setBackground(new Background(new BackgroundFill(Color.hsb(0d, 1.0, 0.0), CornerRadii.EMPTY, Insets.EMPTY)));
                StackPane.setAlignment(contentVBox, Pos.CENTER_LEFT);
            } else {
                contentVBox.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            }

            view = contentVBox;
        }

        // Use a different background image if specified
        Style style = StyleRetriever.retrieveStyle(screen.getId(), screen.getStyleClass(), styles);
        Style skinStyle;
        // A background image from the screen's own style wins over the skin's style class; if
        // neither exists, the view is left as rendered.
        if (style != null && style.getBackgroundImage() != null) {
            LayoutHelper.setBackgroundImage(view, style.getBackgroundImage());
        } else if ((skinStyle = getSkinStyle()) != null) {
            view.getStyleClass().add(skinStyle.getStyleClass());
        }

        return view;
    }

    @Override
    public void destroy() {
        // The panel is destroyed only when a view exists, so repeated calls do nothing.
        if (view != null) {
            if (screen.getPanel() != null) {
                screen.getPanel().destroy();
            }
            this.view = null;
        }
    }

    @Override
    public void setButtonBarVisible(boolean visible) {
        ((Node) screen.getButtonBar().getView()).setVisible(visible);
    }

    @Override
    protected void reloadWidget() {
        WidgetReloadHelper.reloadWidget(screen, view, parentView, curStyles);
    }

    @Override
    public void hide() {
        // Does nothing before the first render or after destroy.
        if (view == null) {
            return;
        }
        Timeline tl = new Timeline();

        // Moves the view left by CONTEXT_WIDTH over 200 ms, easing out. The node stays in the
        // scene graph and is only shifted off to the side.
        final KeyValue kv = new KeyValue(view.translateXProperty(), -1 * Screen.CONTEXT_WIDTH, Interpolator.EASE_OUT);
        final KeyFrame kf = new KeyFrame(Duration.millis(200), kv);
        tl.getKeyFrames().add(kf);
        tl.play();
    }
}
