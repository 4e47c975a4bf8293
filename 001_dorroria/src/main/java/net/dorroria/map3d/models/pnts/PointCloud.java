/*
 * Wraps parsed point-cloud content (Pnts) as a Tiles3d model and passes rendering preparation,
 * draw states, disposal and pick-range handling on to it. The reader in this package fills the
 * content through the package-private setPnts. While no content is set, these methods return
 * false, null or 0, or do nothing. After dispose the content is null, so later calls take those
 * same empty paths.
 */
package net.dorroria.map3d.models.pnts;

import net.dorroria.map3d.models.pnts.content.Pnts;
import net.dorroria.map3d.models.tiles3d.Tiles3d;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.picking.PickedFeature;
import net.dorroria.map3d.renderer.picking.attributes.StringAttribute;

public class PointCloud extends Tiles3d {

    private Pnts pnts;
    
    public Pnts getPnts() {
        return this.pnts;
    }

    void setPnts(Pnts pnts) {
        this.pnts = pnts;
    }

    @Override
    public boolean prepareForRender() {
        if (pnts != null) {
            return pnts.prepareForRender();
        }
        return false;
    }

    @Override
    public DrawState[] getDrawStates() {
        if (pnts != null) {
            return pnts.getDrawStates();
        }
        return null;
    }

    @Override
    public void dispose() {
        // Nulling the field after disposal stops a second dispose call from reaching the already
        // disposed content.
        if (pnts != null) {
            pnts.dispose();
            pnts = null;
        }
    }
    
    
    @Override
    public long getSizeInBytes() {
        return 0 ;
    }

    /**
     * The whole cloud is one pickable, so it takes up a single value in the pick range.
     */
    @Override
    public int getNumberOfPickables() {
        return 1;
    }
    
    @Override
    public int getPickStartValue() {
        return pnts == null ? 0 : pnts.getPickStartValue();
    }

    @Override
    public void setPickStartValue(int pickStart) {
        if (pnts != null) {
            pnts.setPickStartValue(pickStart);
        }
    }

    /**
     * featureId is not read: the feature is keyed by the content's pick start value, and the
     * bounds' string form is stored under the "Visible_Distance" key.
     */
    @Override
    public PickedFeature getFeatureWithId(int featureId) {
    	PickedFeature feature = new PickedFeature(pnts.getPickStartValue());
    	StringAttribute attriName = new StringAttribute("Point Cloud: " + pnts.getPickStartValue());
    	StringAttribute attriBox  = new StringAttribute(this.pnts.getBounds().toString());
    	feature.setFeatureType(this);
    	feature.setAttribute("name", attriName);
    	feature.setAttribute("Visible_Distance", attriBox);
    	return feature ;
    }
}
