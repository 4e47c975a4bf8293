/*
 * Downloads content to files or byte arrays over HTTP, or copies it when the source is a local
 * file path. The public overloads funnel into downloadFileFromUrl, downloadFileFromHost or
 * downloadFileFromPost, which get a response through getHttpResponseFromHost or
 * getHttpReponseFromPost and pass it to handleResponse for streaming. Three pieces of static state
 * tie them together. ERROR_CACHE suppresses repeat requests to a URL that failed within the last
 * minute. filesDownloading tracks active transfers for the progress text shown through Display's
 * masker. abortDownloads is a flag that the masker's cancel callback sets to stop cancellable
 * transfers.
 */
package net.dorroria.ccps.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.StringUtils;

public class FileDownloader implements CCPSLoadable {
	private static final Logger LOG = LoggerFactory.getLogger();
	/**
	 * Maps a URL string to the time in milliseconds when a request to it last failed. Every read
	 * and write synchronizes on the map itself.
	 */
	private static final HashMap<String, Long> ERROR_CACHE = new HashMap<String, Long>();
	private static final long MIN_ERROR_WAIT_TIME = 60000; //1 minute
	
	/**
	 * Maps each in-progress download target to its expected size as a decimal string, or to
	 * "unknown" when the response gave no positive content length. getCurrentDownloads creates it
	 * on first use.
	 */
	private static HashMap<File, String> filesDownloading;
	
	public static boolean isFileExists(String filePath){
		File file = new File(filePath);
		return file.exists();
	}
	
	public static boolean deleteFile(String filePath){
		File file = new File(filePath);
		return file.delete();
	}
	
	/**
	 * Downloads into FileManager's file for fileName and returns that file's URI as a string.
	 */
	public static String downloadFileGetPath(String url, String fileName, String contentType)
	throws HttpClientException, IOException{
		File file = FileDownloader.downloadFileFromUrl(url, fileName);
		return file.toURI().toString();
	}
	
	@ScriptCallable
	public static File downloadFileFromUrl(String urlStr, String directory,
			String fileName)
	throws HttpClientException, IOException {
		return downloadFileFromUrl(urlStr, directory, fileName, false);
	}
	
	public static File downloadFileFromUrl(String urlStr, String directory,
			String fileName, boolean allowCancel)
	throws HttpClientException, IOException {
		return downloadFileFromUrl(urlStr, directory, fileName, allowCancel, null);
	}
	
	/**
	 * With a null directory the target is FileManager.getFile(fileName). Otherwise the name is
	 * resolved inside FileManager.getDirectory(directory), and the first lookup's result is
	 * replaced.
	 */
	public static File downloadFileFromUrl(String urlStr, String directory,
			String fileName, boolean allowCancel, DataReceivedCallback callback) throws HttpClientException,
			IOException {
		File file = FileManager.getFile(fileName);
		if (directory != null) {
			File dir = FileManager.getDirectory(directory);
			file = new File(dir, fileName);
		}
		return downloadFileFromUrl(urlStr, file, allowCancel, callback);
	}
	
	public static File downloadFileFromUrl(String urlStr, File file)
			throws HttpClientException, IOException {
		return downloadFileFromUrl(urlStr, file, false);
	}
	
	@ScriptCallable
	public static File downloadFileFromUrl(String urlStr, File file,
			boolean allowCancel)
	throws HttpClientException, IOException {
		return downloadFileFromUrl(urlStr, file, allowCancel, null);
	}
	
