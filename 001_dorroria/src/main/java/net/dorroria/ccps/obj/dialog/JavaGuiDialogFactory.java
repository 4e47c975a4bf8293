/*
 * Supplies the JavaFX version of each dialog the base DialogFactory can create, mostly by passing
 * the arguments on to the matching JavaGui dialog class. Yes/no prompts come in two forms that
 * build the same prompt class: one is given a Semaphore that is released when the user answers,
 * the other a callback. The context menu is built and shown here directly, at the last right-click
 * position. applyCurrentSkin is the shared styling step that the dialog classes call on their
 * panes before showing them.
 */
package net.dorroria.ccps.obj.dialog;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.gestures.JavaGuiMotionEvent;
import net.dorroria.ccps.obj.Alert;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.menu.Menu;
import net.dorroria.ccps.obj.menu.MenuItem;
import net.dorroria.ccps.obj.panel.arcmenu.ArcMenuItem;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.skin.CssGenerator;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.script.Display;

public class JavaGuiDialogFactory extends DialogFactory {

    @Override
    protected CCPSDialog _createDialog(Display.DialogType dialogType) {
        return new JavaGuiCCPSDialog(dialogType);
    }

    @Override
    protected AlertDialog _createAlertDialog(String alertId) {
        // The id is looked up in the application's alert registry, and the entry is cast to the
        // app's own Alert type, not the JavaFX one.
        Alert alert = (Alert) AppContext.getAlerts().get(alertId);
        return new JavaGuiAlertDialog(alert);
    }

    @Override
    protected AlertDialog _createCustomAlert(String title, String message, String buttonText) {
        return new JavaGuiCustomDialog(title, message, buttonText);
    }

    @Override
    protected AlertDialog _createInputAlert(String title, String message, String negativeButtonText,
        String positiveButtonText, InputHandler inputHandler, CancelHandler cancelHandler) {
        return new JavaGuiCustomInputDialog(title, message, negativeButtonText, positiveButtonText, inputHandler,
            cancelHandler);
    }

    @Override
    protected MenuDialog _createMenuDialog(Menu menu) {
        return new JavaGuiMenuDialog(menu);
    }

    @Override
    protected void _popupContextMenu(List<? extends MenuItem> menuItems) {
        ContextMenu contextMenu = new ContextMenu();
        // Items whose shouldDisplay is false are left out, and the rest keep their order.
        for (final MenuItem item : menuItems) {
            if (item.shouldDisplay()) {
                // An ArcMenuItem is given the last right-click location, in screen-pixel
                // coordinates, as its touch point before its entry is created.
                if (item instanceof ArcMenuItem) {
                    ((ArcMenuItem) item).setTouchPoint(new Point(SRS.SCREEN_PIXELS, JavaGuiMotionEvent.rightClickX,
                        JavaGuiMotionEvent.rightClickY));
                }
                javafx.scene.control.MenuItem jfxMenuItem = new javafx.scene.control.MenuItem(item.getNameString());
                jfxMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // Choosing the entry runs whatever action the item has registered for
                        // OnPress.
                        item.execAction(OnPress.class);
                    }
                });
                contextMenu.getItems().add(jfxMenuItem);
            }
        }
        // The menu is anchored to the primary stage and placed at the right-click screen
        // coordinates, which are separate fields from the ones given to the touch point.
        contextMenu.show(CCPSJavaGui.getPrimarystage(), JavaGuiMotionEvent.rightClickScreenX,
            JavaGuiMotionEvent.rightClickScreenY);
    }

    @Override
    protected AlertDialog _createSynchronousYesNoPrompt(String title, String message, String positiveText,
        String negativeText, boolean cancellable, Semaphore mutex) {
        return new JavaGuiSynchronousAlertPrompt(title, message, positiveText, negativeText, mutex);
    }

    /**
     * Adds the generated app-wide stylesheet and the current skin's style classes to a dialog
     * pane. The linear-panel class goes on the pane, the header panel and the button bar, the
     * label class on each Label, and the button class on each button. Each lookup-based step has
     * its own try, so if a node is missing or the skin lacks that style, only that step is skipped
     * and the rest still run. A null pane is ignored.
     */
    public static void applyCurrentSkin(DialogPane dialogPane) {
        if (dialogPane != null) {
            // Add app-wide CSS
            dialogPane.getStylesheets().add(CssGenerator.getCssFile().toUri().toString());
            // Add app-wide CSS style class if available
            try {
                dialogPane.getStyleClass().add(AppContext.getCurrentSkin().getStyle(SkinStyles.LINEARPANEL).getStyleClass());
            } catch (Exception ex) {
            }
            // Add app-wide CSS style class if available
            try {
                GridPane headerPanel = (GridPane) dialogPane.lookup(".header-panel");
                headerPanel.getStyleClass().add(AppContext.getCurrentSkin().getStyle(SkinStyles.LINEARPANEL).getStyleClass());
            } catch (Exception ex) {
            }
            // Add app-wide CSS style class if available
            try {
                Set<Node> labels = dialogPane.lookupAll(".label");
                for (Node label : labels) {
                    if (label != null && label instanceof Label) {
                        ((Label) label).getStyleClass().add(AppContext.getCurrentSkin().getStyle(SkinStyles.LABEL).getStyleClass());
                    }
                }
            } catch (Exception ex) {
            }
            // Add app-wide CSS style class if available
            try {
                ButtonBar buttonBar = (ButtonBar) dialogPane.lookup(".button-bar");
                buttonBar.getStyleClass().add(AppContext.getCurrentSkin().getStyle(SkinStyles.LINEARPANEL).getStyleClass());
                buttonBar.getButtons().forEach((b) -> {
                    b.getStyleClass().add(AppContext.getCurrentSkin().getStyle(SkinStyles.BUTTON).getStyleClass());
                });
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected AlertDialog _createYesNoPrompt(String title, String message, String positiveText, String negativeText,
        boolean cancellable, AlertDialogCallback callback) {
        return new JavaGuiSynchronousAlertPrompt(title, message, positiveText, negativeText, callback);
    }
}
