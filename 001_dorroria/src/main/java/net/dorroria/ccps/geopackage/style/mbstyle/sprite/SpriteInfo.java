package net.dorroria.ccps.geopackage.style.mbstyle.sprite;

/**
 * One sprite of a MapBox sprite sheet: its area in the sheet, pixel ratio, whether it is an SDF
 * icon, and the PNG file it was cut into.
 */
public class SpriteInfo {

    private final int width;
    private final int height;
    private final int x;
    private final int y;
    private final double pixelRatio;
    private final Boolean sdf;
    private String spriteLocation;

    public SpriteInfo(int width, int height, int x, int y, double pixelRatio, Boolean sdf) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        this.pixelRatio = pixelRatio;
        this.sdf = sdf;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public String getSpriteLocation() {
        return spriteLocation;
    }

    public void setSpriteLocation(String spriteLocation) {
        this.spriteLocation = spriteLocation;
    }
}
