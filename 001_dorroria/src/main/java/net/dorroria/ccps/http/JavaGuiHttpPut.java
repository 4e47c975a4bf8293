/*
 * Adapts Apache HttpClient's PUT request to the program's HttpPut interface, with the same body,
 * header and timeout setters as JavaGuiHttpPost and its multipart conversion reused. Each body
 * setter replaces the entity set before it.
 */
package net.dorroria.ccps.http;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import net.dorroria.ccps.http.multipart.HttpMultipartEntity;
import net.dorroria.ccps.log.LoggerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;

public class JavaGuiHttpPut extends org.apache.http.client.methods.HttpPut implements HttpPut {

	protected JavaGuiHttpPut() {
        super();
	}
	
	protected JavaGuiHttpPut( String url ) {
        super(url);
	}

	/**
	 * On an encoding failure the error is logged, and the earlier entity, if any, stays in place.
	 */
	public void setRequestString(String requestBody) {
		try {
			StringEntity entity = new StringEntity(requestBody);
			setEntity(entity);
		} catch (UnsupportedEncodingException e) {
            LoggerFactory.getLogger().error(JavaGuiHttpPut.class, e.getMessage(), e);
		}
	}

	public void setRequestBytes(byte[] bytes) {
		ByteArrayEntity entity = new ByteArrayEntity(bytes);
		this.setEntity(entity);		
	}

	public void setMultipartEntity(HttpMultipartEntity mpe) {
		this.setEntity(JavaGuiHttpPost.toMultipartEntity(mpe));
	}

	public void addHeader(HttpHeader header) {
		this.addHeader(header.getName(), header.getValue());
	}

	/**
	 * Both connect and socket timeouts take the given value; when a config already exists it is
	 * copied so that its other settings survive.
	 */
	public void setTimeout(int milliseconds) {
		RequestConfig config = null;
		if ( this.getConfig() != null ) {
			config = RequestConfig.copy(this.getConfig()).setConnectTimeout(milliseconds).setSocketTimeout(milliseconds).build();
		} else {
			config = RequestConfig.custom().setConnectTimeout(milliseconds).setSocketTimeout(milliseconds).build();
		}
		this.setConfig(config);
	}

	@Override
	public void setInputStream(InputStream is, long length) {
		// The length becomes the declared content length, and the stream is read only when the
		// request is sent, not here.
		HttpEntity entity = new InputStreamEntity(is, length);
		this.setEntity(entity);
	}

	@Override
	public void setFile(File file) {
		this.setEntity(new FileEntity(file));
	}

}
