/*
 * Base class for screens that keeps title, title bar, menu id and back-button settings. Scripts
 * can register a back-button override by function name, which is later invoked through Functions,
 * or just switch a back-button flag on. Renderers read the title, title bar and BackButtonAction
 * to build the header, and subclasses decide dismissal through the two abstract methods.
 */
package net.dorroria.ccps.obj.screen;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.widget.Widget;
import net.dorroria.ccps.script.function.Functions;

public abstract class ScreenType extends Widget {

    private String associatedMenuId;
    private Text title;
    private String titleStyleClass;
    private TitleBar titleBar;
    /**
     * Holds the name of a script function, not code; null means no override is registered.
     */
    private String backButtonOverrideFunction = null;
    private boolean backButton = false;
    /**
     * Protected so subclasses can set it directly during construction.
     */
    protected BackButtonAction backButtonAction;

    @ScriptCallable
    public void setBackButtonOverrideFunction(String backButtonOverrideFunction) {
        this.backButtonOverrideFunction = backButtonOverrideFunction;
    }

    @ScriptCallable
    public void addBackButton(boolean _backButton) {
        this.backButton = _backButton;
    }

    public boolean hasBackButtonOverride() {
        return backButtonOverrideFunction != null;
    }

    public boolean hasBackButton() {
        return backButton;
    }

    public void callBackButtonOverride() {
        // Passes the stored name to Functions.callFunction, so callers check
        // hasBackButtonOverride() first to learn whether a name has been set.
        Functions.callFunction(backButtonOverrideFunction);
    }

    public String getAssociatedMenuId() {
        return associatedMenuId;
    }

    public void setAssociatedMenuId(String associatedMenuId) {
        this.associatedMenuId = associatedMenuId;
    }

    /**
     * Return the title of this screen.
     * <p>
     * @return a Text title
     */
    @ScriptCallable
    public Text getTitle() {
        return title;
    }

    /**
     * Set the title of this screen.
     * <p>
     * @param title a Text object containing the desired title
     */
    public void setTitle(Text title) {
        this.title = title;
    }

    @ScriptCallable
    public void setTitleString(String title) {
        Text text = new Text();
        // Wraps the string as the default-locale value of a new Text, replacing any earlier title
        // rather than changing it.
        text.setValueInDefaultLocal(title);
        this.title = text;
    }

    public String getTitleStyleClass() {
        return titleStyleClass;
    }

    public void setTitleStyleClass(String titleStyleClass) {
        this.titleStyleClass = titleStyleClass;
    }

    /**
     * Returns true if the screen should be dismissed.
     * <p>
     * @return a boolean
     */
    public abstract boolean shouldDismiss();

    public abstract void runDismissScript();

    public void setTitleBar(TitleBar titleBar) {
        this.titleBar = titleBar;
    }

    public TitleBar getTitleBar() {
        return titleBar;
    }

    public void setBackButtonAction(BackButtonAction backButtonAction) {
        this.backButtonAction = backButtonAction;
    }

    public BackButtonAction getBackButtonAction() {
        return backButtonAction;
    }

    /**
     * Callback run when the rendered back button is pressed; a screen without one gets no back
     * button from the tabbed renderer.
     */
    public static interface BackButtonAction {

        void backButtonPressed();
    }
}
