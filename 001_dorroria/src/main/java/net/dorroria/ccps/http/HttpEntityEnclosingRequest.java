/*
 * A request that carries a body, which can be set as a string, raw bytes, a stream of known
 * length, a file or a multipart entity.
 */
package net.dorroria.ccps.http;

import java.io.File;
import java.io.InputStream;

import net.dorroria.ccps.http.multipart.HttpMultipartEntity;

public interface HttpEntityEnclosingRequest extends HttpRequest {
	void setRequestString(final String requestEntity);

	void setRequestBytes(final byte[] requestEntity);

	void setInputStream(InputStream is, long length);

	void setFile(File file);

	void setMultipartEntity(HttpMultipartEntity entity);


}
