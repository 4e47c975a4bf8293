/*
 * Reads the layout and paint sections of a MapBox style symbol layer into typed fields, then turns
 * them into a Style that describes how to draw one feature's icon and label at one zoom level. The
 * constructor hands the layer JSON to the inherited parse method, and the overridden parseLayout
 * and parsePaint hooks fill the fields that toStyle later reads. toStyle looks up the icon image
 * in the style's sprite info first and in the GeoPackage symbol content table second. It evaluates
 * size, rotation, font and spacing expressions per feature, and scales text offset and maximum
 * width by the resolved font size. setAlignments turns the text anchor into the vertical and
 * horizontal alignment strings that Style expects.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.layer;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.ExpressionEvaluator;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyle;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.types.ConstantExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.sprite.SpriteInfo;
import net.dorroria.ccps.geopackage.style.mbstyle.types.FormattedText;
import net.dorroria.ccps.geopackage.style.mbstyle.types.FormattedTextContent;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.LocalPath;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each field starts at the value toStyle uses when the JSON leaves the key out, and the parse
 * hooks overwrite most of them. toStyle only reads fields and never assigns them, so one parsed
 * instance can style every feature of its layer.
 */
public class SymbolLayer extends AbstractMapBoxLayer {
    //json attributes
    //layout
    private SymbolPlacement symbolPlacement = SymbolPlacement.center;
    /**
     * Assigned only when symbolPlacement is line. For other placements it stays null, and toStyle
     * then skips both text and marker spacing.
     */
    private VectorStyleExpression symbolSpacing;
    private boolean symbolAvoidEdges = false;
    private SymbolZOrder symbolZOrder = SymbolZOrder.viewporty;
    private boolean iconAllowOverlap = false;
    private boolean iconIgnorePlacement = false;
    private boolean iconOptional = false;
    private IconAlignment iconRotationAlignment = IconAlignment.auto;
    /**
     * While this is null, toStyle never sets an image scale on the Style.
     */
    private VectorStyleExpression iconSize;
    private IconTextFit iconTextFit = IconTextFit.both;
    private VectorStyleExpression iconTextFitPadding;
    /**
     * Evaluated per feature to an image name. An empty or null result means no image is attached.
     */
    private VectorStyleExpression iconImage;
    private VectorStyleExpression iconRotate;
    private double iconPadding = 0;
    private boolean iconKeepUpright = false;
    private VectorStyleExpression iconOffset;
    private Anchor iconAnchor = Anchor.center;
    private IconAlignment iconPitchAlignment = IconAlignment.auto;
    private IconAlignment textPitchAlignment = IconAlignment.auto;
    private IconAlignment textRotationAlignment = IconAlignment.auto;
    /**
     * When null, toStyle sets no label expression, so the Style carries no label text.
     */
    private FormattedText textField = null;
    private VectorStyleExpression textFont;
    private VectorStyleExpression textSize;
    private VectorStyleExpression textMaxWidth;
    /**
     * parseLayout never assigns this, so it keeps 1.2 unless a caller uses the setter, and toStyle
     * does not read it.
     */
    private double textLineHeight = 1.2;
    private double textLetterSpacing = 0;
    private Anchor textJustify = Anchor.center;
    private Anchor textAnchor = Anchor.center;
    /**
     * parseLayout does not fill this list. It copies only the first variable anchor into
     * textAnchor instead.
     */
    private List<Anchor> textVariableAnchor = new ArrayList<>();
    private VectorStyleExpression textMaxAngle;
    private double textRotate = 0;
    private double textPadding = 10;
    /**
     * parseLayout falls back to false when the key is missing, so this initial true holds only
     * until parseLayout runs.
     */
    private boolean textKeepUpright = true;
    /**
     * toStyle compares getValue() with "lowercase" and "uppercase". The initial "none" constant
     * matches neither, so the label case stays unchanged.
     */
    private VectorStyleExpression textTransform = new ConstantExpression(TextTransform.none.name());
    /**
     * Measured in multiples of the font size: toStyle multiplies X and Y by the resolved text
     * size. For example, (0, 1.5) at size 12 gives a vertical shift of 18.
     */
    private Point textOffset = new Point(SRS.IMAGE_PIXELS, 0, 0);
    private boolean textAllowOverlap = false;
    private boolean textIgnorePlacement = false;
    private boolean textOptional = false;
    //paint
    private double iconOpacity = 1;
    private String iconColor = "#000000";    //#RGBA or color name
    /**
     * null means no halo colour. parsePaint passes null through when the paint section has no
     * icon-halo-color key.
     */
    private String iconHaloColor = null;
    private double iconHaloWidth = 0;
    private double iconHaloBlur = 0;
    private Point iconTranslate = new Point(SRS.IMAGE_PIXELS, 0, 0);
    /**
     * Stays map whenever the JSON value does not name a TranslateAnchor constant, because
     * parsePaint swallows the lookup failure.
     */
    private TranslateAnchor iconTranslateAnchor = TranslateAnchor.map;
    private double textOpacity = 1;
    private String textColor = "#000000";
    /**
     * Passed unchanged to Style.setHaloColour by toStyle, so null there means no halo colour is
     * given.
     */
    private String textHaloColor = null;
    private double textHaloWidth = 0;
    private double textHaloBlur = 0;
    private Point textTranslate = new Point(SRS.IMAGE_PIXELS, 0, 0);
    /**
     * Like iconTranslateAnchor, this keeps map when parsePaint cannot match the
     * text-translate-anchor value.
     */
    private TranslateAnchor textTranslateAnchor = TranslateAnchor.map;

