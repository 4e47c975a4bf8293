/*
 * Downloads a file over HTTP on a background daemon thread into the environment's files directory
 * and reports progress through ProgressTaskManager. _downloadFile picks and checks the
 * destination, then returns as soon as FileDownloadThread has started. The thread streams the body
 * to disk, optionally calls the before-move callback and moves the file into location, then calls
 * the completion callback with the file's final path. A task that does not finish copying is
 * reported as failed.
 */
package net.dorroria.ccps.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.tasks.progress.ProgressTask;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;
import net.dorroria.ccps.util.EnvironmentFactory;

public class JavaGuiLargeFileDownloader extends LargeFileDownloader {


	private final static Logger LOG = LoggerFactory.getLogger();
	
	public JavaGuiLargeFileDownloader(FunctionBasedCallback b4MoveFileCallBack,
			FunctionBasedCallback dlCompleteCallBack, String dir) {
		super( b4MoveFileCallBack, dlCompleteCallBack, dir);
	}

	@Override
	protected void _downloadFile(String url, boolean useBasicCredentials, String fileName) throws Exception {
		if (fileName == null) {
			String[] splitStrs = url.split("/");
			fileName = splitStrs[splitStrs.length - 1];
		}
		File dir = EnvironmentFactory.getFilesDirectory();
		dir.mkdirs();
		File destFile = new File(dir, fileName);
		String dirPath = dir.getCanonicalPath();
		// The trailing separator stops a sibling path such as ".../files2/x" from passing the
		// prefix check against ".../files".
		if ( !dirPath.endsWith(File.separator) ) {
			dirPath = dirPath + File.separator;
		}
		if ( !destFile.getCanonicalPath().startsWith(dirPath) ) {
			throw new IllegalArgumentException("File name resolves outside the download directory: " + fileName);
		}
		
		// location is only a move target; the file is always written first under the files
		// directory.
		File moveTo = location == null ? null : new File(location);
		
		new FileDownloadThread(url, useBasicCredentials, destFile, moveTo).start();
	}
	
	private class FileDownloadThread extends Thread {
		private String url;
		private boolean useBasicCredentials;
		private File destFile;
		private File moveTo;
		private ProgressTask progressTask;

		private FileDownloadThread( String url, boolean useBasicCredentials, File destFile, File moveTo ) {
			this.url = url;
			this.useBasicCredentials = useBasicCredentials;
			this.destFile = destFile;
			this.moveTo = moveTo;
			progressTask = new ProgressTask( I18N.getString("downloading") + " " + destFile.getName(), false, ProgressTask.TaskType.DOWNLOAD );
			this.setName( "FileDownloadThread" );
			this.setDaemon( true );
		}
		
		@Override
		public void run() {
			
			ProgressTaskManager.getInstance().taskStarted( progressTask );
			
			boolean finished = false;
			HttpResponse resp = null;

			try {
				HttpHost host = HttpClientFactory.createHttpHost(url);
				CsltHttpClient httpClient;
				if (useBasicCredentials) {
					httpClient = HttpClientFactory.createBasicAuthHttpClient(host,
							BasicCredentials.getDeviceUsername(),
							BasicCredentials.PASSWORD);
				} else {
					httpClient = HttpClientFactory.createHttpClient(host);
				}
				HttpGet req = HttpClientFactory.createHttpGet(url);
				resp = httpClient.execute(host, req);
				// Any status other than 200 leaves finished false, so the finally block reports
				// the task as failed.
				if ( resp.getStatusCode() != 200 ) {
					LOG.error( JavaGuiLargeFileDownloader.class, "Got response code " + resp.getStatusCode() + " for URL " + url );
				} else { 
					long len = resp.getContentLength();
					// A length of zero or less means the size is unknown, so progress is shown as
					// indeterminate.
					progressTask.setIndeterminate( len <= 0 );
	
					InputStream in = null;
					OutputStream out = null;
					try {
						in = new BufferedInputStream( resp.getContentAsStream() );
						out = new BufferedOutputStream(new FileOutputStream(destFile));
						long totalRead = 0;
						byte[] buf = new byte[1024*1024];
						int read;
						while ((read = in.read(buf)) != -1) {
							out.write(buf, 0, read);
							totalRead += read;
							
							// Percent is bytes read so far over the declared length; for example,
							// 512 KiB of 2 MiB gives 25.
							progressTask.setPercent( (int) (totalRead*100/len) );
							ProgressTaskManager.getInstance().taskUpdated( progressTask );
						}
						out.flush();
						out.close();
						// Setting out to null stops the finally block from flushing and closing
						// the stream a second time.
						out = null;
						// finished is set before the move and the callbacks, so an error in those
						// is logged but the task is not also marked failed.
						finished = true;
						
						progressTask.setPercent( 100 );
						ProgressTaskManager.getInstance().taskFinished( progressTask );
						
						if (moveTo != null) {
							if( b4MoveFileCallBack != null ){
								b4MoveFileCallBack.mergeArgs( destFile.getAbsolutePath() );
								b4MoveFileCallBack.finished();
							}
							// The returned file replaces destFile, so the completion callback
							// receives the moved path rather than the original one.
							destFile = FileManager.moveFileToDirectory(destFile, moveTo);
						}
						if( dlCompleteCallBack != null ){
							dlCompleteCallBack.mergeArgs( destFile.getAbsolutePath() );
							dlCompleteCallBack.finished();
						}
					} finally {
						if ( in != null ) {
							in.close();
						}
						if ( out != null ) {
							out.flush();
							out.close();
						}
					}
				}
			} catch(Throwable t) {
				LOG.error( JavaGuiLargeFileDownloader.class, t.getMessage(), t);
			} finally {
				
				if ( resp != null ) {
					resp.consumeContent();
				}
				if ( !finished ) {
					ProgressTaskManager.getInstance().taskFailed( progressTask );
				}
			}
		}
		
	}

}
