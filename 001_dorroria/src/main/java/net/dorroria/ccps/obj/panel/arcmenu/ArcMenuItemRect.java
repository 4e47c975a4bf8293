package net.dorroria.ccps.obj.panel.arcmenu;

import net.dorroria.ccps.graphics.Rect;

/**
 * A class that stores a rect and the ArcMenuItem inside it.
 */
class ArcMenuItemRect {
    /**
     * This is the item's hit area in screen pixels at the end of its animation. Move and release
     * events are tested against it.
     */
    private Rect bounds;
    private ArcMenuItem arcMenuItem;
    private Object imgView; //The actual image view that is being displayed
    /**
     * True while the pointer is over the item, so the images and label are swapped only on
     * entering and on leaving.
     */
    private boolean selected = false;

    public ArcMenuItemRect(Rect bounds, Object imgView, ArcMenuItem arcMenuItem) {
        this.bounds = bounds;
        this.imgView = imgView;
        this.arcMenuItem = arcMenuItem;
    }

    public Rect getBounds() {
        return bounds;
    }

    public Object getImageView() {
        return imgView;
    }

    public ArcMenuItem getArcMenuItem() {
        return arcMenuItem;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
