/*
 * Renders text as a JavaFX Label, or as a Hyperlink that runs the OnPress script when clicked if
 * the widget has an OnPress action. render builds the control once, applies the text, the skin
 * style class and any matched style (text colour, background with padding and corner radii, font
 * size, horizontal alignment), and puts the label in a ScrollPane with no horizontal bar when
 * isScrollable. _setText hides the control when the text is empty, and reloadWidget replaces the
 * generated style classes with the current skin class.
 */
package net.dorroria.ccps.obj.widget;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.graphics.JavaGuiColorConverter;
import net.dorroria.ccps.obj.LayoutHelper;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.style.Alignment;
import net.dorroria.ccps.obj.style.Font;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.ScriptRunner;

public class JavaGuiLabel extends Label {

    private Node view;
    private Labeled label;

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public Node render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        if (view == null && shouldDisplay()) {
            // Final so the click handler below can capture it.
            final OnPress onPress;
            if ((onPress = findAction(OnPress.class)) != null) {
                label = new Hyperlink();
            } else {
                label = new javafx.scene.control.Label();
            }
            // Light grey, centred text is the default that a matched style may override further
            // down.
            label.setTextFill(Color.web("#B8B8B8"));
            label.setTextAlignment(TextAlignment.CENTER);
            label.setWrapText(!isSingleLine());
            if (isSingleLine()) {
                // In JavaFX, NEGATIVE_INFINITY means use the preferred size, so a single-line
                // label keeps its full width instead of shrinking.
                label.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            }
            handleOnLoadAction(renderState);
            if (onPress != null) {
                ((Hyperlink) label).setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // Runs the action's script with this label as its context, asynchronously
                        // when the action asks for it.
                        ScriptRunner.runScript(onPress.getScript(), JavaGuiLabel.this, onPress.isAsynchronous());
                    }
                });
            }
            Text text = getText();
            if (text != null) {
                _setText(text);
            }
            Style skinStyle;
            if ((skinStyle = getSkinStyle()) != null) {
                label.getStyleClass().add(skinStyle.getStyleClass());
            }
            Style style = StyleRetriever.retrieveStyle(getId(), getStyleClass(), styles);
            if (style != null) {
                // Text colour, background, font and alignment below are set on the label itself,
                // not on the layout wrapper.
                view = LayoutHelper.applyLayoutParams(style, label, (Node) parentView);
                if (style.getTextColor() != null) {
                    label.setTextFill(Color.web(style.getTextColor()));
                }
                if (style.getBackgroundColor() != null) {
                    // Each background padding side falls back to 0 when unset, and padding is
                    // applied only when a background colour is set.
                    label.setPadding(new Insets(
                            style.getBgPaddingTop() != null ? style.getBgPaddingTop() : 0,
                            style.getBgPaddingRight() != null ? style.getBgPaddingRight() : 0,
                            style.getBgPaddingBottom() != null ? style.getBgPaddingBottom() : 0,
                            style.getBgPaddingLeft() != null ? style.getBgPaddingLeft() : 0
                    ));
                    // With radii left null the fill has square corners.
                    CornerRadii radii = null;
                    if (style.getCornerRadii() != null) {
                        radii = new CornerRadii(style.getCornerRadii());
                    }
                    label.setBackground(new Background(new BackgroundFill[]{
                            new BackgroundFill(
                                    JavaGuiColorConverter.convertColorStringToPaint(style.getBackgroundColor()),
                                    radii,
                                    null
                            )
                    }));
                }
                // Only the size is taken from the style's font, so the family stays at the JavaFX
                // default.
                if (style != null && style.getFont() != null) {
                    Font font = style.getFont();
                    if (font.getSize() != null) {
                        label.setFont(new javafx.scene.text.Font(font.getSize()));
                    }
                }
                if (style.getHorizontalAlignment() != null) {
                    // Only the right alignment value maps to RIGHT; any other value, centre
                    // included, gives LEFT.
                    label.setTextAlignment(style.getHorizontalAlignment().getValue() == Alignment.AlignmentValue.right
                            ? TextAlignment.RIGHT : TextAlignment.LEFT);
                }
            } else {
                view = label;
            }
            if (isScrollable()) {
                ScrollPane viewWrapper = new ScrollPane(label);
                // Binding the label 20 pixels narrower than the pane keeps wrapped text inside it,
                // and the horizontal bar is never shown.
                label.maxWidthProperty().bind(viewWrapper.widthProperty().subtract(20));
                viewWrapper.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
                view = viewWrapper;
            }
        }
        return view;
    }

    @Override
    protected void reloadWidget() {
        if (label != null) {
            // Strips every class starting with "gen-css-" before adding the current skin class.
            label.getStyleClass().removeIf(s -> s.startsWith("gen-css-"));
            Style skinStyle;
            if ((skinStyle = getSkinStyle()) != null) {
                label.getStyleClass().add(skinStyle.getStyleClass());
            }
        }
    }

    @Override
    public void destroy() {
        if (view != null) {
            view = null;
            label = null;
        }
    }

    @Override
    protected void _setText(Text text) {
        if (label != null) {
            // The shown string comes from getText().getValue(this), evaluated against this widget.
            String textStr = getText().getValue(this);
            label.setText(textStr);
            // Null or empty text hides the label entirely rather than leaving an empty box.
            label.setVisible(textStr != null && !textStr.equals(""));
        }
    }

    @Override
    protected void _setMinLines(int minLines) {

    }

    @Override
    protected void _setMarqueeEnabled(boolean enabled) {

    }

}
