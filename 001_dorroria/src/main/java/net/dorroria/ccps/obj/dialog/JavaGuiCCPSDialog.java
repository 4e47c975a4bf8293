/*
 * Hosts app screens inside one reusable JavaFX Dialog whose content is a StackPane. showScreen by
 * id destroys the previous screen and records the new one in the NavigationHandler history when
 * rendering NEW. The first call builds, sizes, centers and shows the dialog; later calls while it
 * is showing only swap the pane's child. Close requests, Escape and, optionally, clicks on the
 * primary stage go through handleCancelEvent to cancelDialog, which pops this dialog's modal or
 * popup entries from the top of history. dismissScreen and the back button step back through that
 * history, reopening an earlier dialog screen or dismissing the dialog when none remains.
 */
package net.dorroria.ccps.obj.dialog;

import java.util.EmptyStackException;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.BuildConfiguration;
import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.HistoryItem;
import net.dorroria.ccps.LayoutDebugger;
import net.dorroria.ccps.NavigationHandler;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.obj.screen.ScreenType;
import net.dorroria.ccps.obj.skin.CssGenerator;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.Display;

public class JavaGuiCCPSDialog implements CCPSDialog {

    private final String POPUP_STYLE = "-fx-background-color: #000000;";
    /**
     * Default minimum pane width when the screen's style sets none. The height default of 0 sets
     * no minimum.
     */
    private final int MIN_DIALOG_WIDTH = 300;
    private final int MIN_DIALOG_HEIGHT = 0;

    private Display.DialogType dialogType;
    private String screenId;
    /**
     * Null until the first showScreen and again after dismiss; isShowing and the build-or-swap
     * choice depend on this.
     */
    private javafx.scene.control.Dialog<Boolean> dialog;
    /**
     * Outside-click filter installed on the primary stage's scene, kept so dismiss can remove it.
     */
    private javafx.event.EventHandler<MouseEvent> eventHandler;
    private StackPane rootStackPane;
    private boolean cancelOnTouchOutside;

    public JavaGuiCCPSDialog(Display.DialogType dialogType) {
        this.dialogType = dialogType;
    }

    @Override
    public void dismiss() {
        // Does nothing when no dialog exists. Removing the primary-stage filter stops later
        // outside clicks from reaching handleCancelEvent.
        if (dialog != null) {
            dialog.hide();
            if (eventHandler != null) {
                CCPSJavaGui.getPrimarystage().getScene().removeEventFilter(MouseEvent.MOUSE_CLICKED, eventHandler);
                eventHandler = null;
            }
            // Drop the dialog so that showing it again forces a full rebuild in showScreen.
            dialog = null;
            rootStackPane = null;
        }
    }

    @Override
    public boolean isShowing() {
        return dialog != null ? dialog.isShowing() : false;
    }

    @Override
    public void showScreen(String screenId, RenderState renderState, boolean cancelOnTouchOutside) {
        // The old view is detached and destroyed before the id is replaced, because destroyScreen
        // looks the screen up through this.screenId.
        if (this.screenId != null) {
            destroyScreen();
        }
        this.screenId = screenId;
        ScreenType screen = AppContext.getScreen(screenId);
        showScreen(screen, renderState, cancelOnTouchOutside);
    }

