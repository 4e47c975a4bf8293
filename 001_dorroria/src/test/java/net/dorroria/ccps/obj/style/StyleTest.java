/*
 * Checks how StyleRetriever merges styles: later classes in the class list override earlier ones,
 * and the component-id style overrides both. Values left unset never overwrite set ones. The
 * second test checks how the border shorthand is split into size, style and colour.
 */
package net.dorroria.ccps.obj.style;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.dorroria.ccps.StyleRetriever;

class StyleTest {

    /**
     * Builds a style matched by class name, by component id, or by neither when both are null.
     */
    private static Style style(String styleClass, String id) {
        Style style = new Style();
        style.setStyleClass(styleClass);
        style.setCompondentId(id);
        return style;
    }

    @Test
    void idStyleWinsOverClassesAndLaterClassesOverEarlier() {
        Style a = style("a", null);
        a.setWidth("10");
        a.setTextColor("#111111");
        a.setMinWidth(0);
        Style b = style("b", null);
        b.setWidth("20");
        Style id = style(null, "button1");
        id.setTextColor("#222222");
        StylesWrapper styles = new StylesWrapper(Arrays.asList(a, b, id));

        Style merged = StyleRetriever.retrieveStyle("button1", "a b", styles);

        // Width 20 comes from b, which is listed after a in "a b".
        assertEquals("20", merged.getWidth());
        assertEquals("#222222", merged.getTextColor());
        // Unset values do not overwrite: b and the id style leave the minimum width of a alone.
        assertEquals(0, merged.getMinWidth());
        // -1 and null are the unset values for minimum height and height, since no style set them.
        assertEquals(-1, merged.getMinHeight());
        assertNull(merged.getHeight());
    }

    @Test
    void borderShorthandIsSplitIntoSizeStyleAndColour() {
        Style style = new Style();
        style.setBorder("2px dashed #FF0000");
        assertEquals(2.0, style.getBorderSize());
        assertEquals("dashed", style.getBorderStyle());
        assertEquals("#FF0000", style.getBorderColor());

        // A lone colour also clears the size and style left over from the previous shorthand.
        style.setBorder("#00FF00");
        assertNull(style.getBorderSize());
        assertNull(style.getBorderStyle());
        assertEquals("#00FF00", style.getBorderColor());
    }
}
