/*
 * Holds a named metadata XML record for scripts and renders it to HTML through an XSLT stylesheet
 * loaded as a resource. getMetadataHTML turns the stored XML into a stream and pairs it with the
 * stylesheet. It hands both to _transform, which builds a Transformer and writes the output into a
 * string.
 */
package net.dorroria.ccps.i19139;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.ResourceFactory;

public class ISOMetadata implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();

	private String name;
	private String description;
	private String metadata;

    public ISOMetadata() {}
	
	public ISOMetadata(String name, String description, String metadata) {
	    this.name = name;
	    this.description = description;
	    this.metadata = metadata;
	}

    /**
     * Lets scripts create an empty record; every field starts as null.
     */
    @ScriptCallable
    public static ISOMetadata getNewInstance() { return new ISOMetadata(); }
    
	@ScriptCallable
	public String getName() { return name; }

    @ScriptCallable
    public void setName(String name) { this.name = name; }
    
	@ScriptCallable
    public String getDescription() { return description; }

    @ScriptCallable
    public void setDescription(String description) { this.description = description; }

	/**
	 * Returns an empty string after logging a warning when the transform fails. Both streams are
	 * closed in finally, and a failure to close one is only logged.
	 */
	@ScriptCallable
	public String getMetadataHTML() {
	    String ret = "";
	    InputStream metadataIS = null;
	    InputStream stylesheetIS = null;
	    try {
	        // Null metadata becomes empty input; getBytes without an argument encodes with the
	        // platform default charset.
	        metadataIS = new ByteArrayInputStream(this.metadata != null ? this.metadata.getBytes() : "".getBytes());
	        stylesheetIS = ResourceFactory.getResourceRaw("iso19139_html_gomobile.xsl");

	        // Passing null for params and for the factory makes _transform set no parameters and
	        // create a new default factory; the output is declared as UTF-8.
	        ret = _transform(new StreamSource(metadataIS), new StreamSource(stylesheetIS), "UTF-8", null, null);
	    } catch (TransformerException e) {
	        LOG.warn(ISOMetadata.class, "Error converting ISO metadata XML to HTML.", e);
	    } finally {
	        if(metadataIS != null) {
	            try {
	                metadataIS.close();
                } catch (IOException e) {
                    LOG.error(ISOMetadata.class, "Could not close ISOMetadata metadata inputstream.", e);
                }
	        }
	        
	        if(stylesheetIS != null) {
	            try {
	                stylesheetIS.close();
                } catch (IOException e) {
                    LOG.error(ISOMetadata.class, "Could not close ISOMetadata stylesheet inputstream.", e);
                }
	        }
	    }
		
		return ret;
	}

	@ScriptCallable
    public String getMetadata() { return metadata; }

    @ScriptCallable
    public void setMetadata(String metadata) { this.metadata = metadata; }

    /**
     * A null or empty encoding falls back to UTF-8, and a null factory is replaced by a new
     * default one.
     */
    private static String _transform(StreamSource input, StreamSource styleSheet, String encoding, Map<String, Object> params, TransformerFactory tFactory)
            throws TransformerException {
        if (encoding == null || encoding.equals("")) {
            encoding = "UTF-8";
        }
        if (tFactory == null) {
            tFactory = TransformerFactory.newInstance();
        }
        // An empty value allows no protocol for loading external DTDs, so loading any external DTD
        // is refused.
        tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");

        Transformer transformer = tFactory.newTransformer(styleSheet);
        // The encoding sets the declared output encoding; the result itself is collected as a Java
        // String.
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        StringWriter sw = new StringWriter();
        Result result = new StreamResult(sw);

        if (params != null) {
            for (String key : params.keySet()) {
                transformer.setParameter(key, params.get(key));
            }
        }

        // Transform the source XML into the string writer.
        transformer.transform(input, result);
        return sw.toString();
    }

}
