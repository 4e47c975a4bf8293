package net.dorroria.map3d.renderer.hlod.tilingsystems;

/**
 * Column (x) and row (y) of a tile.
 */
public class TileXY {
    public int x;
    public int y;

    public TileXY(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
