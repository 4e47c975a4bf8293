package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Paint;

/**
 * This is a best-effort class for wrapping text to a specific
 * width. It wraps on white space and keeps existing line breaks.
 */
public class TextWrapper {

    private final String text;
    private final Paint textPaint;
    private final int width;
    private final boolean wrapBefore;
    private final StringBuilder written;
    private Integer maxWidth;
    private int longestLineWidth;

    /**
     * Creates a wrapper and wraps <tt>text</tt> right away.
     *
     * @param text the initial text
     * @param textPaint the paint style of the text
     * @param canvas the canvas the text will be rendered on
     * @param width the width we wish to wrap
     * @param maxWidth the maximum width permitted on any one line, or null to use <tt>width</tt>
     * @param wrapBefore whether a word that does not fit starts a new line instead of ending the current one
     */
    public TextWrapper(String text, Paint textPaint, Canvas canvas, int width, Integer maxWidth, boolean wrapBefore) {
        this.text = text;
        this.textPaint = textPaint;
        this.width = width;
        this.wrapBefore = wrapBefore;
        this.written = new StringBuilder(text.length());
        // A null maxWidth falls back to the wrap width.
        this.maxWidth = maxWidth == null ? width : maxWidth.intValue();
        calculate(canvas);
    }

    /**
     * Wraps the text and records the widest line.
     *
     * @param canvas the canvas the text will be rendered on
     */
    private void calculate(Canvas canvas) {
        float currentWidth = 0;
        StringBuilder thisLine = new StringBuilder();
        float spaceWidth = canvas.measureText(" ", textPaint);
        // Existing line breaks are kept by wrapping each source line separately; split drops
        // trailing empty strings, so trailing newlines yield no empty lines.
        String[] lines = text.split("\\n"); // split into lines
        for (int i = 0; i < lines.length; i++) {
            String[] words = lines[i].split("\\s+");
            for (int j = 0; j < words.length; j++) {
                // Leading whitespace yields an empty first word, which is skipped.
                if ("".equals(words[j])) continue;
                float thisWidth = canvas.measureText(words[j], textPaint);
                // Checked before the word is added, so a line can run past maxWidth by its last
                // word.
                if (currentWidth >= maxWidth.intValue()) {
                    // this is where the maximum width is handled !!
                    // we go to a new line even if it was supposed to fit into
                    // the longer line length 'width'
                    written.append(thisLine).append('\n');
                    thisLine.setLength(0);
                    if (currentWidth > longestLineWidth) {
                        longestLineWidth = (int) currentWidth;
                    }
                    currentWidth = 0;
                }
                // One pixel of slack, e.g. width 100, line 60 and word 40 give 101 and wrap.
                if ((currentWidth + thisWidth + 1) > width) {
                    // go to a new line
                    if (wrapBefore) {
                        written.append(thisLine).append('\n');
                        thisLine.setLength(0);
                        currentWidth = 0;
                    } else {
                        // keep the word on this line; the next word starts a new one
                        if (thisLine.length() > 0) {
                            thisLine.append(' ');
                            currentWidth += spaceWidth;
                        }
                    }
                } else if (thisLine.length() > 0) {
                    // append word to this line
                    thisLine.append(' ');
                    currentWidth += spaceWidth;
                }
                thisLine.append(words[j]);
                currentWidth += thisWidth;
            }
            // A newline goes between source lines but not after the last one.
            if (i < (lines.length - 1)){
                thisLine.append('\n');
            }
            if (thisLine.length() > 0) {
                written.append(thisLine);
                thisLine.setLength(0);
            }
            // Stored truncated to whole pixels.
            if (currentWidth > longestLineWidth) {
                longestLineWidth = (int) currentWidth;
            }
            currentWidth = 0;
        }
    }

    /**
     * Returns the width at which a line is broken regardless of <tt>width</tt>.
     *
     * @return the maximum line width
     */
    public Integer getMaxWidth() {
        return maxWidth;
    }

    /**
     * Returns the wrapped width.
     *
     * @return the wrapped width
     */
    public int getWrappedWidth() {
        return longestLineWidth;
    }

    /**
     * What the text looks like when wrapped.
     */
    @Override
    public String toString() {
        return written.toString();
    }
}
