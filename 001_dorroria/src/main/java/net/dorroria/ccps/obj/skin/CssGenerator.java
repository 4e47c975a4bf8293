package net.dorroria.ccps.obj.skin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.util.JavaGuiEnvironmentFactory;

/**
 * Generates CSS from given {@code SkinStyles}, {@code Style}, and group name. The generated CSS is then appended to the
 * CSS content in a {@code StringBuilder}. Then the content is written to a file when {@code publishCss()} is called.
 * Keeping it in a {@code StringBuilder} as long as possible will keep the file write\read operations to a minimum.
 */
public class CssGenerator {
    private static final Logger LOG = LoggerFactory.getLogger();

    private static final String GEN_FILE = "generated.css";
    public static final String GEN_PREFIX = "gen-css-";
    public static final String SAMPLE_PREFIX = "gen-sample-";

    /**
     * Shared by every skin built in this process: all of them append to this one buffer and this
     * one file. The path stays null until the first write succeeds.
     */
    private static Path cssFile = null;
    /**
     * Created lazily by generateCssString and reset to null by publishCss, so null means no rules
     * are pending.
     */
    private static StringBuilder css = null;

    /**
     * Generates the corresponding style CSS content for the given group name, {@code SkinStyle}, and
     * {@code Style} object. The content will be appended to the CSS file that is created when {@code publishCss()} is
     * called.
     *
     * @param skinName the name of the skin at the top of the generated CSS class name
     * @param skinStyle the style id to base the CSS off of
     * @param style the details of the style to translate into CSS
     * @return the name of the CSS class that was generated
     */
    public static String generateCssString(String skinName, SkinStyles skinStyle, Style style) {
        if (css == null) {
            css = new StringBuilder();
        }

        // skinName must be non-null. Spaces become dashes so the name forms one CSS class token.
        // For example, skin "Night Mode" with CHECKBOX gives "gen-css-Night-Mode-checkbox", with
        // the suffix taken from SkinStyles.toString().
        skinName = processSkinName(skinName);
        String genStyleClass = GEN_PREFIX + skinName + skinStyle.toString();

        // Each case writes rules only for the colours that are set. A style with none of them
        // appends nothing, but its class name is still returned.
        switch (skinStyle) {
            case CHECKBOX:
            case LISTITEM_BOOLEAN:
                if (style.getBackgroundColor() != null) {
                    // The background goes on the inner box node and the text colour on the mark
                    // node, not on the control itself.
                    css.append(".").append(genStyleClass).append(" .box {\n")
                            .append("\t-fx-background-color: ").append(style.getBackgroundColor()).append(";\n")
                            .append("}\n\n");
                }
                if (style.getTextColor() != null) {
                    css.append(".").append(genStyleClass).append(" .mark {\n")
                            .append("\t-fx-mark-color: ").append(style.getTextColor()).append(";\n")
                            .append("}\n\n");
                }
                break;
            case LISTITEM_RADIO:
                if (style.getBackgroundColor() != null) {
                    css.append(".").append(genStyleClass).append(" .radio {\n")
                            .append("\t-fx-background-color: ").append(style.getBackgroundColor()).append(";\n")
                            .append("}\n\n");
                }
                if (style.getTextColor() != null) {
                    css.append(".").append(genStyleClass).append(" .dot {\n")
                            .append("\t-fx-mark-color: ").append(style.getTextColor()).append(";\n")
                            .append("}\n\n");
                }
                break;
            case LOADING:
                if (style.getBackgroundColor() != null || style.getTextColor() != null || style.getSecondaryTextColor() != null) {
                    css.append(".").append(genStyleClass).append(" {\n");
                    if (style.getBackgroundColor() != null) {
                        css.append("\t-fx-background-color: ").append(style.getBackgroundColor()).append(";\n");
                    }
                    // With both colours, the secondary colour drives the progress indicator and
                    // the text colour the label. With only the text colour, it drives both. With
                    // only the secondary colour, no text fill is written.
                    if (style.getTextColor() != null && style.getSecondaryTextColor() != null) {
                        css.append("\t-fx-progress-color: ").append(style.getSecondaryTextColor()).append(";\n")
                                .append("\t-fx-text-fill: ").append(style.getTextColor()).append(";\n");
                    } else if (style.getTextColor() != null) {
                        css.append("\t-fx-progress-color: ").append(style.getTextColor()).append(";\n")
                                .append("\t-fx-text-fill: ").append(style.getTextColor()).append(";\n");
                    } else if (style.getSecondaryTextColor() != null) {
                        css.append("\t-fx-progress-color: ").append(style.getSecondaryTextColor()).append(";\n");
                    }
                    css.append("}\n\n");
                }
                break;
            case SAMPLE:
                // Sample classes drop the style suffix: skin "Night Mode" gives
                // "gen-sample-Night-Mode", and this is the name returned instead of the GEN_PREFIX
                // form.
                genStyleClass = getSampleClass(skinName);

                // Both colours are required because each is reused swapped: the text colour fills
                // the radio and the background colour marks the dot.
                if (style.getBackgroundColor() != null && style.getTextColor() != null) {
                    css.append(".").append(genStyleClass).append(" {\n")
                            .append("\t-fx-background-color: ").append(style.getBackgroundColor()).append(";\n")
                            .append("\t-fx-text-fill: ").append(style.getTextColor()).append(";\n")
                            .append("}\n\n")
                            .append(".").append(genStyleClass).append(" .radio {\n")
                            .append("\t-fx-background-color: ").append(style.getTextColor()).append(";\n")
                            .append("}\n\n")
                            .append(".").append(genStyleClass).append(" .dot {\n")
                            .append("\t-fx-mark-color: ").append(style.getBackgroundColor()).append(";\n")
                            .append("}\n\n");
                }
                break;
            default:
                if (style.getBackgroundColor() != null || style.getTextColor() != null || style.getBorderColor() != null
                        || style.getBorderSize() != null || style.getBorderStyle() != null) {
                    css.append(".").append(genStyleClass).append(" {\n");
                    if (style.getBackgroundColor() != null) {
                        css.append("\t-fx-background-color: ").append(style.getBackgroundColor()).append(";\n");
                        // The 3px background radius is added only alongside a background colour.
                        css.append("\t-fx-background-radius: 3;\n");
                    }
                    if (style.getTextColor() != null) {
                        css.append("\t-fx-text-fill: ").append(style.getTextColor()).append(";\n");
                    }
                    if (style.getBorderColor() != null || style.getBorderSize() != null || style.getBorderStyle() != null) {
                        if (style.getBorderColor() != null) {
                            css.append("\t-fx-border-color: ").append(style.getBorderColor()).append(";\n");
                        }
                        if (style.getBorderSize() != null) {
                            css.append("\t-fx-border-width: ").append(style.getBorderSize()).append(";\n");
                        }
                        if (style.getBorderStyle() != null) {
                            css.append("\t-fx-border-style: ").append(style.getBorderStyle()).append(";\n");
                        }
                        // Any one border property also adds a fixed 3px border radius.
                        css.append("\t-fx-border-radius: 3;\n");
                    }
                    css.append("}\n\n");
                }
                break;
        }

        return genStyleClass;
    }