	@ScriptCallable
	public static File downloadFileFromUrl(String urlStr, File file,
			boolean allowCancel, DataReceivedCallback callback)
	throws HttpClientException, IOException {
		
		if (urlStr.startsWith("file://")) {
			urlStr = urlStr.replaceFirst("file://", "");
		} else if (urlStr.startsWith("content://")) {
			urlStr = urlStr.replaceFirst("content://", "");
		}
		File fileUrl = new File(urlStr);
		if (fileUrl.isFile()) {
			FileManager.copyFile(fileUrl, file);
		} else {
			HttpHost httpHost = HttpClientFactory.createHttpHost(urlStr);
			// getHttpResponseFromHost throws for status codes other than 2xx and 418. It returns
			// null when this URL failed within the last minute; in that case handleResponse writes
			// nothing and the file is returned unchanged.
			HttpResponse response = getHttpResponseFromHost(httpHost, urlStr, null, null, null, false, null, allowCancel);
			// receivedData fires once the response call has returned, before any body bytes are
			// streamed.
			if (callback != null) {
				callback.receivedData();
			}
			handleResponse(response, file, allowCancel, callback);
		}
		
		return file;
	}
	

	
	/**
	 * Hooks into a transfer. receivedData is called once when the response arrives, and
	 * receivedBytes gets each chunk only when there is no target file to write to.
	 */
	public static abstract class DataReceivedCallback {
		public abstract void receivedData();
		public void receivedBytes(byte[] bytes, int offset, int length) {
			//Subclasses may override to receive the raw data
		}
	}
	
	/**
	 * Unlike the GET paths, the response here arrives without a status check, so 4xx and 5xx codes
	 * are handled in this method.
	 */
	public static File downloadFileFromPost(HttpHost httpHost,
			String urlStr, File fileToPost, File responseFile, Integer timeout, DataReceivedCallback callback) throws Exception {
		
		
		try {
			File fileUrl = new File(urlStr);
			if (fileUrl.isFile()) {
				FileManager.copyFile(fileUrl, responseFile);
			} else {
				
				HttpResponse response = getHttpReponseFromPost(httpHost, urlStr, fileToPost, false, timeout);
				
				if(response == null){
					throw new HttpClientException("The post request to " + urlStr +
					" did not return a response");
				}
				// The status is tested by its first digit, so any code from 400 to 599 counts as
				// an error. 418 becomes TeapotException before the body is consumed.
				String responseCode = Integer.valueOf(response.getStatusCode()).toString();
				if(responseCode.startsWith("4") || responseCode.startsWith("5")){
					if (response.getStatusCode() == 418) {
						throw new TeapotException();
					}
					response.consumeContent();
					throw new HttpClientException("The post request to " + urlStr +
					" returned a error status code of " + responseCode, response.getStatusCode());
				}
				if (callback != null) {
					callback.receivedData();
				}
				// allowCancel is passed as false, so this transfer ignores the abort flag.
				handleResponse(response, responseFile, false, callback);
			}
			return responseFile;
		} finally {
			// Runs on success or failure. Once no tracked transfer remains, the masker's cancel
			// option is withdrawn.
			if (getCurrentDownloads().isEmpty()) {
				Display.disallowMaskerCancel();
			}
		}
	}
	
	@ScriptCallable
	public static File downloadFileFromConnectedHost(String urlStr, String filename) 
	throws HttpClientException, IOException {
		// The connected-host overloads all target BasicCredentials.HARDCODED_HOST. They differ
		// only in how the file, timeout, cancel flag and callback are supplied.
		return downloadFileFromHost(BasicCredentials.HARDCODED_HOST, urlStr, FileManager.getFile(filename), null, false);
	}
	
	@ScriptCallable
	public static File downloadFileFromConnectedHost(String urlStr, String filename, boolean allowCancel) 
	throws HttpClientException, IOException {
		return downloadFileFromHost(BasicCredentials.HARDCODED_HOST, urlStr, FileManager.getFile(filename), null, allowCancel);
	}
	
	@ScriptCallable
	public static File downloadFileFromConnectedHost(String urlStr, File file, Integer timeout) 
	throws HttpClientException, IOException {
		return downloadFileFromHost(BasicCredentials.HARDCODED_HOST, urlStr, file, timeout, false);
	}
	
