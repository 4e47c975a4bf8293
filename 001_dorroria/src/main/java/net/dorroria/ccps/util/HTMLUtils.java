/*
 * Turns a Text value into a JavaFX Region for display. Plain values become a Label. HTML values
 * that are exactly one anchor become a Hyperlink that opens its URL in the external browser, and
 * any other HTML is parsed with Jsoup and flattened by parseHtml into a TextFlow of styled Text
 * nodes. updateText later refreshes only the Label form.
 */
package net.dorroria.ccps.util;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.TextFlow;

import net.dorroria.ccps.external.ExternalActivitiesFactory;
import net.dorroria.ccps.obj.Text;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class HTMLUtils {
    private static final String BR_ELEMENT = "br";
    private static final String FONT_ELEMENT = "font";
    private static final String FONT_ATTRIBUTE_COLOR = "color";

    public static Region renderText(Text text, Object self, Font font, Paint fill) {
        Region result = null;
        String value = text.getValue(self);

        if (text.isRenderAsHTML()) {
            if (value != null) {
                if (value.startsWith("<a")) {
                    // The whole value must match: one quoted href and link text with no nested
                    // tags, group 3 holding the URL and group 5 the text. Extra attributes or
                    // trailing content fail the match.
                    Pattern pattern = Pattern.compile("<a href=((\"|')([^\"']*)(\"|'))>([^<]*)</a>");
                    Matcher matcher = pattern.matcher(value);
                    if (matcher.matches()) {
                        String url = matcher.group(3);
                        String txt = matcher.group(5);
                        Hyperlink descriptionLabel = new Hyperlink(txt);
                        descriptionLabel.setOnAction(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                ExternalActivitiesFactory.getExternalActivities().openUrlInExternalBrowser(url);
                            }
                        });
                        result = descriptionLabel;
                    }
                }
                // Also reached when a value starting with <a does not match the anchor pattern.
                if (result == null) {
                    TextFlow textFlow = new TextFlow();
                    Document doc = Jsoup.parse(value);
                    parseHtml(textFlow, doc.body(), font, fill);
                    result = textFlow;
                }
            }
        } else {
            result = new Label(value);
        }

        // Only Label and Hyperlink are Labeled; a TextFlow gets its font and fill per Text node in
        // parseHtml instead.
        if (result instanceof Labeled) {
            ((Labeled) result).setWrapText(true);
            if (font != null) {
                ((Labeled) result).setFont(font);
            }
            if (fill != null) {
                ((Labeled) result).setTextFill(fill);
            }
        }

        // Null when HTML rendering is on and the value is null.
        return result;
    }

    public static void updateText(Region region, Text text, Object self) {
        String value = text.getValue(self);
        // A TextFlow or Hyperlink from renderText is left as it was, so HTML text is not refreshed
        // here.
        if (region instanceof Label) {
            ((Label) region).setText(value);
        }
    }

    /**
     * Depth-first walk appending every text node as a Text in document order; other tags are not
     * drawn themselves, but their children are, with the inherited font and fill.
     */
    private static void parseHtml(TextFlow textFlow, Element element, Font font, Paint fill) {
        List<Node> childNodes = element.childNodes();
        for (Node node : childNodes) {
            if (node instanceof TextNode) {
                TextNode textNode = (TextNode) node;
                textNode.getWholeText();
                javafx.scene.text.Text t = new javafx.scene.text.Text(textNode.getWholeText());
                if (font != null) {
                    t.setFont(font);
                }
                if (fill != null) {
                    t.setFill(fill);
                }
                textFlow.getChildren().add(t);
            } else if (node instanceof Element) {
                Paint curPaint = fill;
                Element childEle = (Element) node;
                if (FONT_ELEMENT.equals(childEle.tagName())) {
                    if (childEle.hasAttr(FONT_ATTRIBUTE_COLOR)) {
                        String color = childEle.attr(FONT_ATTRIBUTE_COLOR);
                        // The colour applies only to this element's subtree, since siblings keep
                        // the parent's fill; Color.web throws IllegalArgumentException for a value
                        // it cannot parse.
                        curPaint = Color.web(color);
                    }
                } else if (BR_ELEMENT.equals(childEle.tagName())) {
                    // A br becomes a newline Text inside the flow.
                    textFlow.getChildren().add(new javafx.scene.text.Text("\n"));
                }
                parseHtml(textFlow, childEle, font, curPaint);
            }
        }
    }
}