    /**
     * All parsing happens during construction, so a constructed layer already holds its layout and
     * paint values. A style error surfaces here as MapBoxStyleException.
     */
    public SymbolLayer (JSONObject layerObj) throws MapBoxStyleException {
        parse(layerObj);
    }

    @Override
    public void parseLayout (JSONObject layout) throws MapBoxStyleException {
        // Enum.valueOf throws IllegalArgumentException for a name that is not a Visibility
        // constant. Catching it leaves whatever visibility the layer had before, instead of
        // aborting the whole layout.
        try {
            setVisibility(Visibility.valueOf(layout.optString("visibility", "visible")));
        } catch (Exception ex) { }
        setSymbolPlacement(SymbolPlacement.getType(layout.optString("symbol-placement", "center")));
        // symbol-spacing is only read for line placement. A missing value becomes an expression
        // built from 250.
        if (SymbolPlacement.line == symbolPlacement) {
            Object spacing = layout.opt("symbol-spacing");
            setSymbolSpacing(MapBoxStyleParser.getExpression((spacing != null) ? spacing : 250));
        }
        setSymbolAvoidEdges(layout.optBoolean("symbol-avoid-edges", false));
        // The JSON value "viewport-y" contains a hyphen that cannot appear in a Java enum constant
        // name, so getType does the mapping rather than valueOf. The field's own default is
        // viewporty.
        setSymbolZOrder(SymbolZOrder.getType(layout.optString("symbol-z-order", "viewport-y")));
        setIconAllowOverlap(layout.optBoolean("icon-allow-overlap", false));
        setIconIgnorePlacement(layout.optBoolean("icon-ignore-placement", false));
        setIconOptional(layout.optBoolean("icon-optional", false));
        // This valueOf call is not wrapped, unlike the visibility lookup. A value that is not an
        // IconAlignment constant name ends parseLayout with an IllegalArgumentException, leaving
        // the fields below unset.
        setIconRotationAlignment(IconAlignment.valueOf(layout.optString("icon-rotation-alignment", "auto")));
        setIconSize(MapBoxStyleParser.getExpression(layout.opt("icon-size")));
        // An unrecognised icon-text-fit value likewise throws IllegalArgumentException out of
        // parseLayout.
        setIconTextFit(IconTextFit.valueOf(layout.optString("icon-text-fit", "both")));
        setIconTextFitPadding(MapBoxStyleParser.getExpression(layout.opt("icon-text-fit-padding")));
        setIconImage(MapBoxStyleParser.getExpression(layout.opt("icon-image")));
        setIconRotate(MapBoxStyleParser.getExpression(layout.opt("icon-rotate")));
        setIconPadding(layout.optDouble("icon-padding", 0));
        setIconKeepUpright(layout.optBoolean("icon-keep-upright", false));
        setIconOffset(MapBoxStyleParser.getExpression(layout.opt("icon-offset")));
        setIconAnchor(Anchor.getType(layout.optString("icon-anchor", "center")));
        setIconPitchAlignment(IconAlignment.valueOf(layout.optString("icon-pitch-alignment", "auto")));
        setTextPitchAlignment(IconAlignment.valueOf(layout.optString("text-pitch-alignment", "auto")));
        setTextRotationAlignment(IconAlignment.valueOf(layout.optString("text-rotation-alignment", "auto")));
        // The text-field value can mix literal text and token references. toStyle later
        // concatenates its parts into a single label expression.
        setTextField(MapBoxStyleParser.getFormattedText(layout.opt("text-field")));
        setTextFont(MapBoxStyleParser.getExpression(layout.opt("text-font")));
        setTextSize(MapBoxStyleParser.getExpression(layout.opt("text-size")));
        setTextMaxWidth(MapBoxStyleParser.getExpression(layout.opt("text-max-width")));
        //text-line-height not used
        setTextLetterSpacing(layout.optDouble("text-letter-spacing", 0));
        setTextJustify(Anchor.getType(layout.optString("text-justify", "center")));
        setTextAnchor(Anchor.getType(layout.optString("text-anchor", "center")));
        // The variable-anchor check runs after text-anchor is read, so the first variable anchor
        // overrides any explicit text-anchor.
        JSONArray variableAnchors = layout.optJSONArray("text-variable-anchor");
        // An empty array passes this null check, but getString(0) then throws a JSONException out
        // of parseLayout.
        if (variableAnchors != null) {
            //only the first variable anchor is used
            setTextAnchor(Anchor.getType(variableAnchors.getString(0)));
        }
        setTextMaxAngle(MapBoxStyleParser.getExpression(layout.opt("text-max-angle")));
        setTextRotate(layout.optDouble("text-rotate", 0));
        setTextPadding(layout.optDouble("text-padding", 10));
        // A missing key resets textKeepUpright to false here, not to the field's initial true.
        setTextKeepUpright(layout.optBoolean("text-keep-upright", false));
        setTextTransform(MapBoxStyleParser.getExpression(layout.opt("text-transform")));
        //For this layer, an array of [x, y], where x is left (-) or right (+),
        //and y is up (-) or down (+) as measured from the text-anchor position.
        setTextOffset(MapBoxStyleParser.getPoint(SRS.IMAGE_PIXELS, layout.optJSONArray("text-offset")));
        // The overlap, ignore-placement and optional flags are stored but never read by toStyle.
        setTextAllowOverlap(layout.optBoolean("text-allow-overlap", false));
        setTextIgnorePlacement(layout.optBoolean("text-ignore-placement", false));
        setTextOptional(layout.optBoolean("text-optional", false));
        // Checking has() first means a missing layout key cannot reset a halo width already set
        // from the paint section. Whichever section is parsed last wins when both supply the key.
        if (layout.has("text-halo-width")) {
            setTextHaloWidth(layout.optDouble("text-halo-width", 0));
        }
    }

