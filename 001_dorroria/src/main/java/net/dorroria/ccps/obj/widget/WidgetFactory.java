/*
 * Gives platform-neutral code static entry points for creating widgets and showing toast messages.
 * Each public static method forwards to the matching protected abstract method on the instance
 * held in IMPL, so a platform subclass supplies the concrete widgets. Callers never create a
 * factory themselves; they only call the static methods.
 */
package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.obj.widget.buttonbar.ButtonBar;

/**
 * Platform-neutral widget factory. Each static getter delegates to IMPL, which the platform sets at start-up.
 */
public abstract class WidgetFactory {
    /**
     * Every static method dereferences this field. Until it is assigned, each of them throws a
     * NullPointerException. The field is public and not final, so later code can replace the
     * implementation.
     */
    public static WidgetFactory IMPL;

    public static AnimationWidget getAnimationWidget() { return IMPL._getAnimationWidget(); }
    protected abstract AnimationWidget _getAnimationWidget();

    public static Button getButton() { return IMPL._getButton(); }
    protected abstract Button _getButton();

    public static ButtonBar getButtonBar() { return IMPL._getButtonBar(); }
    protected abstract ButtonBar _getButtonBar();

    public static CheckBox getCheckBox() { return IMPL._getCheckBox(); }
    protected abstract CheckBox _getCheckBox();

    public static ComboBox getComboBox() { return IMPL._getComboBox(); }
    protected abstract ComboBox _getComboBox();

    public static DateTimePicker getDateTimePicker() { return IMPL._getDateTimePicker(); }
    protected abstract DateTimePicker _getDateTimePicker();

    public static ImageWidget getImageWidget() { return IMPL._getImageWidget(); }
    protected abstract ImageWidget _getImageWidget();

    public static Label getLabel() { return IMPL._getLabel(); }
    protected abstract Label _getLabel();

    public static Slider getSlider() { return IMPL._getSlider(); }
    protected abstract Slider _getSlider();

    public static TextField getTextField() { return IMPL._getTextField(); }
    protected abstract TextField _getTextField();

    public static Masker getMasker() { return IMPL._getMasker(); }
    protected abstract Masker _getMasker();

    public static WebView getWebView() { return IMPL._getWebView(); }
    protected abstract WebView _getWebView();

    /**
     * Both toast methods pass the text on unchanged. How and where it is shown is left to the
     * implementation.
     */
    public static void toast(String text) { IMPL._toast(text); }
    protected abstract void _toast(String text);

    public static void toastLastClick(String text) { IMPL._toastLastClick(text); }
    protected abstract void _toastLastClick(String text);
}