	@ScriptCallable
	public static File downloadFileFromConnectedHost(String urlStr, File file,
			Integer timeout, boolean allowCancel) throws HttpClientException, IOException {
		return downloadFileFromHost(BasicCredentials.HARDCODED_HOST, urlStr, file, timeout, allowCancel);
	}
	
	@ScriptCallable
	public static File downloadFileFromConnectedHost(String urlStr, File file,
			Integer timeout, boolean allowCancel, DataReceivedCallback callback) throws HttpClientException, IOException {
		return downloadFileFromHost(BasicCredentials.HARDCODED_HOST, urlStr, file, timeout, allowCancel, callback);
	}
	
	@ScriptCallable
	public static File downloadFileFromHost(HttpHost httpHost, String urlStr,
			File file, Integer timeout) throws HttpClientException, IOException {
		return downloadFileFromHost(httpHost, urlStr, file, timeout, false);
	}
	
	@ScriptCallable
	public static File downloadFileFromHost(HttpHost httpHost, String urlStr,
			File file, Integer timeout, boolean allowCancel) throws HttpClientException, IOException {
		return downloadFileFromHost(httpHost, urlStr, file, timeout, allowCancel, null);
	}
	
	@ScriptCallable
	public static File downloadFileFromHost(HttpHost httpHost, String urlStr,
			File file, Integer timeout, boolean allowCancel, DataReceivedCallback callback) throws HttpClientException, IOException {
		// A null response means this URL failed within the last minute and the request was
		// skipped. It is reported here as an HttpClientException rather than returned.
		HttpResponse response = getHttpResponseFromHost(httpHost, urlStr, null, null, null, false, timeout, allowCancel);
		if(response != null){
			String responseCode = Integer.valueOf(response.getStatusCode()).toString();
			// Uses the same first-digit test as the POST path. 418 maps to TeapotException; other
			// 4xx and 5xx codes consume the body and throw with the numeric status.
			if(responseCode.startsWith("4") || responseCode.startsWith("5")){
				if (response.getStatusCode() == 418) {
					throw new TeapotException();
				}
				response.consumeContent();
				throw new HttpClientException("The request to " + urlStr +
				" returned a error status code of " + responseCode, response.getStatusCode());
			}
			if (callback != null) {
				callback.receivedData();
			}
			handleResponse(response, file, allowCancel, callback);
			return file;
		} else {
			throw new HttpClientException("The request to " + urlStr +
			" did not return a response");
		}
	}

	private static HashMap<File, String> getCurrentDownloads() {
		if (filesDownloading == null) {
			filesDownloading = new HashMap<File, String>();
		}
		return filesDownloading;
	}
	
	/**
	 * Sums expected sizes and current on-disk lengths across tracked files. Entries marked
	 * "unknown" fail to parse and are left out of both sums, since the parse comes before the
	 * length is added. Example: targets expecting 1000 and 3000 bytes, with 500 bytes written to
	 * each, give 1000 / 4000 = 0.25.
	 */
	private static double getTotalDownloadProgress() {
		long total = 0;
		long current = 0;
		
		for (File f : getCurrentDownloads().keySet()) {
			try {
				total += Long.parseLong(getCurrentDownloads().get(f));
				current += f.length();
			} catch (NumberFormatException e) {
				//Ignore this file
			}
		}
		//If total is zero, the download has not actually started.  Return 
		//an "invalid" progress value to prevent the mask from updating it.
		return total == 0 ? -1 : ((double)current + 0d) / (double)total;
	}
	
	private static String getTotalDownloadProgressString() {
		long total = 0;
		long current = 0;
		
		for (File f : getCurrentDownloads().keySet()) {
			try {
				total += Long.parseLong(getCurrentDownloads().get(f));
				current += f.length();
			} catch (NumberFormatException e) {
				//Ignore this file
			}
		}
		// Uses the same sums as getTotalDownloadProgress, formatted by StringUtils as "current /
		// total".
		return StringUtils.generateFileSizeString(current) + " / " + StringUtils.generateFileSizeString(total);
	}
	
