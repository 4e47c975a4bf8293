/*
 * Wraps a single level-of-detail setting, which is null until setLevelOfDetail is called.
 */
package net.dorroria.ccps.kml.obj;

public class Region {

    private Lod levelOfDetail;

    public Region() {
    }

    public Lod getLevelOfDetail() {
        return levelOfDetail;
    }

    public void setLevelOfDetail(Lod levelOfDetail) {
        this.levelOfDetail = levelOfDetail;
    }
}
