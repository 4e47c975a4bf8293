/*
 * Reads the style data stored in a GeoPackage into a StylePackage, writes one style and its images
 * back, and reads the custom fonts held in the database. Every style table name is built from the
 * style package name plus a fixed suffix, and nothing is loaded unless the "_style_rules" table
 * exists. Loading runs in a fixed order: image references first, then the ordered style rows
 * grouped into parents and substyles, then dynamic style expressions, their styles and their
 * images. Writing a style inserts each attached image first, then uses the new row ids in the
 * style insert script, and finally adds a rule row if none exists yet for the style's id.
 */
package net.dorroria.ccps.geopackage.style;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteStatement;
import net.dorroria.ccps.geopackage.DatabaseScript;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.ImageReference;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.CustomFont;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.image.ImageRetriever;
import net.dorroria.ccps.obj.image.ImageRetrieverFactory;
import net.dorroria.ccps.obj.image.ImageRetrieverResponse;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

/**
 * Holds only static methods; the state shared between calls is the insert script and the compiled
 * label pattern, both created once when the class loads.
 */
public class GeoPackageStyleDao {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Run once for each inserted style; the "tableName" substitution and the positional values
     * passed to executeScript must line up with this script's placeholders.
     */
    private static DatabaseScript insertStyleScript = new DatabaseScript("scripts/insert_style.sql");

    /**
     * Matches one bracketed token; group 1 is the non-empty text between the brackets and cannot
     * contain ']'. For example "[name] - [type]" yields "name" and then "type".
     */
    private static final Pattern ATTRIB_PATTERN = Pattern.compile("\\[([^\\]]+)\\]");

