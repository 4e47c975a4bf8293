/*
 * Draws a translucent glow in a per-status color around map features that are staged changes. One
 * shared instance is registered, and its settings live in static fields. Those settings are the
 * glow size, the minimum stroke, a global on/off switch and one switch per status. init loads them
 * lazily from user.preferences, and the setters write them back. Rectangles get a single radial
 * gradient. Lines and polygons are drawn by walking the path coordinates forward and then
 * backward, filling a linear-gradient strip beside each segment and a radial wedge at each vertex.
 * registerInstance must run before init, because init dereferences instance.
 */
package net.dorroria.productx.portfolios.staging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Path;
import net.dorroria.ccps.graphics.RectF;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureGlow;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.GeometryUtils;
import net.dorroria.ccps.util.StringUtils;
import net.dorroria.productx.portfolios.staging.StagedChangeFeatureManager.StagedChangeFeatureStatus;

import org.json.JSONObject;

/**
 * Also a CCPSLoadable; its configuration is static, so every caller shares the same state through
 * the single registered instance.
 */
public class StagedChangeFeatureGlow extends FeatureGlow implements CCPSLoadable {
  /**
   * Alpha stops for the rectangle glow: opaque at the center, 120 halfway out, transparent at the
   * edge, placed at the RAD_DIST positions.
   */
  protected static final int ALPHA_CENT = 255;
  protected static final int ALPHA_MID = 120;
  protected static final int ALPHA_EDGE = 0;

  /**
   * Peak and middle alpha for line strips and end caps; they stay below the point alphas so
   * overlapping strips do not look solid.
   */
  protected static final int ALPHA_LIN_CENT = 170;
  protected static final int ALPHA_LIN_MID = 50;

  /**
   * Stop positions shared by every gradient here; each cached color array has exactly three
   * entries to match.
   */
  protected static final float[] RAD_DIST = {0, 0.5f, 1f};
  protected static final float LINE_DIV = 2f;
  /**
   * Stays -1 until init, which sets it to 17 dips in pixels; drawGlowPolygon never uses a stroke
   * narrower than this.
   */
  protected static int MIN_STROKE = -1;

  /**
   * Color strings per status, filled lazily from the status default the first time a color is
   * asked for.
   */
  private static HashMap<StagedChangeFeatureStatus, String> glowColors = new HashMap<>();
  /**
   * ARGB arrays derived from glowColors by stashColors; this cache and the two below are always
   * rebuilt together.
   */
  private static HashMap<StagedChangeFeatureStatus, int[]> pointColorCache = new HashMap<>();
  private static HashMap<StagedChangeFeatureStatus, int[]> lineColorCache = new HashMap<>();
  private static HashMap<StagedChangeFeatureStatus, int[]> endCapColorCache = new HashMap<>();
  private static int glowSize = -1;
  private static boolean useAnyGlow = true;
  /**
   * A status with no entry counts as enabled; useSpecificGlow stores true the first time it sees
   * one.
   */
  private static HashMap<StagedChangeFeatureStatus, Boolean> glowActive = new HashMap<>();

  private static StagedChangeFeatureGlow instance;
  /**
   * Cleared on the first init so the database is read once; needsReInit sets it again.
   */
  private static boolean needsInit = true;

  /**
   * Must run before init or any setter, since those reach the shared instance.
   */
  public static void registerInstance() {
    instance = new StagedChangeFeatureGlow();
    addFeatureGlow(instance);
  }

  /**
   * We need this to be deferred as initialization requires accessing the DB.
   */
  public static void init() {
    if (needsInit) {
      needsInit = false;
      // Both sizes are recomputed on every (re)init, so an earlier setGlowSize value is
      // overwritten.
      glowSize = GraphicsFactory.convertDipsToPixels(20);
      MIN_STROKE = GraphicsFactory.convertDipsToPixels(17);

      useAnyGlow = SQL.selectBoolean("select value from user.preferences where key = 'USE_STAGED_FEATURE_GLOWS'");
      String jsonProps = SQL.selectString("select value from user.preferences where key = 'USE_STAGED_SPECIFIC_GLOWS'");
      // A null or empty preference leaves every per-status switch as it was, which is enabled by
      // default; statuses missing from the JSON are also left alone.
      if (jsonProps != null && !jsonProps.equals("")) {
        JSONObject stagedProps = new JSONObject(jsonProps);
        for (StagedChangeFeatureStatus type : StagedChangeFeatureStatus.values()) {
          if (stagedProps.has(type.toString())) {
            // Each setSpecificGlow call also rewrites the preference row; the final store below
            // writes the complete set, including defaults.
            instance.setSpecificGlow(type, stagedProps.getBoolean(type.toString()));
          }
        }
      }
      instance.storeGlowPreferences();
    }
  }

