/*
 * GET request that is both an Apache HttpGet and the package's HttpGet, adapting HttpHeader
 * objects and mapping one timeout onto connect and read limits.
 */
package net.dorroria.ccps.http;

import org.apache.http.client.config.RequestConfig;

public class JavaGuiHttpGet extends org.apache.http.client.methods.HttpGet implements HttpGet {

    protected JavaGuiHttpGet() {
        super();
    }

    protected JavaGuiHttpGet(String url) {
        super(url);
    }

    @Override
    public void addHeader(HttpHeader header) {
        addHeader(header.getName(), header.getValue());
    }

    @Override
    public void setTimeout(int timeout) {
        RequestConfig.Builder requestConfigBuilder;
        // Copying keeps earlier request settings; setTimeout(5000) sets connect and read timeouts
        // to 5 s each.
        if (this.getConfig() != null) {
            requestConfigBuilder =
                RequestConfig.copy(this.getConfig()).setConnectTimeout(timeout).setSocketTimeout(timeout);
        } else {
            requestConfigBuilder = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout);
        }
        this.setConfig(requestConfigBuilder.build());
    }
}
