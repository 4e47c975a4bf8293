/*
 * Keeps line-of-sight segments as origin and direction points in two maps that share integer keys,
 * plus a cache of built LineOfSight objects under the same keys. Each prepareScene call rebuilds
 * the draw list from every key that has both points, reusing cached lines unless they are marked
 * dirty. render draws only when that preparation found points. update converts latitude, longitude
 * and height to a Cartesian point on the context globe, taking a one-based id.
 */
package net.dorroria.map3d.context.layers;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.models.LineOfSight;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.Renderer;
import net.dorroria.map3d.renderer.drawables.Drawable;
import net.dorroria.map3d.renderer.drawables.MeshDrawable;
import net.dorroria.map3d.renderer.picking.FeaturePickManager;
import net.dorroria.map3d.renderer.renderstate.RenderState;
import net.dorroria.map3d.renderer.scene.SceneState;

public class LineOfSightLayer extends Cslt3DTilesMapLayer {
    /**
     * A line is drawn only when both an origin and a direction exist under the same key.
     */
    Map<Integer, Vector3d> losOrigins = new HashMap<Integer, Vector3d>();
    Map<Integer, Vector3d> losDirections = new HashMap<Integer, Vector3d>();
    /**
     * Built lines are reused by prepareDrawable until updatePoint marks them dirty.
     */
    Map<Integer, LineOfSight> lineOfSights = new HashMap<Integer, LineOfSight>();

    static LineOfSightLayer instance = new LineOfSightLayer();

    public static LineOfSightLayer getInstance() {
        return instance;
    }

    private DrawState drawState;
    private RenderState lineRenderState;
    private List<Drawable> lineDrawables;

    private MeshDrawable[] drawables;
    private Sphere boundingSphere;

    private boolean shouldDraw = false;

    public LineOfSightLayer() {
        // Line rendering, initialize line renderState
        lineRenderState = new RenderState();
        // Five-pixel lines with depth writes and depth testing, plus a polygon offset of factor 1
        // and units 5.
        lineRenderState.setLineWidth(5);
        lineRenderState.setDepthMask(true);
        lineRenderState.getDepthTest().setEnabled(true);
        lineRenderState.getPolygonOffset().setEnabled(true);
        lineRenderState.getPolygonOffset().setFactor(1);
        lineRenderState.getPolygonOffset().setUnits(5);
        // Starts with no drawables; prepareDrawable hands in the line list.
        drawState = new DrawState(lineRenderState, (MeshDrawable[]) null);

        lineDrawables = new LinkedList<Drawable>();
    }

    @Override
    public void dispose() {

        if (drawables != null) {
            for (MeshDrawable d : drawables) {
                if (d != null) {
                    d.dispose();
                }
            }
        }
    }

    @Override
    public BoundingVolume getBoundingVolume() {
        return boundingSphere;
    }

    private boolean prepareDrawable() {
        // Returning false here makes render skip the draw call.
        if (losOrigins.isEmpty() || losDirections.isEmpty()) {
            return false;
        }
        if (drawables == null || drawables.length != losDirections.size())
            drawables = new net.dorroria.map3d.renderer.drawables.MeshDrawable[losDirections.size()];
        // The list is rebuilt on every call, so keys that were removed drop out.
        lineDrawables.clear();
        for (int id : losOrigins.keySet()) {
            if (!losOrigins.containsKey(id) || !losDirections.containsKey(id))
                continue;
            if (losOrigins.get(id) == null || losDirections.get(id) == null)
                break;

            LineOfSight lineOfSight;
            // A missing or dirty entry is rebuilt from the current points and replaces the cached
            // one. The LineOfSight gets key+1, so key 0 yields id 1, matching the id-1 in
            // updatePoint.
            if (lineOfSights.containsKey(id) && !lineOfSights.get(id).isDirty()) {
                lineOfSight = lineOfSights.get(id);
            }else{
                lineOfSight = new LineOfSight(losOrigins.get(id), losDirections.get(id), id+1);
                lineOfSights.put(id, lineOfSight);
            }
            lineDrawables.add(lineOfSight.getDrawable());
            // During a picking pass each line is also registered with the pick manager.
            if(Context.getInstance().getSceneController().getSceneState().isPicking()){
                FeaturePickManager.getInstance().addEntity(lineOfSight);
            }
        }
        drawState.setDrawables(lineDrawables);
        return true;
    }

