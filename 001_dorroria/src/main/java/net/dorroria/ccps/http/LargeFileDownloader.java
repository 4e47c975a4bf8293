/*
 * Serves as the script-facing entry point for downloads. Instance overloads fill in defaults and
 * forward to the subclass's _downloadFile. Static overloads build a downloader through
 * HttpClientFactory with the given callbacks and directory, then call it.
 */
package net.dorroria.ccps.http;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public abstract class LargeFileDownloader implements CCPSLoadable{
	protected boolean fileDownloadedSuccessfully = false;
	protected FunctionBasedCallback b4MoveFileCallBack = null;
	protected FunctionBasedCallback dlCompleteCallBack = null;
	protected String downloadedPackageUriString = null;
	/**
	 * Directory that JavaGuiLargeFileDownloader moves the finished file into; when it is null, the
	 * file stays where it was downloaded.
	 */
	protected String location;
	
	public LargeFileDownloader( FunctionBasedCallback b4MoveFileCallBack,
			FunctionBasedCallback dlCompleteCallBack, String location ) {
		this.b4MoveFileCallBack = b4MoveFileCallBack;
		this.dlCompleteCallBack = dlCompleteCallBack;
		this.location = location;
	}
	
	@ScriptCallable
	public void downloadFile(String url) throws Exception {
		// Defaults to no basic credentials and lets the subclass take the file name from the URL.
		downloadFile(url, false, null);
	}

	@ScriptCallable
	public void downloadFile(String url, boolean useBasicCredentials, String fileName ) throws Exception {
		_downloadFile(url, useBasicCredentials, fileName);
	}

	@ScriptCallable
	public static void downloadFile(String url, String callBackFunctionId, boolean useBasicCredentials, String fileName) throws Exception {
		downloadFile(url, callBackFunctionId, useBasicCredentials, fileName, null);
	}
	
	@ScriptCallable
	public static void downloadFile(String url, String callBackFunctionId, boolean useBasicCredentials, String fileName, String dir) throws Exception {
		// Only the completion callback is created from the id, so no callback runs before the
		// move.
		downloadFile( url, null, FunctionBasedCallback.createCallback(callBackFunctionId), useBasicCredentials, fileName, dir );
	}
	
	@ScriptCallable
	public static void downloadFile(String url, FunctionBasedCallback b4MoveFileCallBack,
			FunctionBasedCallback dlCompleteCallBack,
			boolean useBasicCredentials, String fileName, String dir) throws Exception {
		HttpClientFactory.createLargeFileDownloader(b4MoveFileCallBack, dlCompleteCallBack, dir).downloadFile(url, useBasicCredentials, fileName);
	}
	
	/**
	 * In JavaGuiLargeFileDownloader this returns once a background thread has started, so callers
	 * get control back before the file exists.
	 */
	protected abstract void _downloadFile(String url, boolean useBasicCredentials, String fileName) throws Exception;
	
}