    /**
     * Only NEW renders with a known id are pushed to history; BACK and SAME renders reuse the
     * entry already there. The entry's location, modal or popup, follows dialogType. cancelDialog
     * and navigateBack use that location to pick out this dialog's entries.
     */
    public void showScreen(ScreenType screen, RenderState renderState, boolean cancelOnTouchOutside) {
        this.cancelOnTouchOutside = cancelOnTouchOutside;

        if (renderState.equals(RenderState.NEW) && screenId != null) {
            NavigationHandler.getInstance().pushHistory(new CCPSDialogHistoryItem(screenId, dialogType.equals(Display.DialogType.MODAL) ? HistoryItem.HistoryLocation.modal : HistoryItem.HistoryLocation.popup, cancelOnTouchOutside));
        }

        screen.setBackButtonAction(new ScreenType.BackButtonAction() {
            @Override
            public void backButtonPressed() {
                onBackPressed();
            }
        });

        // Chooses between a full build and a content swap; it is read before anything below
        // changes the dialog.
        boolean alreadyShowingDialog = isShowing();

        if (!alreadyShowingDialog) {
            rootStackPane = new StackPane();
        }

        rootStackPane.getStylesheets().add(CssGenerator.getCssFile().toUri().toString());
        StylesWrapper styles = AppContext.getStyles();
        // Rendered before the branch, so the build and swap paths both show this same view.
        Node currentView = (Node)screen.render(styles, rootStackPane, null, renderState);

        if (!alreadyShowingDialog) {
            rootStackPane.getChildren().add(currentView);

            // adjust size to fit the contents, within certain constraints
            rootStackPane.setStyle(POPUP_STYLE);
            Style style = StyleRetriever.retrieveStyle(screen.getId(), screen.getStyleClass(), styles);

            // Style minimums replace the defaults only when positive and are capped at 80% of the
            // primary stage. For example, a style min width of 1000 on a 1000-wide stage gives
            // 800. With no style, 300 by 0 is kept.
            int minWidth = MIN_DIALOG_WIDTH;
            if (style != null && style.getMinWidth() > 0) {
                minWidth = (int)Math.min(style.getMinWidth(), CCPSJavaGui.getPrimarystage().getWidth() * 0.8);
            }
            int minHeight = MIN_DIALOG_HEIGHT;
            if (style != null && style.getMinHeight() > 0) {
                minHeight = (int)Math.min(style.getMinHeight(), CCPSJavaGui.getPrimarystage().getHeight() * 0.8);
            }

            rootStackPane.setMinWidth(minWidth);
            rootStackPane.setMinHeight(minHeight);

            dismiss();

            // The pane is given no button bar, so the OK and CANCEL types added below show no
            // buttons.
            dialog = new javafx.scene.control.Dialog<>();
            dialog.setDialogPane(new DialogPane() {
                @Override
                protected Node createButtonBar() {
                    return null;
                }
            });

            // Set the minimum stage size to the size the dialog wants
            try {
                // Any failure only skips setting the minimum size.
                Stage stage = getDlgStage();
                stage.setMinWidth(minWidth);
                stage.setMinHeight(minHeight);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.setResizable(true);
            dialog.initOwner(CCPSJavaGui.getRootWindow());
            dialog.initStyle(StageStyle.UTILITY);

            Stage stage = CCPSJavaGui.getPrimarystage();
            // Limit the max size to 80% of the stage; otherwise the dialog may grow to the
            // entire size of the window, depending on its content.
            dialog.getDialogPane().setMaxWidth(stage.getWidth() * 0.8);
            dialog.getDialogPane().setMaxHeight(stage.getHeight() * 0.8);

            // x and y follow the position that centers the dialog on the primary stage: stage x
            // plus half the stage width, minus half the dialog width. For example, a stage at x
            // 100 and 1000 wide with a 400-wide dialog gives 100 + 500 - 200 = 400. The listeners
            // push each change into the dialog while the bindings hold.
            DoubleProperty x = new SimpleDoubleProperty();
            x.bind(stage.xProperty().add(stage.widthProperty().divide(2)).subtract(dialog.widthProperty().divide(2)));
            DoubleProperty y = new SimpleDoubleProperty();
            y.bind(stage.yProperty().add(stage.heightProperty().divide(2)).subtract(dialog.heightProperty().divide(2)));

            x.addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    dialog.setX(newValue.doubleValue());
                }
            });
            y.addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    dialog.setY(newValue.doubleValue());
                }
            });
            // Once the pane has a real width, the dialog stage's minimum width is raised to the
            // dialog width in a later FX event. The listener then removes itself, so this happens
            // only once and the user cannot shrink the dialog below its first layout.
            dialog.getDialogPane().widthProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    if (!Double.isNaN(newValue.doubleValue())) {
                        Stage stage = getDlgStage();
                        if (stage != null) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    stage.setMinWidth(dialog.getWidth());
                                }
                            });
                        }
                        dialog.getDialogPane().widthProperty().removeListener(this);
                    }
                }
            });
            // Same one-time rule for the height.
            dialog.getDialogPane().heightProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    if (!Double.isNaN(newValue.doubleValue())) {
                        Stage stage = getDlgStage();
                        if (stage != null) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    stage.setMinHeight(dialog.getHeight());
                                }
                            });
                        }
                        dialog.getDialogPane().heightProperty().removeListener(this);
                    }
                }
            });
            // On showing, the 80% caps are lifted so the user can resize freely. The dialog is
            // placed at the current centered position, and x and y are unbound, so later moves of
            // the primary stage no longer drag the dialog along.
            dialog.showingProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue) {
                        dialog.getDialogPane().setMaxWidth(Double.MAX_VALUE);
                        dialog.getDialogPane().setMaxHeight(Double.MAX_VALUE);
                        dialog.setX(x.doubleValue());
                        dialog.setY(y.doubleValue());
                        x.unbind();
                        y.unbind();
                    }
                }
            });

            dialog.getDialogPane().setContent(rootStackPane);
            dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
            // A JavaFX dialog closes from its window only when it has a cancel button type, so
            // CANCEL is needed even though no buttons are visible.
            dialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);

            // Window close requests and Escape both go through handleCancelEvent, which consumes
            // the event when cancelling is refused, so the dialog stays open.
            dialog.getDialogPane().getScene().getWindow().setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    handleCancelEvent(event);
                }
            });

            dialog.getDialogPane().getScene().addEventHandler(javafx.scene.input.KeyEvent.KEY_PRESSED, new javafx.event.EventHandler<javafx.scene.input.KeyEvent>() {
                @Override
                public void handle(javafx.scene.input.KeyEvent t) {
                    if (t.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                        handleCancelEvent(t);
                    }
                }
            });

            // show returns at once, unlike showAndWait, so showScreen does not block.
            dialog.show();

            if (cancelOnTouchOutside) {
                // wait until we're sure dialog has processed any mouse clicks that may have triggered it, then install a listener
                // to watch for outside mouse clicks
                Platform.runLater(new Runnable() {
                    @Override public void run() {
                        eventHandler = new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent event) {
                                handleCancelEvent(event);
                            }
                        };
                        // The filter watches clicks on the primary stage's scene; dismiss is the
                        // only place it is removed.
                        CCPSJavaGui.getPrimarystage().getScene().addEventFilter(MouseEvent.MOUSE_CLICKED, eventHandler);
                    }
                });
            }

            if (BuildConfiguration.DEBUG) {
                // allow developer to trigger the layout debug display
                javafx.event.EventHandler<javafx.scene.input.KeyEvent> keyEventHandler = new javafx.event.EventHandler<javafx.scene.input.KeyEvent>() {
                    @Override
                    public void handle(javafx.scene.input.KeyEvent keyEvent) {
                        if (keyEvent.getCode() == javafx.scene.input.KeyCode.F12) {
                            new LayoutDebugger(rootStackPane); // pass the root node for the dialog
                            keyEvent.consume();
                        }
                    }
                };
                rootStackPane.setOnKeyReleased(keyEventHandler);
            }
        } else {
            // When the dialog is already showing, only the content is swapped; size, position and
            // handlers are kept.
            rootStackPane.getChildren().clear();
            rootStackPane.getChildren().add(currentView);
        }

        // Runs on both paths; a screen without a title leaves the dialog's current title
        // unchanged.
        if (screen.getTitle() != null) {
            dialog.setTitle(screen.getTitle().getValue());
        }
    }

    /**
     * While Display reports masking, cancelling is blocked outright. Otherwise the event is
     * consumed only when cancelDialog refuses, which keeps the window open and keeps a filtered
     * click from reaching the main window's nodes.
     */
    private void handleCancelEvent(javafx.event.Event event) {
        if (Display.isMasking()) {
            event.consume();
            return;
        }

        boolean canceled = cancelDialog();
        if (!canceled) {
            event.consume();
        }
    }

    /**
     * The Stage behind the JavaFX Dialog (the window of its pane's scene); null when it cannot be
     * reached.
     */
    private Stage getDlgStage() {
        try {
            return (Stage) dialog.getDialogPane().getScene().getWindow();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public javafx.scene.control.Dialog<Boolean> getDialog() {
        return dialog;
    }

    public StackPane getRootStackPane() {
        return rootStackPane;
    }

    @Override
    public String getCurrentScreenId() {
        return screenId;
    }

    /**
     * Walks history from the top while entries belong to this dialog's location. The first entry
     * with a screen id may veto through shouldDismiss; the method then returns false with nothing
     * popped. Later screens run their dismiss script instead of being asked. Each visited screen
     * is destroyed and its entry popped, and finally the dialog is dismissed. For example, with
     * popup history main, A, B and B on top: B is asked, then destroyed; A runs its script and is
     * destroyed; the walk stops at main.
     */
    @Override
    public boolean cancelDialog() {
        NavigationHandler handler = NavigationHandler.getInstance();
        Boolean isFirstHistoryItem = true;

        while (handler.hasHistory()) { // Destroy the screens in this dialog's history context
            HistoryItem item = handler.peekHistory();
            if (!item.getHistoryLocation().equals(dialogType.equals(Display.DialogType.MODAL) ? HistoryItem.HistoryLocation.modal : HistoryItem.HistoryLocation.popup)) {
                break;
            }
            // Entries without a screen id are popped without being asked or destroyed, and do not
            // count as the first entry.
            if (item.getScreenId() != null) {
                ScreenType screen = AppContext.getScreen(item.getScreenId());

                if (isFirstHistoryItem) {
                    isFirstHistoryItem = false;

                    if (!screen.shouldDismiss()) {
                        return false;
                    }
                } else {
                    screen.runDismissScript();
                }
                screen.destroy();
            }
            handler.popHistory();
        }

        dismiss();
        return true;
    }

    /**
     * The id is captured before dismissScreen, which can replace this.screenId through
     * navigateBack. When the screen agrees to dismiss and an earlier dialog screen is now shown,
     * the flag re-renders that screen with SAME.
     */
    private void onBackPressed() {
        String screenId = this.screenId;
        if (screenId != null && AppContext.getScreen(screenId).shouldDismiss()) {
            if (dismissScreen(screenId) && NavigationHandler.isUglyBackButtonEnabled) {
                showScreen(this.screenId, RenderState.SAME, this.cancelOnTouchOutside);
            }
        }
    }

    /**
     * For the current screen, a modal dialog first cancels any open popup dialog and then steps
     * back through history; it returns true only when an earlier screen of this dialog is now
     * shown. For any other id, only its history entry is removed and true is returned, with
     * nothing on screen changed.
     */
    @Override
    public boolean dismissScreen(String screenId) {
        if (screenId.equals(this.screenId)) { // destroys current dialog screen
            if (dialogType.equals(Display.DialogType.MODAL) && Display.getPopupDialog() != null) {
                Display.getPopupDialog().cancelDialog();
            }
            return navigateBack();
        } else {
            NavigationHandler.getInstance().removeHistoryWithId(screenId); // find and remove in history
            return true;
        }
    }

    /**
     * Pops the top entry if it is the current screen, then looks at the new top. If that entry
     * belongs to this dialog, its screen is re-rendered with BACK and its saved outside-click
     * setting. Otherwise the dialog is dismissed and the current screen destroyed. The cast relies
     * on entries at this location being CCPSDialogHistoryItem.
     */
    private boolean navigateBack() {
        NavigationHandler handler = NavigationHandler.getInstance();
        try {
            HistoryItem historyItem = handler.peekHistory();

            if (historyItem.getScreenId() != null && historyItem.getScreenId().equals(screenId)) { // avoids infinite loops
                handler.popHistory();
                historyItem = handler.peekHistory();
            }
            if (historyItem.getHistoryLocation().equals(dialogType.equals(Display.DialogType.MODAL) ? HistoryItem.HistoryLocation.modal : HistoryItem.HistoryLocation.popup)) { // in a dialog screen
                CCPSDialogHistoryItem ccpsDialogHistoryItem = (CCPSDialogHistoryItem)historyItem;
                showScreen(historyItem.getScreenId(), RenderState.BACK, ccpsDialogHistoryItem.isCancelOnTouchOutside());
                return true;
            } else { // navigate back out of dialog
                dismiss();
                destroyScreen();
            }
        } catch (EmptyStackException e) { // no history
            dismiss();
            destroyScreen();
        }
        return false;
    }

    /**
     * Detaches the current screen's view from its parent pane and destroys the screen. It does
     * nothing if the screen is unknown, has no view, or is already detached.
     */
    private void destroyScreen() {
        ScreenType screen = AppContext.getScreen(screenId);
        if (screen != null && screen.getView() != null && ((Pane)screen.getView()).getParent() != null) {
            Pane parent = (Pane)((Node)screen.getView()).getParent();
            parent.getChildren().remove((Node)screen.getView());
            screen.destroy();
        }
    }

    @Override
    public void showGlassStyle(Boolean show) {
        // not supported
    }
}