  @ScriptCallable
  public static void needsReInit() {
    // The reload happens on the next useGlow or useAnyGlow call, because both call init.
    needsInit = true;
  }

  public void storeGlowPreferences() {
    // Produces one boolean per status keyed by the status name, for example
    // {"UNACKNOWLEDGED":true,...}, which init reads back.
    JSONObject stagedProps = new JSONObject();
    for (StagedChangeFeatureStatus type : StagedChangeFeatureStatus.values()) {
      stagedProps.put(type.toString(), useSpecificGlow(type));
    }
    SQL.execute("insert or replace into user.preferences (key, value) values('USE_STAGED_SPECIFIC_GLOWS', ?)", new String[] {stagedProps.toString()});
  }

  @ScriptCallable
  public static StagedChangeFeatureGlow getInstance() {
    return instance;
  }


  @Override
  public String getGlowColor(Feature feature) {
    StagedChangeFeatureStatus featureType = getFeatureType(feature);
    if (featureType != null) {
      return getGlowColor(featureType);
    }

    // Fully transparent black for features that have no staged status.
    return "#00000000";
  }

  protected String getGlowColor(StagedChangeFeatureStatus type) {
    if (!glowColors.containsKey(type)) {
      glowColors.put(type, type.getDefaultColor());
    }
    return glowColors.get(type);
  }

  public void setGlowColor(StagedChangeFeatureStatus type, String color) {
    // Rebuilding the caches inside the same lock means later draws use the new color and not a
    // stale gradient.
    synchronized (glowColors) {
      glowColors.put(type, color);
      stashColors(type);
    }
  }

  @Override
  public int getGlowSize() {
    return glowSize;
  }

  public void setGlowSize(int size) {
    // Kept only in memory; a re-init replaces it with the 20-dip default.
    glowSize = size;
  }

  @Override
  public boolean useGlow(Feature feature) {
    // Preferences must be loaded before the switches below are read.
    init();
    if (feature instanceof GeoPackageFeature) {
      GeoPackageFeature gpkgFeature = (GeoPackageFeature) feature;
      // A GeoPackage feature can turn glows off for itself, whatever its status.
      if (!gpkgFeature.showGlows()) {
        return false;
      }
    }
    StagedChangeFeatureStatus featureType = getFeatureType(feature);
    // A glow needs a staged status, the global switch and that status's own switch all to be true.
    if ((featureType != null) && useAnyGlow() && useSpecificGlow(featureType)) {
      return true;
    }
    return false;
  }

  @ScriptCallable
  public boolean useAnyGlow() {
    init();
    return useAnyGlow;
  }

  @ScriptCallable
  public void setUseAnyGlow(boolean glow) {
    useAnyGlow = glow;
    // The in-memory flag and the stored preference change together, so a later re-init reads back
    // the same value.
    SQL.execute("insert or replace into user.preferences (key, value) values('USE_STAGED_FEATURE_GLOWS', ?)", new Object[] {glow});
  }

  public boolean useSpecificGlow(StagedChangeFeatureStatus type) {
    if (!glowActive.containsKey(type)) {
      glowActive.put(type, true);
    }
    return glowActive.get(type);
  }

  @ScriptCallable
  public void setSpecificGlow(StagedChangeFeatureStatus type, boolean glow) {
    glowActive.put(type, glow);
    instance.storeGlowPreferences();
  }

  @ScriptCallable
  public boolean useSpecificGlow(String type) {
    try {
      // Names match case-insensitively; an unknown name, or a null that throws, gives false.
      return useSpecificGlow(StagedChangeFeatureStatus.valueOf(type.toUpperCase()));
    }
    catch (Exception ex) {
      return false;
    }
  }

  @ScriptCallable
  public void setSpecificGlow(String type, boolean glow) {
    try {
      // Unknown names are silently ignored, and nothing is stored for them.
      setSpecificGlow(StagedChangeFeatureStatus.valueOf(type.toUpperCase()), glow);
    }
    catch (Exception ex) {
      // ignore
    }
  }