    @Override
    public void parsePaint (JSONObject paint) throws MapBoxStyleException {
        // Numeric and string paint values take the same defaults as the field initialisers, so a
        // missing key restores the initial value.
        setIconOpacity(paint.optDouble("icon-opacity", 1));
        setIconColor(paint.optString("icon-color", "#000000"));
        // optString with a null fallback returns null when the key is absent, which clears any
        // earlier halo colour.
        setIconHaloColor(paint.optString("icon-halo-color", null));
        setIconHaloWidth(paint.optDouble("icon-halo-width", 0));
        setIconHaloBlur(paint.optDouble("icon-halo-blur", 0));
        setIconTranslate(MapBoxStyleParser.getPoint(SRS.IMAGE_PIXELS, paint.optJSONArray("icon-translate")));
        // An unknown translate-anchor name makes valueOf throw. The catch keeps the previous
        // anchor, which is map by default.
        try {
            setIconTranslateAnchor(TranslateAnchor.valueOf(paint.optString("icon-translate-anchor", "map")));
        } catch (Exception ex) { }
        setTextOpacity(paint.optDouble("text-opacity", 1));
        setTextColor(paint.optString("text-color", "#000000"));
        setTextHaloColor(paint.optString("text-halo-color", null));
        // Same guard as in parseLayout: a paint section without text-halo-width keeps any width
        // that the layout section supplied.
        if (paint.has("text-halo-width")) {
            setTextHaloWidth(paint.optDouble("text-halo-width", 0));
        }
        setTextHaloBlur(paint.optDouble("text-halo-blur", 0));
        // getPoint builds the translation in image pixels from a JSON [x, y] array.
        setTextTranslate(MapBoxStyleParser.getPoint(SRS.IMAGE_PIXELS, paint.optJSONArray("text-translate")));
        try {
            setTextTranslateAnchor(TranslateAnchor.valueOf(paint.optString("text-translate-anchor", "map")));
        } catch (Exception ex) { }
    }

