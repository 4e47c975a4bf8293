/*
 * Resolves image URIs with the kmz scheme by opening the named archive and reading the matching
 * entry as a bitmap. The archive is opened fresh on each call and closed in finally. constructURI
 * builds these URIs from a KML file and an href, and http(s) hrefs are returned untouched so other
 * retrievers handle them.
 */
package net.dorroria.ccps.kml;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.http.BitmapDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.image.ImageRetriever;
import net.dorroria.ccps.obj.image.ImageRetrieverResponse;

import org.apache.commons.io.FilenameUtils;

public class KmzImageRetriever extends ImageRetriever {

    private static final Logger LOG = LoggerFactory.getLogger();
    private static final String SCHEME = "kmz";

	@Override
	public String getScheme() {
		return SCHEME;
	}

	/**
	 * kmz|absolute_path|image_path_in_kmz
	 * @param uri
	 * @param propertiesToFetch
	 * @return the image found in the KMZ archive, or null if it could not be read
	 */
	@Override
	public ImageRetrieverResponse retrieve(String uri, HashMap<String, String> propertiesToFetch) {
		// The URI must have at least three '|'-separated parts. Fewer throw here, before the try,
		// so the exception reaches the caller instead of being logged.
		String[] parts = uri.split("\\|");
		String absolutePath = parts[1];
		String resourceName = parts[2];
		ZipFile kmzFile = null;
		try{
			kmzFile = new ZipFile(new File(absolutePath));
			ImageRetrieverResponse response;
			for(Enumeration<? extends ZipEntry> zipEntries = kmzFile.entries() ; zipEntries.hasMoreElements();){
		        ZipEntry zipEntry = zipEntries.nextElement();
		        // Entry names must match exactly, including case and any folder prefix.
		        if(zipEntry.getName().equals(resourceName)){
					Bitmap bitmap = BitmapDownloader.download(kmzFile.getInputStream(zipEntry));
					String extension = null;
					try{
						extension = FilenameUtils.getExtension(resourceName);
					}catch(Exception e){
			            LOG.error(KmzImageRetriever.class, "Unable to determime extension for image : " + uri, e);
					}
					response = new ImageRetrieverResponse(bitmap,extension);
					return response;
		        }
			}
		}catch(Exception e){
            LOG.error(KmzImageRetriever.class, e.getMessage(), e);
		}finally{
			if(kmzFile!=null){
				try {
					kmzFile.close();
				} catch (IOException e) {
	                LOG.warn(KmlFeatureOverlay.class, "Failed to close KMZ file", e);
				}
			}
		}
		// A null result covers both an entry that was not found and an error that was logged.
		return null;
	}

	public static String constructURI(File kmzFile, String href) {
		String uri;
		if(href!=null && href.matches("http(s?)://.*")){
			uri = href;
		}else{
			// For example, file /data/a.kmz with href "files/img.png" gives
			// "kmz|/data/a.kmz|files/img.png". A null href is concatenated as the text "null".
			uri = SCHEME + "|" + kmzFile.getAbsolutePath() + "|" + href;			
		}
		return uri;
	}
	
	
}
