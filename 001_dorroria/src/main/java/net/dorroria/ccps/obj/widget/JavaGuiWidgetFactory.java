/*
 * Supplies JavaFX-backed widgets for the generic widget factory, and shows toast messages on the
 * application's root stack pane. Each getter returns a new instance on every call. Only one toast
 * is held at a time: showing a new toast first hides the current one. _toast and _toastLastClick
 * differ only in the flag they pass on to ToastPane.
 */
package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.obj.widget.buttonbar.ButtonBar;
import net.dorroria.ccps.obj.widget.buttonbar.JavaGuiButtonBar;

public class JavaGuiWidgetFactory extends WidgetFactory {

    private ToastPane toast;

    @Override
    protected net.dorroria.ccps.obj.widget.AnimationWidget _getAnimationWidget() {
        return new JavaGuiAnimationWidget();
    }

    @Override
    protected Button _getButton() {
        return new JavaGuiButton();
    }

    @Override
    protected ButtonBar _getButtonBar() {
        return new JavaGuiButtonBar();
    }

    @Override
    protected CheckBox _getCheckBox() {
        return new JavaGuiCheckBox();
    }

    @Override
    protected ComboBox _getComboBox() {
        return new JavaGuiComboBox();
    }

    @Override
    protected DateTimePicker _getDateTimePicker() {
        return new JavaGuiDateTimePicker();
    }

    @Override
    protected ImageWidget _getImageWidget() {
        return new JavaGuiImageWidget();
    }

    @Override
    protected Label _getLabel() {
        return new JavaGuiLabel();
    }

    @Override
    protected Slider _getSlider() {
        return new JavaGuiSlider();
    }

    @Override
    protected TextField _getTextField() {
        return new JavaGuiTextField();
    }

    @Override
    protected Masker _getMasker() {
        return new JavaGuiMasker();
    }

    @Override
    protected void _toast(String text) {
        _handleToast(text, false);
    }

    @Override
    protected void _toastLastClick(String text) {
        _handleToast(text, true);
    }

    /**
     * The setY flag is passed unchanged to ToastPane: _toastLastClick passes true and _toast
     * passes false.
     */
    protected void _handleToast(String text, boolean setY) {
        // Hiding the previous toast first stops toasts from stacking on the root pane.
        if (toast != null) {
            toast.hide();
            toast = null;
        }
        toast = new ToastPane(text, setY);
        toast.show(CCPSJavaGui.getRootStackPane());
    }

    @Override
    protected WebView _getWebView() {
        return new JavaGuiWebView();
    }

}
