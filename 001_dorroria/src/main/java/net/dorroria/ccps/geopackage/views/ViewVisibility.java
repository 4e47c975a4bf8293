package net.dorroria.ccps.geopackage.views;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.geopackage.layers.GeoPackageViewOverlay;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.script.SQL;

/**
 * The path is a slash-separated list of column segments, each optionally followed by a bracketed
 * value. It is parsed lazily into PathValue entries. visible defaults to true.
 */
public class ViewVisibility {
    private String path;
    private boolean visible = true;
    private List<PathValue> pathValues;

    public ViewVisibility(){

    }

    public ViewVisibility(String path, boolean visible){
        this.path = path;
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Enable the visibility of matched child of matched view
     * @param rootView root view
     * @param start start index of the current value being compared
     */
    public void enableMatched(GeoPackageViewOverlay rootView, int start){
        // start indexes pathValues. Each recursion level consumes one entry and descends only into
        // the children of a matching view.
        List<PathValue> pathValues = getPathValues();
        PathValue pathValue = pathValues.get(start);
        start++;
        Object[] ids = new Object[] { rootView.getUniqueIdentifier() };
        if(rootView.getView().getColumn().equalsIgnoreCase(pathValue.getPath())){
           if(evaluateValue(pathValue, rootView.getLayerName())){
               // Only the view matched by the last path entry has its enabled state set. If the
               // "user" database is attached and the select finds a row for this identifier, the
               // state is left unchanged.
               if(start == pathValues.size()){
                   Integer displayOrder = null;
                   if(DataModel.getInstance().isDatabaseAttached("user")) {
                       displayOrder = SQL.selectInteger(
                               "SELECT 1 FROM user.service_layers WHERE service_endpoint = 'GEOPACKAGE' AND layer_name = ?", ids);
                   }
                   if(displayOrder == null) {
                       rootView.setEnabled(isVisible());
                   }
               }else{
                   for(GeoPackageViewOverlay childRootView : rootView.getViewChildren()){
                       enableMatched(childRootView, start);
                   }
               }
           }
        }
    }

    /**
     * Evaluates expressions to determine if a value is equal to another value
     * i.e 1. Emergency Ops <RootGroup> [Emergency Ops] <NULL>
     *     2. Emergency Ops <RootGroup> [not Emergency Ops] <NULL>
     * @param pathValue PathValue object which contains attributes to evaluate
     * @param value Value to evaluate path value against
     * @return true if valid otherwise false
     */
    private boolean evaluateValue(PathValue pathValue, String value){
        // A segment without a bracketed value matches any layer name.
        if(pathValue.getValue() == null){
            return true;
        }else if("not".equalsIgnoreCase(pathValue.getExpression())){
            return !value.equals(pathValue.getValue());
        }
        return value.equals(pathValue.getValue());
    }

    /**
     * turns path into a list of objects containing information to determine
     * if view hierarchy is valid
     * @return List of PathValue objects to evaluate
     */
    public List<PathValue> getPathValues() {
        // Parsed once and cached; after setPathValues, path is no longer read. Empty segments from
        // leading, trailing or doubled slashes are skipped. For example, "/A[not B]/C" gives (A,
        // B, not) and then (C, null, null).
        if(pathValues == null){
            pathValues = new ArrayList<>();
            // path must be non-null unless the list was already set.
            String[] parts = path.split("/");
            for(String part : parts){
                if(!part.isEmpty()){
                    if(part.contains("[")){
                        String[] pathVal = part.split("\\[");
                        String val = pathVal[1].replace("]", "");
                        String expression = null;
                        if(val.contains("not ")){
                            expression = "not";
                            val = val.replace("not ", "");
                        }
                        pathValues.add(new PathValue(pathVal[0], val, expression));
                    }else{
                        pathValues.add(new PathValue(part, null, null));
                    }
                }
            }
        }
        return pathValues;
    }

    public void setPathValues(List<PathValue> pathValues) {
        this.pathValues = pathValues;
    }
}
