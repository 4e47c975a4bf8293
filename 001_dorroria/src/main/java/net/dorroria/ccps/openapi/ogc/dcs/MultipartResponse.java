/*
 * Holds one decoded DCS reply: its JWTMetadata and an image as either an Image or a Bitmap. The
 * constructor used decides which form is set, and the other stays null. Scripts can reach the
 * metadata and the Image, but the Bitmap has no script-callable getter.
 */
package net.dorroria.ccps.openapi.ogc.dcs;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.openapi.ogc.dcs.jwt.JWTMetadata;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * A structure containing a DCS metadata JSON object and an image (bitmap or binary).
 *
 * @see JWTMetadata
 */
public class MultipartResponse implements CCPSLoadable {

    private JWTMetadata metadata;
    private Image image;
    /**
     * Set only by the Bitmap constructor or setBitmap.
     */
    private Bitmap bitmap;

    public MultipartResponse(JWTMetadata metadata, Bitmap bitmap) {
        this.metadata = metadata;
        this.bitmap = bitmap;
    }

    public MultipartResponse(JWTMetadata metadata, Image image) {
        this.metadata = metadata;
        this.image = image;
    }

    @ScriptCallable
    public JWTMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(JWTMetadata metadata) {
        this.metadata = metadata;
    }

    @ScriptCallable
    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
