/*
 * Abstract label widget that holds its text and display flags and forwards text, minimum-line and
 * marquee changes to abstract underscore methods that subclasses implement. Text changes are
 * stored at once and applied on the UI thread through ThreadDispatcher. setTextString wraps a
 * plain string in a Text in the default locale and skips the update when it matches the current
 * value. Cloning takes a new label from WidgetFactory and copies text, scroll and single-line
 * flags into it. A label whose id is in a fixed login-screen list gets no skin style.
 */
package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.style.Style;

public abstract class Label extends Widget {

    private Text text;
    private boolean singleLine = true;
    private boolean scrollable = false;
    private boolean marqueeEnabled;
    private int minLines = 0;
    /**
     * Matched with case-sensitive String.equals in getSkinStyle; a label whose getId() equals any
     * of these entries gets a null skin style instead of the inherited one.
     */
    private static final String[] LOGIN_LABELS = {
            "WelcomeTextLabel",
            "InitialScreenVersionLabel",
            "UsernameLabel",
            "PasswordLabel",
            "RememberMeLabel",
            "DontHaveAnAccountLabel",
            "LoginScreenCreateAccountLabel",
            "VersionLabel"
    };

    public Text getText() {
        return text;
    }

    @ScriptCallable
    public void setText(Text text) {
        this.text = text;
        // The field is set on the calling thread before posting, so getText returns the new value
        // at once while the widget itself updates later.
        ThreadDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // use the latest stored text at the time the UI thread runs
                _setText(Label.this.text);
            }
        });
    }

    protected abstract void _setText(Text localizedText);

    @ScriptCallable
    public void setTextString(String txt) {
        // An equal value returns early, e.g. stored value "Hi" and txt "Hi" posts nothing; a null
        // txt, null stored text or null stored value always goes on to setText.
        if (text != null && text.getValue() != null && (txt != null && text.getValue().equals(txt))) {
            // text unchanged, nothing to do
            return;
        }
        setText(stringAsText(txt));
    }

    private Text stringAsText(String string) {
        Text desc = new Text();
        desc.setValueInDefaultLocal(string);
        return desc;
    }

    public boolean isSingleLine() {
        return singleLine;
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public int getMinLines() {
        return minLines;
    }

    @ScriptCallable
    public void setMinLines(int minLines) {
        this.minLines = minLines;
        _setMinLines(minLines);
    }

    protected abstract void _setMinLines(int minLines);

    public boolean isMarqueeEnabled() {
        return marqueeEnabled;
    }

    @ScriptCallable
    public void setMarqueeEnabled(boolean enabled) {
        this.marqueeEnabled = enabled;
        _setMarqueeEnabled(enabled);
    }

    protected abstract void _setMarqueeEnabled(boolean enabled);

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // WidgetFactory supplies the concrete label, and clonePopulate then copies this label's
        // state into it.
        Label label = WidgetFactory.getLabel();
        clonePopulate(label);
        return label;
    }

    protected void clonePopulate(Label label) {
        super.clonePopulate(label);
        label.setText(getText());
        label.setScrollable(isScrollable());
        label.setSingleLine(isSingleLine());
    }

    @Override
    protected Style getSkinStyle() {
        // login screen labels get no skin style
        for (String id : LOGIN_LABELS) {
            if (id.equals(getId())) {
                return null;
            }
        }
        return super.getSkinStyle();
    }
}
