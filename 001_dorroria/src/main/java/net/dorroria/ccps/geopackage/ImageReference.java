package net.dorroria.ccps.geopackage;

/**
 * A &lt;prefix&gt;_style_images row: the image id, its path and whether the row holds the image data.
 */
public class ImageReference {

    private int imageID;
    private String imagePath;
    private boolean hasBlobData;

    public ImageReference() {
    }

    public int getImageID() {
        return imageID;
    }

    public void setImageID(int imageID) {
        this.imageID = imageID;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setHasBlobData(boolean hasBlobData) {
        this.hasBlobData = hasBlobData;
    }

    public boolean hasBlobData() {
        return hasBlobData;
    }

}
