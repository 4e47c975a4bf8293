/*
 * Renders a JavaFX pager that lays each child widget's view side by side in a horizontal row and
 * shows one page at a time by shifting the row's translateX. render builds the layout once, sizing
 * every page to the largest child view capped to a share of the primary stage. It then wires mouse
 * press, drag and release handlers that move the row with the pointer and settle on the
 * neighbouring page. A PageController supplies one clickable circle per page and is kept in step
 * by goToPage and animateToPage. The inherited currentPage is shared by the mouse handlers, the
 * indicator clicks and timed auto-paging, which wraps around.
 */
package net.dorroria.ccps.obj.panel.swipepanel;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.LayoutHelper;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.JavaGuiImageWidget;
import net.dorroria.ccps.obj.widget.RefWidget;
import net.dorroria.ccps.obj.widget.Widget;

public class JavaGuiSwipePanel extends SwipePanel {
    private Node view;
    private Pane outerPane;
    /**
     * Distance between the left edges of neighbouring pages: the common page width plus the row
     * spacing.
     */
    private double pageWidth;
    /**
     * Counts only children whose render returned a view, so it can be smaller than the widget
     * list.
     */
    private int pageCount = 0;
    /**
     * Press position shifted by the current page offset, so drag and release can compare positions
     * in row coordinates rather than scene coordinates.
     */
    private double dragStartX = 0;
    private boolean dragStarted = false;
    private PageController controller;
    private final static int PAGE_SPACING = 15;
    private final static int PAGE_ANIMATION_DURATION = 100; //ms

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public Node render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        this.parent = parent;
        // The layout is built only on the first call; later calls return the cached view
        // unchanged.
        if (this.view == null) {
            handleOnLoadAction(renderState);
            Pane pane = null;

            pane = new VBox();
            double maxWidth = 0, maxHeight = 0;
            // Pages are capped at 80 percent of the primary stage size, e.g. a 1000 by 800 stage
            // gives a cap of 800 by 640.
            double monitorWidth = CCPSJavaGui.getPrimarystage().getWidth() * 0.8;
            double monitorHeight = CCPSJavaGui.getPrimarystage().getHeight() * 0.8;
            if (shouldDisplay()) {
                // Dynamically produced widgets are wrapped and appended to the inherited list, so
                // they render alongside any declared widgets.
                if (this.isDynamic()) {
                    List<Widget> widgets = handleDynamic(renderState);
                    if (widgets != null) {
                        for (Widget widget : widgets) {
                            this.widgets.add(new RefWidget(widget));
                        }
                    }

                }
                List<RefWidget> widgets = this.getWidgets();
                List<Pane> panes = new ArrayList<>();
                if (widgets != null) {
                    for (RefWidget refWidget : widgets) {
                        if (this.getDynamicData() != null && refWidget.getWidget() != null) {
                            refWidget.getWidget().setDynamicData(this.getDynamicData());
                        }
                        // This local view shadows the field; the field is only assigned further
                        // down.
                        Node view = (Node) refWidget.getWidget().render(styles, this.getView(), this, renderState);
                        if (view != null) {
                            Pane tempPane = new StackPane();
                            // Track the largest preferred size over all children, because every
                            // page is later forced to that one size.
                            if (view.prefWidth(-1) > maxWidth) {
                                maxWidth = view.prefWidth(-1);
                            }
                            if (view.prefHeight(-1) > maxHeight) {
                                maxHeight = view.prefHeight(-1);
                            }
                            if (refWidget.getWidget() instanceof JavaGuiImageWidget) {
                                // Assumes an image widget renders a StackPane whose first child is
                                // its ImageView. Images larger than the cap are scaled to fit
                                // their page pane, less the spacing, keeping their aspect ratio.
                                ImageView slide = (ImageView) ((StackPane) view).getChildren().get(0);
                                if (slide.prefWidth(-1) > monitorWidth || slide.prefHeight(-1) > monitorHeight) {
                                    slide.preserveRatioProperty().set(true);

                                    slide.fitHeightProperty().bind(tempPane.heightProperty().subtract(PAGE_SPACING));
                                    slide.fitWidthProperty().bind(tempPane.widthProperty().subtract(PAGE_SPACING));
                                }
                            }
                            pageCount++;
                            tempPane.getChildren().add(view);
                            panes.add(tempPane);
                        }
                    }

                }
                if (maxWidth > monitorWidth) {
                    maxWidth = monitorWidth;
                }
                // The height cap is the stage share less 200 dips converted to pixels.
                if (maxHeight > monitorHeight - GraphicsFactory.convertDipsToPixels(200)) {
                    maxHeight = monitorHeight - GraphicsFactory.convertDipsToPixels(200);
                }

                // The row spacing equals PAGE_SPACING, which is why pageWidth adds it below.
                outerPane = new HBox(PAGE_SPACING);
                Style style = StyleRetriever.retrieveStyle(this.getId(), this.getStyleClass(), styles);
                if (style != null) {
                    this.view = LayoutHelper.applyLayoutParams(style, pane, (Node) parentView);
                    if (style.getBackgroundImage() != null) {
                        LayoutHelper.setBackgroundImage(pane, style.getBackgroundImage());
                    }
                } else {
                    this.view = pane;
                }

                // Example: maxWidth 400 gives pageWidth 415, so showing page 2 means translateX
                // -830.
                pageWidth = maxWidth + PAGE_SPACING;
                for (Pane p : panes) {
                    p.setMinSize(maxWidth, maxHeight);
                    p.setMaxSize(maxWidth, maxHeight);
                    outerPane.getChildren().add(p);
                }
                // The row is sized to a single page; the other pages lie beyond it and are brought
                // into place through translateX.
                outerPane.setMinSize(maxWidth, maxHeight);
                outerPane.setMaxSize(maxWidth, maxHeight);
                controller = new PageController(pageCount);

                // With no pages, neither the row nor the indicator bar is added to the layout.
                if (pageCount > 0) {
                    pane.getChildren().add(outerPane);
                    pane.getChildren().add(controller.getView());

                    List<Circle> circles = controller.getIndicators();
                    for (int i = 0; i < pageCount; i++) {
                        final int page = i;
                        Circle c = circles.get(i);
                        // Clicking an indicator jumps to its page without animation; the index is
                        // copied to a final local so each handler keeps its own page.
                        c.setOnMouseClicked(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent event) {
                                goToPage(page);
                            }
                        });
                    }
                }
                outerPane.setOnMousePressed(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        dragStartX = event.getSceneX() + (currentPage * pageWidth);
                    }
                });
                outerPane.setOnMouseDragged(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        double x = event.getSceneX() + (currentPage * pageWidth);
                        // Ignore movement that would pull the row past the first page (a positive
                        // offset) or past the last page (an offset below
                        // -(pageCount-1)*pageWidth).
                        if (event.getSceneX() - dragStartX > 0 || event.getSceneX() - dragStartX < -1 * (pageCount - 1) * pageWidth) {
                            //if you are at start or end of panes
                            return;
                        }
                        // A drag event still at the exact press position does not start a drag.
                        if (!dragStarted) {
                            if (x == dragStartX) {
                                return;
                            }
                            dragStarted = true;
                        }

                        // Example: pageWidth 415, currentPage 1, pressed at sceneX 300 so
                        // dragStartX is 715; dragging to 400 sets translateX -315, the page-1
                        // position moved 100 to the right.
                        outerPane.setTranslateX(event.getSceneX() - dragStartX);
                    }
                });
                outerPane.setOnMouseReleased(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        dragStarted = false;
                        double x = event.getSceneX() + (currentPage * pageWidth);
                        // A release right of the press goes back one page and left of it forward
                        // one page; at either end, or with no movement, the page stays and no
                        // animation runs.
                        if (x > dragStartX) {
                            if (currentPage == 0) {
                                dragStartX = 0;
                                return;
                            }
                            currentPage--;

                        } else {
                            if (x < dragStartX) {
                                if (currentPage == pageCount - 1) {
                                    dragStartX = 0;
                                    return;
                                }
                                currentPage++;
                            } else {
                                dragStartX = 0;
                                return;
                            }
                        }
                        animateToPage(currentPage);
                        dragStartX = 0;
                    }
                });
                // A page chosen before the first render is shown at once; otherwise the panel
                // starts at page 0.
                if (currentPage != null) {
                    goToPage(currentPage);
                } else {
                    currentPage = 0;
                }
                controller.setPage(currentPage);

                autoPage();
            }

        }
        return view;
    }

    /**
     * Moves the row instantly and updates the indicators; used for indicator clicks and the
     * initial page.
     */
    private void goToPage(int page) {
        currentPage = page;
        outerPane.setTranslateX(-1 * page * pageWidth);
        controller.setPage(currentPage);
    }

    /**
     * Animates translateX to the page's offset over PAGE_ANIMATION_DURATION milliseconds. The
     * indicator update reads currentPage rather than the argument, so callers set currentPage
     * first.
     */
    private void animateToPage(int page) {
        Timeline timelinePage = new Timeline();
        KeyValue kv = new KeyValue(outerPane.translateXProperty(), -1 * page * pageWidth);
        KeyFrame kf = new KeyFrame(Duration.millis(PAGE_ANIMATION_DURATION), kv);
        timelinePage.getKeyFrames().add(kf);
        timelinePage.play();
        controller.setPage(currentPage);

    }

    @Override
    protected void reloadWidget() {

    }

    private void pageRight() {
        // Wraps to the first page after the last, e.g. with 3 pages page 2 goes to 0.
        currentPage = (currentPage + 1) % pageCount;
        animateToPage(currentPage);
    }

    @Override
    protected void _autoPage() {
        // Panels with one page or none never auto-page; the move is posted to the UI thread
        // because it changes scene nodes.
        if (pageCount > 1) {
            ThreadDispatcher.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageRight();
                }
            });
        }
    }

}