    /**
     * Writes the current styles to {@code generated.css}. If called multiple times, the current styles are appended to
     * the file.
     */
    public static void publishCss() {
        if (css == null) {
            return;
        }

        // The first successful publish creates or truncates the file, so output left from an
        // earlier run is replaced; later publishes append. cssFile is set only when that first
        // write succeeds, so after a failure the next call truncates again.
        if (cssFile == null) {
            try {
                File parentDir = JavaGuiEnvironmentFactory.getFilesDirectory();
                if(!parentDir.exists())
                    parentDir.mkdirs();
                cssFile = Files.write(Paths.get(new File(parentDir, GEN_FILE).toURI()), css.toString().getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (Exception e) {
                LOG.error(CssGenerator.class, "Failed to start writing file: " + GEN_FILE, e);
            }
        } else {
            try {
                Files.write(cssFile, css.toString().getBytes(), StandardOpenOption.APPEND);
            } catch (IOException e) {
                LOG.error(CssGenerator.class, "Failed to append styles to .css file: " + GEN_FILE, e);
            }
        }

        // The buffer is dropped even when the write failed, so those rules are not written by a
        // later call.
        css = null;
    }

    /**
     * Retrieves the file that the generated CSS is written to.
     *
     * @return the generated CSS file
     */
    public static Path getCssFile() {
        // Null until publishCss has written the file at least once.
        return cssFile;
    }

    /**
     * Modifies the name of the skin given as a string so that it can be included inside a CSS name (eg. replacing
     * spaces with dashes).
     *
     * @param skinName the String value of the skin name to process
     * @return the processed String
     */
    private static String processSkinName(String skinName) {
        // Only spaces are replaced; every other character passes through unchanged. A null name
        // throws NullPointerException.
        return skinName.replace(" ", "-");
    }

    /**
     * Retrieves the CSS class for the given sample name. The sample style uses its colours for both the
     * foreground and the background, so it gets a CSS class of its own rather than a generated skin style class.
     *
     * @param sampleName the String value of the sample name to process
     * @return the CSS class corresponding to the given sample name
     */
    public static String getSampleClass(String sampleName) {
        // Processing an already processed name changes nothing, so generateCssString can pass its
        // processed name here.
        sampleName = processSkinName(sampleName);
        return SAMPLE_PREFIX + sampleName;
    }
}