	/**
	 * Extrapolates linearly: total time is elapsed time divided by the completed fraction.
	 * Example: percentage 0.25 after 30000 ms gives a total of 120000 ms, so 90000 ms remain. That
	 * is 1 minute 30 seconds and yields "1 minutes 30 seconds remaining"; hour and minute parts
	 * are left out when zero.
	 */
	public static String estimateTimeRemaining(double percentage, long startTime) {
		
		//If the percentage is zero, we cannot make any estimate.
		if (percentage <= 0) {
			return "";
		}
		
		long now = System.currentTimeMillis();
		double elapsed = now - startTime;
		double totalTime = elapsed / percentage;
		double remainingTime = totalTime - elapsed;
		// The cast applies to remainingTime before the division, so the value is truncated to
		// whole milliseconds and then integer-divided into seconds.
		long remainingSeconds = (long) remainingTime / 1000;
		long remainingMinutes = remainingSeconds / 60;
		long remainingHours = remainingMinutes / 60;
		remainingSeconds %= 60;
		remainingMinutes %= 60;
		
		StringBuilder sb = new StringBuilder();
		if (remainingHours > 0) {
			sb.append(remainingHours).append(" hours ");
		}
		if (remainingMinutes > 0) {
			sb.append(remainingMinutes).append(" minutes ");
		}
		sb.append(remainingSeconds).append(" seconds remaining");
		return sb.toString();
	}
	
	/**
	 * Sets the shared flag that cancellable transfers poll in handleResponse and that the
	 * exception path in getHttpResponseFromHost checks.
	 */
	public static void abortDownloads() {
		abortDownloads = true;
	}

	public static void setAbortDownloads(boolean abortDownloads) {
		FileDownloader.abortDownloads = abortDownloads;
	}

	public static boolean isAbortDownloads() {
		return abortDownloads;
	}

	private static boolean abortDownloads = false;
	
	/**
	 * Registers the transfer in filesDownloading for the progress display, streams the body to the
	 * file or to the callback, and unregisters it in finally.
	 */
	private static void handleResponse(HttpResponse response, File file, boolean allowCancel, DataReceivedCallback callback)
			throws HttpClientException, IOException {
		//Add the transfer in progress to the list
		File downloadKey = file;
		// With no target file, a unique placeholder key is made so the transfer is still tracked
		// without colliding with another. Its length reads as zero, since nothing is written to
		// it.
		if (downloadKey == null) {
			downloadKey = new File("FileDownloaderResponse-" + UUID.randomUUID().toString());
		}
		if(response != null){
			// A content length of zero or less is stored as "unknown", which the progress sums
			// skip.
			if(response.getContentLength() > 0){
				getCurrentDownloads().put(downloadKey, ""+response.getContentLength());
			} else {
				getCurrentDownloads().put(downloadKey, "unknown");
			}
			Display.updateMaskerProgressText("");
			InputStream is = null;
			OutputStream os = null;
			try {
				
				is = response.getContentAsStream();
				if(is != null){
					if (file != null) {
						// Missing parent directories and the file are created before opening. An
						// existing file is truncated by FileOutputStream.
						if (!file.exists()) {
							if (!file.getParentFile().exists()) {
								file.getParentFile().mkdirs();
							}
							file.createNewFile();
						}
						os = new FileOutputStream(file);
					}
					
					byte[] buffer = new byte[8192];
					
					int count;
					
					//Check if cancel is allowed
					if (allowCancel) {
						long startTime = System.currentTimeMillis();
						int i = 0;
						// The abort flag is checked after each read, so a cancel takes effect on
						// the next chunk. The partial file is deleted and InterruptedIOException
						// is raised, with stream cleanup left to finally.
						while((count = is.read(buffer)) != -1){
							
							//Check if the download has been canceled
							if (allowCancel && abortDownloads) {
								if (file != null) {
									file.delete();
								}
								throw new InterruptedIOException("Aborted Download");
							}
							
							
							if (os != null) {
								os.write(buffer, 0, count);
							} else if (callback != null) {
								callback.receivedBytes(buffer, 0, count);
							}

							// i counts chunks. Progress text starts on the 101st chunk and is
							// refreshed on every later one, but only when a positive progress
							// value exists.
							if (++ i > 100) {
								double progress = getTotalDownloadProgress();
								if(progress > 0) {
									Display.updateMaskerProgressText(getTotalDownloadProgressString() + "\n" + estimateTimeRemaining(progress, startTime));
								}
							}

						}
					} else { //Canceling is not allowed
						// Non-cancellable path: a plain copy with no abort checks and no progress
						// text.
						while((count = is.read(buffer)) != -1){
							if (os != null) {
								os.write(buffer, 0, count);
							} else if (callback != null) {
								callback.receivedBytes(buffer, 0, count);
							}
						}
					}
				}
			} finally {
				if(is != null){
					try{
						is.close();
					} catch(Exception e){
						LOG.warn(FileDownloader.class, "Failed to clean up input stream.", e);
					}
				}
				if(os != null){
					try{
						os.flush();
					} catch(Exception e){
						LOG.warn(FileDownloader.class, "Failed to clean up output stream.", e);
					}
					try{
						os.close();
					} catch(Exception e){
						LOG.warn(FileDownloader.class, "Failed to clean up output stream.", e);
					}
				}
				// Unregistering happens even on abort or error. The abort flag is cleared only by
				// a cancellable transfer that finds none left, so the flag stays set until the
				// last tracked transfer has finished.
				getCurrentDownloads().remove(downloadKey);
				if (allowCancel && getCurrentDownloads().isEmpty()) {
					abortDownloads = false;
				}
				// Releases the response's content after the streams are closed.
				response.consumeContent();
			}
		}
	}
	