    public SymbolPlacement getSymbolPlacement () {
        return symbolPlacement;
    }

    public void setSymbolPlacement (SymbolPlacement symbolPlacement) {
        this.symbolPlacement = symbolPlacement;
    }

    public VectorStyleExpression getSymbolSpacing () {
        return symbolSpacing;
    }

    public void setSymbolSpacing (VectorStyleExpression symbolSpacing) {
        this.symbolSpacing = symbolSpacing;
    }

    public boolean isSymbolAvoidEdges () {
        return symbolAvoidEdges;
    }

    public void setSymbolAvoidEdges (boolean symbolAvoidEdges) {
        this.symbolAvoidEdges = symbolAvoidEdges;
    }

    public SymbolZOrder getSymbolZOrder () {
        return symbolZOrder;
    }

    public void setSymbolZOrder (SymbolZOrder symbolZOrder) {
        this.symbolZOrder = symbolZOrder;
    }

    public boolean isIconAllowOverlap () {
        return iconAllowOverlap;
    }

    public void setIconAllowOverlap (boolean iconAllowOverlap) {
        this.iconAllowOverlap = iconAllowOverlap;
    }

    public boolean isIconIgnorePlacement () {
        return iconIgnorePlacement;
    }

    public void setIconIgnorePlacement (boolean iconIgnorePlacement) {
        this.iconIgnorePlacement = iconIgnorePlacement;
    }

    public boolean isIconOptional () {
        return iconOptional;
    }

    public void setIconOptional (boolean iconOptional) {
        this.iconOptional = iconOptional;
    }

    public IconAlignment getIconRotationAlignment () {
        return iconRotationAlignment;
    }

    public void setIconRotationAlignment (IconAlignment iconRotationAlignment) {
        this.iconRotationAlignment = iconRotationAlignment;
    }

    public VectorStyleExpression getIconSize () {
        return iconSize;
    }

    public void setIconSize (VectorStyleExpression iconSize) {
        this.iconSize = iconSize;
    }

    public IconTextFit getIconTextFit () {
        return iconTextFit;
    }

    public void setIconTextFit (IconTextFit iconTextFit) {
        this.iconTextFit = iconTextFit;
    }

    public VectorStyleExpression getIconTextFitPadding () {
        return iconTextFitPadding;
    }

    public void setIconTextFitPadding (VectorStyleExpression iconTextFitPadding) {
        this.iconTextFitPadding = iconTextFitPadding;
    }

    public VectorStyleExpression getIconImage () {
        return iconImage;
    }

    public void setIconImage (VectorStyleExpression iconImage) {
        this.iconImage = iconImage;
    }

    public VectorStyleExpression getIconRotate () {
        return iconRotate;
    }

    public void setIconRotate (VectorStyleExpression iconRotate) {
        this.iconRotate = iconRotate;
    }

    public double getIconPadding () {
        return iconPadding;
    }

    public void setIconPadding (double iconPadding) {
        this.iconPadding = iconPadding;
    }

    public boolean isIconKeepUpright () {
        return iconKeepUpright;
    }

    public void setIconKeepUpright (boolean iconKeepUpright) {
        this.iconKeepUpright = iconKeepUpright;
    }

    public VectorStyleExpression getIconOffset () {
        return iconOffset;
    }

    public void setIconOffset (VectorStyleExpression iconOffset) {
        this.iconOffset = iconOffset;
    }

    public Anchor getIconAnchor () {
        return iconAnchor;
    }

