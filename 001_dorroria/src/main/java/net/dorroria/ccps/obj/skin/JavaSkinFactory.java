package net.dorroria.ccps.obj.skin;

import java.util.List;

import net.dorroria.ccps.obj.style.Style;

/**
 * JavaSkinFactory implements {@code SkinFactory} to create a JavaSkin with its corresponding style and CSS class.
 */
public class JavaSkinFactory extends SkinFactory {
    @Override
    protected Skin _getSkin(String id, String nameKey, String descriptionKey, List<Style> styles, boolean usesDarkButtons,
                            boolean isDefault, ScreenBrightness screenBrightness) {
        // Every call builds a new JavaSkin, which generates and publishes that skin's CSS again,
        // even for an id seen before.
        return new JavaSkin(id, nameKey, descriptionKey, styles, usesDarkButtons, isDefault, screenBrightness);
    }
}