	@ScriptCallable
	public static File downloadFileFromUrl(String urlStr, String fileName)
	throws HttpClientException, IOException {
		return downloadFileFromUrl(urlStr, null, fileName);
	}
	
	/**
	 * The Post variants send the query string as a POST body, so urlStr must contain a '?'. Like
	 * the GET variants, they return null when the URL failed within the last minute.
	 */
	public static byte[] downloadFileToByteArrayFromUrlPost(String urlStr,
			HashMap<String, String> headerValuesToFetch)
	throws HttpClientException, IOException {
		return downloadFileToByteArrayFromUrlPost(urlStr, headerValuesToFetch, null, null);
	}
	
	public static byte[] downloadFileToByteArrayFromUrlPost(String urlStr,
			HashMap<String, String> headerValuesToFetch, String username, String password)
	throws HttpClientException, IOException {
		byte[] bytes = null;
		HttpResponse resp = getHttpReponseFromUrl(urlStr, headerValuesToFetch, username, password, true);
		if(resp != null){
			try{
				// The whole body is read into memory, and consumeContent runs even if reading
				// throws.
				bytes = resp.getContentAsByteArray();
			} finally {
				resp.consumeContent();
			}
		}
		return bytes;
	}
	
	public static byte[] downloadFileToByteArrayFromUrl(String urlStr, HashMap<String, String> headerValuesToFetch)
	throws HttpClientException, IOException {
		return downloadFileToByteArrayFromUrl(urlStr, headerValuesToFetch, null, null);
	}
	
	public static byte[] downloadFileToByteArrayFromUrl(String urlStr, HashMap<String, String> headerValuesToFetch,
			String username, String password)
	throws HttpClientException, IOException {
		byte[] bytes = null;
		HttpResponse resp = getHttpReponseFromUrl(urlStr, headerValuesToFetch, username, password, false);
		if(resp != null){
			try{
				bytes = resp.getContentAsByteArray();
			} finally {
				resp.consumeContent();
			}
		}
		return bytes;
	}
	