  @Override
  public void drawGlow(Canvas canvas, RectF rect, Feature feature) {
    StagedChangeFeatureStatus featureType = getFeatureType(feature);
    if (featureType != null) {
        Path rectPath = GraphicsFactory.createPath();
        rectPath.moveTo(rect.left(), rect.top());
        rectPath.lineTo(rect.right(), rect.top());
        rectPath.lineTo(rect.right(), rect.bottom());
        rectPath.lineTo(rect.left(), rect.bottom());

        // The gradient is centered in the rectangle and fades from opaque to transparent at its
        // rim.
        canvas.drawRadialGradient(rect, RAD_DIST, getPointColors(featureType));
      }
  }

  /**
   * In order to color with the polygon, we're drawing radial gradients and filling a path with a linear gradient.
   *
   * We have opposing problems with that.
   *
   * First, the problem with drawing a radial gradient to fill any polygon: It's a square and anywhere off the
   * polygon is painted in the outermost color as well. So it's a large square that's the final color everywhere
   * but a small circle at the center that's the initial color.
   *
   * Second, the problem with drawing a polygon filled with a linear gradient: It draws a strip from the smallest
   * x to the largest x and then shades that into the strip from the largest x to the smallest x rather than a
   * normal line.
   *
   * So the solution is to both:
   * - Draw a radial gradient at each vertex to avoid the incorrect linear gradient half-plane issue.
   * - Draw a linear gradient for the line segments to avoid the square radial gradient issue.
   */
  @Override
  public void drawGlowPolygon(Canvas canvas, Path figurePath, Feature feature) {
    StagedChangeFeatureStatus featureType = getFeatureType(feature);
    if (featureType != null) {
      // Example: a glow size of 10 px with MIN_STROKE at 17 px gives a 17 px stroke.
      float strokeWidth = getGlowSize();
      if (strokeWidth < MIN_STROKE) {
        strokeWidth = MIN_STROKE;
      }
      // The forward pass places strips on one side of the path. The reversed pass flips every
      // segment direction, so the same perpendicular offset lands on the other side. isClosed
      // chooses between a joining wedge and a rounded tip at the end of each pass.
      Iterator<Float[]> outerIterator = figurePath.getPathCoordinates().iterator();
      drawSingleSidePolygon(canvas, outerIterator, featureType, strokeWidth, feature.getBufferedGeometry().getGeometry().isClosed());
      Iterator<Float[]> innerIterator = figurePath.getPathCoordinates().descendingIterator();
      drawSingleSidePolygon(canvas, innerIterator, featureType, strokeWidth, feature.getBufferedGeometry().getGeometry().isClosed());
    }
  }

