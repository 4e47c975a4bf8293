package net.dorroria.ccps.obj.skin;

import java.util.List;

import net.dorroria.ccps.obj.style.Style;

/**
 * SkinFactory provides access to skins for any given device implementation. The single abstract function
 * {@code _getSkin()} will return a Skin that is unique on the device.
 */
public abstract class SkinFactory {
    /**
     * Must be assigned the platform's factory before getSkin is called; while it is null, getSkin
     * throws NullPointerException. As a public static field, a later assignment replaces the
     * factory for every caller.
     */
    public static SkinFactory IMPL;

    /**
     * Retrieves the {@code Skin} for the given skin details. The results from this can change depending on the
     * implementation.
     *
     * @param id the unique identifier of the skin; used for identifying the skin and for
     *           building the name of the style class of the skin
     * @param nameKey the I18N key for the name (title) of the skin
     * @param descriptionKey the I18N key for the description of the skin
     * @param styles the list of styles that can be returned for the skin
     * @param usesDarkButtons when true, buttons for the skin should all use the DARK styling, otherwise they should
     *                        use the LIGHT styling
     * @param isDefault defines whether or not the skin is the default skin to be used in the device
     * @param screenBrightness if defined, this will override the normal screen brightness values throughout the device
     * @return a Skin object according to the platform's skin implementation
     */
    public static Skin getSkin(String id, String nameKey, String descriptionKey, List<Style> styles, boolean usesDarkButtons,
                               boolean isDefault, ScreenBrightness screenBrightness) {
        // Delegates unchanged. The kind of Skin returned and any side effects, such as the CSS
        // file write done by JavaSkinFactory, depend on IMPL.
        return IMPL._getSkin(id, nameKey, descriptionKey, styles, usesDarkButtons, isDefault, screenBrightness);
    }

    /**
     * Retrieves the {@code Skin} for the given skin details. Depending on the implementation, additional styles may
     * be added or left out or purposely generated.
     *
     * @param id the unique identifier of the skin; used for identifying the skin and for
     *           building the name of the style class of the skin
     * @param nameKey the I18N key for the name (title) of the skin
     * @param descriptionKey the I18N key for the description of the skin
     * @param styles the list of styles that can be returned for the skin
     * @param usesDarkButtons when true, buttons for the skin should all use the DARK styling, otherwise they should
     *                        use the LIGHT styling
     * @param isDefault defines whether or not the skin is the default skin to be used in the device
     * @param screenBrightness if defined, this will override the normal screen brightness values throughout the device
     * @return a Skin object according to this implementation's skin
     */
    protected abstract Skin _getSkin(String id, String nameKey, String descriptionKey, List<Style> styles, boolean usesDarkButtons,
                                     boolean isDefault, ScreenBrightness screenBrightness);
}
