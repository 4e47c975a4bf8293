/*
 * Builds the row of circular page indicators shown under a swipe panel and marks which page is
 * active. The constructor creates one circle per page with the first filled in the active colour,
 * and setPage moves that fill from the previously recorded page to the new one. The circles are
 * exposed so the panel can attach click handlers to them.
 */
package net.dorroria.ccps.obj.panel.swipepanel;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;

import net.dorroria.ccps.graphics.GraphicsFactory;

public class PageController {

    private final static double RADIUS = GraphicsFactory.convertDipsToPixels(25d);
    private final static int SPACING = GraphicsFactory.convertDipsToPixels(20);
    private final static String INACTIVE_COLOR = "444444ff";
    private final static String ACTIVE_COLOR = "ffffffff";
    /**
     * Starts at 0 to match the circle that the constructor fills as active.
     */
    private int currentPage = 0;
    private HBox view;
    private final int maxPage;
    private List<Circle> circleList;

    public PageController(int numPages) {
        // Fewer than one page leaves the view and the indicator list null and maxPage at 0.
        if (numPages < 1) {

            view = null;
            maxPage = 0;
        } else {

            view = new HBox(SPACING);

            maxPage = numPages;
            circleList = new ArrayList<Circle>();
            for (int i = 0; i < maxPage; i++) {

                Circle circle = new Circle(RADIUS, Paint.valueOf(INACTIVE_COLOR));
                circleList.add(circle);
                view.getChildren().add(circle);

            }
            view.setAlignment(Pos.BOTTOM_CENTER);
            ((Circle) view.getChildren().get(0)).fillProperty().set(Paint.valueOf(ACTIVE_COLOR));

        }

    }

    public HBox getView() {
        return view;
    }

    public List<Circle> getIndicators() {
        return circleList;
    }

    public void setPage(int page) {
        // Repeating the current page, or an index at or beyond maxPage, changes nothing; e.g. with
        // 3 pages, setPage(3) is ignored.
        if (currentPage != page && page < maxPage) {
            ((Circle) view.getChildren().get(currentPage)).fillProperty().set(Paint.valueOf(INACTIVE_COLOR));
            ((Circle) view.getChildren().get(page)).fillProperty().set(Paint.valueOf(ACTIVE_COLOR));
            currentPage = page;
        }
    }

}