  private void drawSingleSidePolygon(Canvas canvas, Iterator<Float[]> pathIterator, StagedChangeFeatureStatus featureType, float strokeWidth, boolean addFullEndCaps) {
    // The walk tracks the last two distinct vertices, lastRadial (the offset corner where the
    // previous strip ended), and first/firstRadial (the first vertex and the offset corner where
    // the first strip began).
    Float[] secondLast = null;
    Float[] last = null;
    Float[] first = null;
    Float[] lastRadial = null;
    Float[] firstRadial = null;

    while (pathIterator.hasNext()) {
      Float[] current = pathIterator.next();
      if (last != null) {

        // Repeated points are skipped, which also keeps dist below from being zero.
        if ((last[0].equals(current[0])) && (last[1].equals(current[1]))) {
          // Skip points that are identical.
        } else {
          // Calculate offsets along the line and then flip and negate to determine offset off the line.
          float dx = current[0] - last[0];
          float dy = current[1] - last[1];
          double dist = GeometryUtils.distance(last[0], current[0], last[1], current[1]);
          // Scales the unit direction to strokeWidth. Example: (0,0) to (3,4) with stroke 20 gives
          // dist 5, dx 12 and dy 16, so (-dy, dx) = (-16, 12) is a 20 px perpendicular offset.
          dx = (dx / (float) dist) * strokeWidth;
          dy = (dy / (float) dist) * strokeWidth;

          boolean continueDrawing = true;

          Path path = GraphicsFactory.createPath();
          path.moveTo(last[0], last[1]);

          // Skip the end cap at this vertex if it would only create overlapping areas.
          if ((lastRadial != null) && (secondLast != null)) {
            // A positive turn bends toward the offset side, so the two strips already overlap
            // there and no wedge is needed.
            if (getDirectionAngle(secondLast, last, current) > 0) {
              continueDrawing = false;
            }
          }

          // The strip is a quadrilateral: last, last plus offset, current plus offset, current.
          path.lineTo(last[0] - dy, last[1] + dx);
          path.lineTo(current[0] - dy, current[1] + dx);
          path.lineTo(current[0], current[1]);

          // The gradient axis runs across the segment, from the transparent offset edge to 170
          // alpha on the line itself.
          canvas.drawLinearGradient(path, last[0] - dy, last[1] + dx, last[0], last[1], RAD_DIST, getLineColors(featureType));

          if (continueDrawing && (lastRadial != null) && (secondLast != null)) {
            Path endCap = GraphicsFactory.createPath();
            endCap.moveTo(lastRadial[0], lastRadial[1]);
            // The wedge is centered on the shared vertex and fills the gap between the previous
            // strip's end corner and this strip's start corner. For a straight continuation (angle
            // 0), addEndCap adds no arc and the wedge collapses to a triangle.
            addEndCap(endCap, lastRadial[0] - last[0], lastRadial[1] - last[1], -dy, dx, last[0], last[1], strokeWidth, true, getDirectionAngle(secondLast, last, current));
            endCap.lineTo(last[0] - dy, last[1] + dx);
            endCap.lineTo(last[0], last[1]);
            canvas.drawRadialGradient(endCap, last[0], last[1], strokeWidth, RAD_DIST, getEndCapColors(featureType));
          }

          // The next vertex's wedge starts from this corner.
          lastRadial = new Float[] {current[0] - dy, current[1] + dx};

          if (firstRadial == null) {
            firstRadial = new Float[] {last[0] - dy, last[1] + dx};
            first = new Float[] {last[0], last[1]};
          }
          secondLast = last;
        }
      }

      last = current;
    }

    // At least one segment must have been drawn; paths of one point or only duplicates get no cap.
    if ((lastRadial != null) && (firstRadial != null) && (secondLast != null)) {
      if (addFullEndCaps) {
        Path endCap = GraphicsFactory.createPath();
        endCap.moveTo(lastRadial[0], lastRadial[1]);
        // On closed geometry, the last vertex is joined back to the start by the same wedge logic,
        // using the turn toward the first point.
        addEndCap(endCap, lastRadial[0] - last[0], lastRadial[1] - last[1], firstRadial[0] - last[0], firstRadial[1] - last[1], last[0], last[1], strokeWidth, true, getDirectionAngle(secondLast, last, first));
        endCap.lineTo(firstRadial[0], firstRadial[1]);
        endCap.lineTo(last[0], last[1]);
        canvas.drawRadialGradient(endCap, last[0], last[1], strokeWidth, RAD_DIST, getEndCapColors(featureType));
      } else {
        Path endCap = GraphicsFactory.createPath();
        endCap.moveTo(lastRadial[0], lastRadial[1]);
        // On open geometry, the cap sweeps from the offset to its negation, a half turn, making a
        // rounded tip. The reversed pass caps the other end.
        addEndCap(endCap, lastRadial[0] - last[0], lastRadial[1] - last[1], -1 * (lastRadial[0] - last[0]), -1 * (lastRadial[1] - last[1]), last[0], last[1], strokeWidth, false, 0);
        endCap.lineTo(-1 * (lastRadial[0] - last[0]) + last[0], -1 * (lastRadial[1] - last[1]) + last[1]);
        endCap.lineTo(last[0], last[1]);
        canvas.drawRadialGradient(endCap, last[0], last[1], strokeWidth, RAD_DIST, getEndCapColors(featureType));
      }
    }
  }

  /**
   * The arc runs at radius around (cx, cy) from direction l toward n. The angle between them is
   * normalized into [0, 2π) and split into six steps, giving five intermediate points. Example: l
   * opposite n gives π, so the points sit at a1 − π/6 through a1 − 5π/6.
   */
  private void addEndCap(Path path, float lx, float ly, float nx, float ny, float cx, float cy, float radius, boolean useDirection, double directionAngle) {
    double a1 = Math.atan2(ly, lx);
    double a2 = Math.atan2(ny, nx);
    double angle = a1 - a2;
    if (angle < 0) {
      angle += 2 * Math.PI;
    }
    if (useDirection) {
      // A non-negative turn adds no arc points, leaving the caller's straight edges only.
      if (directionAngle >= 0) {
        return;
      }
    }
    double dt = -angle/6d;
    path.lineTo((float)(cx + radius*Math.cos(a1+dt)), (float)(cy + radius*Math.sin(a1+dt)));
    path.lineTo((float)(cx + radius*Math.cos(a1+dt*2)), (float)(cy + radius*Math.sin(a1+dt*2)));
    path.lineTo((float)(cx + radius*Math.cos(a1+dt*3)), (float)(cy + radius*Math.sin(a1+dt*3)));
    path.lineTo((float)(cx + radius*Math.cos(a1+dt*4)), (float)(cy + radius*Math.sin(a1+dt*4)));
    path.lineTo((float)(cx + radius*Math.cos(a1+dt*5)), (float)(cy + radius*Math.sin(a1+dt*5)));
  }

