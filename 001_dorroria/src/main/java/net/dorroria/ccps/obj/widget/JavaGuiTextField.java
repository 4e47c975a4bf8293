/*
 * Builds a JavaFX text control on the first render: a password field, a wrapping multi-line text
 * area, or a single-line text field, chosen from the widget's text type and line count. The
 * control is then filled with the widget's state, hint, styles and handlers. Text changes reach
 * the widget's text watcher. OnSubmit scripts run on Enter for single-line and password fields. On
 * Windows, touching the field launches the system touch keyboard. When validators exist, the view
 * is wrapped in a stack pane whose watcher overlays an error icon while the text fails validation.
 * A focus request made before the control exists is remembered and carried out once the control
 * joins a scene.
 */
package net.dorroria.ccps.obj.widget;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.JavaGuiBitmap;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.LayoutHelper;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.action.OnSubmit;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.validation.Validator;
import net.dorroria.ccps.obj.validation.ValidatorResult;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.util.JavaGuiEnvironmentFactory;
import net.dorroria.ccps.util.TextUtils;

public class JavaGuiTextField extends TextField {

    private final static Logger LOG = LoggerFactory.getLogger();

    private Node view;
    private TextInputControl textInput;

    @Override
    protected boolean _setValue(String value) {
        if (textInput != null) {
            // A null value is shown as an empty field; the method returns false in every case.
            textInput.setText(value == null ? "" : value);
        }
        return false;
    }

    @Override
    protected String _getValue() {
        if (textInput != null) {
            return textInput.getText();
        }
        // Null means the control has not been built yet or has been destroyed.
        return null;
    }

    @Override
    protected void _setEditable(Boolean editable) {
        if (textInput != null) {
            textInput.setEditable(editable);
        }
    }

    @Override
    protected void _setEnabled(Boolean enabled) {
        if (textInput != null) {
            // Enabled maps to the inverse of JavaFX's disable flag.
            textInput.setDisable(!enabled);
        }
    }

