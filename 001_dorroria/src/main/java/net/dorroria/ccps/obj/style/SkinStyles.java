package net.dorroria.ccps.obj.style;

import java.util.EnumSet;
import java.util.HashMap;

import net.dorroria.ccps.obj.panel.LinearPanel;
import net.dorroria.ccps.obj.panel.listpanel.StyledListItemRenderable;
import net.dorroria.ccps.obj.screen.ScreenRenderer;
import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.obj.widget.CheckBox;
import net.dorroria.ccps.obj.widget.ComboBox;
import net.dorroria.ccps.obj.widget.DateTimePicker;
import net.dorroria.ccps.obj.widget.Label;
import net.dorroria.ccps.obj.widget.Slider;
import net.dorroria.ccps.obj.widget.TextField;

/**
 * {@code SkinStyles} is an enumeration of each class in a skin that can be styled. When there is a special class
 * handled in a separate way, the {@code Renderable} that handles it is assigned to it.
 */
public enum SkinStyles {
    /**
     * The text is the suffix appended to the skin name in generated class names, and it is the key
     * fromString matches.
     */
    BUTTON("-button", Button.class),
    CHECKBOX("-checkbox", CheckBox.class),
    COMBOBOX("-combobox", ComboBox.class),
    DATETIME("-datetime", DateTimePicker.class),
    LABEL("-label", Label.class),
    LINEARPANEL("-linearpanel", LinearPanel.class),
    LISTGROUP_TITLEBAR("-listgroup-titlebar", null),
    LISTITEM("-listitem", StyledListItemRenderable.class),
    LISTITEM_BOOLEAN("-listitem-boolean", null),
    LISTITEM_RADIO("-listitem-radio", null),
    LISTPANEL("-listpanel", null),
    LOADING("-loading", null),
    SAMPLE("-sample", null),
    SCREEN("-screen", ScreenRenderer.class),
    SCREEN_TITLEBAR("-screen-titlebar", null),
    SLIDER("-slider", Slider.class),
    TEXTFIELD("-textfield", TextField.class),

    // TODO: Fix the way overriding class lists so it's more obvious that these are special
    TEXTFIELD_LOGIN("LoginText-override", null),
    /**
     * These two have no leading dash, so skin "Night" yields the class
     * "gen-css-NightLoginText-override".
     */
    TEXTFIELD_LOGIN_LANDSCAPE("LoginTextLandscape-override", null);

    private final String text;
    private final Class<?> renderableClass;

    private static HashMap<String, SkinStyles> textStyleMap = new HashMap<>();
    /**
     * Several constants have a null class and share the null key. Only the last declared of them,
     * TEXTFIELD_LOGIN_LANDSCAPE, remains under it.
     */
    private static HashMap<Class<?>, SkinStyles> classStyleMap = new HashMap<>();

    static {
        // Runs after every constant is constructed and after both maps above exist, since static
        // fields initialise in declaration order.
        for (SkinStyles s : EnumSet.allOf(SkinStyles.class)) {
            // add each text style value in the enumeration to the HashMap
            textStyleMap.put(s.toString(), s);

            // add each class style value in the enumeration to the HashMap
            classStyleMap.put(s.getWidgetClass(), s);
        }
    }

    /**
     * Creates an instance of SkinStyles.
     *
     * @param text the string value of the SkinStyles object.
     * @param widgetClass the value of the Class subclass associated
     */
    SkinStyles(String text, Class<?> widgetClass) {
        this.text = text;
        this.renderableClass = widgetClass;
    }

    /**
     * Retrieves the value of the SkinStyles.
     *
     * @return {@code text}
     */
    @Override
    public String toString() {
        return this.text;
    }

    /**
     * Retrieves the value the Class corresponding to the SkinStyles object if there is one.
     *
     * @return {@code renderableClass}
     */
    public Class<?> getWidgetClass() {
        return this.renderableClass;
    }

    /**
     * Retrieves the corresponding {@code SkinStyles} value for the given string.
     *
     * @param text the value of the SkinStyles to search the enumeration for
     * @return the corresponding {@code SkinStyles} object or null if none were found
     */
    public static SkinStyles fromString(String text) {
        // Matches suffix text such as "-button", not the constant name "BUTTON"; unknown text
        // returns null.
        return textStyleMap.get(text);
    }

    /**
     * Retrieves the corresponding {@code SkinStyles} value for the given Class. If the class does not have a style
     * defined, then this will go through every superclass until a style is found.
     *
     * @param widgetClass the class to look up the style for
     * @return the corresponding {@code SkinStyles} object
     */
    public static SkinStyles fromClass(Class<?> widgetClass) {
        // Climbs the superclass chain, so a subclass of Button with no entry of its own resolves
        // to BUTTON.
        while(!classStyleMap.containsKey(widgetClass) && widgetClass != null) {
            widgetClass = widgetClass.getSuperclass();
        }
        return classStyleMap.get(widgetClass);
    }
}
