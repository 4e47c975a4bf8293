/*
 * Base for multipart parts, holding only the MIME type, which may be null.
 */
package net.dorroria.ccps.http.multipart;

public abstract class MultipartContent {
    
    private String mimeType;
    
    protected MultipartContent(String mimeType) {
        this.mimeType = mimeType;
    }
    
    public String getMimeType() {
        return this.mimeType;
    }
}
