/*
 * Fetches image bytes over HTTP or from a stream and decodes them into a Bitmap through
 * GraphicsFactory, using SVG decoding when the path ends in svg.
 */
package net.dorroria.ccps.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;

public class BitmapDownloader {

	public static Bitmap download(String urlStr, HashMap<String, String> headerValuesToFetch)
								throws HttpClientException, IOException {
		byte[] bytes = FileDownloader.downloadFileToByteArrayFromUrl(urlStr, headerValuesToFetch);
		// FileDownloader may return null, which gives a null Bitmap instead of a decode attempt.
		return (bytes != null) ? decodeBytes(urlStr, bytes) : null;
	}

	public static Bitmap downloadFromPost(String urlStr, HashMap<String, String> headerValuesToFetch)
								throws HttpClientException, IOException {
		byte[] bytes = FileDownloader.downloadFileToByteArrayFromUrlPost(urlStr, headerValuesToFetch);
		return (bytes != null) ? decodeBytes(urlStr, bytes) : null;
	}

	/**
	 * Reads the stream in 1024-byte chunks until it ends, then decodes without a path, so SVG data
	 * goes through the raster decoder. The stream is closed even when reading fails.
	 */
	public static Bitmap download(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = null;
		try {
			buffer = new ByteArrayOutputStream();
			int nRead;
			byte[] data = new byte[1024];
			while ((nRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
			return decodeBytes(buffer.toByteArray());
		} finally {
			if(is != null) {
				is.close();
			}
			if(buffer != null) {
				buffer.close();
			}
		}
	}

	public static Bitmap decodeBytes(String filePath, byte[] bytes) {
		// The check is case-insensitive on the raw suffix: "icons/Map.SVG" becomes "icons/map.svg"
		// and is decoded as SVG at scale 1.0, but a URL with a query string after .svg is not.
		if ((filePath != null) && filePath.toLowerCase(Locale.ENGLISH).endsWith("svg")) {
			// Uses the platform default charset to turn the bytes into SVG text.
			String svgStr = new String(bytes);
			return GraphicsFactory.decodeSVG(svgStr, 1.0d);
		}
		return GraphicsFactory.decodeBytes(bytes);
	}

	public static Bitmap decodeBytes(byte[] bytes) {
		return decodeBytes(null, bytes);
	}
}
