/*
 * Media observation that ObservationSender uploads as a multipart request. getMultpartData turns
 * inherited fields into named form parts plus a stream of the media file, and getFileString
 * exposes that file's absolute path to scripts.
 */
package net.dorroria.productx.observations;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.multipart.InputStreamMultipartContent;
import net.dorroria.ccps.http.multipart.MultipartContent;
import net.dorroria.ccps.http.multipart.StringMultipartContent;

public class PXMediaObservation extends AbstractMediaObservation {

    @ScriptCallable
    public static PXMediaObservation createNewObservation() {
        return new PXMediaObservation();
    }

    @Override
    @ScriptCallable
    public String getFileString() {
        return media.getFile().getAbsolutePath();
    }

    /**
     * Optional parts are added only when present. If anything throws, an alert is logged and the
     * map is returned with only the parts added so far. Because the file stream comes last, a file
     * that cannot be opened yields the text parts without "mediaFile".
     */
    @Override
    public HashMap<String, MultipartContent> getMultpartData() {
        HashMap<String, MultipartContent> multipartData = new HashMap<String, MultipartContent>();
        try {
            if (locationUuid != null) {
                multipartData.put("markerUuid", new StringMultipartContent(locationUuid));
            }
            if (attachToDevice) {
                multipartData.put("attachToDevice", new StringMultipartContent(attachToDevice.toString()));
            }
            multipartData.put("title", new StringMultipartContent(title));
            multipartData.put("details", new StringMultipartContent(description));
            if (getSensorLocation() != null) {
                multipartData.put("geometry", new StringMultipartContent(getSensorLocation().asJSON().toString()));
            }
            // The stream is opened here and handed to the multipart content, so it is not closed
            // in this method.
            InputStream inputStream = Files.newInputStream(media.getFile().toPath());
            multipartData.put("mediaFile", new InputStreamMultipartContent(getMimeType(), inputStream, "temp"));
        } catch (Exception e) {
            LOG.errorShowAlert(PXMediaObservation.class, "Error occurred in getMultpartData", e);
        }
        return multipartData;
    }

}
