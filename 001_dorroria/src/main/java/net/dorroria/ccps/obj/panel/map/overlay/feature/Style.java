/*
 * Holds the drawing settings for one map feature style: stroke, fill, text, icon image, marker and
 * halo values, plus optional nested sub-styles. Most settings are nullable fields, and merge
 * treats null as "not set" when it lays one style over another; the copy constructor is built on
 * merge. Many string settings may be a bracketed attribute reference such as "[name]". The setters
 * for those settings record the bare name in a shared set that isDynamicStyleField searches
 * through this style and its sub-styles. The getters that take a Feature pass the stored string
 * through FeatureRenderer.evaluateExpression for GeoPackage features and fall back to the stored
 * string when the result is blank.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.ColorMap;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.overlay.feature.shape.FeatureShape;

public class Style {

   /**
    * getVAlign and getHAlign match these names without regard to case. Center and Middle both give
    * the centered alignment on either axis, so "middle" works for horizontal text as well as
    * vertical.
    */
   public static final String ALIGN_LEFT = "Left";
   public static final String ALIGN_CENTER = "Center";
   public static final String ALIGN_MIDDLE = "Middle";
   public static final String ALIGN_RIGHT = "Right";
   public static final String ALIGN_TOP = "Top";
   public static final String ALIGN_BOTTOM = "Bottom";

   /**
    * Font family names a style may hold. getFontFamily returns whatever string was stored, so a
    * value outside this list passes through unchanged.
    */
   public static final String FONT_DEFAULT = "Default";
   public static final String FONT_MONOSPACE = "Monospace";
   public static final String FONT_SANS_SERIF = "Sans Serif";
   public static final String FONT_SERIF = "Serif";

   /**
    * Text transform names. setTextTransform stores its argument without checking it against these
    * and without recording an attribute reference.
    */
   public static final String TRANSFORM_UPPER = "upper";
   public static final String TRANSFORM_LOWER = "lower";

   public static final String PLACEMENT_POINT = "point";
   public static final String PLACEMENT_LINE = "line";
   public static final String PLACEMENT_INTERIOR = "interior";
   
   /**
    * Stroke join names. JOIN_ROUND and CAP_ROUND hold the same text, so only the field a value is
    * stored in tells a join from a cap.
    */
   public static final String JOIN_MITER = "miter";
   public static final String JOIN_ROUND = "round";
   public static final String JOIN_BEVEL = "bevel";

   public static final String CAP_ROUND = "round";
   public static final String CAP_BUTT = "butt";
   public static final String CAP_SQUARE = "square";
   
   /**
    * Icon rotation alignment names. setIconRotationAlignment stores any string, and merge copies
    * it when the other style has one.
    */
   public static final String ICON_ALIGN_VIEWPORT = "viewport";
   public static final String ICON_ALIGN_MAP = "map";
   
   private Long id;
   /**
    * The loaded icon. equals compares it only when imagePath is unset or differs, and hashCode
    * leaves it out.
    */
   private Image image;
   private Long imageRefId;
   private String imagePath;
   private Double imageScale;
   private Double imageOpacity;
   private Float circleRadius;             // circle style
   private String strokeColor;             // outline style
   private Double strokeOpacity;           // outline style
   private Double strokeWeight;            // outline style
   /**
    * Both dash setters keep this either null or at least two entries long. merge copies another
    * style's array reference, which was built under the same rule.
    */
   private float[] dashPattern;            // outline style
   /**
    * Derived from markerSpacing by setMarkerSpacing. Unlike dashPattern, it can hold a single
    * entry.
    */
   private float[] markerPattern;
   /**
    * Defaults to false. merge ORs it with the other style's flag, so once true it stays true
    * through any number of merges.
    */
   private boolean renderStrokeInside = false;
   private Long linePatternRefId;
   private Image linePattern;
   private String linePatternPath;
   private Integer linePatternOffset;
   private String strokeJoin;
   private String strokeCap;
   private String fillColor;
   private Double fillOpacity;
   private Long fillPatternRefId;
   private Image fillPattern;
   private String fillPatternPath;
   private String textColor;
   private Double textOpacity;
   private Integer deltaX;
   private Integer deltaY;
   private String verticalAlignment;
   private String horizontalAlignment;
   private String fontFamily;
   private String fontSize;
   private String textBold;
   private String textItalic;
   private String textUnderline;
   /**
    * Boxed so that null can mean "unset". merge then keeps this style's value instead of
    * overwriting it with false.
    */
   private Boolean allowOverlap;
   private String markerSpacing;
   private Double maxError;
   private String markerPlacement;
   private Double markerOpacity;
   private String markerFill;
   private String markerStroke;
   private Double markerStrokeWidth;
   private Double markerStrokeOpacity;
   private Double markerWidth;
   private Double markerHeight;
   private Boolean ignorePlacement;
   private String haloColour;
   private Double haloRadius;
   private Double wrapWidth;
   private String textTransform;
   private String textPlacement;
   private Double textSpacing;
   private Integer maxTextWidth;
   private Float maxTextAngle;
   private Integer imageSize;
   
   /**
    * The label text or a bracketed attribute reference. setLabelExpression records the reference,
    * but no per-feature getter evaluates it here.
    */
   private String labelExpression;
   private String rotation;
   private String iconRotationAlignment;
   private Integer priority;
   /**
    * Starts true. setPriority(0) turns it off, and merge either copies it together with priority
    * or ORs it, as traced in merge.
    */
   private boolean supportsCollisionDetection = true;
   /**
    * merge replaces this with the other style's shape even when that shape is null.
    */
   private FeatureShape featureShape;
   /**
    * Created on the first addSubStyle. Null stands for "no sub-styles", and getNumSubStyles
    * reports that as 0.
    */
   private List<Style> subStyles;

   /**
    * Bare names of attributes referenced as "[name]" by the recording setters. Names are only ever
    * added, so replacing a value keeps the name recorded earlier.
    */
   private Set<String> attributes = new HashSet<>();
   /**
    * Set only through setColorMap. merge leaves it unchanged.
    */
   private ColorMap colorMap;
   
   public Style() {
   }
   
   /**
    * Starts from an empty style and overlays other's non-null values, so a null argument gives an
    * empty style. Images, pattern arrays and sub-style objects are shared with other by reference
    * rather than duplicated. The referenced-attribute set is not carried over. merge is final, so
    * no subclass override can run while the object is still being constructed.
    */
   public Style(Style other) {
      this();
      merge(other);
   }
   
   /**
    * Sets only the image. Every other field keeps its default.
    */
   public Style(Image i) {
      this.image = i;
   }

   /**
    * Assigns the fields directly without going through the setters. A bracketed color passed here
    * is therefore stored but not recorded as a referenced attribute, and isDynamicStyleField will
    * not report it.
    */
   public Style(String strokeColor, Double strokeOpacity, Double strokeWeight, String fillColor, Double fillOpacity) {
      this.strokeColor = strokeColor;
      this.strokeOpacity = strokeOpacity;
      this.strokeWeight = strokeWeight;
      this.fillColor = fillColor;
      this.fillOpacity = fillOpacity;
   }

   @ScriptCallable
   public Long getId() {
      return id;
   }

   @ScriptCallable
   public void setId( Long id ) {
      this.id = id;
   }

   public void setImage( Image image ) {
      this.image = image;
   }
   
   @ScriptCallable
   public Image getImage() {
      return this.image;
   }

   public String getImagePath() {
      return imagePath;
   }

   public void setImagePath( String imagePath ) {
      this.imagePath = imagePath;
   }
   
   @ScriptCallable
   public Double getImageOpacity() {
      return this.imageOpacity;
   }
   
   public void setImageOpacity( Double imageOpacity ) {
      this.imageOpacity = imageOpacity;
   }

   @ScriptCallable
   public String getStrokeColor() {
      return strokeColor;
   }
   
   /**
    * Resolves the stroke color for one feature. Null stays null, and a feature that is not a
    * GeoPackageFeature gets the stored string unchanged. If evaluation returns null or only
    * whitespace, such as "  ", the stored string is returned instead, so the result is never blank
    * unless the stored value is.
    */
   public String getStrokeColor(Feature feature) {
      if (strokeColor == null)
         return null;
      
      String _strokeColor = feature instanceof GeoPackageFeature ?  FeatureRenderer.evaluateExpression(strokeColor, (GeoPackageFeature) feature, this):strokeColor;
      return (_strokeColor == null || _strokeColor.trim().equals("")) ? strokeColor:_strokeColor;
   }

   /**
    * The attribute name is recorded before the value is stored. Passing "[kind]" adds "kind" to
    * the referenced set.
    */
   @ScriptCallable
   public void setStrokeColor( String strokeColor ) {
      addReferencedAttribute(strokeColor);
      this.strokeColor = strokeColor;
   }

   public Long getLinePatternRefId() {
      return linePatternRefId;
   }

   public void setLinePatternRefId( Long linePatternRefId ) {
      this.linePatternRefId = linePatternRefId;
   }

   @ScriptCallable
   public Image getLinePattern() {
      return linePattern;
   }

   @ScriptCallable
   public void setLinePattern( Image linePattern ) {
      this.linePattern = linePattern;
   }
   
   public String getIconRotationAlignment() {
      return iconRotationAlignment;
   }

   public void setIconRotationAlignment( String iconRotationAlignment ) {
      this.iconRotationAlignment = iconRotationAlignment;
   }

   public String getLinePatternPath() {
      return linePatternPath;
   }

   public void setLinePatternPath( String linePatternPath ) {
      this.linePatternPath = linePatternPath;
   }

   @ScriptCallable
   public String getStrokeJoin() {
      return strokeJoin;
   }

   @ScriptCallable
   public void setStrokeJoin( String strokeJoin ) {
      addReferencedAttribute(strokeJoin);
      this.strokeJoin = strokeJoin;
   }

   @ScriptCallable
   public String getStrokeCap() {
      return strokeCap;
   }

   @ScriptCallable
   public void setStrokeCap( String strokeCap ) {
      addReferencedAttribute(strokeCap);
      this.strokeCap = strokeCap;
   }

   @ScriptCallable
   public String getFillColor() {
      return fillColor;
   }
   
   @ScriptCallable
   public void setFillColor( String fillColor ) {
      addReferencedAttribute(fillColor);
      this.fillColor = fillColor;
   }

   @ScriptCallable
   public Double getFillOpacity() {
      return fillOpacity;
   }
   
   /**
    * Takes any Number so a script can pass an integer: 1 becomes 1.0. Null clears the opacity.
    */
   @ScriptCallable
   public void setFillOpacity( Number fillOpacity ) {
      this.fillOpacity = fillOpacity == null ? null : fillOpacity.doubleValue();
   }

   public Long getFillPatternRefId() {
      return fillPatternRefId;
   }

   public void setFillPatternRefId( Long fillPatternRefId ) {
      this.fillPatternRefId = fillPatternRefId;
   }

   @ScriptCallable
   public Image getFillPattern() {
      return fillPattern;
   }

   @ScriptCallable
   public void setFillPattern( Image fillPattern ) {
      this.fillPattern = fillPattern;
   }

   public String getFillPatternPath() {
      return fillPatternPath;
   }

   /**
    * Records a bracketed path as a referenced attribute, although no getter here evaluates
    * fillPatternPath per feature.
    */
   public void setFillPatternPath( String fillPatternPath ) {
      addReferencedAttribute(fillPatternPath);
      this.fillPatternPath = fillPatternPath;
   }

   @ScriptCallable
   public Double getStrokeOpacity() {
      return strokeOpacity;
   }
   
   @ScriptCallable
   public void setStrokeOpacity( Number strokeOpacity ) {
      this.strokeOpacity = strokeOpacity == null ? null : strokeOpacity.doubleValue();
   }

   @ScriptCallable
   public Double getStrokeWeight() {
      return strokeWeight;
   }
   
   @ScriptCallable
   public void setStrokeWeight( Number strokeWeight ) {
      this.strokeWeight = strokeWeight == null ? null : strokeWeight.doubleValue();
   }

   @ScriptCallable
   public float[] getDashPattern() {
      return dashPattern;
   }
   
   /**
    * Joins the dash lengths with commas, so {4f, 2f} gives "4.0,2.0". Feeding that string back to
    * setDashPattern(String) rebuilds the same values. A null or empty array gives null.
    */
   public String getDashPatternString() {
      if ( dashPattern == null || dashPattern.length == 0 ) {
         return null;
      } else {
         StringBuilder sb = new StringBuilder();
         for ( float f : dashPattern ) {
            if ( sb.length() > 0 ) {
               sb.append( "," );
            }
            sb.append( f );
         }
         return sb.toString();
      }
   }
   
   /**
    * Same format as getDashPatternString, applied to markerPattern. A one-entry pattern gives a
    * single number such as "10.0" with no comma.
    */
   public String getMarkerPatternString() {
      if ( markerPattern == null || markerPattern.length == 0 ) {
         return null;
      } else {
         StringBuilder sb = new StringBuilder();
         for ( float f : markerPattern ) {
            if ( sb.length() > 0 ) {
               sb.append( "," );
            }
            sb.append( f );
         }
         return sb.toString();
      }
   }
   
   /**
    * Commas are tried first, then spaces, and a single value clears the pattern. For example,
    * "4,2" gives {4, 2}, "4 2" gives {4, 2} through the space split, "4" gives null, and "4,x"
    * gives {4, 1}. Null or empty input also clears the pattern.
    */
   @ScriptCallable
   public void setDashPattern( String pattern ) {
      if ( pattern == null || pattern.isEmpty() ) {
         dashPattern = null;
      } else {
         String[] pieces = pattern.split( "," );
         if ( pieces.length > 1 ) {
            dashPattern = parseDashPattern( pieces );
         } else {
            pieces = pattern.split( " " );
            if ( pieces.length > 1 ) {
               dashPattern = parseDashPattern( pieces );
            } else {
               dashPattern = null;
            }
         }
      }
   }
   
   /**
    * A piece that is not a number becomes 1 instead of failing, so the array always keeps the same
    * length as pieces.
    */
   private float[] parseDashPattern( String[] pieces ) {
      float[] pat = new float[pieces.length];
      for ( int i = 0; i < pieces.length; i++ ) {
         try {
            pat[i] = Float.parseFloat( pieces[i] );
         } catch ( NumberFormatException e ) {
            pat[i] = 1;
         }
      }
      return pat;
   }
   
   /**
    * A pattern with fewer than two entries, such as {5f}, clears the field. Null is stored as
    * null, and the array itself is kept, not copied.
    */
   @ScriptCallable
   public void setDashPattern( float[] dashPattern ) {
      if ( dashPattern != null && dashPattern.length < 2 ) {
         this.dashPattern = null;
         return;
      }
      this.dashPattern = dashPattern;
   }

   public boolean isRenderStrokeInside() {
      return renderStrokeInside;
   }

   public void setRenderStrokeInside( boolean renderStrokeInside ) {
      this.renderStrokeInside = renderStrokeInside;
   }

   @ScriptCallable
   public String getTextColor() {
      return textColor;
   }

   /**
    * Follows the same rules as getStrokeColor(Feature): null stays null, non-GeoPackage features
    * get the raw string, and a blank evaluation falls back to the stored value.
    */
   public String getTextColor(Feature feature) {
      if (textColor == null)
         return null;
      
      String _textColor = feature instanceof GeoPackageFeature ?  FeatureRenderer.evaluateExpression(textColor, (GeoPackageFeature) feature, this):textColor;
      return (_textColor == null || _textColor.trim().equals("")) ? textColor:_textColor;
   }
   
   @ScriptCallable
   public void setTextColor( String textColor ) {
      addReferencedAttribute(textColor);
      this.textColor = textColor;
   }

   /**
    * Only a value that both starts with "[" and ends with "]" counts. Every bracket is removed, so
    * "[road_type]" is recorded as "road_type". Null and plain values such as "#ff0000" are
    * ignored.
    */
   private void addReferencedAttribute(String attribute) {
      if (attribute != null && attribute.startsWith("[") && attribute.endsWith("]")){
         this.attributes.add(attribute.replace("[", "").replace("]", ""));
      }
   }
   
   @ScriptCallable
   public String getVerticalAlignment() {
      return verticalAlignment;
   }

   /**
    * A null or unrecognised verticalAlignment returns null, because equalsIgnoreCase is false for
    * a null argument. For example, "TOP" gives Paint.Align.TOP.
    */
   public Paint.Align getVAlign() {
      if ( ALIGN_CENTER.equalsIgnoreCase( verticalAlignment ) || ALIGN_MIDDLE.equalsIgnoreCase( verticalAlignment ) ) {
         return Paint.Align.CENTER;
      } else if ( ALIGN_TOP.equalsIgnoreCase( verticalAlignment ) ) {
         return Paint.Align.TOP;
      } else if ( ALIGN_BOTTOM.equalsIgnoreCase( verticalAlignment ) ) {
         return Paint.Align.BOTTOM;
      } else {
         return null;
      }
   }
   
   @ScriptCallable
   public void setVerticalAlignment( String verticalAlignment ) {
      addReferencedAttribute(verticalAlignment);
      this.verticalAlignment = verticalAlignment;
   }

   @ScriptCallable
   public String getHorizontalAlignment() {
      return horizontalAlignment;
   }
   
   /**
    * Same matching as getVAlign on the horizontal axis. "middle" or "Center" gives CENTER, and
    * null or an unknown name gives null.
    */
   public Paint.Align getHAlign() {
      if ( ALIGN_CENTER.equalsIgnoreCase( horizontalAlignment ) || ALIGN_MIDDLE.equalsIgnoreCase( horizontalAlignment ) ) {
         return Paint.Align.CENTER;
      } else if ( ALIGN_LEFT.equalsIgnoreCase( horizontalAlignment ) ) {
         return Paint.Align.LEFT;
      } else if ( ALIGN_RIGHT.equalsIgnoreCase( horizontalAlignment ) ) {
         return Paint.Align.RIGHT;
      } else {
         return null;
      }
   }
   
   @ScriptCallable
   public void setHorizontalAlignment( String horizontalAlignment ) {
      addReferencedAttribute(horizontalAlignment);
      this.horizontalAlignment = horizontalAlignment;
   }

   @ScriptCallable
   public Double getTextOpacity() {
      return textOpacity;
   }
   
   @ScriptCallable
   public void setTextOpacity( Number textOpacity ) {
      this.textOpacity = textOpacity == null ? null : textOpacity.doubleValue();
   }

   @ScriptCallable
   public Integer getDeltaX() {
      return deltaX;
   }
   
   @ScriptCallable
   public void setDeltaX( Integer deltaX ) {
      this.deltaX = deltaX;
   }

   @ScriptCallable
   public Integer getDeltaY() {
      return deltaY;
   }
   
   @ScriptCallable
   public void setDeltaY( Integer deltaY ) {
      this.deltaY = deltaY;
   }

   @ScriptCallable
   public String getFontFamily() {
      return fontFamily;
   }

   /**
    * Evaluates the font family per feature with the blank fallback used by
    * getStrokeColor(Feature).
    */
   public String getFontFamily(Feature feature) {
      if (fontFamily == null)
         return null;
      
      String _fontFamily = feature instanceof GeoPackageFeature ?  FeatureRenderer.evaluateExpression(fontFamily, (GeoPackageFeature) feature, this):fontFamily;
      return (_fontFamily == null || _fontFamily.trim().equals("")) ? fontFamily:_fontFamily;
   }
   
   @ScriptCallable
   public void setFontFamily( String fontFamily ) {
      addReferencedAttribute(fontFamily);
      this.fontFamily = fontFamily;
   }

   @ScriptCallable
   public String getFontSize() {
      return fontSize;
   }

   /**
    * Returns the evaluated size as a string, so the caller does any number parsing. A blank
    * evaluation falls back to the stored string.
    */
   public String getFontSize(Feature feature) {
      if (fontSize == null)
         return null;
      
      String _fontSize = feature instanceof GeoPackageFeature ?  FeatureRenderer.evaluateExpression(fontSize, (GeoPackageFeature) feature, this):fontSize;
      return (_fontSize == null || _fontSize.trim().equals("")) ? fontSize:_fontSize;
   }
   
   @ScriptCallable
   public void setFontSize( String fontSize ) {
      addReferencedAttribute(fontSize);
      this.fontSize = fontSize;
   }

   public String getTextBold() {
      return textBold;
   }
   
   /**
    * An unset value means false. Otherwise the stored or evaluated string counts as true only when
    * it is "true" or "1" in any case. An evaluation that yields "1" gives true, "yes" gives false,
    * and a blank evaluation falls back to the stored string before the test.
    */
   public boolean isTextBold(Feature feature) {
      if (textBold == null)
         return false;
      
      String _textBold = feature instanceof GeoPackageFeature ?  FeatureRenderer.evaluateExpression(textBold, (GeoPackageFeature) feature, this):textBold;
      
      if (_textBold == null || _textBold.trim().equals(""))
         _textBold = textBold;
      
      return "true".equalsIgnoreCase(_textBold) || "1".equalsIgnoreCase(_textBold);
   }

   public void setTextBold(String textBold) {
      addReferencedAttribute(textBold);
      this.textBold = textBold;
   }

   public String getTextItalic() {
      return textItalic;
   }
   
   /**
    * Same rules as isTextBold, applied to the italic setting.
    */
   public boolean isTextItalic(Feature feature) {
      if (textItalic == null)
         return false;
      
      String _textItalic = feature instanceof GeoPackageFeature ?  FeatureRenderer.evaluateExpression(textItalic, (GeoPackageFeature) feature, this):textItalic;
      
      if (_textItalic == null || _textItalic.trim().equals(""))
         _textItalic = textItalic;
      
      return "true".equalsIgnoreCase(_textItalic) || "1".equalsIgnoreCase(_textItalic);
   }

   public void setTextItalic(String textItalic) {
      addReferencedAttribute(textItalic);
      this.textItalic = textItalic;
   }

   public String getTextUnderline() {
      return textUnderline;
   }
   
   /**
    * Same rules as isTextBold, applied to the underline setting.
    */
   public boolean isTextUnderline(Feature feature) {
      if (textUnderline == null)
         return false;
      
      String _textUnderline = feature instanceof GeoPackageFeature ?  FeatureRenderer.evaluateExpression(textUnderline, (GeoPackageFeature) feature, this):textUnderline;
      
      if (_textUnderline == null || _textUnderline.trim().equals(""))
         _textUnderline = textUnderline;
      
      return "true".equalsIgnoreCase(_textUnderline) || "1".equalsIgnoreCase(_textUnderline);
   }

   public void setTextUnderline(String textUnderline) {
      addReferencedAttribute(textUnderline);
      this.textUnderline = textUnderline;
   }

   @ScriptCallable
   public String getHaloColour() {
      return haloColour;
   }

   @ScriptCallable
   public void setHaloColour(String haloColour) {
      addReferencedAttribute(haloColour);
      this.haloColour = haloColour;
   }

   @ScriptCallable
   public Double getHaloRadius() {
      return haloRadius;
   }

   @ScriptCallable
   public void setHaloRadius(Double haloRadius) {
      this.haloRadius = haloRadius;
   }

   @ScriptCallable
   public String getLabelExpression() {
      return labelExpression;
   }

   @ScriptCallable
   public Double getWrapWidth() {
      return wrapWidth;
   }

   @ScriptCallable
   public void setWrapWidth(Double wrapWidth) {
      this.wrapWidth = wrapWidth;
   }

   @ScriptCallable
   public String getTextTransform() {
      return textTransform;
   }

   @ScriptCallable
   public void setTextTransform(String textTransform) {
      this.textTransform = textTransform;
   }
   
   @ScriptCallable
   public String getTextPlacement() {
      return textPlacement;
   }

   @ScriptCallable
   public void setTextPlacement(String textPlacement) {
      addReferencedAttribute(textPlacement);
      this.textPlacement = textPlacement;
   }

   @ScriptCallable
   public Double getTextSpacing() {
      return textSpacing;
   }

   @ScriptCallable
   public void setTextSpacing(Double textSpacing) {
      this.textSpacing = textSpacing;
   }
   
   /**
    * The stored expression is returned raw by getLabelExpression. The referenced name is kept so
    * that isDynamicStyleField can find it.
    */
   @ScriptCallable
   public void setLabelExpression(String labelExpression) {
      addReferencedAttribute(labelExpression);
      this.labelExpression = labelExpression;
   }

   public String getRotation() {
      return rotation;
   }
   
   /**
    * Evaluates rotation per feature with the same null and blank fallbacks as the other feature
    * getters. getRotationAsDouble builds on this.
    */
   public String getRotation(Feature feature) {
      if (rotation == null)
         return null;
      
      String _rotation = feature instanceof GeoPackageFeature ?  FeatureRenderer.evaluateExpression(rotation, (GeoPackageFeature) feature, this):rotation;
      return (_rotation == null || _rotation.trim().equals("")) ? rotation:_rotation;
   }
         
   public void setRotation(String rotation) {
      addReferencedAttribute(rotation);
      this.rotation = rotation;
   }

   @ScriptCallable
   public Double getImageScale() {
      return imageScale;
   }

   public Long getImageRefId() {
      return imageRefId;
   }

   public void setImageRefId( Long imageRefId ) {
      this.imageRefId = imageRefId;
   }

   @ScriptCallable
   public void setImageScale(Double imageScale) {
      this.imageScale = imageScale;
   }

   /**
    * Creates the list on first use. removeSubStyles resets the field to null, after which this
    * starts a new list.
    */
   public void addSubStyle( Style subStyle ) {
      if ( subStyles == null ) {
         subStyles = new LinkedList<>();
      }
      subStyles.add( subStyle );
   }
   
   /**
    * Returns 0 rather than failing when no list exists, so loops over sub-styles are safe to
    * start.
    */
   public int getNumSubStyles() {
      return subStyles == null ? 0 : subStyles.size();
   }
   
   /**
    * Returns null both when there are no sub-styles and when the index is out of range, for
    * example -1 or getNumSubStyles(), because the list's exception is caught.
    */
   public Style getSubStyle( int index ) {
      try {
         return subStyles == null ? null : subStyles.get( index );
      } catch ( Exception e ) {
         return null;
      }
   }
   
   public List<Style> getSubStyles() {
      return subStyles;
   }
   
   /**
    * Drops the whole list rather than emptying it. The sub-style objects themselves are untouched
    * and may still be referenced by other styles that merged them.
    */
   public void removeSubStyles() {
      subStyles = null;
   }
   
   /**
    * The SVG text is produced entirely by SVGStyleConverter from this style's current values.
    */
   @ScriptCallable
   public String toSvgString() {
      return SVGStyleConverter.convert( this );
   }
   
   /**
    * Only a GeoPackageFeature that carries its own style has an effect; anything else leaves this
    * style unchanged. Rotation, font size and text color that are non-empty on the feature's style
    * are evaluated against that feature and stored here. The values go through the setters, so an
    * evaluated result that is still bracketed is also recorded as a referenced attribute.
    */
   public void copyFeatureValues(Feature feature) {
      if (feature != null && feature instanceof GeoPackageFeature) {
         GeoPackageFeature gpFeat = (GeoPackageFeature) feature;
         
         if (gpFeat.getStyle() != null) {
            if (gpFeat.getStyle().getRotation() != null && !gpFeat.getStyle().getRotation().equals("")) {
               setRotation(gpFeat.getStyle().getRotation(gpFeat));
            }
            
            if (gpFeat.getStyle().getFontSize() != null && !gpFeat.getStyle().getFontSize().equals("")) {
               setFontSize(gpFeat.getStyle().getFontSize(gpFeat));
            }
            
            if (gpFeat.getStyle().getTextColor() != null && !gpFeat.getStyle().getTextColor().equals("")) {
               setTextColor(gpFeat.getStyle().getTextColor(gpFeat));
            }            
         }
      }
   }
   
   /**
    * Overlays the other style's non-null values onto this one and leaves fields that are null in
    * the other style as they are. A null argument changes nothing. Objects and arrays are shared
    * by reference, not duplicated, and the referenced-attribute set is not touched.
    */
   public final void merge( Style style ) {
      if ( style != null ) {
         if ( style.image != null ) {
            this.image = style.image;
         }
         if ( style.strokeColor != null ) {
            this.strokeColor = style.strokeColor;
         }
         if ( style.strokeOpacity != null ) {
            this.strokeOpacity = style.strokeOpacity;
         }
         if ( style.strokeWeight != null ) {
            this.strokeWeight = style.strokeWeight;
         }
         if ( style.dashPattern != null ) {
            this.dashPattern = style.dashPattern;
         }
         if (style.linePattern != null) {
            this.linePattern = style.linePattern;
         }
         if (style.strokeJoin != null) {
            this.strokeJoin = style.strokeJoin;
         }
         if (style.strokeCap != null) {
            this.strokeCap = style.strokeCap;
         }
         if (style.fillColor != null) {
            this.fillColor = style.fillColor;
         }
         if (style.fillOpacity != null) {
            this.fillOpacity = style.fillOpacity;
         }
         if (style.fillPattern != null) {
            this.fillPattern = style.fillPattern;
         }

         if ( style.textColor != null ) {
            this.textColor = style.textColor;
         }
         if ( style.verticalAlignment != null ) {
            this.verticalAlignment = style.verticalAlignment;
         }
         if ( style.horizontalAlignment != null ) {
            this.horizontalAlignment = style.horizontalAlignment;
         }
         if ( style.textOpacity != null ) {
            this.textOpacity = style.textOpacity;
         }
         if ( style.deltaX != null ) {
            this.deltaX = style.deltaX;
         }
         if ( style.deltaY != null ) {
            this.deltaY = style.deltaY;
         }
         if ( style.fontFamily != null ) {
            this.fontFamily = style.fontFamily;
         }
         if ( style.fontSize != null ) {
            this.fontSize = style.fontSize;
         }
         if ( style.textBold != null ) {
            this.textBold = style.textBold;
         }
         if ( style.textItalic != null ) {
            this.textItalic = style.textItalic;
         }
         if ( style.textUnderline != null ) {
            this.textUnderline = style.textUnderline;
         }
         if (style.haloColour != null) {
            this.haloColour = style.haloColour;
         }
         if (style.haloRadius != null) {
            this.haloRadius = style.haloRadius;
         }         
         if (style.wrapWidth != null) {
            this.wrapWidth = style.wrapWidth;
         }
         if (style.textTransform != null) {
            this.textTransform = style.textTransform; 
         }
         if (style.textPlacement != null) {
            this.textPlacement = style.textPlacement;
         }
         if (style.textSpacing != null) {
            this.textSpacing = style.textSpacing;
         }
         if (style.labelExpression != null) {
            this.labelExpression = style.labelExpression;
         }

         if (style.imageScale != null) {
            this.imageScale = style.imageScale;
         }
         if (style.imageSize != null) {
            imageSize = style.imageSize;
         }
         if (style.imageOpacity != null) {
            this.imageOpacity = style.imageOpacity;
         }   
         if (style.rotation != null) {
            this.rotation = style.rotation;
         }
         // priority and supportsCollisionDetection travel together. A style with priority 0, whose
         // flag setPriority switched off, passes that off state on here.
         if (style.priority != null) {
            this.priority = style.priority;
            this.supportsCollisionDetection = style.supportsCollisionDetection;
         }
         if (style.allowOverlap != null) {
            this.allowOverlap = style.allowOverlap;
         }  
         if (style.markerSpacing != null) {
            this.markerSpacing = style.markerSpacing;
         }  
         if (style.markerPattern != null) {
            this.markerPattern = style.markerPattern;
         }  
         if (style.maxError != null) {
            this.maxError = style.maxError;
         }  
         if (style.markerPlacement != null) {
            this.markerPlacement = style.markerPlacement;
         }  
         if (style.markerOpacity != null) {
            this.markerOpacity = style.markerOpacity;
         }  
         if (style.markerFill != null) {
            this.markerFill = style.markerFill;
         }  
         if (style.markerStroke != null) {
            this.markerStroke = style.markerStroke;
         }  
         if (style.markerStrokeWidth != null) {
            this.markerStrokeWidth = style.markerStrokeWidth;
         }  
         if (style.markerStrokeOpacity != null) {
            this.markerStrokeOpacity = style.markerStrokeOpacity;
         }  
         if (style.markerWidth != null) {
            this.markerWidth = style.markerWidth;
         }  
         if (style.ignorePlacement != null) {
            this.ignorePlacement = style.ignorePlacement;
         }
         if (style.iconRotationAlignment != null) {
            this.iconRotationAlignment = style.iconRotationAlignment;
         }
         if (style.circleRadius != null) {
            this.circleRadius = style.circleRadius;
         }
         // Sub-styles are appended, not replaced, and the same objects are reused. Merging the
         // same style twice therefore lists its sub-styles twice.
         if ( style.subStyles != null ) {
            for ( Style otherStyle : style.subStyles ) {
               addSubStyle( otherStyle );
            }
         }
         // OR means a style that draws its stroke inside keeps doing so after any merge.
         renderStrokeInside = renderStrokeInside || style.renderStrokeInside;
         // When priority was copied, the flag already equals the other style's, so this OR leaves
         // it alone: priority 0 with false stays false. Without a priority, false here and the
         // default true there give true.
         supportsCollisionDetection = supportsCollisionDetection || style.supportsCollisionDetection;
         // Unconditional: a null shape in the other style clears this style's shape.
         featureShape = style.featureShape;
      }
   }
   
   /**
    * Hashes a subset of the fields compared by equals. Images, pattern images and their paths are
    * left out, so the path shortcut in equals cannot make two equal styles hash differently.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + Arrays.hashCode( dashPattern );
      result = prime * result + ((deltaX == null) ? 0 : deltaX.hashCode());
      result = prime * result + ((deltaY == null) ? 0 : deltaY.hashCode());
      result = prime * result + ((fillColor == null) ? 0 : fillColor.hashCode());
      result = prime * result + ((fillOpacity == null) ? 0 : fillOpacity.hashCode());
      result = prime * result + ((fontFamily == null) ? 0 : fontFamily.hashCode());
      result = prime * result + ((fontSize == null) ? 0 : fontSize.hashCode());
      result = prime * result + ((haloColour == null) ? 0 : haloColour.hashCode());
      result = prime * result + ((haloRadius == null) ? 0 : haloRadius.hashCode());
      result = prime * result + ((horizontalAlignment == null) ? 0 : horizontalAlignment.hashCode());
      result = prime * result + ((imageOpacity == null) ? 0 : imageOpacity.hashCode());
      result = prime * result + ((imageScale == null) ? 0 : imageScale.hashCode());
      result = prime * result + ((ignorePlacement == null) ? 0 : ignorePlacement.hashCode());
      result = prime * result + ((labelExpression == null) ? 0 : labelExpression.hashCode());
      result = prime * result + ((linePatternOffset == null) ? 0 : linePatternOffset.hashCode());
      result = prime * result + ((markerFill == null) ? 0 : markerFill.hashCode());
      result = prime * result + ((markerHeight == null) ? 0 : markerHeight.hashCode());
      result = prime * result + ((markerOpacity == null) ? 0 : markerOpacity.hashCode());
      result = prime * result + ((markerPlacement == null) ? 0 : markerPlacement.hashCode());
      result = prime * result + ((markerSpacing == null) ? 0 : markerSpacing.hashCode());
      result = prime * result + ((markerStroke == null) ? 0 : markerStroke.hashCode());
      result = prime * result + ((markerStrokeOpacity == null) ? 0 : markerStrokeOpacity.hashCode());
      result = prime * result + ((markerStrokeWidth == null) ? 0 : markerStrokeWidth.hashCode());
      result = prime * result + ((markerWidth == null) ? 0 : markerWidth.hashCode());
      result = prime * result + ((maxError == null) ? 0 : maxError.hashCode());
      result = prime * result + ((priority == null) ? 0 : priority.hashCode());
      // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
      result = prime * result + (renderStrokeInside ? 1231 : 1237);
      result = prime * result + ((strokeCap == null) ? 0 : strokeCap.hashCode());
      result = prime * result + ((strokeColor == null) ? 0 : strokeColor.hashCode());
      result = prime * result + ((strokeJoin == null) ? 0 : strokeJoin.hashCode());
      result = prime * result + ((strokeOpacity == null) ? 0 : strokeOpacity.hashCode());
      result = prime * result + ((strokeWeight == null) ? 0 : strokeWeight.hashCode());
      // A list's hash combines its elements' hashes, so this recurses into each sub-style's
      // hashCode.
      result = prime * result + ((subStyles == null) ? 0 : subStyles.hashCode());
      result = prime * result + ((textColor == null) ? 0 : textColor.hashCode());
      result = prime * result + ((textOpacity == null) ? 0 : textOpacity.hashCode());
      result = prime * result + ((textPlacement == null) ? 0 : textPlacement.hashCode());
      result = prime * result + ((textSpacing == null) ? 0 : textSpacing.hashCode());
      result = prime * result + ((textTransform == null) ? 0 : textTransform.hashCode());
      result = prime * result + ((verticalAlignment == null) ? 0 : verticalAlignment.hashCode());
      result = prime * result + ((wrapWidth == null) ? 0 : wrapWidth.hashCode());
      result = prime * result + ((rotation == null) ? 0 : rotation.hashCode());
      result = prime * result + ((iconRotationAlignment == null) ? 0 : iconRotationAlignment.hashCode());
      return result;
   }

   /**
    * Compares the style values field by field, treating two nulls as equal.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      // Compares exact classes, so an instance of a subclass is never equal to a plain Style.
      if (getClass() != obj.getClass()) {
         return false;
      }
      Style other = (Style) obj;
      // Arrays.equals compares contents: {4, 2} equals another {4, 2}, and a null array equals
      // only a null array.
      if (!Arrays.equals(dashPattern, other.dashPattern)) {
         return false;
      }
      if (deltaX == null) {
         if (other.deltaX != null) {
            return false;
         }
      } else if (!deltaX.equals(other.deltaX)) {
         return false;
      }
      if (deltaY == null) {
         if (other.deltaY != null) {
            return false;
         }
      } else if (!deltaY.equals(other.deltaY)) {
         return false;
      }
      if (fillColor == null) {
         if (other.fillColor != null) {
            return false;
         }
      } else if (!fillColor.equals(other.fillColor)) {
         return false;
      }
      if (fillOpacity == null) {
         if (other.fillOpacity != null) {
            return false;
         }
      } else if (!fillOpacity.equals(other.fillOpacity)) {
         return false;
      }
      if (fontFamily == null) {
         if (other.fontFamily != null) {
            return false;
         }
      } else if (!fontFamily.equals(other.fontFamily)) {
         return false;
      }
      if (fontSize == null) {
         if (other.fontSize != null) {
            return false;
         }
      } else if (!fontSize.equals(other.fontSize)) {
         return false;
      }
      if (haloColour == null) {
         if (other.haloColour != null) {
            return false;
         }
      } else if (!haloColour.equals(other.haloColour)) {
         return false;
      }
      if (haloRadius == null) {
         if (other.haloRadius != null) {
            return false;
         }
      } else if (!haloRadius.equals(other.haloRadius)) {
         return false;
      }
      if (horizontalAlignment == null) {
         if (other.horizontalAlignment != null) {
            return false;
         }
      } else if (!horizontalAlignment.equals(other.horizontalAlignment)) {
         return false;
      }
      if (imageOpacity == null) {
         if (other.imageOpacity != null) {
            return false;
         }
      } else if (!imageOpacity.equals(other.imageOpacity)) {
         return false;
      }
      if (imageScale == null) {
         if (other.imageScale != null) {
            return false;
         }
      } else if (!imageScale.equals(other.imageScale)) {
         return false;
      }
      if (labelExpression == null) {
         if (other.labelExpression != null) {
            return false;
         }
      } else if (!labelExpression.equals(other.labelExpression)) {
         return false;
      }
      if (linePatternOffset == null) {
         if (other.linePatternOffset != null) {
            return false;
         }
      } else if (!linePatternOffset.equals(other.linePatternOffset)) {
         return false;
      }
      if (priority == null) {
         if (other.priority != null) {
            return false;
         }
      } else if (!priority.equals(other.priority)) {
         return false;
      }
      if (renderStrokeInside != other.renderStrokeInside) {
         return false;
      }
      if (strokeCap == null) {
         if (other.strokeCap != null) {
            return false;
         }
      } else if (!strokeCap.equals(other.strokeCap)) {
         return false;
      }
      if (strokeColor == null) {
         if (other.strokeColor != null) {
            return false;
         }
      } else if (!strokeColor.equals(other.strokeColor)) {
         return false;
      }
      if (strokeJoin == null) {
         if (other.strokeJoin != null) {
            return false;
         }
      } else if (!strokeJoin.equals(other.strokeJoin)) {
         return false;
      }
      if (strokeOpacity == null) {
         if (other.strokeOpacity != null) {
            return false;
         }
      } else if (!strokeOpacity.equals(other.strokeOpacity)) {
         return false;
      }
      if (strokeWeight == null) {
         if (other.strokeWeight != null) {
            return false;
         }
      } else if (!strokeWeight.equals(other.strokeWeight)) {
         return false;
      }
      if (subStyles == null) {
         if (other.subStyles != null) {
            return false;
         }
      } else if (!subStyles.equals(other.subStyles)) {
         return false;
      }
      if (textColor == null) {
         if (other.textColor != null) {
            return false;
         }
      } else if (!textColor.equals(other.textColor)) {
         return false;
      }
      if (textOpacity == null) {
         if (other.textOpacity != null) {
            return false;
         }
      } else if (!textOpacity.equals(other.textOpacity)) {
         return false;
      }
      if (textPlacement == null) {
         if (other.textPlacement != null) {
            return false;
         }
      } else if (!textPlacement.equals(other.textPlacement)) {
         return false;
      }
      if (textSpacing == null) {
         if (other.textSpacing != null) {
            return false;
         }
      } else if (!textSpacing.equals(other.textSpacing)) {
         return false;
      }
      if (textTransform == null) {
         if (other.textTransform != null) {
            return false;
         }
      } else if (!textTransform.equals(other.textTransform)) {
         return false;
      }
      if (verticalAlignment == null) {
         if (other.verticalAlignment != null) {
            return false;
         }
      } else if (!verticalAlignment.equals(other.verticalAlignment)) {
         return false;
      }
      if (wrapWidth == null) {
         if (other.wrapWidth != null) {
            return false;
         }
      } else if (!wrapWidth.equals(other.wrapWidth)) {
         return false;
      }
      if (rotation == null) {
         if (other.rotation != null) {
            return false;
         }
      } else if (!rotation.equals(other.rotation)) {
         return false;
      }
      if (ignorePlacement == null) {
         if (other.ignorePlacement != null) {
            return false;
         }
      } else if (!ignorePlacement.equals(other.ignorePlacement)) {
         return false;
      }
      if (markerFill == null) {
         if (other.markerFill != null) {
            return false;
         }
      } else if (!markerFill.equals(other.markerFill)) {
         return false;
      }
      if (markerHeight == null) {
         if (other.markerHeight != null) {
            return false;
         }
      } else if (!markerHeight.equals(other.markerHeight)) {
         return false;
      }
      if (markerOpacity == null) {
         if (other.markerOpacity != null) {
            return false;
         }
      } else if (!markerOpacity.equals(other.markerOpacity)) {
         return false;
      }
      if (markerPlacement == null) {
         if (other.markerPlacement != null) {
            return false;
         }
      } else if (!markerPlacement.equals(other.markerPlacement)) {
         return false;
      }
      if (markerSpacing == null) {
         if (other.markerSpacing != null) {
            return false;
         }
      } else if (!markerSpacing.equals(other.markerSpacing)) {
         return false;
      }
      if (markerStroke == null) {
         if (other.markerStroke != null) {
            return false;
         }
      } else if (!markerStroke.equals(other.markerStroke)) {
         return false;
      }
      if (markerStrokeOpacity == null) {
         if (other.markerStrokeOpacity != null) {
            return false;
         }
      } else if (!markerStrokeOpacity.equals(other.markerStrokeOpacity)) {
         return false;
      }
      if (markerStrokeWidth == null) {
         if (other.markerStrokeWidth != null) {
            return false;
         }
      } else if (!markerStrokeWidth.equals(other.markerStrokeWidth)) {
         return false;
      }
      if (markerWidth == null) {
         if (other.markerWidth != null) {
            return false;
         }
      } else if (!markerWidth.equals(other.markerWidth)) {
         return false;
      }
      if (maxError == null) {
         if (other.maxError != null) {
            return false;
         }
      } else if (!maxError.equals(other.maxError)) {
         return false;
      }
      if (iconRotationAlignment == null) {
         if (other.iconRotationAlignment != null) {
            return false;
         }
      } else if (!iconRotationAlignment.equals(other.iconRotationAlignment)) {
         return false;
      }

      // When both image paths are set and equal, the images themselves are not compared. Two
      // styles with the same path count as equal even if their Image objects differ. Otherwise the
      // images are compared with null-safe equality.
      if (imagePath == null || !imagePath.equals(other.imagePath)) {
         if (image == null) {
            if (other.image != null) {
               return false;
            }
         } else if (!image.equals(other.image)) {
            return false;
         }
      }
      
      // Same path shortcut as for the icon, applied to the fill pattern image.
      if (fillPatternPath == null || !fillPatternPath.equals(other.fillPatternPath)) {
         if (fillPattern == null) {
            if (other.fillPattern != null) {
               return false;
            }
         } else if (!fillPattern.equals(other.fillPattern)) {
            return false;
         }
      }
      
      // Same path shortcut again, applied to the line pattern image.
      if (linePatternPath == null || !linePatternPath.equals(other.linePatternPath)) {
         if (linePattern == null) {
            if (other.linePattern != null) {
               return false;
            }
         } else if (!linePattern.equals(other.linePattern)) {
            return false;
         }
      }

      // Unlike the image fields, the feature shape is compared even though hashCode leaves it out.
      // That only narrows equality and keeps the hash contract.
      if (featureShape == null) {
         if (other.featureShape != null) {
            return false;
         }
      } else if (!featureShape.equals(other.featureShape)) {
         return false;
      }
      return true;
   }

   public Integer getLinePatternOffset() {
      return linePatternOffset;
   }

   public void setLinePatternOffset( Integer linePatternOffset ) {
      this.linePatternOffset = linePatternOffset;
   }

   public Integer getPriority() {
      return priority;
   }

   /**
    * Priority 0 switches collision detection off. Any other value, including null, leaves the flag
    * as it is, so a later non-zero priority does not switch it back on. The null check comes first
    * because comparing a null Integer with 0 would throw on unboxing.
    */
   public void setPriority( Integer priority ) {
      this.priority = priority;
      if (priority != null && priority == 0){
         setSupportsCollisionDetection(false);
      }
   }
   
   public boolean supportsCollisionDetection() {
      return supportsCollisionDetection;
   }

   public void setSupportsCollisionDetection( boolean supportsCollisionDetection ) {
      this.supportsCollisionDetection = supportsCollisionDetection;
   }

   public FeatureShape getFeatureShape() {
      return featureShape;
   }

   public void setFeatureShape( FeatureShape featureShape ) {
      this.featureShape = featureShape;
   }
   
   /**
    * Returns the set itself, not a copy, so it always reflects the names recorded so far. It is
    * never null.
    */
   public Set<String> getReferencedAttributes() {
      return attributes;
   }

   public Boolean getAllowOverlap() {
      return allowOverlap;
   }

   public void setAllowOverlap(Boolean allowOverlap) {
      this.allowOverlap = allowOverlap;
   }

   public String getMarkerSpacing() {
      return markerSpacing;
   }
   
   /**
    * Splits on commas only and keeps single values, unlike setDashPattern. For example, "10,5"
    * gives {10, 5}, "10" gives {10}, and "" gives {1} because its one empty piece fails to parse.
    * Null clears both the pattern and the stored string.
    */
   public void setMarkerSpacing(String pattern) {
      if ( pattern != null ) {
         String[] pieces = pattern.split( "," );
         float[] pat = new float[pieces.length];
         for ( int i = 0; i < pieces.length; i++ ) {
            try {
               pat[i] = Float.parseFloat( pieces[i] );
            } catch ( NumberFormatException e ) {
               pat[i] = 1;
            }
         }
         markerPattern = pat;
      } else {
         markerPattern = null;
      }
      markerSpacing = pattern;
   }
   
   public float[] getMarkerPattern() {
      return markerPattern;
   }
   
   public Double getMaxError() {
      return maxError;
   }
   
   public void setMaxError(Double maxError) {
      this.maxError = maxError;
   }
   
   public String getMarkerPlacement() {
      return markerPlacement;
   }

   public void setMarkerPlacement(String markerPlacement) {
      this.markerPlacement = markerPlacement;
   }

   public Double getMarkerOpacity() {
      return markerOpacity;
   }

   public void setMarkerOpacity(Double markerOpacity) {
      this.markerOpacity = markerOpacity;
   }

   public String getMarkerFill() {
      return markerFill;
   }

   public void setMarkerFill(String markerFill) {
      this.markerFill = markerFill;
   }

   public String getMarkerStroke() {
      return markerStroke;
   }

   public void setMarkerStroke(String markerStroke) {
      this.markerStroke = markerStroke;
   }

   public Double getMarkerStrokeWidth() {
      return markerStrokeWidth;
   }

   public void setMarkerStrokeWidth(Double markerStrokeWidth) {
      this.markerStrokeWidth = markerStrokeWidth;
   }

   public Double getMarkerStrokeOpacity() {
      return markerStrokeOpacity;
   }

   public void setMarkerStrokeOpacity(Double markerStrokeOpacity) {
      this.markerStrokeOpacity = markerStrokeOpacity;
   }

   public Double getMarkerWidth() {
      return markerWidth;
   }

   public void setMarkerWidth(Double markerWidth) {
      this.markerWidth = markerWidth;
   }

   public Double getMarkerHeight() {
      return markerHeight;
   }

   public void setMarkerHeight(Double markerHeight) {
      this.markerHeight = markerHeight;
   }

   public Boolean getIgnorePlacement() {
      return ignorePlacement;
   }

   public void setIgnorePlacement(Boolean ignorePlacement) {
      this.ignorePlacement = ignorePlacement;
   }
   
   public boolean isDynamicStyleField(String field) {
      return isDynamicStyleField(this, field);
   }
   
   /**
    * Searches this style's referenced names ignoring case, then sub-styles depth first. After
    * setFillColor("[Type]"), a search for "type" returns true, and a name used only in a
    * sub-style's sub-style is still found.
    */
   public boolean isDynamicStyleField(Style style, String field) {
      if (style.getReferencedAttributes() != null) {
         for (String referencedAttribute : style.getReferencedAttributes()) {
            if (referencedAttribute.equalsIgnoreCase(field))
               return true;
         }
      }
      
      if (style.getNumSubStyles() > 0) {
         for (int subStyleIndex = 0; subStyleIndex < style.getNumSubStyles(); subStyleIndex++) {
            Style subStyle = style.getSubStyle(subStyleIndex);
            if (isDynamicStyleField(subStyle, field))
               return true;
         }
      }
      
      return false;
   }
   
   /**
    * Returns null for any key.
    */
   public String getValueOf(String key){
      return null;
   }

   public Integer getImageSize() {
      return imageSize;
   }

   public void setImageSize(Integer imageSize) {
      this.imageSize = imageSize;
   }

   /**
    * Any failure gives 0.0: a null or empty rotation, or text that is not a number. For example,
    * "45" gives 45.0. A stored "[angle]" whose evaluation is blank falls back to the raw string,
    * which does not parse, so it also gives 0.0.
    */
   public double getRotationAsDouble(Feature feature) {
      String rotationString = getRotation(feature);
      Double rotation = 0.0;
      if (rotationString != null && !rotationString.isEmpty()) {
         try {
            rotation = Double.valueOf(rotationString);
         } catch (Exception e) {}
      }
      return rotation;
   }
   
   /**
    * If a style has a color map, this returns it.
    * 
    * @return colorMap
    */
   public ColorMap getColorMap()
   {
     return colorMap;
   }
   
   /**
    * Set the colorMap on this style.
    * 
    * @param colorMap
    */
   public void setColorMap(ColorMap colorMap)
   {
     this.colorMap = colorMap;
   }
   
   /**
    * Circle radius as Float
    * 
    * @return circleRadius
    */
   public Float getCircleRadius()
   {
     return circleRadius;
   }
   
   /**
    * Set circle radius as float
    * 
    * @param circleRadius
    */
   public void setCircleRadius(Float circleRadius)
   {
     this.circleRadius = circleRadius;
   }

   public Integer getMaxTextWidth() {
      return maxTextWidth;
   }

   public void setMaxTextWidth(Integer maxTextWidth) {
      this.maxTextWidth = maxTextWidth;
   }
   
   public Float getMaxTextAngle() {
      return maxTextAngle;
   }

   public void setMaxTextAngle(Float maxTextAngle) {
      this.maxTextAngle = maxTextAngle;
   }

   
}
