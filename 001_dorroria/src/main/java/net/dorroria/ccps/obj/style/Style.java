/*
 * Holds one style's parsed settings as plain fields; every getter returns its stored value except
 * the three border getters. Those getters split the border shorthand into whitespace-separated
 * tokens on each call and classify each token. A token that parses as a number, with or without a
 * "px" suffix, is a size. "solid", "dashed" and "dotted" in any letter case are a line style. Any
 * other token is a colour. Each getter returns the first token of its kind, or null when there is
 * none.
 */
package net.dorroria.ccps.obj.style;

import net.dorroria.ccps.obj.image.Image;

/**
 * UI style of a {@code <Style class componentId>} element. Unset values are null (min sizes: -1).
 * The border is kept as written, CSS shorthand such as "2px dashed #FF0000", and split on demand.
 */
public class Style {
    private String styleClass;
    private String compondentId;

    private Alignment horizontalAlignment;
    private Alignment verticalAlignment;

    private String width;
    private String height;
    private int minWidth = -1;
    private int minHeight = -1;

    private Font font;

    private String paddingTop;
    private String paddingLeft;
    private String paddingRight;
    private String paddingBottom;

    private Image backgroundImage;
    private String textColor;
    private String secondaryTextColor;
    private String backgroundColor;
    /**
     * The boxed type leaves these null until set. Their setters take primitives, so once a value
     * is set, a setter can never put it back to null.
     */
    private Double cornerRadii;
    private Integer bgPaddingTop;
    private Integer bgPaddingLeft;
    private Integer bgPaddingRight;
    private Integer bgPaddingBottom;

    private String border;

    public String getStyleClass() { return styleClass; }
    public void setStyleClass(String styleClass) { this.styleClass = styleClass; }

    public String getCompondentId() { return compondentId; }
    public void setCompondentId(String compondentId) { this.compondentId = compondentId; }

    public Alignment getHorizontalAlignment() { return horizontalAlignment; }
    public void setHorizontalAlignment(Alignment horizontalAlignment) { this.horizontalAlignment = horizontalAlignment; }

    public Alignment getVerticalAlignment() { return verticalAlignment; }
    public void setVerticalAlignment(Alignment verticalAlignment) { this.verticalAlignment = verticalAlignment; }

    /** "FILL" or a number. */
    public String getWidth() { return width; }
    public void setWidth(String width) { this.width = width; }

    /** "FILL" or a number. */
    public String getHeight() { return height; }
    public void setHeight(String height) { this.height = height; }

    public int getMinWidth() { return minWidth; }
    public void setMinWidth(int minWidth) { this.minWidth = minWidth; }

    public int getMinHeight() { return minHeight; }
    public void setMinHeight(int minHeight) { this.minHeight = minHeight; }

    public Font getFont() { return font; }
    public void setFont(Font font) { this.font = font; }

    public String getPaddingTop() { return paddingTop; }
    public void setPaddingTop(String paddingTop) { this.paddingTop = paddingTop; }

    public String getPaddingLeft() { return paddingLeft; }
    public void setPaddingLeft(String paddingLeft) { this.paddingLeft = paddingLeft; }

    public String getPaddingRight() { return paddingRight; }
    public void setPaddingRight(String paddingRight) { this.paddingRight = paddingRight; }

    public String getPaddingBottom() { return paddingBottom; }
    public void setPaddingBottom(String paddingBottom) { this.paddingBottom = paddingBottom; }

    public Image getBackgroundImage() { return backgroundImage; }
    public void setBackgroundImage(Image backgroundImage) { this.backgroundImage = backgroundImage; }

    public String getTextColor() { return textColor; }
    public void setTextColor(String textColor) { this.textColor = textColor; }

    public String getSecondaryTextColor() { return secondaryTextColor; }
    public void setSecondaryTextColor(String secondaryTextColor) { this.secondaryTextColor = secondaryTextColor; }

    public String getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }

    public Double getCornerRadii() { return cornerRadii; }
    public void setCornerRadii(double cornerRadii) { this.cornerRadii = cornerRadii; }

    public Integer getBgPaddingTop() { return bgPaddingTop; }
    public void setBgPaddingTop(int bgPaddingTop) { this.bgPaddingTop = bgPaddingTop; }

    public Integer getBgPaddingLeft() { return bgPaddingLeft; }
    public void setBgPaddingLeft(int bgPaddingLeft) { this.bgPaddingLeft = bgPaddingLeft; }

    public Integer getBgPaddingRight() { return bgPaddingRight; }
    public void setBgPaddingRight(int bgPaddingRight) { this.bgPaddingRight = bgPaddingRight; }

    public Integer getBgPaddingBottom() { return bgPaddingBottom; }
    public void setBgPaddingBottom(int bgPaddingBottom) { this.bgPaddingBottom = bgPaddingBottom; }

    public String getBorder() { return border; }
    public void setBorder(String border) { this.border = border; }

    /** The border's colour token: the one that is neither a size nor a line style. */
    public String getBorderColor() {
        for (String token : borderTokens()) {
            if (parseSize(token) == null && !isLineStyle(token)) {
                return token;
            }
        }
        return null;
    }

    /** The border's width in pixels ("2" or "2px"). */
    public Double getBorderSize() {
        for (String token : borderTokens()) {
            Double size = parseSize(token);
            if (size != null) {
                return size;
            }
        }
        return null;
    }

    /** The border's line style: "solid", "dashed" or "dotted". */
    public String getBorderStyle() {
        for (String token : borderTokens()) {
            if (isLineStyle(token)) {
                return token.toLowerCase();
            }
        }
        return null;
    }

    private String[] borderTokens() {
        // A null or blank border gives an empty array, so all three getters return null. The
        // string is trimmed before the split so no empty first token appears. For example, "  2px
        // solid " gives ["2px", "solid"].
        return border == null || border.trim().isEmpty() ? new String[0] : border.trim().split("\\s+");
    }

    private static boolean isLineStyle(String token) {
        return "solid".equalsIgnoreCase(token) || "dashed".equalsIgnoreCase(token) || "dotted".equalsIgnoreCase(token);
    }

    private static Double parseSize(String token) {
        // The suffix test lowercases the token, but the cut is made on the original, so "3Px"
        // becomes "3".
        String number = token.toLowerCase().endsWith("px") ? token.substring(0, token.length() - 2) : token;
        try {
            return Double.valueOf(number);
        } catch (NumberFormatException e) {
            // A token that is not a number returns null, which the callers read as "not a size".
            return null;
        }
    }
}
