package net.dorroria.ccps.obj.image;

import net.dorroria.ccps.graphics.Bitmap;

/**
 * What an ImageRetriever fetched: the bitmap (may be null) and its MIME type or file extension.
 */
public class ImageRetrieverResponse {
    private final Bitmap bitmap;
    private final String mimeType;

    public ImageRetrieverResponse(Bitmap bitmap, String mimeType) {
        this.bitmap = bitmap;
        this.mimeType = mimeType;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getMimeType() {
        return mimeType;
    }
}
