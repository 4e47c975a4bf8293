/*
 * Builds a JavaFX balloon popup for a map point: a fixed-size StackPane with a nine-slice bubble
 * border, a title row with a close button, a snippet line and a tail image. The constructor wires
 * all mouse handling. Hovering swaps the border and tail to their focused images, clicking the
 * body passes the stored data to the tap handler, and clicking close hides the pane. setPoint
 * stores a map coordinate and translates the pane relative to the MapView's centre. setText either
 * fills the labels or renders HTML in a WebView, then resizes the balloon once the document loads.
 */
package net.dorroria.ccps.obj.panel.map.overlay.balloon;

import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderImage;
import javafx.scene.layout.BorderRepeat;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;

import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.JavaGuiBitmap;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.widget.ImageButton;

import org.w3c.dom.Document;

public class JavaGuiBalloonOverlayView implements BalloonOverlayView {

    /**
     * Fixed balloon size in pixels, converted from dips once at class load; the title width leaves
     * room for the close button in the same row.
     */
    private static final int BALLOON_WIDTH = GraphicsFactory.convertDipsToPixels(300);
    private static final int BALLOON_HEIGHT = GraphicsFactory.convertDipsToPixels(150);
    private static final int TITLE_WIDTH = BALLOON_WIDTH - GraphicsFactory.convertDipsToPixels(60);

    //Offset of the tail image from the centre of the balloon pane.
    private static final int TAIL_X = GraphicsFactory.convertDipsToPixels(0);
    private static final int TAIL_Y = GraphicsFactory.convertDipsToPixels(84);

    private StackPane pane = null;
    private Label title = null;
    private Label snippet = null;
    /**
     * Its viewport turns location into pixels, and its size gives the centre that all translations
     * are measured from.
     */
    private MapView parent;
    private PointD location;
    /**
     * Object handed back to onBalloonTap on each body click; null until setData is called.
     */
    private Object data;
    private ImageButton close;
    /**
     * Bubble borders for the two hover states, both built in the constructor and swapped by the
     * enter and exit handlers.
     */
    private BorderImage unfocused_border = null;
    private BorderImage focused_border = null;
    private JavaGuiBitmap unfocusedTail;
    private JavaGuiBitmap focusedTail;
    private ImageView tail;