	private static HttpResponse getHttpReponseFromUrl(String urlStr, HashMap<String, String> headerValuesToFetch,
			String username, String password, boolean postParams)
	throws HttpClientException, IOException {
		HttpHost httpHost = HttpClientFactory.createHttpHost(urlStr);
		return getHttpResponseFromHost(httpHost, urlStr, headerValuesToFetch, username, password, postParams, null, false);
	}
	
	/**
	 * Central request path shared by the GET, query-POST and file-download variants. It returns a
	 * response for a 2xx or 418 status and returns null while the URL is in its one-minute failure
	 * window. Otherwise it records the failure and throws.
	 */
	private static HttpResponse getHttpResponseFromHost(HttpHost httpHost, final String urlStr,
			HashMap<String, String> headerValuesToFetch,
			String username, String password,
			boolean postParams, Integer timeout, boolean allowCancel)
	throws HttpClientException, IOException {

		//Check to see if this request has already failed
		boolean alreadyFailed = false;
		long timePassed = 0;
		synchronized (ERROR_CACHE) {
			// Example: a failure recorded 20000 ms ago gives timePassed 20000, which is below
			// 60000. The call therefore logs a 40000 ms wait and returns null without making a
			// request.
			if (ERROR_CACHE.containsKey(urlStr)) {
				timePassed = System.currentTimeMillis() - ERROR_CACHE.get(urlStr);
				alreadyFailed = timePassed < MIN_ERROR_WAIT_TIME;
			}
		}
		if (alreadyFailed) {
			LOG.warn(FileDownloader.class, "Already failed to fetch " + urlStr + " waiting " + (MIN_ERROR_WAIT_TIME - timePassed) + "ms before fetching again.");
			return null;
		}
		HttpRequest request = null;
		if(postParams){
			// Splits at the first '?' only. The path becomes the POST target, and the rest,
			// including any later '?', becomes the request body.
			String[] split = urlStr.split("\\?", 2);
			request = HttpClientFactory.createHttpPost(split[0]);
			((HttpPost)request).setRequestString(split[1]);
		} else {
			request = HttpClientFactory.createHttpGet(urlStr);
		}
		
		if (timeout != null) {
			request.setTimeout(timeout);
		}
		
		//Make a final reference to the request
		final HttpRequest abortableRequest = request;
		// The cancel callback sets the abort flag, clears and withdraws the masker's cancel
		// control, records DownloadsCanceled in Global, and aborts this request. The flag is reset
		// after registration so a cancel left over from an earlier transfer does not stop this
		// one.
		if (allowCancel) {
			Display.allowMaskerCancel(new Display.Callback() {
				
				@Override
				protected void _callback() {
					FileDownloader.abortDownloads();
					Display.updateMaskerProgressText("");
					Display.disallowMaskerCancel();
					Global.put("DownloadsCanceled", true);
					abortableRequest.abort();
				}
			});
			abortDownloads = false;
		}
		
		// Credentials are used only when both username and password are given.
		BasicAuthHttpClientWrapper basicAuthHttpClientWrapper = (username != null && password != null) ?
				HttpClientManager.getBasicAuthHttpClient(httpHost, username, password) :
						HttpClientManager.getBasicAuthHttpClient(httpHost);
				HttpResponse response = null;
				try {
					// A cancel that aborts the request surfaces as an HttpClientException from
					// execute. While the abort flag is set, it is rethrown as
					// InterruptedIOException.
					response = basicAuthHttpClientWrapper.getHttpClient().execute(httpHost, request);
				} catch (HttpClientException e) {
					//If the downloads have been canceled, the exception was probably caused by that
					if (abortDownloads) {
						throw new InterruptedIOException("Aborted Download");
					} else {
						//Rethrow as usual
						throw e;
					}
				}
				if(response != null && Integer.toString(response.getStatusCode()).startsWith("2") || response.getStatusCode() == 418){
					// Only names already present as keys are filled in, matched after lowercasing
					// the header name. Callers must therefore pre-populate the map with lowercase
					// keys.
					if(headerValuesToFetch != null){
						HttpHeader[] headers = response.getAllHeaders();
						if(headers != null){
							for(HttpHeader header : headers){
								String key = header.getName().toLowerCase();
								if(headerValuesToFetch.containsKey(key)){
									headerValuesToFetch.put(key, header.getValue());
								}
							}
						}
					}
					//The request succeeded.  Remove it from the cache.
					synchronized (ERROR_CACHE) {
						// Success clears this URL's failure entry and sweeps out any entries at
						// least a minute old, which keeps the cache from growing. Keys are
						// collected first and removed afterwards, so the map is not modified while
						// it is iterated.
						ERROR_CACHE.remove(urlStr);
						//Clean up old entries
						if (ERROR_CACHE.size() > 0) {
							Set<String> toRemove = new HashSet<String>();
							Long time;
							for (String key : ERROR_CACHE.keySet()) {
								time = ERROR_CACHE.get(key);
								if  (System.currentTimeMillis() - time >= MIN_ERROR_WAIT_TIME) {
									toRemove.add(key);
								}
							}
							if (!toRemove.isEmpty()) {
								for (String key : toRemove) {
									ERROR_CACHE.remove(key);
								}
							}
						}
					}
					return response;
				}
				// Failure path: the body is released and the failure time is stored, so repeated
				// calls within a minute are skipped. The status and reason phrase go into the
				// exception.
				response.consumeContent();
				//Something failed.  Remember that
				synchronized (ERROR_CACHE) {
					ERROR_CACHE.put(urlStr, System.currentTimeMillis());
				}
				throw new HttpClientException("Download failed, HTTP response code " +
						response.getStatusCode() + " - " + response.getReasonPhrase() +
						" URL: " + urlStr, response.getStatusCode());
	}

