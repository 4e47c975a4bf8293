package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds deferred labels and points, plus an optional map of feature lists keyed by string.
 */
public class DeferredFeatureResponse implements Serializable {

    private List<DeferredFeature> labels;
    private List<DeferredFeature> points;
    private Map<String, List<DisplayableFeature>> features;

    /**
     * Constructor without a feature map
     *
     * @param labels list of deffered features
     * @param points list of deffered features
     */
    public DeferredFeatureResponse(List<DeferredFeature> labels,
                                   List<DeferredFeature> points) {
        // Leaves features null, so getFeaturesList throws until setFeatures is called.
        this(labels, points, null);
    }

    /**
     * Constructor
     *
     * @param labels list of deffered features
     * @param points list of deffered features
     * @param features map of features belonging to this response
     */
    public DeferredFeatureResponse(List<DeferredFeature> labels, List<DeferredFeature> points, Map<String, List<DisplayableFeature>> features) {
        this.labels = labels;
        this.points = points;
        this.features = features;
    }

    /**
     * gets the list of points to render
     * @return
     */
    public List<DeferredFeature> getPoints() {
        return points;
    }

    /**
     * set the list of points to render
     * @param points
     */
    public void setPoints(List<DeferredFeature> points) {
        this.points = points;
    }

    /**
     * gets the list of labels to render
     * @return
     */
    public List<DeferredFeature> getLabels() {
        return labels;
    }

    /**
     * sets the list of labels to render
     * @param labels
     */
    public void setLabels(List<DeferredFeature> labels) {
        this.labels = labels;
    }

    /**
     * merges two deferred feature responses
     * @param deferedFeatures the deffered features to merge
     */
    public void merge(DeferredFeatureResponse deferedFeatures) {
        // A null argument is ignored. Entries are appended in place, so this points list must be
        // non-null and modifiable.
        if (deferedFeatures != null) {
            if (deferedFeatures.getPoints() != null) {
                points.addAll(deferedFeatures.getPoints());
            }

            if (deferedFeatures.getLabels() != null) {
                points.addAll(deferedFeatures.getLabels());
            }
        }
    }

    public List<DisplayableFeature> getFeaturesList(){

        List<DisplayableFeature> f = new ArrayList<DisplayableFeature>();

        // Order follows the map's iteration order; features must not be null.
        for(List<DisplayableFeature> list : features.values()){
            f.addAll(list);
        }


        return f;
    }

    /**
     *
     * @return  Map containing features from this response
     */
    public Map<String, List<DisplayableFeature>> getFeatures() {
        return features;
    }

    /**
     * Sets the Map containing features from this response
     * @param features
     */
    public void setFeatures(Map<String, List<DisplayableFeature>> features) {
        this.features = features;
    }
}
