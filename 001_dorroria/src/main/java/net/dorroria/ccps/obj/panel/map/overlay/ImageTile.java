/*
 * Pairs a tile's bitmap with how it is addressed: a style, tile matrix set, tile matrix, column
 * and row, plus an id, quad-tree id, image URL and covered envelope. The addressing constructors
 * fill the matrix fields, column and row; everything else is set afterwards through setters.
 * Column and row have no setters, so they stay fixed after construction, and are 0 when the
 * no-argument constructor is used.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.io.Serializable;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;

/**
 * A fetched map tile: its image, where it came from and the map area it covers. Serializable for
 * the persistent tile caches (GenericObjectSerializer writes the bitmap field itself).
 */
public class ImageTile implements Serializable {

    /**
     * Changing this makes tiles already serialized to a cache fail to deserialize.
     */
    private static final long serialVersionUID = -1733474105693306338L;

    private String id;
    private Bitmap image;
    private String imageUrl;
    private String quadTreeId;
    private Envelope bounds;
    private String style;
    private String tileMatrixSetId;
    private String tileMatrixId;
    private int col;
    private int row;
    /**
     * Can be set here but has no getter in this class.
     */
    private long timestamp;

    /**
     * Leaves every field null or 0.
     */
    public ImageTile() {
    }

    public ImageTile(String tileMatrixSetId, String tileMatrixId, int col, int row) {
        // Builds a tile with no style.
        this(null, tileMatrixSetId, tileMatrixId, col, row);
    }

    public ImageTile(String style, String tileMatrixSetId, String tileMatrixId, int col, int row) {
        this.style = style;
        this.tileMatrixSetId = tileMatrixSetId;
        this.tileMatrixId = tileMatrixId;
        this.col = col;
        this.row = row;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getQuadTreeId() {
        return quadTreeId;
    }

    public void setQuadTreeId(String quadTreeId) {
        this.quadTreeId = quadTreeId;
    }

    public Envelope getBounds() {
        return bounds;
    }

    public void setBounds(Envelope bounds) {
        this.bounds = bounds;
    }

    public String getTileMatrixSetId() {
        return tileMatrixSetId;
    }

    public void setTileMatrixSetId(String tileMatrixSetId) {
        this.tileMatrixSetId = tileMatrixSetId;
    }

    public String getTileMatrixId() {
        return tileMatrixId;
    }

    public void setTileMatrixId(String tileMatrixId) {
        this.tileMatrixId = tileMatrixId;
    }

    public int getCol() {
        return col;
    }

    public int getRow() {
        return row;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
