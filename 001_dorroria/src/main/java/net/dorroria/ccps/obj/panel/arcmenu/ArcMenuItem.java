/*
 * Extends a menu item for the arc menu with two values. One is a hover image, which the panel
 * swaps in while the pointer is over the item. The other is the screen-pixel point of the long
 * press that opened the menu.
 */
package net.dorroria.ccps.obj.panel.arcmenu;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.menu.MenuItem;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

public abstract class ArcMenuItem extends MenuItem {
    private Image hoverImage;
    private Point touchPoint;

    public ArcMenuItem() {
        super();
    }

    public void setHoverImage(Image hoverImage) {
        this.hoverImage = hoverImage;
    }

    public Image getHoverImage() {
        return hoverImage;
    }



    /**
     * Exposed to scripts. It is null until the panel first shows this item.
     */
    @ScriptCallable
    public Point getTouchPoint() {
        return touchPoint;
    }

    public void setTouchPoint(Point touchPoint) {
        this.touchPoint = touchPoint;
    }
}