	/**
	 * With gzip, the file is read fully into memory, compressed into the request bytes, and sent
	 * with a Content-Encoding header; without it, the file is attached directly. Any exception
	 * while preparing the body is logged and wrapped in HttpClientException. This path does not
	 * consult ERROR_CACHE and returns the response whatever its status.
	 */
	private static HttpResponse getHttpReponseFromPost(HttpHost httpHost,
			String urlStr, File fileToPost, boolean gzip, Integer timeout) throws HttpClientException {
		HttpPost request = HttpClientFactory.createHttpPost(urlStr);
		if (timeout != null) {
			request.setTimeout(timeout);
		}
		
		if(gzip){
			request.addHeader("Content-Encoding", "gzip");
		}
		InputStream in = null;
		OutputStream out = null;
		try
		{
			if(gzip){
				in = new BufferedInputStream(new FileInputStream(fileToPost));
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				if (gzip)
				{
					out = new GZIPOutputStream(byteArrayOutputStream);
				}
				else
				{
					out = byteArrayOutputStream;
				}

				//fill in the file data
				byte[] buf = new byte[8192];
				int read;
				while ((read = in.read(buf)) != -1)
				{
					out.write(buf, 0, read);
				}
				// finish writes the gzip trailer into the byte array before toByteArray reads it.
				if (gzip)
				{
					((GZIPOutputStream) out).finish();
				}	                    
				out.flush();
				request.setRequestBytes(byteArrayOutputStream.toByteArray());
				byteArrayOutputStream.close();
			} else {
				request.setFile(fileToPost);
			}
		} catch (Exception e){
			LOG.error(FileDownloader.class, e.getMessage(), e);
			throw new HttpClientException(e);
		} finally{
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					LOG.error(FileDownloader.class, e.getMessage(), e);
				}
			}
			if(out != null){
				try {
					out.close();
				} catch (IOException e) {
					LOG.error(FileDownloader.class, e.getMessage(), e);
				}
			}
		}
		// Gets the client from getBasicAuthHttpClient without a username or password.
		BasicAuthHttpClientWrapper basicAuthHttpClientWrapper = HttpClientManager.getBasicAuthHttpClient(httpHost);
		return basicAuthHttpClientWrapper.getHttpClient().execute(httpHost, request);
	}
}
