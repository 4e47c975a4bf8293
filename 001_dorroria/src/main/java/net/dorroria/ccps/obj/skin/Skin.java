package net.dorroria.ccps.obj.skin;

import java.util.HashMap;

import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.script.I18N;

/**
 * A {@code Skin} contains the details of an entire skin. This includes the style classes and each style's required
 * {@code Style} for that class. Later, {@code JavaSkin} extends the {@code Skin} and generates the content of the
 * styles before they are given to the device. Other devices can do something different to generate their own style
 * content or nothing at all.
 */
public abstract class Skin {
    private String id;
    private String nameKey;
    private String descriptionKey;
    private boolean darkButtons;
    private boolean def;
    private ScreenBrightness screenBrightness;

    /**
     * Left null by this constructor. Subclasses must assign it, as JavaSkin and createDefaultSkin
     * do, or getStyle throws NullPointerException.
     */
    protected HashMap<SkinStyles, Style> styleMap;

    /**
     * Creates an instance of Skin.
     *
     * @param id the unique identifier of the skin; used for identifying the skin throughout the factory class and for
     *           building the name of the style class of the skin
     * @param nameKey the I18N key for the name (title) of the skin
     * @param descriptionKey the I18N key for the description of the skin
     * @param usesDarkButtons when true, buttons for the skin should all use the DARK styling, otherwise they should
     *                        use the LIGHT styling
     * @param isDefault defines whether or not the skin is the default skin to be used in the device
     * @param screenBrightness if defined, this will override the normal screen brightness values throughout the device
     */
    protected Skin(String id, String nameKey, String descriptionKey, boolean usesDarkButtons, boolean isDefault, ScreenBrightness screenBrightness) {
        this.id = id;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
        this.darkButtons = usesDarkButtons;
        this.def = isDefault;
        this.screenBrightness = screenBrightness;
    }

    /**
     * Retrieves the unique identifier of the skin.
     *
     * @return {@code id}
     */
    public String getId() {
        return id;
    }

    /**
     * Retrieves the name (title) of the skin.
     *
     * @return the I18N value with the key {@code nameKey}
     */
    public String getName() {
        // nameKey is an I18N key, not display text; the same holds for descriptionKey below.
        return I18N.getString(nameKey);
    }

    /**
     * Retrieves the description of the skin.
     *
     * @return the I18N value with the key {@code descriptionKey}
     */
    public String getDescription() {
        return I18N.getString(descriptionKey);
    }

    /**
     * Determines whether to provide the default (light) button styling or the dark button styling for buttons.
     *
     * @return {@code darkButtons}
     */
    public boolean usesDarkButtons() {
        return darkButtons;
    }

    /**
     * Determines whether or not the skin is the default skin.
     *
     * @return {@code def}
     */
    public boolean isDefault() {
        return def;
    }

    /**
     * Retrieves the skin's ScreenBrightness object in use.
     *
     * @return {@code screenBrightness}
     */
    public ScreenBrightness getScreenBrightness() {
        return screenBrightness;
    }

    /**
     * Retrieves the {@code Style} with the skinStyle found in {@code styleMap}.
     *
     * @param skinStyle the style to be returned from the skin
     * @return the associated {@code Style} object
     */
    public Style getStyle(SkinStyles skinStyle) {
        // Returns null when the skin defines no style for skinStyle.
        return styleMap.get(skinStyle);
    }

    /**
     * Determines if two skins are equal to each other. This is determined by having the same identifier as another skin.
     * @param obj the object to compare
     * @return true if obj has the same identifier as the given object, otherwise false
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Skin) {
            // Equality rests on id alone, so two skins with the same id but different styles
            // compare equal. A skin with a null id throws NullPointerException here.
            return this.id.equals(((Skin) obj).getId());
        }

        return false;
    }

    /**
     * Creates a default skin object.
     *
     * @return the default Skin object with no details other than the name
     */
    public static Skin createDefaultSkin() {
        // Skin is abstract, so an empty anonymous subclass is used. "Default" and "Default Skin"
        // are looked up as I18N keys by getName and getDescription. The null ScreenBrightness
        // means no brightness override.
        Skin def = new Skin("default", "Default", "Default Skin", false, true, null) {};
        // An empty map, so getStyle returns null for every style.
        def.styleMap = new HashMap<>();
        return def;
    }
}
