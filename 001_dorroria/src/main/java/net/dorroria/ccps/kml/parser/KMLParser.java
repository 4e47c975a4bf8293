/*
 * Loads KML from a URL or a stream into a Kml tree, then flattens the documents reached through
 * links into the Kml's document list. Loading from a URL fetches the body with an HTTP GET through
 * the host's basic-auth client and hands it to the stream overload. That overload pull-parses the
 * kml element and calls processNetworkLinksKml, which with processNetworkLinksFolder calls back
 * into parseKML(String, Set) for each new href. One processedLinks set is shared across that whole
 * recursion. Failures are logged and give a null Kml, which the flattening treats as having no
 * documents.
 */
package net.dorroria.ccps.kml.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.http.BasicAuthHttpClientWrapper;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.HttpClientManager;
import net.dorroria.ccps.http.HttpHost;
import net.dorroria.ccps.http.HttpRequest;
import net.dorroria.ccps.http.HttpResponse;
import net.dorroria.ccps.kml.obj.Document;
import net.dorroria.ccps.kml.obj.Folder;
import net.dorroria.ccps.kml.obj.Kml;
import net.dorroria.ccps.kml.obj.Link;
import net.dorroria.ccps.kml.obj.NetworkLink;
import net.dorroria.ccps.kml.obj.NetworkLinkControl;
import net.dorroria.ccps.kml.obj.Update;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.parser.XmlPullParserFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KMLParser implements CCPSLoadable {
    private static final Logger LOG = LoggerFactory.getLogger();

    private static final String KML_ELEMENT = "kml";

    public static Kml parseKML(String url) {

        return parseKML(url, null);
    }

    /**
     * Any exception while building the request, fetching or parsing is logged and null returned.
     * The finally block consumes the response content either way.
     */
    public static Kml parseKML(String url, Set<String> processedLinks) {
        HttpResponse response = null;
        Kml kml = null;

        try {
            HttpHost httpHost = HttpClientFactory.createHttpHost(url);
            HttpRequest request = HttpClientFactory.createHttpGet(url);
            BasicAuthHttpClientWrapper basicAuthHttpClientWrapper =
                    HttpClientManager.getBasicAuthHttpClient(httpHost);
            response = basicAuthHttpClientWrapper.getHttpClient().execute(httpHost, request);
            kml = parseKML(response.getContentAsStream(), processedLinks);
        } catch (Exception e) {
            LOG.error(KMLParser.class,
                    "Failed to parse kml using url: " + url, e);
        } finally {
            if (response != null) {
                response.consumeContent();
            }
        }

        return kml;
    }

    public static Kml parseKML(InputStream inputStream) {

        return parseKML(inputStream, null);
    }

    /**
     * The stream is read with the platform default charset and closed in the finally block, which
     * closes the caller's stream too. If several kml elements appear, the last one parsed is kept.
     */
    public static Kml parseKML(InputStream inputStream, Set<String> processedLinks) {
        Kml kml = null;
        Reader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            XmlPullParser xmlParser = XmlPullParserFactory.getXmlPullParser(reader);
            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && isKmlElement(xmlParser.getName())) {
                    kml = handleKmlElement(xmlParser);
                }
                eventType = xmlParser.next();
            }

            xmlParser.setInput(null);
        } catch (Exception e) {
            LOG.error(KMLParser.class, "Failed to parse KML.", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.warn(KMLParser.class, "Failed to close KML Reader.", e);
                }
            }
        }

        // Links are followed only after the reader is closed, so nested fetches don't hold this
        // stream open. A null set becomes a fresh HashSet that is passed down to every nested
        // call.
        if (kml != null) {
            processedLinks = processedLinks == null ? new HashSet<String>() : processedLinks;
            // Replaces the Kml's document list with the flattened list, which starts with its own
            // documents.
            kml.setDocuments(processNetworkLinksKml(kml, processedLinks));
        }

        return kml;
    }

    /**
     * Collects, in this order: the Kml's own documents, documents in those documents' folders,
     * documents loaded from NetworkLink hrefs, and documents loaded from NetworkLinkControl update
     * targets. Each loaded child Kml is flattened the same way.
     */
    private static List<Document> processNetworkLinksKml(Kml kml, Set<String> processedLinks) {
        List<Document> kmlDocs = new LinkedList<Document>();

        // A linked KML that failed to load contributes no documents.
        if (kml == null) {
            return kmlDocs;
        }

        List<Document> docs = kml.getDocuments();
        if (docs != null) {
            kmlDocs.addAll(docs);
            for (Document doc : docs) {
                List<Folder> folders = doc.getFolders();
                if (folders != null) {
                    for (Folder folder : folders) {
                        kmlDocs.addAll(processNetworkLinksFolder(folder, processedLinks));
                    }
                }
            }
        }

        List<NetworkLink> networkLinks = kml.getNetworkLinks();
        if (networkLinks != null) {
            for (NetworkLink networkLink : networkLinks) {
                Link link = networkLink.getLink();
                if (link != null) {
                    String href = link.getHref();
                    // Adding the href before fetching is what ends link cycles. When A links to B
                    // and B links back to A, the recursion stops once every href in the cycle is
                    // in the set.
                    if (!processedLinks.contains(href)) {
                        processedLinks.add(href);
                        Kml childKml = parseKML(href, processedLinks);
                        kmlDocs.addAll(processNetworkLinksKml(childKml, processedLinks));
                    }
                }
            }
        }

        List<NetworkLinkControl> networkLinkControls = kml.getNetworkLinkControls();
        if (networkLinkControls != null) {
            for (NetworkLinkControl networkLinkControl : networkLinkControls) {
                Update update = networkLinkControl.getUpdate();
                if (update != null) {
                    String targetHref = update.getTargetHref();
                    // Update targets share the set with NetworkLink hrefs, so a URL reached by
                    // either kind of link is fetched through links only once.
                    if (!processedLinks.contains(targetHref)) {
                        processedLinks.add(targetHref);
                        Kml childKml = parseKML(targetHref, processedLinks);
                        kmlDocs.addAll(processNetworkLinksKml(childKml, processedLinks));
                    }
                }
            }
        }

        return kmlDocs;
    }

    /**
     * For each document in turn, sets its parent id to the folder's name and adds it. It then adds
     * documents loaded from its NetworkLink hrefs and recurses into its child folders. The
     * documents are changed in place.
     */
    private static List<Document> processNetworkLinksFolder(Folder folder, Set<String> processedLinks) {
        List<Document> docsToReturn = new LinkedList<Document>();
        List<Document> documents = folder.getDocuments();
        if (documents != null) {
            for (Document doc : documents) {
                doc.setParentId(folder.getName());
                docsToReturn.add(doc);
                List<NetworkLink> networkLinks = doc.getNetworkLinks();
                if (networkLinks != null) {
                    for (NetworkLink networkLink : networkLinks) {
                        Link link = networkLink.getLink();
                        if (link != null) {
                            String href = link.getHref();
                            if (!processedLinks.contains(href)) {
                                processedLinks.add(href);
                                Kml kml = parseKML(href, processedLinks);
                                docsToReturn.addAll(processNetworkLinksKml(kml, processedLinks));
                            }
                        }
                    }
                }

                List<Folder> folders = doc.getFolders();
                if (folders != null) {
                    for (Folder childFolder : folders) {
                        docsToReturn.addAll(processNetworkLinksFolder(childFolder, processedLinks));
                    }
                }
            }
        }
        return docsToReturn;
    }

    private static boolean isKmlElement(String elementName) {
        return KML_ELEMENT.equals(elementName);
    }

    /**
     * Starts at the kml start tag and stops at its end tag. Document, NetworkLink,
     * NetworkLinkControl and Placemark children are added through their parsers, and other
     * elements are skipped.
     */
    private static Kml handleKmlElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        Kml kml = new Kml();

        int eventType = xmlParser.getEventType();
        while ((eventType != XmlPullParser.END_TAG) || !isKmlElement(xmlParser.getName())) {

            if (eventType == XmlPullParser.START_TAG) {
                if (DocumentParser.isDocumentElement(xmlParser.getName())) {
                    kml.addDocument(DocumentParser.handleDocumentElement(xmlParser));
                } else if (NetworkLinkParser.isNetworkLinkElement(xmlParser.getName())) {
                    kml.addNetworkLink(NetworkLinkParser.handleNetworkLinkElement(xmlParser));
                } else if (NetworkLinkControlParser.isNetworkLinkControlElement(xmlParser.getName())) {
                    kml.addNetworkLinkControl(NetworkLinkControlParser.handleNetworkLinkControlElement(xmlParser));
                } else if (PlacemarkParser.isPlacemarkElement(xmlParser.getName())) {
                    kml.addPlacemark(PlacemarkParser.handlePlacemarkElement(xmlParser));
                }
            }
            eventType = xmlParser.next();
        }

        return kml;
    }

}