    @Override
    public Object getView() {
        return view;
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        // The control is built only once, and only when the widget should be displayed; later
        // calls reuse the stored view.
        if (view == null && shouldDisplay()) {
            handleOnLoadAction(renderState);
            TextType textType = getTextType();
            // The password type takes priority over a line count, so a password field is always
            // single-line.
            if (textType != null && textType.equals(TextType.password)) {
                textInput = new PasswordField();
            } else {
                if (getLines() != null && getLines() > 0) {
                    textInput = new TextArea();
                    ((TextArea) textInput).setPrefRowCount(getLines());
                    // Set the minimum height so the display doesn't change as the user types or deletes at the end of a line that
                    // used to have 2 rows (and now it has 3, and will go back down to 2 when the text is deleted)
                    StringBuilder sb = new StringBuilder();
                    // The loop runs lines + 1 times: for 2 lines it builds "M\nM\nM", so the
                    // minimum height covers three rows.
                    for (int i = 0; i <= getLines(); ++i) {
                        if (sb.length() > 0)
                            sb.append("\n");
                        sb.append("M");
                    }
                    textInput.setMinHeight(TextUtils.computeTextHeight(textInput.getFont(), sb.toString(), 0.0d));
                    ((TextArea) textInput).setWrapText(true);
                } else {
                    textInput = new javafx.scene.control.TextField();
                }
            }
            handleActions(textInput);
            if (this.isCompact()) {
                // Compact fields use a 10-dip font converted to pixels and no padding.
                textInput.setFont(Font.font(null, GraphicsFactory.convertDipsToPixels(10)));
                textInput.setPadding(new Insets(0d, 0d, 0d, 0d));
            }

            textInput.setDisable(!isEnabled());
            textInput.setEditable(isEditable());
            textInput.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    // Null texts are normalised to empty, so the watcher is told only about real
                    // changes, not a switch between null and "".
                    oldValue = (oldValue == null ? "" : oldValue);
                    newValue = (newValue == null ? "" : newValue);
                    if (!oldValue.equals(newValue)) {
                        getTextWatcher().onChange(newValue);
                    }
                }
            });
            if (getEmptyHint() != null && getEmptyHint().getValue() != null) {
                textInput.setPromptText(getEmptyHint().getValue());
            }

            // A stored value consisting only of whitespace counts as empty, so the default value
            // is used instead.
            if (value != null && !value.trim().equals("")) {
                textInput.setText(value);
            } else if (getDefaultValue() != null && getDefaultValue().getValue() != null) {
                textInput.setText(getDefaultValue().getValue());
            }

            if (JavaGuiEnvironmentFactory.isWindows()) {
                textInput.setOnTouchPressed(new EventHandler<TouchEvent>() {
                    @Override
                    public void handle(TouchEvent event) {
                        try {
                            // The touch keyboard is tried first; if it exits with a non-zero code,
                            // the on-screen keyboard is launched instead. Launch failures are only
                            // logged.
                            if (Runtime.getRuntime().exec("cmd /c \"C:\\Program Files\\Common Files\\Microsoft Shared\\ink\\tabtip.exe\"").waitFor() != 0) {
                                Runtime.getRuntime().exec("cmd /c osk");
                            }
                        } catch (IOException|InterruptedException e) {
                            LOG.warn(JavaGuiTextField.class,"Couldn't load Windows touch keyboard", e);
                        }
                    }
                });
                if (textInput instanceof TextArea) {
                    textInput.setOnMouseClicked(new EventHandler<MouseEvent>() {
                        @Override
                        public void handle(MouseEvent event) {
                            // isSynthesized is true for mouse events that JavaFX generates from
                            // touch input, so an ordinary mouse click does not open a keyboard.
                            if (event.isSynthesized()) {
                                // Only do this for a touch event on a desktop (multitouch)
                                try {
                                    if (Runtime.getRuntime().exec("cmd /c \"C:\\Program Files\\Common Files\\Microsoft Shared\\ink\\tabtip.exe\"").waitFor() != 0) {
                                        Runtime.getRuntime().exec("cmd /c osk");
                                    }
                                } catch (IOException|InterruptedException e) {
                                    LOG.warn(JavaGuiTextField.class,"Couldn't load Windows touch keyboard", e);
                                }
                            }
                        }
                    });
                }
            }
            Style skinStyle;
            if ((skinStyle = getSkinStyle()) != null) {
                // The skin style adds a CSS class to the control; the layout style found next may
                // wrap the control in a layout container.
                textInput.getStyleClass().add(skinStyle.getStyleClass());
            }
            // Find any layout style specified for this id
            Style style = StyleRetriever.retrieveStyle(getId(), getStyleClass(),
                    styles);
            if (style != null) {
                view = LayoutHelper.applyLayoutParams(style, textInput, (Node) parentView);
            } else {
                view = textInput;
            }

            if (hasRequestedFocus) {
                // Focus is requested once the control is attached to a scene, and runLater defers
                // it until after the current event. The flag is cleared so a later render does not
                // add another listener for the same request.
                textInput.sceneProperty().addListener((observable, oldScene, newScene) -> {
                    if (newScene != null) {
                        Platform.runLater(() -> textInput.requestFocus());
                    }
                });
                hasRequestedFocus = false;
            }
        }
        if (view != null) {
            if (getValidators() != null) {
                initValidators();
                // Wrapping the view in a StackPane lets the watcher place the error icon over the
                // right edge of the field.
                Pane p = new StackPane();
                p.getChildren().add(view);
                view = p;
                textInput.textProperty().addListener(new TextValidationWatcher(p));
            }
        }
        return view;
    }

    private class TextValidationWatcher implements ChangeListener<String> {

        /**
         * A non-null icon means the error icon is currently shown in the parent pane.
         */
        ImageView iv = null;
        Pane parent;

        public TextValidationWatcher(Pane parent) {
            this.parent = parent;
        }

        public String validate(String s) {
            // Null text returns an empty message rather than null; changed treats any non-null
            // message as a failure.
            if (s == null) {
                return "";
            }
            List<Validator> validators = getValidators();
            if (validators != null && validators.size() > 0) {
                // Validators run in list order, and the message of the first failing one is
                // returned; later validators are not checked.
                for (Validator v : validators) {
                    ValidatorResult validatorResult = v.validate(s);
                    if (!validatorResult.isValid()) {
                        return validatorResult.getMessage();
                    }
                }
            }
            return null;
        }

        @Override
        public void changed(ObservableValue<? extends String> observable,
                            String oldValue, String newValue) {
            final String message = validate(newValue);
            if (message != null) {
                // The icon is created only on a change from valid to invalid; while the text stays
                // invalid, the existing icon is kept.
                if (iv == null) {
                    // Then we need to load the image
                    JavaGuiBitmap errorBitmap = (JavaGuiBitmap) GraphicsFactory.loadBitmapFromResource("error_small.png", true);
                    iv = new ImageView(errorBitmap.getInnerImage());
                    iv.setOnMouseClicked(new EventHandler<MouseEvent>() {
                        @Override
                        public void handle(MouseEvent event) {
                            Display.showCustomAlert(I18N.getString("InvalidInput"), message, I18N.getString("OK"));
                        }
                    });
                    iv.setOnTouchPressed(new EventHandler<TouchEvent>() {
                        @Override
                        public void handle(TouchEvent event) {
                            Display.showCustomAlert(I18N.getString("InvalidInput"), message, I18N.getString("OK"));
                        }
                    });
                    StackPane.setAlignment(iv, Pos.CENTER_RIGHT);
                    parent.getChildren().add(iv);
                }
            } else if (iv != null) {
                parent.getChildren().remove(iv);
                iv = null;
            }
        }

    }

    private void handleActions(TextInputControl textInput) {
        // The OnChange action is stored in the inherited field for any control type, while
        // OnSubmit is wired only below.
        onChangeAction = findAction(OnChange.class);
        // PasswordField is a subclass of TextField, so password fields get OnSubmit too; TextArea
        // has no action event.
        if (textInput instanceof javafx.scene.control.TextField) {

            final OnSubmit onSubmit = findAction(OnSubmit.class);

            if (onSubmit != null) {
                ((javafx.scene.control.TextField) textInput).setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent e) {
                        ScriptRunner.runScript(onSubmit.getScript(), getSelf(), onSubmit.isAsynchronous());
                    }

                });
            }
        }
    }

    @Override
    protected void reloadWidget() {
        // do nothing here
    }

    @Override
    public void destroy() {
        // The text watcher is destroyed even if the widget was never rendered.
        getTextWatcher().destroy();
        if (view != null) {
            view = null;
            textInput = null;
        }
    }

    @Override
    public void animateTextFill() {
        // do nothing here
    }

    @Override
    public void requestFocus() {
        if (textInput != null) {
            textInput.requestFocus();
        } else {
            // If textInput is null at the moment, set a flag so that we will request
            // focus once textInput is created.
            hasRequestedFocus = true;
        }
    }

}