    public void setIconAnchor (Anchor iconAnchor) {
        this.iconAnchor = iconAnchor;
    }

    public IconAlignment getIconPitchAlignment () {
        return iconPitchAlignment;
    }

    public void setIconPitchAlignment (IconAlignment iconPitchAlignment) {
        this.iconPitchAlignment = iconPitchAlignment;
    }

    public IconAlignment getTextPitchAlignment () {
        return textPitchAlignment;
    }

    public void setTextPitchAlignment (IconAlignment textPitchAlignment) {
        this.textPitchAlignment = textPitchAlignment;
    }

    public IconAlignment getTextRotationAlignment () {
        return textRotationAlignment;
    }

    public void setTextRotationAlignment (IconAlignment textRotationAlignment) {
        this.textRotationAlignment = textRotationAlignment;
    }

    public FormattedText getTextField () {
        return textField;
    }

    public void setTextField (FormattedText textField) {
        this.textField = textField;
    }

    public VectorStyleExpression getTextFont () {
        return textFont;
    }

    public void setTextFont (VectorStyleExpression textFont) {
        this.textFont = textFont;
    }

    public VectorStyleExpression getTextSize () {
        return textSize;
    }

    public void setTextSize (VectorStyleExpression textSize) {
        this.textSize = textSize;
    }

    public VectorStyleExpression getTextMaxWidth () {
        return textMaxWidth;
    }

    public void setTextMaxWidth (VectorStyleExpression textMaxWidth) {
        this.textMaxWidth = textMaxWidth;
    }

    public double getTextLineHeight () {
        return textLineHeight;
    }

    public void setTextLineHeight (double textLineHeight) {
        this.textLineHeight = textLineHeight;
    }

    public double getTextLetterSpacing () {
        return textLetterSpacing;
    }

    public void setTextLetterSpacing (double textLetterSpacing) {
        this.textLetterSpacing = textLetterSpacing;
    }

    public Anchor getTextJustify () {
        return textJustify;
    }

    public void setTextJustify (Anchor textJustify) {
        this.textJustify = textJustify;
    }

    public Anchor getTextAnchor () {
        return textAnchor;
    }

    public void setTextAnchor (Anchor textAnchor) {
        this.textAnchor = textAnchor;
    }

    public VectorStyleExpression getTextMaxAngle () {
        return textMaxAngle;
    }

    public void setTextMaxAngle (VectorStyleExpression textMaxAngle) {
        this.textMaxAngle = textMaxAngle;
    }

    public double getTextRotate () {
        return textRotate;
    }

    public void setTextRotate (double textRotate) {
        this.textRotate = textRotate;
    }

    public double getTextPadding () {
        return textPadding;
    }

    public void setTextPadding (double textPadding) {
        this.textPadding = textPadding;
    }

    public boolean isTextKeepUpright () {
        return textKeepUpright;
    }

    public void setTextKeepUpright (boolean textKeepUpright) {
        this.textKeepUpright = textKeepUpright;
    }

    public VectorStyleExpression getTextTransform () {
        return textTransform;
    }

    public void setTextTransform (VectorStyleExpression textTransform) {
        this.textTransform = textTransform;
    }

    public Point getTextOffset () {
        return textOffset;
    }

    public void setTextOffset (Point textOffset) {
        this.textOffset = textOffset;
    }

    public boolean isTextAllowOverlap () {
        return textAllowOverlap;
    }

    public void setTextAllowOverlap (boolean textAllowOverlap) {
        this.textAllowOverlap = textAllowOverlap;
    }

    public boolean isTextIgnorePlacement () {
        return textIgnorePlacement;
    }

    public void setTextIgnorePlacement (boolean textIgnorePlacement) {
        this.textIgnorePlacement = textIgnorePlacement;
    }

    public boolean isTextOptional () {
        return textOptional;
    }

    public void setTextOptional (boolean textOptional) {
        this.textOptional = textOptional;
    }

    public double getIconOpacity () {
        return iconOpacity;
    }

    public void setIconOpacity (double iconOpacity) {
        this.iconOpacity = iconOpacity;
    }

    public String getIconColor () {
        return iconColor;
    }

    public void setIconColor (String iconColor) {
        this.iconColor = iconColor;
    }

