package net.dorroria.ccps.obj.skin;

import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;

/**
 * JavaSkin extends {@code Skin} in order to utilize style information and create the corresponding generated content.
 */
public class JavaSkin extends Skin {
    /**
     * Creates an instance of a JavaSkin.
     *
     * @param id the unique identifier of the skin; used for identifying the skin throughout the factory class and for
     *           building the name of the style class of the skin
     * @param nameKey the I18N key for the name (title) of the skin
     * @param descriptionKey the I18N key for the description of the skin
     * @param styles the list of styles that can be returned for the skin
     * @param usesDarkButtons when true, buttons for the skin should all be dark styled buttons, otherwise they should
     *                        be light styled buttons
     * @param isDefault defines whether or not the skin is the default skin to be used in the device
     * @param screenBrightness if defined, this will override the normal screen brightness values throughout the device
     */
    public JavaSkin(String id, String nameKey, String descriptionKey, List<Style> styles, boolean usesDarkButtons,
                    boolean isDefault, ScreenBrightness screenBrightness) {
        super(id, nameKey, descriptionKey, usesDarkButtons, isDefault, screenBrightness);
        // Assigned here because the Skin constructor leaves styleMap unset and getStyle reads it.
        styleMap = new HashMap<>();

        // create style classes for each style given to the object
        for (Style style : styles) {
            SkinStyles s;

            // The style class must match a SkinStyles text such as "-checkbox". Other styles keep
            // their class and stay out of styleMap, so getStyle returns null for them. A later
            // style with the same class replaces an earlier one in the map.
            if ((s = SkinStyles.fromString(style.getStyleClass())) != null) {
                // set the style class to the generated class name for this style
                style.setStyleClass(CssGenerator.generateCssString(id, s, style));
                styleMap.put(s, style);
            }
        }

        // write the CSS to the file
        CssGenerator.publishCss();
    }
}
