package net.dorroria.ccps.obj.panel.arcmenu;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.gestures.GestureDetector;
import net.dorroria.ccps.gestures.GestureDetectorFactory;
import net.dorroria.ccps.gestures.GestureListener;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.menu.HasMenuItems;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * An ArcMenuPanel shows its arc menu items in a semi-circle around a long press.
 *
 */
public abstract class ArcMenuPanel extends Panel implements HasMenuItems {
    private static final int RADIUS_PX = GraphicsFactory.convertDipsToPixels(120); //The radius of the arc menu, converted from dips
    private static final double DEGREE_SEPERATION = 45.0;
    protected static final int TEXT_SIZE = 30;
    private static final int TEXT_PADDING_PX = GraphicsFactory.convertDipsToPixels(10); //How far away should the text be from the item's image, converted from dips
    private LinkedList<ArcMenuItem> menuItems;
    private GestureDetector gestureDetector;
    private boolean menuShown = false;
    private Rect bounds;
    private List<ArcMenuItemRect> arcMenuRects = new LinkedList<ArcMenuItemRect>();

    public ArcMenuPanel() {
        menuItems = new LinkedList<ArcMenuItem>();
    }

    /**
     * The detector is created once, on first use, and then reused.
     */
    public GestureDetector getGestureDetector() {
        if (gestureDetector == null) {
            gestureDetector = GestureDetectorFactory.createGestureDetector(new ArcMenuPanelGestureListener());
        }
        return gestureDetector;
    }

    @Override
    public LinkedList<ArcMenuItem> getMenuItems() {
        return menuItems;
    }

    /**
     * Forward all motion events to the gesture listener for detection.
     *
     * @param event the motion event that has occurred.
     * @return true if the event was handled, or false if not.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, so a long press can open the menu. Events are claimed
        // only while the menu is shown.
        getGestureDetector().onTouchEvent(event);
        if (menuShown) {
            //Action 2 is a move, action 1 is a release
            if (event.getAction() == 2 || event.getAction() == 1) {
                // Hit-testing here, clearing in hide() and adding in showMenuAt() all hold this
                // same lock.
                synchronized (arcMenuRects) {
                    //Send the event to any arc menu items
                    for (ArcMenuItemRect arcMenuItemRect : arcMenuRects) {
                        if (arcMenuItemRect.getBounds().contains((int) event.getX(), (int) event.getY())) {
                            if (event.getAction() == 1) {
                                //Execute the OnPress action on the item, since the user has released the long press.
                                //Since we're just executing the action on the item, the menu will be hidden after the button is released
                                arcMenuItemRect.getArcMenuItem().execAction(OnPress.class);
                            } else {
                                if (!arcMenuItemRect.isSelected()) {
                                    arcMenuItemRect.setSelected(true);
                                    // An item with no hover image fails here with a
                                    // NullPointerException.
                                    updateBitmap(arcMenuItemRect.getImageView(),(arcMenuItemRect.getArcMenuItem().getHoverImage().getBitmap(null)));
                                    String text = arcMenuItemRect.getArcMenuItem().getName().getValue();
                                    int[] textLength = measureText(text);
                                    // The label is centred over the whole arc and sits
                                    // TEXT_PADDING_PX above its top edge. For example, a centre of
                                    // 500 and a text width of 80 give x = 460.
                                    showTextAt(bounds.exactCenterX() - textLength[0] / 2, bounds.top() - textLength[1] - TEXT_PADDING_PX, text);
                                }
                            }
                        } else {
                            // Leaving an item restores its normal image and removes the label.
                            if (arcMenuItemRect.isSelected()) {
                                arcMenuItemRect.setSelected(false);
                                updateBitmap(arcMenuItemRect.getImageView(),(arcMenuItemRect.getArcMenuItem().getImage().getBitmap(null)));
                                removeText();
                            }
                        }
                    }
                }
            }
            // Any release closes the menu, whether or not it was over an item. Any item action has
            // already run by this point.
            if (event.getAction() == 1) {
                hide();
            }
            return true;
        }
        return false;
    }

    /**
     * The views are removed before the hit areas are cleared, so no stale rect is left to test
     * against.
     */
    public void hide() {
        _hide();
        synchronized (arcMenuRects){
            arcMenuRects.clear();
        }
        menuShown = false;
    }

    private void showMenuAt(float screenX, float screenY, List<ArcMenuItem> menuItems) {
        // When shouldDisplay() is false nothing is drawn or recorded. menuShown stays true, so
        // events are still claimed until release.
        if (shouldDisplay()) {
            // The fan is centred on -90 degrees, which is toward smaller y. 22.5 is half of
            // DEGREE_SEPERATION; changing one alone shifts the fan. For 3 items the angles are
            // -135, -90 and -45. For 5 items they run from -180 to 0.
            double itemDegree = -90 - 22.5 * (menuItems.size() - 1);
            bounds = GraphicsFactory.createRect();

            for (ArcMenuItem curArcMenuItem : menuItems) {
                curArcMenuItem.setTouchPoint(new Point(SRS.SCREEN_PIXELS,screenX,screenY));

                Bitmap bitmap = curArcMenuItem.getImage().getBitmap(null);
                int imgW = bitmap.getWidth();
                int imgH = bitmap.getHeight();
                float x = screenX - imgW / 2;
                // Each image is first laid out centred on the touch point. The animation then
                // moves it outward.
                float y = screenY - imgH / 2;

                Object imgView = showBitmapAt(x,y,bitmap);

                // This is the offset from the touch point to the item's final place on a circle of
                // RADIUS_PX.
                int transX = (int) (RADIUS_PX * Math.cos(Math.toRadians(itemDegree)));
                int transY = (int) (RADIUS_PX * Math.sin(Math.toRadians(itemDegree)));

                synchronized (arcMenuRects){
                    // The rect is placed at the final, post-animation position, not at the layout
                    // position.
                    int left = (int) x + transX;
                    int top = (int) y + transY;
                    int right = left + imgW;
                    int bottom = top + imgH;

                    Rect curRect = GraphicsFactory.createRect(left,top,right,bottom);
                    arcMenuRects.add(new ArcMenuItemRect(curRect,imgView,curArcMenuItem));
                    // This grows into the box around all items and is used to place the label.
                    bounds.union(curRect);
                }

                bindChildAnimation(imgView,transX,transY,300);

                itemDegree += DEGREE_SEPERATION;
            }
        }
    }

    abstract public Object showBitmapAt(float x, float y,Bitmap bitmap);
    abstract public void updateBitmap(Object imgView, Bitmap bitmap);
    abstract public int[] measureText(String text);
    abstract public void showTextAt(float x, float y, String text);
    abstract public void removeText();
    abstract public void bindChildAnimation(Object imgView, float transX, float transY, long duration);
    abstract public void _hide();


    /**
     * Catch long press events from the gesture detector in order to display the Arc Menu.
     */
    class ArcMenuPanelGestureListener extends GestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            // Closing any open menu first makes a second long press replace the menu instead of
            // stacking items.
            hide();
            menuShown = true;
            showMenuAt(e.getX(),e.getY(),menuItems);
        }
    }
}