    public String getIconHaloColor () {
        return iconHaloColor;
    }

    public void setIconHaloColor (String iconHaloColor) {
        this.iconHaloColor = iconHaloColor;
    }

    public double getIconHaloWidth () {
        return iconHaloWidth;
    }

    public void setIconHaloWidth (double iconHaloWidth) {
        this.iconHaloWidth = iconHaloWidth;
    }

    public double getIconHaloBlur () {
        return iconHaloBlur;
    }

    public void setIconHaloBlur (double iconHaloBlur) {
        this.iconHaloBlur = iconHaloBlur;
    }

    public Point getIconTranslate () {
        return iconTranslate;
    }

    public void setIconTranslate (Point iconTranslate) {
        this.iconTranslate = iconTranslate;
    }

    public TranslateAnchor getIconTranslateAnchor () {
        return iconTranslateAnchor;
    }

    public void setIconTranslateAnchor (TranslateAnchor iconTranslateAnchor) {
        this.iconTranslateAnchor = iconTranslateAnchor;
    }

    public double getTextOpacity () {
        return textOpacity;
    }

    public void setTextOpacity (double textOpacity) {
        this.textOpacity = textOpacity;
    }

    public String getTextColor () {
        return textColor;
    }

    public void setTextColor (String textColor) {
        this.textColor = textColor;
    }

    public String getTextHaloColor () {
        return textHaloColor;
    }

    public void setTextHaloColor (String textHaloColor) {
        this.textHaloColor = textHaloColor;
    }

    public double getTextHaloWidth () {
        return textHaloWidth;
    }

    public void setTextHaloWidth (double textHaloWidth) {
        this.textHaloWidth = textHaloWidth;
    }

    public double getTextHaloBlur () {
        return textHaloBlur;
    }

    public void setTextHaloBlur (double textHaloBlur) {
        this.textHaloBlur = textHaloBlur;
    }

    public Point getTextTranslate () {
        return textTranslate;
    }

    public void setTextTranslate (Point textTranslate) {
        this.textTranslate = textTranslate;
    }

    public TranslateAnchor getTextTranslateAnchor () {
        return textTranslateAnchor;
    }

    public void setTextTranslateAnchor (TranslateAnchor textTranslateAnchor) {
        this.textTranslateAnchor = textTranslateAnchor;
    }

