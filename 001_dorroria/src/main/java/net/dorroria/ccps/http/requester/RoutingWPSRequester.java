/*
 * Asks a WPS routing service for a route from the device's best known location to a given point,
 * and returns the reference URL from the response. It fills coordinate tokens in a request
 * template read through Requester, then posts the result as XML. It then reads the href of the
 * output reference with an XPath bound to the WPS and OWS namespaces. A missing location, an
 * unreadable template, a failed request or an XPath error gives null.
 */
package net.dorroria.ccps.http.requester;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.LocatorFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.xml.sax.InputSource;

public class RoutingWPSRequester implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();
    private static final String URL = "http://203.0.113.10:8080/MapLinkOGCServices/GPKG?service=WPS&request=Execute";
    /**
     * These are placeholders in the template; String.replace swaps every occurrence of each one
     * for a coordinate.
     */
    private static final String START_LONG_TOKEN = "<%=START_LONGITUDE%>";
    private static final String START_LAT_TOKEN = "<%=START_LATITUDE%>";
    private static final String END_LONG_TOKEN = "<%=END_LONGITUDE%>";
    private static final String END_LAT_TOKEN = "<%=END_LATITUDE%>";

    /**
     * Returns null without calling the service when no location is known or the template can't be
     * read. Only XPath errors are caught, so other runtime exceptions reach the caller.
     */
    @ScriptCallable
    public static String request(Point position) {

        try {
            Location bestKnownLocation = LocatorFactory.getLocator().getBestKnownLocation();
            if(bestKnownLocation == null) return null;
            
            // The relative name is resolved from Requester's package on the classpath.
            String xmlRequest = Requester.readRequestFromFile("requests/RoutingRequest.xml");
            if(xmlRequest == null) return null;
            
            xmlRequest = xmlRequest.replace(START_LONG_TOKEN, Double.toString(bestKnownLocation.getLongitude()));
            xmlRequest = xmlRequest.replace(START_LAT_TOKEN, Double.toString(bestKnownLocation.getLatitude()));
            // The point's x becomes the end longitude and its y the end latitude; for example,
            // x=-75.7 and y=45.4 are written as -75.7 and 45.4 by Double.toString.
            xmlRequest = xmlRequest.replace(END_LONG_TOKEN, Double.toString(position.getX()));
            xmlRequest = xmlRequest.replace(END_LAT_TOKEN,Double.toString(position.getY()));
            
            String xmlResponse = Requester.xmlRequest(URL, xmlRequest);
            if(xmlResponse == null) return null;

            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPath = xPathFactory.newXPath();
            // Maps the wps and ows prefixes to their URIs. getPrefixes returns every prefix
            // whatever URI is asked, and getPrefix compares URIs ignoring case.
            xPath.setNamespaceContext(new NamespaceContext(){

                private HashMap<String, String> nameSpaces = new HashMap<String, String>();
                
                {
                    nameSpaces.put("wps", "http://www.opengis.net/wps/1.0.0");
                    nameSpaces.put("ows", "http://www.opengis.net/ows/1.1");
                }
                
                @Override
                public Iterator<String> getPrefixes(String namespaceURI) {
                    return nameSpaces.keySet().iterator();
                }

                @Override
                public String getPrefix(String namespaceURI) {
                    Set<Map.Entry<String,String>> entries = nameSpaces.entrySet();
                    for(Map.Entry<String,String> entry : entries) {
                        if(entry.getValue().equalsIgnoreCase(namespaceURI)) {
                            return entry.getKey();
                        }
                    }

                    return null;
                }

                @Override
                public String getNamespaceURI(String prefix) {
                    return nameSpaces.get(prefix);
                }
                
            });

            // The String form of evaluate returns the href of the first matching Reference, or an
            // empty string rather than null when there is none.
            String gpkgUrl = xPath.evaluate("/wps:ExecuteResponse/wps:ProcessOutputs/wps:Output/wps:Reference/@href",
                    new InputSource(new StringReader(xmlResponse))
            );

            return gpkgUrl;
        } catch (XPathExpressionException e) {
            // Log any failure and return null.
            LOG.warn(RoutingWPSRequester.class, "Error occurred in request:", e);
            return null;
        }

    }

}