  private double getDirectionAngle(Float[] secondLast, Float[] last, Float[] current) {
    float x12 = last[0] - secondLast[0];
    float x23 = current[0] - last[0];
    float y12 = last[1] - secondLast[1];
    float y23 = current[1] - last[1];

    // Signed turn angle in (−π, π], computed as atan2 of the cross and dot products. Example:
    // (0,0)→(1,0)→(1,1) gives cross 1 and dot 0, so π/2.
    return Math.atan2(x12*y23 - x23*y12, x12*x23 + y12*y23);
  }

  protected int[] getPointColors(StagedChangeFeatureStatus type) {
    if (!pointColorCache.containsKey(type)) {
      stashColors(type);
    }

    return pointColorCache.get(type);
  }

  private int[] getLineColors(StagedChangeFeatureStatus type) {
    if (!lineColorCache.containsKey(type)) {
      stashColors(type);
    }
    return lineColorCache.get(type);
  }

  private int[] getEndCapColors(StagedChangeFeatureStatus type) {
    if (!endCapColorCache.containsKey(type)) {
      stashColors(type);
    }
    return endCapColorCache.get(type);
  }

  private void stashColors(StagedChangeFeatureStatus type) {
    // All three arrays are rebuilt at once from one parsed color, keeping only its RGB channels.
    int c = Color.parseColor(getGlowColor(type));
    int[] pointColors = {Color.argb(ALPHA_CENT, Color.red(c), Color.green(c), Color.blue(c)),
                              Color.argb(ALPHA_MID, Color.red(c), Color.green(c), Color.blue(c)),
                              Color.argb(ALPHA_EDGE, Color.red(c), Color.green(c), Color.blue(c))};
    pointColorCache.put(type, pointColors);

    // Line colors are reversed relative to the point colors because their gradient runs from the
    // outer edge inward to the line.
    int[] lineColors = { Color.argb(ALPHA_EDGE, Color.red(c), Color.green(c), Color.blue(c)),
                              Color.argb(ALPHA_LIN_MID, Color.red(c), Color.green(c), Color.blue(c)),
                              Color.argb(ALPHA_LIN_CENT, Color.red(c), Color.green(c), Color.blue(c))};
    lineColorCache.put(type, lineColors);

    // End-cap gradients are centered on the vertex, so they start at the 170 peak and fade
    // outward.
    int[] endCapColors = { Color.argb(ALPHA_LIN_CENT, Color.red(c), Color.green(c), Color.blue(c)),
                              Color.argb(ALPHA_LIN_MID, Color.red(c), Color.green(c), Color.blue(c)),
                              Color.argb(ALPHA_EDGE, Color.red(c), Color.green(c), Color.blue(c))};
    endCapColorCache.put(type, endCapColors);
  }

  @ScriptCallable
  public static List<HashMap<String, String>> getTypes() {
    List<HashMap<String, String>> data = new LinkedList<>();
    for (StagedChangeFeatureStatus type : StagedChangeFeatureStatus.values()) {
      HashMap<String, String> desc = new HashMap<>();
      // Each status name is lower-cased and then passed through capitalize for display.
      desc.put("name", StringUtils.capitalize(type.toString().toLowerCase()));
      desc.put("description", type.getDescription());
      data.add(desc);
    }
    return data;
  }

  private static StagedChangeFeatureStatus getFeatureType(Feature feature) {

    // Non-GeoPackage or unstaged features give null, which every caller here treats as no glow.
    // With local staging enabled, every staged feature is treated as UNACKNOWLEDGED.
    if ((feature instanceof GeoPackageFeature) && ((GeoPackageFeature) feature).isStaged()) {
      if (StagedChangesHelper.isLocalStagingEnabled()) {
        return StagedChangeFeatureStatus.UNACKNOWLEDGED;
      } else {
        return StagedChangeFeatureManager.getStatusForFeature((GeoPackageFeature) feature);
      }
    } else {
      return null;
    }
  }
}