    /**
     * Creates a new Style on each call and fills it from the parsed fields, evaluating expressions
     * against the given zoom level and feature. Values whose source field is null are mostly left
     * unset on the Style.
     */
    @Override
    public Style toStyle (int zoomLevel, GeoPackageFeature feature, VectorStylePackage stylePackage, MapViewport viewport, boolean force) throws MapBoxStyleException {
        Style style = new Style();
        // Sprite lookup needs the MapBoxStyle's sprite info, so other style packages get no icon
        // image, although the remaining properties are still set.
        if (stylePackage instanceof MapBoxStyle) {
            MapBoxStyle mapBoxStyle = (MapBoxStyle) stylePackage;
            if (iconImage != null) {
                Object iconResource = iconImage.evaluate(zoomLevel, feature);
                // An empty evaluated name counts as no image. A name found in the sprite info uses
                // that sprite's local file. Otherwise, if the feature has a GeoPackage, a URI is
                // built that selects the content column from the gpkgext_symbol_content table by
                // that name.
                String image = (iconResource != null && !iconResource.toString().isEmpty()) ? iconResource.toString() : null;
                //sprite images first, otherwise the GeoPackage symbol content table
                if (image != null && mapBoxStyle.getSpriteInfo().containsKey(image))
                    style.setImage(new Image(new LocalPath(((SpriteInfo) mapBoxStyle.getSpriteInfo().get(image)).getSpriteLocation())));
                else if (feature.getGeoPackage() != null && image != null)
                    style.setImage(new Image(new ExternalUrl(GeoPackageImageRetriever.constructURI(feature.getGeoPackage(), "gpkgext_symbol_content", "uri", "format", "content", image))));
            }
        }
        String iconRotationAlign = null;
        // An explicit viewport alignment always wins. Otherwise line and center placements rotate
        // with the map, and any other placement rotates with the viewport. For example, auto with
        // line placement gives "map", and map with a third placement gives "viewport".
        if (IconAlignment.viewport.equals(iconRotationAlignment)) {
            iconRotationAlign = IconAlignment.viewport.toString();
        }
        else if (SymbolPlacement.line.equals(symbolPlacement) || SymbolPlacement.center.equals(symbolPlacement)) {
            iconRotationAlign = IconAlignment.map.toString();
        }
        else {
            iconRotationAlign = IconAlignment.viewport.toString();
        }
        style.setIconRotationAlignment(iconRotationAlign);
        // Icon opacity is copied as parsed. The default is 1 when the paint section omits it.
        style.setImageOpacity(getIconOpacity());

        if (getIconSize() != null) {
            // The 1.0 passed to ExpressionEvaluator is the fallback size used when the expression
            // does not yield a number.
            Double iconSize = ExpressionEvaluator.getDoubleValue(getIconSize(), zoomLevel, feature, 1.0);
            style.setImageScale(iconSize);
        }
        // text-max-width is expressed in ems, with a fallback of 10. It only takes effect below,
        // once it is multiplied by a resolved font size.
        Double textMaxWidthEms = ExpressionEvaluator.getDoubleValue(getTextMaxWidth(), zoomLevel, feature, 10.0);
        if (getTextSize() != null) {
            // The font size reaches Style as a string. For example, 12.0 is stored as "12.0".
            Double fontSize = ExpressionEvaluator.getDoubleValue(getTextSize(), zoomLevel, feature, 10.0);
            style.setFontSize(fontSize + "");
            if (getTextOffset() != null) {
                // intValue truncates toward zero, so an offset of 0.5 at size 15 gives 7 pixels,
                // not 8, and -0.5 gives -7.
                style.setDeltaX(Double.valueOf(getTextOffset().getX() * fontSize).intValue());
                style.setDeltaY(Double.valueOf(getTextOffset().getY() * fontSize).intValue());
            }
            // A maximum width of 10 ems at font size 12 becomes 120 pixels. When textSize is null,
            // no maximum width is set at all.
            style.setMaxTextWidth(Double.valueOf(textMaxWidthEms * fontSize).intValue());
        }

        if (getIconRotate() != null) {
            Double iconRotation = ExpressionEvaluator.getDoubleValue(getIconRotate(), zoomLevel, feature, 0.0);
            // The rotation in degrees is stored as a string, for example 90.0 becomes "90.0". The
            // fallback is 0.0.
            style.setRotation(iconRotation + "");
        }

        if (getTextFont() != null) {
            Object textFont = getTextFont().evaluate(zoomLevel, feature);
            // A font stack such as ["A", "B"] contributes only its first entry, "A". A scalar
            // result is used through toString, and a null result clears the font family.
            if (textFont != null && textFont instanceof List) {
                style.setFontFamily(((List)textFont).get(0).toString());
            }
            else {
                style.setFontFamily(textFont != null ? textFont.toString() : null);
            }
        }

        // Text colour, halo colour and halo width are copied straight from the paint fields. The
        // halo width becomes the Style's halo radius.
        style.setTextColor(getTextColor());
        style.setHaloColour(getTextHaloColor());
        style.setHaloRadius(getTextHaloWidth());

        // text-padding fills the text spacing first. A numeric symbol spacing further down
        // replaces it.
        style.setTextSpacing(getTextPadding());
        // The placement enum's constant name, such as "line" or "center", is passed on as the text
        // placement.
        style.setTextPlacement(getSymbolPlacement().name());

        // Alignment depends only on textAnchor, so it must already be resolved, including any
        // variable-anchor override applied during parsing.
        setAlignments(style);

        // Each formatted part is evaluated for this feature and the parts are appended in order. A
        // part wrapped in braces has them swapped for brackets, so "{name}" becomes "[name]".
        if (getTextField() != null) {
            List<FormattedTextContent> textContent = getTextField().getContent();
            StringBuilder text = new StringBuilder();
            for (FormattedTextContent formattedText : textContent) {
                String textField = formattedText.getText(zoomLevel, feature).toString();
                //{...} token references become [...] label expressions
                if (textField != null && !textField.isEmpty()) {
                    // Only a leading opening brace and a trailing closing brace are swapped.
                    // Braces elsewhere in the part are kept as they are.
                    if (textField.charAt(0) == "{".charAt(0))
                        textField = textField.replaceFirst("\\{", "[");
                    if (textField.endsWith("}"))
                        textField = textField.substring(0, textField.length() - 1) + "]";
                }
                text.append(textField);
            }
            // The uncased label is set first and is then replaced when the transform asks for
            // lower or upper case.
            style.setLabelExpression(text.toString());
            // The case change is applied to the label text here. For example, "Main St" with
            // "uppercase" becomes "MAIN ST". The evaluated transform name is also handed to Style.
            if (getTextTransform() != null && getTextTransform().getValue() != null) {
                if (getTextTransform().getValue().equals("lowercase"))
                    style.setLabelExpression(text.toString().toLowerCase());
                else if (getTextTransform().getValue().equals("uppercase"))
                    style.setLabelExpression(text.toString().toUpperCase());
                // This passes the transform evaluated for this feature, while the case branches
                // above test the expression's static value.
                style.setTextTransform(getTextTransform().evaluate(zoomLevel, feature).toString());
            }
        }

        // Only numeric spacing is applied. It overrides the text spacing taken from text-padding
        // and is also stored, as a string, as the marker spacing.
        if (getSymbolSpacing() != null){
            Object spacing = getSymbolSpacing().evaluate(zoomLevel, feature);
            if (spacing instanceof Number) {
                double symbolSpacing = ((Number) spacing).doubleValue();
                style.setTextSpacing(symbolSpacing);
                style.setMarkerSpacing(spacing.toString());
            }
        }

        // The maximum label angle falls back to 45.0 when the expression is null or not numeric,
        // and is narrowed to float for Style.
        Double textMaxAngle = ExpressionEvaluator.getDoubleValue(getTextMaxAngle(), zoomLevel, feature, 45.0);
        style.setMaxTextAngle(textMaxAngle.floatValue());

        return style;
    }

