/*
 * Wraps a stream and a file name as one multipart part.
 */
package net.dorroria.ccps.http.multipart;

import java.io.InputStream;

public class InputStreamMultipartContent extends MultipartContent {
    
    private InputStream content;
    private String filename;
    
    /**
     * Leaves the MIME type null; the stream is only stored here, never read.
     */
    public InputStreamMultipartContent(InputStream content, String filename) {
        this(null, content, filename);
    }
    
    public InputStreamMultipartContent(String mimeType, InputStream content, String filename) {
        super(mimeType);
        this.content = content;
        this.filename = filename;
    }
    
    public InputStream getInputStreamContent() {
        return this.content;
    }
    
    public String getFilename() {
        return this.filename;
    }
}
