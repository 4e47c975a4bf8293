package net.dorroria.ccps.graphics;

import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;

/**
 * Breaks text into lines that fit a pixel width for a given font.
 */
public final class FontMetricsStringUtils {

    private FontMetricsStringUtils() {
    }

    /**
     * Splits text at newlines, then fills each line word by word up to width pixels. A word wider
     * than width on its own is cut between characters.
     */
    public static List<String> wrap(String text, FontMetrics fm, int width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (fm.stringWidth(candidate) <= width) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                // The word starts a new line; cut it while it is too wide by itself.
                while (word.length() > 1 && fm.stringWidth(word) > width) {
                    int end = 1;
                    while (end < word.length() && fm.stringWidth(word.substring(0, end + 1)) <= width) {
                        end++;
                    }
                    lines.add(word.substring(0, end));
                    word = word.substring(end);
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