    /**
     * Alignment names the side of the anchor point the text moves toward, so it is the opposite of
     * the anchor. A bottom anchor puts the text above the point, which gives vertical "Top", and a
     * left anchor gives horizontal "Right".
     */
    private void setAlignments(Style style) {
        switch (getTextAnchor()) {
            case bottom:
                //text moves upward
                style.setVerticalAlignment("Top");
                //text is centered
                style.setHorizontalAlignment("Center");
                break;
            case bottomleft:
                //text moves upward
                style.setVerticalAlignment("Top");
                //text moves to the right as left border is crossed
                style.setHorizontalAlignment("Right");
                break;
            case bottomright:
                //text moves upward
                style.setVerticalAlignment("Top");
                //text moves to the left as right border is crossed
                style.setHorizontalAlignment("Left");
                break;
            case center:
                //text moves up/down as top/bottom border is crossed
                style.setVerticalAlignment("Center");
                //text moves left/right as left/right border is crossed
                style.setHorizontalAlignment("Center");
                break;
            case left:
                //text moves up/down as top/bottom border is crossed
                style.setVerticalAlignment("Center");
                //text moves to the right as left border is crossed
                style.setHorizontalAlignment("Right");
                break;
            case right:
                //text moves up/down as top/bottom border is crossed
                style.setVerticalAlignment("Center");
                //text moves to the left as right border is crossed
                style.setHorizontalAlignment("Left");
                break;
            case top:
                //text moves downward
                style.setVerticalAlignment("Bottom");
                //text is centered
                style.setHorizontalAlignment("Center");
                break;
            case topleft:
                //text moves downward
                style.setVerticalAlignment("Bottom");
                //text moves to the right as left border is crossed
                style.setHorizontalAlignment("Right");
                break;
            case topright:
                //text moves downward
                style.setVerticalAlignment("Bottom");
                //text moves to the left as right border is crossed
                style.setHorizontalAlignment("Left");
                break;
            // Any anchor value without its own case is treated like center and centred on both
            // axes.
            default:
                //text moves up/down as top/bottom border is crossed
                style.setVerticalAlignment("Center");
                //text moves left/right as left/right border is crossed
                style.setHorizontalAlignment("Center");
                break;
        }
    }
}
