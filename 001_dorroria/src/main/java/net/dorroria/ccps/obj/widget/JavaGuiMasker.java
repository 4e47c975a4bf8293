/*
 * Blocks the screen with a JavaFX MaskerPane that shows a message, and can add a Cancel button
 * that asks the user to confirm before it passes a script callback on. Only one pane is held at a
 * time: each mask call hides the previous pane first. Text, progress and cancel operations do
 * nothing while no pane exists. A second callback registration replaces the handler on the
 * existing cancel button instead of building another button.
 */
package net.dorroria.ccps.obj.widget;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.function.Functions;

public class JavaGuiMasker extends Masker {
    /**
     * The style fragments below are joined in _setCancelCallback into one inline style: padding
     * and rounded corners, then background colour, then border colour.
     */
    private static final String CANCEL_STYLE = "-fx-padding: 5; -fx-border-radius: 5; -fx-background-radius: 5;";
    private static final String CANCEL_BACKGROUND = " -fx-background-color: ";
    private static final String CANCEL_BACK_DEFAULT = "#000000";
    private static final String CANCEL_BORDER = "; -fx-border-color: ";
    private static final String CANCEL_COLOUR = "#B8B8B8";

    private MaskerPane masker;
    /**
     * Also acts as the flag for whether the cancel button has been built: while it is null, the
     * next _setCancelCallback creates the button and adds it to the pane.
     */
    EventHandler<Event> cancelHandler;
    ImageButton cancelButton;

    /**
     * This method is used to mask the entire screen.
     *
     * @param text         a String representing the text to be shown to the user
     * @param stackpane JavaFX StackPane on which to show the view
     */
    public void maskScreen(String text, StackPane stackpane) {
        // Hiding the old pane first keeps a single mask on screen; without it the old pane would
        // stay in the stack pane with nothing referencing it.
        if (masker != null) {
            _unmaskScreen();
        }
        masker = new MaskerPane(text);
        masker.show(stackpane);
    }

    @Override
    protected void _maskScreen(String text) {
        if (masker != null) {
            _unmaskScreen();
        }
        masker = new MaskerPane(text);
        // Same as maskScreen, but always targets the application's root stack pane.
        masker.show(CCPSJavaGui.getRootStackPane());
    }

    @Override
    protected void _updateMaskText(String text) {
        if (masker != null) {
            masker.updateText(text);
        }
    }

    @Override
    public boolean isMasking() {
        // A non-null field is not enough on its own; the pane's own showing state must also be
        // true.
        return masker != null && masker.isShowing();
    }

    @Override
    public void _unmaskScreen() {
        if (masker != null) {
            masker.hide();
            // Clearing the field turns later text, progress and cancel calls into no-ops until the
            // screen is masked again.
            masker = null;
        }
    }

    @Override
    protected void _setCancelCallback(final Display.Callback callback) {
        if (masker != null) {
            // Captured before cancelHandler is reassigned below; checked afterwards, the field
            // would never be null.
            final boolean needToAddCancelImage = (cancelHandler == null);
            if (cancelButton != null) {
                // The previous handler comes off both the mouse and touch events, so one tap does
                // not fire both the old callback and the new one.
                cancelButton.removeEventHandler(MouseEvent.MOUSE_CLICKED, cancelHandler);
                cancelButton.removeEventHandler(TouchEvent.TOUCH_PRESSED, cancelHandler);
            }
            cancelHandler = new EventHandler<Event>() {
                @Override
                public void handle(Event event) {
                    // The callback is not run here; it is handed to the script function together
                    // with the confirmation title and question.
                    Functions.callFunction("ShowCustomYesNoAlertWithCallback",
                            "Cancel Download", "Are you sure you wish to cancel?",
                            callback);
                }
            };
            if (needToAddCancelImage) {
                cancelButton = new ImageButton(new net.dorroria.ccps.obj.image.Image(new Resource("error_small.png")));
                cancelButton.setText("Cancel");
                String backColour = CANCEL_BACK_DEFAULT;
                String textColour = CANCEL_COLOUR;
                Style skinStyle;
                // The skin's LOADING style overrides the colours only where it sets them; each
                // null colour keeps its default.
                if ((skinStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LOADING)) != null) {
                    if (skinStyle.getBackgroundColor() != null) {
                        backColour = skinStyle.getBackgroundColor();
                    }
                    if (skinStyle.getTextColor() != null) {
                        textColour = skinStyle.getTextColor();
                    }
                }
                // With no skin style this yields "-fx-padding: 5; -fx-border-radius: 5;
                // -fx-background-radius: 5; -fx-background-color: #000000; -fx-border-color:
                // #B8B8B8;".
                cancelButton.setStyle(CANCEL_STYLE + CANCEL_BACKGROUND + backColour + CANCEL_BORDER + textColour + ";");
                // The text colour doubles as the border colour and the label fill.
                cancelButton.setTextFill(Color.web(textColour));
                masker.getVBox().setAlignment(Pos.CENTER_RIGHT);
                masker.getVBox().getChildren().add(cancelButton);
            }
            // Handlers are attached on every call, whether the button was just built or already
            // existed.
            cancelButton.addEventHandler(MouseEvent.MOUSE_CLICKED, cancelHandler);
            cancelButton.addEventHandler(TouchEvent.TOUCH_PRESSED, cancelHandler);
        }
    }

    @Override
    protected void _removeCancelCallback() {
        if (masker != null && cancelHandler != null) {
            masker.removeEventHandler(MouseEvent.MOUSE_CLICKED, cancelHandler);
            // Taking the button out of the pane's box and clearing both fields makes the next
            // _setCancelCallback build a fresh button.
            masker.getVBox().getChildren().remove(cancelButton);
            cancelHandler = null;
            cancelButton = null;
        }
    }

    @Override
    protected void _updateProgressText(String text) {
        if (masker != null) {
            // Progress text is separate from the main mask text set by _updateMaskText.
            masker.updateProgressText(text);
        }
    }
}