    /**
     * balloonBottomOffset becomes the pane's bottom padding; with a null tap handler the close
     * button only hides the pane.
     */
    public JavaGuiBalloonOverlayView(int balloonBottomOffset, final BalloonTapHandler balloonTapHandler,
            MapView mapView) {
        parent = mapView;

        // The border variable is reassigned to the focused bubble below, so the unfocused
        // BorderImage has to be built first.
        JavaGuiBitmap border = (JavaGuiBitmap) GraphicsFactory.loadBitmapFromResource("balloon_overlay_unfocused_bubble.png", true);
        unfocusedTail = (JavaGuiBitmap) GraphicsFactory.loadBitmapFromResource("balloon_overlay_unfocused_tail.png", true);
        Image closeImage = new Image(new Resource("balloon_overlay_close.png"));

        // Slices and widths use the same insets, and fill is on, so the edges keep their size
        // while the centre stretches over the pane.
        int normal_size = GraphicsFactory.convertDipsToPixels(7);
        int bottom_size = GraphicsFactory.convertDipsToPixels(40);

        unfocused_border = new BorderImage(border.getInnerImage(),
                new BorderWidths(normal_size, normal_size, bottom_size, normal_size), null,
                new BorderWidths(normal_size, normal_size, bottom_size, normal_size), true, BorderRepeat.STRETCH, BorderRepeat.STRETCH);

        border = (JavaGuiBitmap) GraphicsFactory.loadBitmapFromResource("balloon_overlay_focused_bubble.png", true);
        focusedTail = (JavaGuiBitmap) GraphicsFactory.loadBitmapFromResource("balloon_overlay_focused_tail.png", true);

        focused_border = new BorderImage(border.getInnerImage(),
                new BorderWidths(normal_size, normal_size, bottom_size, normal_size), null,
                new BorderWidths(normal_size, normal_size, bottom_size, normal_size), true, BorderRepeat.STRETCH, BorderRepeat.STRETCH);

        // Equal min and max sizes pin the pane and its column to exactly BALLOON_WIDTH by
        // BALLOON_HEIGHT whatever the content.
        pane = new StackPane();
        pane.setMaxWidth(BALLOON_WIDTH);
        pane.setMinWidth(BALLOON_WIDTH);
        pane.setMaxHeight(BALLOON_HEIGHT);
        pane.setMinHeight(BALLOON_HEIGHT);
        VBox vbox = new VBox();
        vbox.setMaxWidth(BALLOON_WIDTH);
        vbox.setMinWidth(BALLOON_WIDTH);
        vbox.setMaxHeight(BALLOON_HEIGHT);
        vbox.setMinHeight(BALLOON_HEIGHT);
        // These insets are raw pixels, not converted dips.
        vbox.setPadding(new Insets(20, 0, 0, 10));
        Border b = new Border(unfocused_border);

        pane.setBorder(b);

        title = new Label();
        title.setPrefWidth(TITLE_WIDTH);
        snippet = new Label();
        snippet.setWrapText(true);
        close = new ImageButton(closeImage);
        close.setPrefWidth(10);

        // Every mouse event is consumed here, so a click on close never bubbles to the pane's tap
        // handler; only a click hides the balloon.
        close.addEventHandler(MouseEvent.ANY, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                if (event.getEventType().equals(MouseEvent.MOUSE_CLICKED)) {
                    pane.setVisible(false);
                    if (balloonTapHandler != null) {
                        balloonTapHandler.onBalloonClose();
                    }
                }
                event.consume();
            }
        });

        // Without a tap handler no body listener exists, and mouse events on the balloon bubble on
        // to its parents.
        if (balloonTapHandler != null) {
            pane.addEventHandler(MouseEvent.ANY, createBalloonTouchListener(balloonTapHandler));
        }
        HBox hbox = new HBox(GraphicsFactory.convertDipsToPixels(10));
        hbox.getChildren().add(title);
        hbox.getChildren().add(close);
        hbox.setMinWidth(BALLOON_WIDTH);
        close.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
        vbox.getChildren().add(hbox);

        vbox.getChildren().add(snippet);
        // The tail is added after the content column, so it draws on top. StackPane centres it,
        // and TAIL_Y then pushes it past half the 150-dip height, below the bubble.
        tail = new ImageView(unfocusedTail.getInnerImage());
        
        tail.setX(0);
        tail.setY(0);
        // Bottom padding shrinks the content area, so the centred children rise by half of
        // balloonBottomOffset.
        pane.setPadding(new Insets(0, 0, balloonBottomOffset, 0));
        pane.getChildren().add(vbox);
        pane.getChildren().add(tail);

        tail.setTranslateX(TAIL_X);
        tail.setTranslateY(TAIL_Y);
        
        // Hover shows the focused bubble and tail; the exit handler below always restores the
        // unfocused pair.
        pane.setOnMouseEntered(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                pane.setCursor(Cursor.HAND);
                if (focused_border != null && focusedTail != null) {
                    pane.setBorder(new Border(focused_border));
                    tail.setImage(focusedTail.getInnerImage());
                }

            }

        });
        pane.setOnMouseExited(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                pane.setCursor(Cursor.DEFAULT);
                pane.setBorder(new Border(unfocused_border));
                tail.setImage(unfocusedTail.getInnerImage());
            }
        });
        // setVisible and the close click toggle this same property.
        pane.visibleProperty().set(true);

    }

    @Override
    public void setPoint(PointD point) {
        location = point;
        rePosition();
    }

    /**
     * Converts location to map pixels and offsets the pane from the map's centre, then lifts it by
     * half its max height so its bottom edge meets the point. For example, on an 800x600 map with
     * the point at (500, 200) and a height of 150, the translation is (100, -175). location must
     * already be set by setPoint.
     */
    public void rePosition() {
        Point p = null;
        p = parent.getViewport().toPixels(location, p);
        pane.setTranslateX((p.getX() - parent.getWidth() / 2));
        pane.setTranslateY((p.getY() - parent.getHeight() / 2) - pane.getMaxHeight() / 2);
    }

    /**
     * Same upward lift by half the height, but the caller supplies offsets already relative to the
     * map's centre.
     */
    public void rePosition(double x, double y) {
        pane.setTranslateX(x);
        pane.setTranslateY(y - pane.getMaxHeight() / 2);
    }

    @Override
    public void setText(CharSequence title, CharSequence description) {

        // A title starting with "<" is rendered as HTML and the description is ignored; otherwise
        // the title and description go to the labels.
        if (title != null && title.toString().startsWith("<")) {
            // Each HTML call adds another WebView to the pane, so the tail and close button are
            // re-added later to stack above it.
            WebView view = new WebView();
            // nowrap keeps the lines unbroken so the measured width drives the balloon width;
            // hidden overflow avoids scrollbars.
            String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
                    + "<style>div,table {white-space:nowrap;} body {overflow: hidden; }</style></head>"
                    + "<body><div style=\"font-size:10px;\">" + title.toString() + "</div></body></html>";
            view.getEngine().loadContent(html);
            pane.getChildren().add(view);

            view.setPrefHeight(Region.USE_COMPUTED_SIZE);
            view.setPrefWidth(Region.USE_COMPUTED_SIZE);
            // Once the document is loaded, resize the balloon to fit the rendered HTML
            view.getEngine().documentProperty().addListener((ObservableValue<? extends Document> prop, Document oldDoc, Document newDoc) -> {
                view.getEngine().documentProperty();
                // Takes the largest of the body and root element sizes; stripping "px" before
                // parsing accepts a plain number or a px string.
                String heightText = view.getEngine()
                        .executeScript("var body = document.body,"
                                + "html = document.documentElement;"
                                + "Math.max( body.scrollHeight , body.offsetHeight, "
                                + "html.clientHeight, html.scrollHeight , html.offsetHeight );").toString();
                String widthText = view.getEngine()
                        .executeScript("var body = document.body,"
                                + "html = document.documentElement;"
                                + "Math.max( body.scrollWidth , body.offsetWidth, "
                                + "html.clientWidth, html.scrollWidth , html.offsetWidth );").toString();

                double height = Double.valueOf(heightText.replace("px", ""));
                double width = Double.valueOf(widthText.replace("px", ""));
                // The balloon only grows. If BALLOON_HEIGHT is 150, a 200 px page needs 220, so
                // the view and pane become 220 high and the bottom padding is dropped.
                if (height + 20 > BALLOON_HEIGHT) {
                    view.setPrefHeight(height + 20);
                    pane.setMaxHeight(view.getPrefHeight());
                    pane.setMinHeight(view.getPrefHeight());
                    pane.setPadding(new Insets(0, 0, 0, 0));
                }
                // The test uses the raw width but applies width plus 10, so 320 becomes 330 when
                // BALLOON_WIDTH is 300.
                if (width > BALLOON_WIDTH) {
                    view.setPrefWidth(width + 10);
                    pane.setMaxWidth(view.getPrefWidth());
                    pane.setMinWidth(view.getPrefWidth());
                }
                // Re-centres for the new height, then moves the tail to the end of the child list
                // so it draws over the WebView.
                rePosition();
                pane.getChildren().remove(tail);
                tail.setX(0);
                tail.setY(0); 
                pane.getChildren().add(tail);
                // A node has one parent, so adding close here takes it out of the title row and
                // lets it be placed freely by translation.
                pane.getChildren().add(close);
                // Moves the tail's centre half the new height down from the middle, onto the
                // bottom edge.
                tail.setTranslateY(pane.getMaxHeight() / 2);
                // Offsets are from the centred position: at width 330, a 10 px button sits at 155,
                // one button width in from the right edge.
                close.setTranslateX(pane.getMaxWidth() / 2 - close.getWidth());
                close.setTranslateY(-pane.getMaxHeight() / 2 + close.getHeight() + 5);
            });
        } else {
            if (title != null) {
                this.title.setText(title.toString());
            }
            if (description != null) {
                // Longer snippets keep their first 49 characters plus "...", so a 60-character
                // text shows 52.
                if (description.length() > 50) {
                    description = description.subSequence(0, 49) + "...";
                }
                snippet.setText(description.toString());
            }
        }
    }

    @Override
    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public boolean isVisible() {
        return pane.isVisible();
    }

    @Override
    public void setVisible(boolean visible) {
        pane.visibleProperty().set(visible);
    }

    private EventHandler<MouseEvent> createBalloonTouchListener(final BalloonTapHandler balloonTapHandler) {
        return new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                // Only clicks call the handler, using the latest setData value; every event is
                // consumed so the map beneath never receives it.
                if (event.getEventType().equals(MouseEvent.MOUSE_CLICKED)) {
                    balloonTapHandler.onBalloonTap(data);
                }
                event.consume();
            }
        };
    }

    /**
     * The root pane holding every balloon node, for the caller to place in the scene.
     */
    public Pane getView() {
        return pane;
    }

}