    /**
     * Fills the package with images, styles, displayable label attributes and dynamic styles for
     * the given layer. Any SQLException is logged rather than thrown, so the package can be left
     * partly filled; the two cursors are closed in the finally block whichever way the method
     * exits.
     */
    public static void loadGeoPackageStyles(SQLiteDatabase database, StylePackage stylePackage,
            GeoPackage geoPackage, GeoPackageFeatureLayer layer) {
        long startTime = System.currentTimeMillis();
        // This method clears only the displayable attributes; the other calls below add images,
        // styles and expressions to the package as it already stands.
        stylePackage.clearDisplayableAttributes();
        SQLiteCursor styleCursor = null;
        SQLiteCursor imageCursor = null;
        try {
            String featureRuleTableName = stylePackage.getName() + "_style_rules";
            String featureStyleTableName = stylePackage.getName() + "_styles";
            String imageTableName = stylePackage.getName() + "_style_images";

            // Chooses between two layouts: a single text "style" column with a "style_encoding"
            // that GpkgStyleConverter parses, or one column for each style property.
            boolean hasSingleStyleColumn = GeoPackageManager.hasTable(database, featureStyleTableName) &&
                    GeoPackageManager.hasTableColumn(database, featureStyleTableName, "style");

            StringBuilder query = new StringBuilder();

            // If the rules table is missing, none of the tables below are read and the package
            // ends up with only its attributes cleared.
            if (GeoPackageManager.hasTable(database, featureRuleTableName)) {
                // "data is null" gives 1 when the row has no blob and 0 when it does, so
                // hasBlobData is set to true exactly when the value read is 0.
                query.append("SELECT id, path, data is null FROM ").append(imageTableName);
                imageCursor = database.rawQuery(query.toString(), new String[0]);
                int numImages = 0;
                while (imageCursor.moveToNext()) {
                    ImageReference imgRef = new ImageReference();
                    imgRef.setImageID(imageCursor.getInt(0));
                    imgRef.setImagePath(imageCursor.getString(1));
                    imgRef.setHasBlobData((imageCursor.getInt(2) == 0));
                    stylePackage.addAvailableImage(imgRef);
                    numImages++;
                }
                // The count includes every image row, whether it holds a blob or only a path.
                LOG.verbose(GeoPackageManager.class,
                        "Successfully loaded " + numImages + " image(s) from StylePackage " +
                                stylePackage.getName());
                // The same builder is reused for each query, so it must be emptied before the next
                // one is appended.
                query.setLength(0);
                query.append("SELECT style.* FROM ");
                query.append(featureStyleTableName).append(" style");
                // When a staged copy of the styles table exists, its rows are added with UNION ALL
                // so that staged edits are read together with committed rows. Both selects use
                // style.*, so the two tables need the same column layout.
                if (GeoPackageManager.hasTable(database, "staged",
                        featureStyleTableName)) {
                    query.append(" UNION ALL ");
                    query.append("SELECT style.* FROM ");
                    query.append(StagedChangesHelper.getTableName(database, featureStyleTableName, true))
                            .append(" style");
                }
                // The grouping step further down depends on this order: rows of one rule_id come
                // together, with the lowest ordinal_pos first, and that first row becomes the
                // parent style.
                query.append(" order by style.rule_id, style.ordinal_pos, style.id");
                styleCursor = database.rawQuery(query.toString(), new String[0]);

                int numStyles = 0;
                Style parentStyle = null;
                // Read once for the whole load; only the per-column layout converts stored dip
                // values with it.
                float pixelDensity = GraphicsFactory.getDisplayMetrics().density;

                // ruleIdIdx, priorityIdx and lineOffsetIdx start at -1 to mean "not found yet".
                // The other indices start at 0 and are replaced on the first row of the per-column
                // layout.
                int ruleIdIdx = -1, strokeColourIdx = 0, strokeWeightIdx = 0, strokeOpacityIdx = 0,
                        dashPatternIdx = 0, fillColourIdx = 0, fillOpacityIdx = 0, fillPatternIdx = 0,
                        textColourIdx = 0, textOpacityIdx = 0, fontFamilyIdx = 0, fontSizeIdx = 0,
                        imageIdx = 0, imageOpacityIdx = 0, labelExprIdx = 0, deltaXIdx = 0,
                        deltaYIdx = 0, horzAlignIdx = 0, vertAlignIdx = 0, haloColourIdx = 0,
                        haloRadiusIdx = 0, wrapWidthIdx = 0, linePatternIdx = 0, imageScaleIdx = 0,
                        textTransformIdx = 0, textSpacingIdx = 0, textPlacementIdx = 0, strokeJoinIdx = 0,
                        strokeCapIdx = 0, priorityIdx = -1, lineOffsetIdx = -1;

                boolean firstPass = true;

                while (styleCursor.moveToNext()) {
                    // Every row of one cursor has the same columns, so the index is looked up on
                    // the first row and kept for the rest.
                    if (ruleIdIdx < 0) {
                        ruleIdIdx = styleCursor.getColumnIndex("rule_id");
                    }
                    // The priority index is only looked up when the styles table really has that
                    // column; otherwise priorityIdx stays -1 and priority is never set.
                    if (GeoPackageManager.hasTableColumn(database, featureStyleTableName, "priority") &&
                            priorityIdx < 0) {
                        priorityIdx = styleCursor.getColumnIndex("priority");
                    }

                    Style style;
                    if (hasSingleStyleColumn) {
                        // Both column indices are looked up again on every row here, unlike in the
                        // per-column layout.
                        style = GpkgStyleConverter.createStyleFromText(
                                styleCursor.getString(styleCursor.getColumnIndex("style")),
                                styleCursor.getString(styleCursor.getColumnIndex("style_encoding")),
                                layer.getGeometryType(), geoPackage);
                        // The id is the rule id, not the row's own id, so every row of one rule
                        // carries the same id; the grouping below relies on this.
                        style.setId(styleCursor.getLong(ruleIdIdx));

                        if (priorityIdx >= 0) {
                            // A SQL NULL is stored as a null priority and is not read as 0.
                            style.setPriority(styleCursor.isNull(priorityIdx) ? null :
                                    styleCursor.getInt(priorityIdx));
                        }

                        // The reference ids come from the parsed text and are resolved against the
                        // images loaded above; both the Image and its path are set. The line and
                        // fill pattern blocks below do the same.
                        if (style.getImageRefId() != null) {
                            style.setImage(
                                    stylePackage.getImageFromAvailableImage(style.getImageRefId().intValue(),
                                            geoPackage));
                            style.setImagePath(
                                    stylePackage.getPathFromAvailableImage(style.getImageRefId().intValue()));
                        }
                        if (style.getLinePatternRefId() != null) {
                            style.setLinePattern(
                                    stylePackage.getImageFromAvailableImage(style.getLinePatternRefId().intValue(),
                                            geoPackage));
                            style.setLinePatternPath(
                                    stylePackage.getPathFromAvailableImage(style.getLinePatternRefId().intValue()));
                        }
                        if (style.getFillPatternRefId() != null) {
                            style.setFillPattern(
                                    stylePackage.getImageFromAvailableImage(style.getFillPatternRefId().intValue(),
                                            geoPackage));
                            style.setFillPatternPath(
                                    stylePackage.getPathFromAvailableImage(style.getFillPatternRefId().intValue()));
                        }
                    } else {
                        // style table with one column per style property
                        geoPackage.setStyleVersion(1);
                        // Indices are resolved on the first row only, because every row shares the
                        // cursor's layout.
                        if (firstPass) {
                            firstPass = false;
                            strokeColourIdx = styleCursor.getColumnIndex("stroke_colour");
                            strokeWeightIdx = styleCursor.getColumnIndex("stroke_weight");
                            strokeOpacityIdx = styleCursor.getColumnIndex("stroke_opacity");
                            dashPatternIdx = styleCursor.getColumnIndex("dash_pattern");
                            fillColourIdx = styleCursor.getColumnIndex("fill_colour");
                            fillOpacityIdx = styleCursor.getColumnIndex("fill_opacity");
                            fillPatternIdx = styleCursor.getColumnIndex("fill_pattern");
                            textColourIdx = styleCursor.getColumnIndex("text_colour");
                            textOpacityIdx = styleCursor.getColumnIndex("text_opacity");
                            fontFamilyIdx = styleCursor.getColumnIndex("font_family");
                            fontSizeIdx = styleCursor.getColumnIndex("font_size");
                            imageIdx = styleCursor.getColumnIndex("image");
                            imageOpacityIdx = styleCursor.getColumnIndex("image_opacity");
                            labelExprIdx = styleCursor.getColumnIndex("label_expr");
                            deltaXIdx = styleCursor.getColumnIndex("delta_x");
                            deltaYIdx = styleCursor.getColumnIndex("delta_y");
                            horzAlignIdx = styleCursor.getColumnIndex("horiz_align");
                            vertAlignIdx = styleCursor.getColumnIndex("vert_align");
                            haloColourIdx = styleCursor.getColumnIndex("halo_colour");
                            haloRadiusIdx = styleCursor.getColumnIndex("halo_radius");
                            wrapWidthIdx = styleCursor.getColumnIndex("wrap_width");
                            linePatternIdx = styleCursor.getColumnIndex("line_pattern");
                            imageScaleIdx = styleCursor.getColumnIndex("image_scale");
                            textTransformIdx = styleCursor.getColumnIndex("text_transform");
                            textSpacingIdx = styleCursor.getColumnIndex("text_spacing");
                            textPlacementIdx = styleCursor.getColumnIndex("text_placement");
                            strokeJoinIdx = styleCursor.getColumnIndex("stroke_join");
                            strokeCapIdx = styleCursor.getColumnIndex("stroke_cap");

                            // line_offset is optional; when it is absent lineOffsetIdx stays -1
                            // and the offset is not set.
                            if (GeoPackageManager.hasTableColumn(database, featureStyleTableName, "line_offset")) {
                                lineOffsetIdx = styleCursor.getColumnIndex("line_offset");
                            }
                        }

                        style = new Style();
                        style.setId(styleCursor.getLong(ruleIdIdx));
                        style.setStrokeColor(styleCursor.getString(strokeColourIdx));
                        // Converted without rounding; for example a weight of 2 at density 1.5
                        // becomes 3.0.
                        style.setStrokeWeight(styleCursor.isNull(strokeWeightIdx) ? null : dipsToPixelsD(pixelDensity,
                                styleCursor.getDouble(strokeWeightIdx)));
                        style.setStrokeOpacity(styleCursor.isNull(strokeOpacityIdx) ? null :
                                styleCursor.getDouble(strokeOpacityIdx));
                        style.setDashPattern(styleCursor.getString(dashPatternIdx));
                        style.setFillColor(styleCursor.getString(fillColourIdx));
                        style.setFillOpacity(styleCursor.isNull(fillOpacityIdx) ? null :
                                styleCursor.getDouble(fillOpacityIdx));
                        // Images in this layout are looked up by integer id from the images loaded
                        // above; unlike the single-column branch, no image path is set.
                        style.setFillPattern(
                                stylePackage.getImageFromAvailableImage(styleCursor.getInt(fillPatternIdx), geoPackage));
                        style.setTextColor(styleCursor.getString(textColourIdx));
                        style.setTextOpacity(styleCursor.isNull(textOpacityIdx) ? null :
                                styleCursor.getDouble(textOpacityIdx));
                        style.setFontFamily(styleCursor.isNull(fontFamilyIdx) ? null :
                                styleCursor.getString(fontFamilyIdx));
                        style.setFontSize(styleCursor.isNull(fontSizeIdx) ? null :
                                "" + styleCursor.getInt(fontSizeIdx));
                        style.setImage(
                                stylePackage.getImageFromAvailableImage(styleCursor.getInt(imageIdx), geoPackage));
                        style.setImageOpacity(styleCursor.isNull(imageOpacityIdx) ? null :
                                styleCursor.getDouble(imageOpacityIdx));
                        style.setLabelExpression(styleCursor.getString(labelExprIdx));
                        // The offsets are rounded to whole pixels; for example 3 dips at density
                        // 1.5 gives 4.5, plus 0.5 is 5.0, so the result is 5.
                        style.setDeltaX(dipsToPixels(pixelDensity, styleCursor.getDouble(deltaXIdx)));
                        style.setDeltaY(dipsToPixels(pixelDensity, styleCursor.getDouble(deltaYIdx)));
                        // Lowercase names are mapped to capitalised values; any other value,
                        // including null, becomes null.
                        style.setHorizontalAlignment(translateAlignment(styleCursor.getString(horzAlignIdx)));
                        style.setVerticalAlignment(translateAlignment(styleCursor.getString(vertAlignIdx)));
                        style.setHaloColour(styleCursor.getString(haloColourIdx));
                        // The stored radius is increased by 2 before use; for example a stored 1.5
                        // becomes 3.5.
                        style.setHaloRadius(styleCursor.isNull(haloRadiusIdx) ? null :
                                (styleCursor.getDouble(haloRadiusIdx) + 2D));
                        style.setWrapWidth(styleCursor.isNull(wrapWidthIdx) ? null :
                                styleCursor.getDouble(wrapWidthIdx));
                        style.setLinePattern(
                                stylePackage.getImageFromAvailableImage(styleCursor.getInt(linePatternIdx), geoPackage));
                        style.setImageScale(styleCursor.isNull(imageScaleIdx) ? null :
                                styleCursor.getDouble(imageScaleIdx));
                        style.setTextTransform(styleCursor.getString(textTransformIdx));
                        style.setTextSpacing(styleCursor.isNull(textSpacingIdx) ? null :
                                styleCursor.getDouble(textSpacingIdx));
                        style.setTextPlacement(styleCursor.getString(textPlacementIdx));
                        style.setStrokeJoin(styleCursor.getString(strokeJoinIdx));
                        style.setStrokeCap(styleCursor.getString(strokeCapIdx));
                        // Set for every style that has a fill colour, and cleared for every style
                        // without one.
                        style.setRenderStrokeInside(style.getFillColor() != null);

                        if (priorityIdx >= 0) {
                            style.setPriority(styleCursor.isNull(priorityIdx) ? null :
                                    styleCursor.getInt(priorityIdx));
                        }

                        if (lineOffsetIdx >= 0) {
                            style.setLinePatternOffset(
                                    styleCursor.isNull(lineOffsetIdx) ? null : styleCursor.getInt(lineOffsetIdx));
                        }
                    }

                    // Applies to both layouts. Each bracketed name in the label is registered in
                    // upper case using the default locale, so "[name]" registers "NAME".
                    if (style.getLabelExpression() != null) {
                        Matcher m = ATTRIB_PATTERN.matcher(style.getLabelExpression());
                        while (m.find()) {
                            stylePackage
                                    .addDisplayableAttribute(m.group(1).toUpperCase(Locale.getDefault()));
                        }
                    }

                    // A row whose id matches the current parent becomes a substyle of it; any
                    // other id starts a new top-level style. For example rows with rule ids 4, 4
                    // and 7 give a style for 4 holding one substyle, then a separate style for 7.
                    if (parentStyle != null && parentStyle.getId().equals(style.getId())) {
                        parentStyle.addSubStyle(style);
                    } else {
                        stylePackage.addAvailableStyle(style);
                        parentStyle = style;
                    }

                    // The count includes substyles as well as top-level styles.
                    numStyles++;
                }

                long totalTime = System.currentTimeMillis() - startTime;

                LOG.verbose(GeoPackageManager.class,
                        "Successfully loaded " + numStyles + " style(s) from StylePackage " +
                                stylePackage.getName());
                LOG.verbose(GeoPackageManager.class, "  Total time: " + totalTime + " ms");

                // load dynamic styles

                String dynamicStyleExpressionsTable = stylePackage.getName() +
                        "_dynamic_style_expressions";
                String dynamicStylesTable = stylePackage.getName() + "_dynamic_styles";
                String dynamicStyleImagesTable = stylePackage.getName() +
                        "_dynamic_style_images";

                // Dynamic styles are read only when the expressions table exists. The earlier
                // cursor must be closed first, because the variable is reused and the finally
                // block closes only the last cursor it holds.
                if (GeoPackageManager.hasTable(database, dynamicStyleExpressionsTable)) {
                    if (styleCursor != null) {
                        styleCursor.close();
                    }

                    query.setLength(0);
                    query.append("select id, match_expr, precedence from ")
                            .append(dynamicStyleExpressionsTable)
                            .append(" order by case when precedence is null then 999999 else precedence end");
                    styleCursor = database.rawQuery(query.toString(), new String[0]);

                    Map<Integer, DynamicStyleExpression> expressionMap = new HashMap<>();

                    while (styleCursor.moveToNext()) {
                        DynamicStyleExpression expression = new DynamicStyleExpression();
                        expression.setId(styleCursor.getInt(0));
                        expression.setMatchExpr(styleCursor.getString(1));
                        expression.setPrecedence(styleCursor.getInt(2));
                        stylePackage.addDynamicStyleExpression(expression);

                        // Kept by id so that each dynamic style row can find its expression in the
                        // next loop.
                        expressionMap.put(expression.getId(), expression);
                    }

                    styleCursor.close();

                    // The select list is built from these two flags, so the optional columns
                    // appear after the six fixed ones only when they exist.
                    boolean hasStylePriority =
                            GeoPackageManager.hasTableColumn(database, dynamicStylesTable, "priority");
                    boolean hasOrdinalPos =
                            GeoPackageManager.hasTableColumn(database, dynamicStylesTable, "ordinal_pos");

                    query.setLength(0);
                    query
                            .append("select id, expression_id, min_scale_denominator, ")
                            .append("max_scale_denominator, style, style_encoding")
                            .append(hasStylePriority ? ", priority" : "")
                            .append(hasOrdinalPos ? ", ordinal_pos" : "")
                            .append(" from ").append(dynamicStylesTable);
                    styleCursor = database.rawQuery(query.toString(), new String[0]);

                    Map<Long, List<DynamicStyle>> imgMap = new HashMap<>();
                    Map<Long, List<DynamicStyle>> linePatternMap = new HashMap<>();
                    Map<Long, List<DynamicStyle>> fillPatternMap = new HashMap<>();

                    // ordinalPos keeps its value from one row to the next. A row with no ordinal
                    // value reuses the previous row's value, and without the column every style
                    // stays at 1 and becomes a top-level style of its expression.
                    int ordinalPos = 1;
                    DynamicStyle dynamicParentStyle = null;

                    while (styleCursor.moveToNext()) {
                        int expressionId = styleCursor.getInt(1);
                        DynamicStyleExpression expression = expressionMap.get(expressionId);
                        // A style whose expression id matches no loaded expression is skipped
                        // entirely.
                        if (expression == null) {
                            continue;
                        }

                        DynamicStyle dynamicStyle = new DynamicStyle();
                        dynamicStyle.setExpressionId(expressionId);
                        dynamicStyle.setMinScaleDenom(styleCursor.getDouble(2));
                        dynamicStyle.setMaxScaleDenom(styleCursor.getDouble(3));

                        String styleText = styleCursor.getString(4);
                        String styleEncoding = styleCursor.getString(5);
                        dynamicStyle.setStyleString(styleText);
                        dynamicStyle.setStyleEncoding(styleEncoding);
                        Style style = GpkgStyleConverter.createStyleFromText(styleText, styleEncoding,
                                layer.getGeometryType(), geoPackage);
                        // When the text cannot be turned into a Style, the dynamic style is not
                        // attached to anything and is dropped.
                        if (style != null) {
                            if (hasStylePriority && !styleCursor.isNull(6)) {
                                style.setPriority(styleCursor.getInt(6));
                            }

                            if (hasOrdinalPos && !styleCursor.isNull(7)) {
                                ordinalPos = styleCursor.getInt(7);
                            }

                            dynamicStyle.setStyle(style);

                            // Position 1 attaches the style to its expression and makes it the
                            // current parent. Any other position becomes a substyle of the most
                            // recent parent, and is dropped if no parent has been seen yet. This
                            // query has no ORDER BY, so the parent is whichever row came before in
                            // the order SQLite returns.
                            if (ordinalPos == 1) {
                                expression.addDynamicStyle(dynamicStyle);
                                dynamicParentStyle = dynamicStyle;
                            } else if (dynamicParentStyle != null) {
                                dynamicParentStyle.addSubStyle(dynamicStyle);
                            }

                            // Each map groups dynamic styles by referenced image id, so that one
                            // image row can be applied to all the styles that use it.
                            Long imgRefId = style.getImageRefId();
                            if (imgRefId != null) {
                                List<DynamicStyle> styleList = imgMap.get(imgRefId);
                                if (styleList == null) {
                                    styleList = new ArrayList<>();
                                    imgMap.put(imgRefId, styleList);
                                }
                                styleList.add(dynamicStyle);
                            }

                            Long linePatternRefId = style.getLinePatternRefId();
                            if (linePatternRefId != null) {
                                List<DynamicStyle> styleList = linePatternMap.get(linePatternRefId);
                                if (styleList == null) {
                                    styleList = new ArrayList<>();
                                    linePatternMap.put(linePatternRefId, styleList);
                                }
                                styleList.add(dynamicStyle);
                            }

                            Long fillPatternRefId = style.getFillPatternRefId();
                            if (fillPatternRefId != null) {
                                List<DynamicStyle> styleList = fillPatternMap.get(fillPatternRefId);
                                if (styleList == null) {
                                    styleList = new ArrayList<>();
                                    fillPatternMap.put(fillPatternRefId, styleList);
                                }
                                styleList.add(dynamicStyle);
                            }
                        }
                    }

                    styleCursor.close();

                    query.setLength(0);
                    query.append("select id, path, data is null from ").append(dynamicStyleImagesTable);
                    styleCursor = database.rawQuery(query.toString(), new String[0]);

                    while (styleCursor.moveToNext()) {
                        long id = styleCursor.getLong(0);

                        // Removing the entries means that, after this loop, the maps hold only ids
                        // that have no image row.
                        List<DynamicStyle> imgStyles = imgMap.remove(id);
                        List<DynamicStyle> linePatternStyles = linePatternMap.remove(id);
                        List<DynamicStyle> fillPatternStyles = fillPatternMap.remove(id);
                        // Image rows that no dynamic style references are skipped.
                        if (imgStyles == null && linePatternStyles == null && fillPatternStyles == null) {
                            continue;
                        }

                        Image img;
                        String imagePath = styleCursor.getString(1);
                        int dataIsNull = styleCursor.getInt(2);
                        // When a blob is stored, the Image points to a URI built for this table
                        // row and its data column; otherwise the stored path is used as the URL.
                        if (dataIsNull == 0) {
                            img = new Image(new ExternalUrl(GeoPackageImageRetriever.constructURI(geoPackage,
                                    dynamicStyleImagesTable, "id", "path", "data", Long.toString(id))));
                        } else {
                            img = new Image(new ExternalUrl(imagePath, false));
                        }

                        if (imgStyles != null) {
                            for (DynamicStyle dynamicStyle : imgStyles) {
                                if (dynamicStyle.getStyle() == null) {
                                    dynamicStyle.setStyle(new Style());
                                }
                                dynamicStyle.getStyle().setImage(img);
                                dynamicStyle.getStyle().setImagePath(imagePath);
                            }
                        }

                        if (linePatternStyles != null) {
                            for (DynamicStyle dynamicStyle : linePatternStyles) {
                                if (dynamicStyle.getStyle() == null) {
                                    dynamicStyle.setStyle(new Style());
                                }
                                dynamicStyle.getStyle().setLinePattern(img);
                                dynamicStyle.getStyle().setLinePatternPath(imagePath);
                            }
                        }

                        if (fillPatternStyles != null) {
                            for (DynamicStyle dynamicStyle : fillPatternStyles) {
                                if (dynamicStyle.getStyle() == null) {
                                    dynamicStyle.setStyle(new Style());
                                }
                                dynamicStyle.getStyle().setFillPattern(img);
                                dynamicStyle.getStyle().setFillPatternPath(imagePath);
                            }
                        }
                    }

                    // For a referenced id with no image row, the image fields are cleared and the
                    // style text is rebuilt from the Style, so the stored string no longer
                    // mentions that id. The line and fill pattern blocks below do the same for
                    // their fields.
                    if (!imgMap.isEmpty()) {
                        for (List<DynamicStyle> dynamicStyleList : imgMap.values()) {
                            if (dynamicStyleList != null && !dynamicStyleList.isEmpty()) {
                                for (DynamicStyle dynamicStyle: dynamicStyleList) {
                                    dynamicStyle.getStyle().setImage(null);
                                    dynamicStyle.getStyle().setImageRefId(null);
                                    dynamicStyle.getStyle().setImagePath(null);
                                    dynamicStyle.setStyleString(
                                            GpkgStyleConverter.createTextFromStyle(dynamicStyle.getStyle(),
                                                    dynamicStyle.getStyleEncoding(), layer.getGeometryType()));
                                    dynamicStyle.setStyleEncoding(dynamicStyle.getStyleEncoding());
                                }
                            }
                        }
                    }

                    if (!linePatternMap.isEmpty()) {
                        for (List<DynamicStyle> dynamicStyleList : linePatternMap.values()) {
                            if (dynamicStyleList != null && !dynamicStyleList.isEmpty()) {
                                for (DynamicStyle dynamicStyle: dynamicStyleList) {
                                    dynamicStyle.getStyle().setLinePattern(null);
                                    dynamicStyle.getStyle().setLinePatternRefId(null);
                                    dynamicStyle.getStyle().setLinePatternPath(null);
                                    dynamicStyle.setStyleString(
                                            GpkgStyleConverter.createTextFromStyle(dynamicStyle.getStyle(),
                                                    dynamicStyle.getStyleEncoding(), layer.getGeometryType()));
                                    dynamicStyle.setStyleEncoding(dynamicStyle.getStyleEncoding());
                                }
                            }
                        }
                    }

                    if (!fillPatternMap.isEmpty()) {
                        for (List<DynamicStyle> dynamicStyleList : fillPatternMap.values()) {
                            if (dynamicStyleList != null && !dynamicStyleList.isEmpty()) {
                                for (DynamicStyle dynamicStyle: dynamicStyleList) {
                                    dynamicStyle.getStyle().setFillPattern(null);
                                    dynamicStyle.getStyle().setFillPatternRefId(null);
                                    dynamicStyle.getStyle().setFillPatternPath(null);
                                    dynamicStyle.setStyleString(
                                            GpkgStyleConverter.createTextFromStyle(dynamicStyle.getStyle(),
                                                    dynamicStyle.getStyleEncoding(), layer.getGeometryType()));
                                    dynamicStyle.setStyleEncoding(dynamicStyle.getStyleEncoding());
                                }
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Logged and not rethrown; anything added to the package before the failure stays
            // there.
            LOG.error(GeoPackageManager.class, "Unable to load features from GeoPackage", e);
        } finally {
            if (imageCursor != null) {
                imageCursor.close();
            }
            if (styleCursor != null) {
                styleCursor.close();
            }
        }
    }

    /**
     * Images are inserted first so their new row ids can go into the style row. A failure in the
     * style script is logged and not thrown, but the rule insert still runs afterwards and its
     * SQLException reaches the caller.
     */
    public static void insertGeoPackageStyle(SQLiteDatabase database, String styleTablePrefix,
            Style style, long ordinalPos) throws SQLException {
        Map<String, String> subs = new HashMap<>();
        // The prefix is substituted into the script as its table name.
        subs.put("tableName", styleTablePrefix);

        try {
            // Each id stays null when the style has no image of that kind, and is passed to the
            // script as null.
            Integer linePattern = null, fillPattern = null, image = null;
            if (style.getLinePattern() != null) {
                linePattern = insertImage(database, styleTablePrefix, style.getLinePattern());
            }
            if (style.getFillPattern() != null) {
                fillPattern = insertImage(database, styleTablePrefix, style.getFillPattern());
            }
            if (style.getImage() != null) {
                image = insertImage(database, styleTablePrefix, style.getImage());
            }

            // Arguments are positional, so their order must match the placeholders in
            // insert_style.sql exactly.
            insertStyleScript.executeScript(database, subs,
                    ordinalPos,
                    style.getId(),
                    style.getStrokeColor(),
                    style.getStrokeWeight(),
                    style.getStrokeOpacity(),
                    style.getStrokeJoin(),
                    style.getStrokeCap(),
                    style.getDashPatternString(),
                    linePattern,
                    style.getFillColor(),
                    style.getFillOpacity(),
                    fillPattern,
                    style.getTextColor(),
                    style.getTextOpacity(),
                    style.getFontFamily(),
                    style.getFontSize(),
                    style.getLabelExpression(),
                    image,
                    style.getImageOpacity(),
                    style.getImageScale(),
                    style.getDeltaX(),
                    style.getDeltaY(),
                    style.getHorizontalAlignment(),
                    style.getVerticalAlignment(),
                    style.getHaloColour(),
                    style.getHaloRadius(),
                    style.getWrapWidth(),
                    style.getTextTransform(),
                    style.getTextPlacement(),
                    style.getTextSpacing(),
                    style.getId()
            );
        } catch (SQLException e) {
            LOG.error(GeoPackageStyleDao.class, "Error inserting style", e);
        }

        // Adds one rule row for the style's id, with ordinal 1, a scale range from 0 to
        // Double.MAX_VALUE, and 0 for is_else and rule_type. The "not exists" guard means that
        // several styles sharing one id produce only one rule row. The id is a number concatenated
        // into the SQL text.
        database.execSQL("insert into " + styleTablePrefix +
                "_style_rules (" +
                "\tid, ordinal_pos, min_scale_denom, max_scale_denom, is_else, rule_type" +
                ") select " + style.getId() + ", 1, 0, " + Double.MAX_VALUE + ", 0, 0" +
                "  where not exists (select 1 from " +
                styleTablePrefix + "_style_rules where id = " + style.getId() + ")");
    }

    /**
     * Inserts one row into the prefix's "_style_images" table and returns its new row id. The path
     * is the image's external URL, if it has one. The data is PNG bytes when a bitmap can be
     * obtained, and NULL otherwise.
     */
    private static Integer insertImage(SQLiteDatabase database, String styleTablePrefix, Image img)
            throws SQLException {
        String path = null;
        Bitmap bmp = null;
        byte[] data = null;

        String externalUrl = img.getExternalUrl();
        if (externalUrl == null) {
            // With no external URL the image's own bitmap is stored and the path stays null.
            bmp = img.getBitmap(null, true);
        } else {
            path = externalUrl;
            ImageRetriever retriever;
            if (!externalUrl.matches("http(s?)://.*") &&
                    ((retriever = ImageRetrieverFactory.getImageRetriever(externalUrl)) != null)) {
                try {
                    ImageRetrieverResponse response = retriever.retrieve(externalUrl);
                    if (response != null) {
                        bmp = response.getBitmap();
                    }
                } catch (Exception e) {
                    // A failed retrieval is logged, and the row is still inserted with its path
                    // and NULL data.
                    LOG.error(GeoPackageStyleDao.class,
                            "Failed to retrieve image: " + externalUrl, e);
                }
            }
        }

        if (bmp != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The bitmap is stored as PNG whatever its source format.
            bmp.compress(Bitmap.Format.PNG, 100, out);
            data = out.toByteArray();
        }

        SQLiteStatement stmt = null;
        SQLiteCursor lastIdCursor = null;
        try {
            stmt = database.compileStatement("insert into " + styleTablePrefix +
                    "_style_images (path, data) values (?, ?)");
            stmt.bindString(1, path);
            if (data == null) {
                stmt.bindNull(2);
            } else {
                stmt.bindBlob(2, data);
            }
            stmt.executeInsert();

            // last_insert_rowid() is per connection, so this must run on the same database before
            // any other insert, or it would return a different row.
            lastIdCursor = database.rawQuery("select last_insert_rowid()", new String[0]);
            lastIdCursor.moveToNext();
            // The row id is read as an int.
            return lastIdCursor.getInt(0);
        } finally {
            if (lastIdCursor != null) {
                lastIdCursor.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Rounds by adding 0.5 and then truncating. For example 3 dips at density 1.5 becomes 5, while
     * -3 dips at density 1 gives -2.5, which truncates to -2.
     */
    private static int dipsToPixels(float density, double dips) {
        return (int) (dips * density + 0.5f);
    }

    /**
     * Keeps the fraction; for example 1.5 dips at density 2 becomes 3.0.
     */
    private static double dipsToPixelsD(float density, double dips) {
        return dips * density;
    }

    /**
     * Matching is case-sensitive, so "Middle" or an unknown value returns null; a null input also
     * returns null, because equals is called on the literal.
     */
    private static String translateAlignment(String in) {
        if ("middle".equals(in)) {
            return "Center";
        }
        if ("left".equals(in)) {
            return "Left";
        }
        if ("right".equals(in)) {
            return "Right";
        }
        if ("top".equals(in)) {
            return "Top";
        }
        if ("bottom".equals(in)) {
            return "Bottom";
        }
        return null;
    }

    /**
     * Returns an empty list when the fonts table is absent. On a read error it logs the error and
     * returns whatever fonts were read before the failure.
     */
    public static List<CustomFont> loadGeoPackageFonts(SQLiteDatabase gpDatabase) {
        SQLiteCursor cursor = null;
        List<CustomFont> fonts = new ArrayList<>();

        try {
            if (GeoPackageManager.hasTable(gpDatabase, "gpkgext_custom_fonts")) {
                cursor =
                        gpDatabase.rawQuery(
                                "select identifier, font, min_size, max_size, supports_bold, supports_italic from gpkgext_custom_fonts",
                                null);

                while (cursor.moveToNext()) {
                    String identifier = cursor.getString(0);
                    byte[] font = cursor.getBlob(1);
                    CustomFont customFont = new CustomFont(identifier, font);
                    // A NULL size bound is kept as null rather than 0.
                    customFont.setMinSize(cursor.isNull(2) ? null : cursor.getDouble(2));
                    customFont.setMaxSize(cursor.isNull(3) ? null : cursor.getDouble(3));
                    // A NULL flag counts as supported; otherwise only the value 1 means true, so a
                    // stored 2 gives false.
                    customFont.setSupportsBold(cursor.isNull(4) ? true : (cursor.getInt(4) == 1));
                    customFont.setSupportsItalic(cursor.isNull(5) ? true : (cursor.getInt(5) == 1));
                    fonts.add(customFont);
                }
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageStyleDao.class, "Unable to read custom fonts from the geopackage : " + gpDatabase
                    .getPath(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fonts;
    }
}
