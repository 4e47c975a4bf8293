/*
 * Adapts Apache HttpClient's POST request to the program's HttpPost interface, turning strings,
 * byte arrays, streams, files and multipart maps into request entities. Each body setter calls
 * setEntity, so the last one called decides the body that is sent. The static toMultipartEntity is
 * shared with JavaGuiHttpPut, and setTimeout rewrites the request's RequestConfig while keeping
 * any settings already on it.
 */
package net.dorroria.ccps.http;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import net.dorroria.ccps.http.multipart.HttpMultipartEntity;
import net.dorroria.ccps.http.multipart.InputStreamMultipartContent;
import net.dorroria.ccps.http.multipart.MultipartContent;
import net.dorroria.ccps.http.multipart.StringMultipartContent;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class JavaGuiHttpPost extends org.apache.http.client.methods.HttpPost implements HttpPost {

	private final static Logger LOG = LoggerFactory.getLogger();

	protected JavaGuiHttpPost() {
        super();
	}
	
	protected JavaGuiHttpPost( String url ) {
        super(url);
	}

	/**
	 * An encoding failure is logged rather than thrown, so the request keeps whatever entity it
	 * had before.
	 */
	public void setRequestString( String requestBody ) {
		try {
			StringEntity entity = new StringEntity(requestBody);
			setEntity(entity);
		} catch (UnsupportedEncodingException e) {
            LoggerFactory.getLogger().error(JavaGuiHttpPost.class, e.getMessage(), e);
		}
	}

	public void setRequestBytes(byte[] bytes) {
		ByteArrayEntity entity = new ByteArrayEntity(bytes);
		this.setEntity(entity);		
	}

	public void setMultipartEntity(HttpMultipartEntity multipartEntity) {
		this.setEntity(toMultipartEntity(multipartEntity));
	}

	/**
	 * Builds one form part per map entry, in the map's iteration order: string content becomes a
	 * text part, and stream content becomes a binary part with its MIME type and file name.
	 * Entries of any other MultipartContent type are skipped without a log. A part whose
	 * conversion throws is logged and left out, while the remaining parts are still added.
	 */
	protected static HttpEntity toMultipartEntity(
			HttpMultipartEntity multipartEntity) {
		MultipartEntityBuilder mpeb = MultipartEntityBuilder.create();
		for ( Map.Entry<String, MultipartContent> entry : multipartEntity.getContent().entrySet() ) {
			MultipartContent content = entry.getValue();
			try {
				if ( content instanceof StringMultipartContent ) {
					mpeb.addTextBody(entry.getKey(), ((StringMultipartContent) content).getStringContent() );
				} else if ( content instanceof InputStreamMultipartContent ) {
					InputStreamMultipartContent ismc = (InputStreamMultipartContent)content;
					ContentType ct = ContentType.create(ismc.getMimeType());
					mpeb.addBinaryBody(entry.getKey(), ismc.getInputStreamContent(), ct, ismc.getFilename());
				}
			} catch (Exception e) {
				LOG.error( JavaGuiHttpPost.class, e.getMessage(), e );
			}
		}
		return mpeb.build();
	}

	public void addHeader( HttpHeader header ) {
		this.addHeader(header.getName(), header.getValue());
	}

	/**
	 * Connect and socket timeouts both take the same value; copying an existing config keeps all
	 * of its other settings.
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
		HttpEntity entity = new InputStreamEntity(is, length);
		this.setEntity(entity);
	}

	@Override
	public void setFile(File file) {
		this.setEntity(new FileEntity(file));
	}

}