    @Override
    public SceneAttributes prepareScene(SceneState sceneState) {

        shouldDraw = prepareDrawable();
        return null;
    }

    @Override
    public void render(Renderer renderer, SceneState sceneState) {
        if (shouldDraw) {
            renderer.draw(drawState, sceneState);
        }
    }

    /**
     * Keys are stored as given here, while update takes a one-based id and stores under id-1.
     */
    public void addOrigin(int id, Vector3d point){
        losOrigins.put(id, point);
    }

    public void addDirection(int id, Vector3d point){
        losDirections.put(id, point);
    }

    public Vector3d getOrigin(int id) { return losOrigins.get(id); }

    public Vector3d getDirection(int id) { return losDirections.get(id); }

    /**
     * Returns the maps themselves, so changes made by callers show up in the next prepareScene.
     */
    public Map<Integer, Vector3d> getOrigins() {
        return losOrigins;
    }

    public Map<Integer, Vector3d> getDirections() {
        return losDirections;
    }

    /**
     * Clears the points only; the cached LineOfSight objects stay in lineOfSights.
     */
    public void removeLines(){
        losOrigins.clear();
        losDirections.clear();
    }

    public void removeLine(int lineIndex){
        losOrigins.remove(lineIndex);
        losDirections.remove(lineIndex);
        // Disposes the removed line, then empties the whole cache, so the next prepareDrawable
        // rebuilds every remaining line.
        lineOfSights.get(lineIndex).dispose();
        lineOfSights.clear();
    }

    public void update(int id, double latitude, double longitude, double height, boolean isOriginPoint){
        if(isOriginPoint) {
            updatePoint(id, latitude, longitude, height, losOrigins);
        } else {
            updatePoint(id, latitude, longitude, height, losDirections);

        }

    }

    public void updatePoint(int id, double latitude, double longitude, double height, Map<Integer, Vector3d> pointsMap){
        // Example: id 3 edits key 2. On an existing point, a value of 0 keeps the stored one, so
        // latitude 0, longitude 10 and height 0 change only the longitude. A new key takes all
        // three values as given, zeros included.
        int index = id-1;
        Vector3d point = pointsMap.get(index);
        if(point != null) {
            Geodetic3d geoOriginPoint = Context.getInstance().getGlobe().toGeodetic3d(point);

            double updatedLatitude = latitude == 0 ? geoOriginPoint.latitude : latitude;
            double updatedLongitude = longitude == 0 ? geoOriginPoint.longitude : longitude;
            double updatedHeight = height == 0 ? geoOriginPoint.height : height;

            Geodetic3d updatedGeoOriginPoint = new Geodetic3d(updatedLatitude, updatedLongitude, updatedHeight);
            Vector3d updatedOriginPoint = new Vector3d(Context.getInstance().getGlobe().toVector3d(updatedGeoOriginPoint));

            pointsMap.put(index, updatedOriginPoint);
            // Flags the cached line so prepareDrawable rebuilds it; the check compares the cache
            // size with index+1 rather than looking the key up.
            if(lineOfSights != null && lineOfSights.size() >= index+1){
                lineOfSights.get(index).setIsDirty(true);
            }
        }else{
            Geodetic3d updatedGeoOriginPoint = new Geodetic3d(latitude, longitude, height);
            Vector3d updatedOriginPoint = new Vector3d(Context.getInstance().getGlobe().toVector3d(updatedGeoOriginPoint));
            pointsMap.put(index, updatedOriginPoint);
        }
    }

}
