/*
 * Wraps text as a multipart part.
 */
package net.dorroria.ccps.http.multipart;

public class StringMultipartContent extends MultipartContent {
    
    private String content;
    
    /**
     * The one-argument form leaves the MIME type null.
     */
    public StringMultipartContent(String content) {
        this(null, content);
    }
    
    public StringMultipartContent(String mimeType, String content) {
        super(mimeType);
        this.content = content;
    }
    
    public String getStringContent() {
        return this.content;
    }
}
