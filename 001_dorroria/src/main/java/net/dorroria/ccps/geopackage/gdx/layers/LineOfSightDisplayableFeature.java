/*
 * Wraps a picked line-of-sight line, takes its numeric id from the 'name' attribute, and forwards
 * deletes and attribute edits to the line-of-sight layer singleton.
 */
package net.dorroria.ccps.geopackage.gdx.layers;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.map3d.context.layers.LineOfSightLayer;
import net.dorroria.map3d.renderer.picking.PickedFeature;
import net.dorroria.map3d.renderer.picking.attributes.StringAttribute;

public class LineOfSightDisplayableFeature extends Displayable3DFeature {

    private int id;

    public LineOfSightDisplayableFeature(PickedFeature pickedFeature) {
        super(pickedFeature);

        StringAttribute name = (StringAttribute)pickedFeature.getAttribute("name");

        id = Integer.valueOf(name.getValue().replaceAll("[^\\d.]", ""));
    }

    @Override
    @ScriptCallable
    public void delete() {
        // Removal passes id minus one, so id 3 passes 2.
        LineOfSightLayer.getInstance().removeLine(id-1);
    }

    @Override
    @ScriptCallable
    public boolean forceDelete() {
        return true;
    }

    public void updateFeatureAttribute(String attributeName, String attributeValue) {

        // Attribute names are matched by substring. The value is parsed as a double and sent with
        // a true flag for the origin point and a false flag for the end point.
        if (attributeName.contains("origin point")) {
            LineOfSightLayer.getInstance().update(id, 0.0, 0.0, Double.valueOf(attributeValue), true);
        }

        if (attributeName.contains("end point")) {
            LineOfSightLayer.getInstance().update(id, 0.0, 0.0, Double.valueOf(attributeValue), false);
        }
    }
}
