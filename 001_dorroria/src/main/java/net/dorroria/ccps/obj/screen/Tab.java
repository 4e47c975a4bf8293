/*
 * Defines one page of a TabbedScreen: a Screen that also has a default flag and an optional image
 * used as the tab's graphic.
 */
package net.dorroria.ccps.obj.screen;

import net.dorroria.ccps.obj.image.Image;

public class Tab extends Screen {

    private Boolean isDefault;
    private Image image;

    {
        // Clears backButtonAction when each Tab is constructed, so a tab starts with no
        // back-button action.
        this.backButtonAction = null;
    }

    public Tab() {
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }
}
