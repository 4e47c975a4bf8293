/*
 * Reads a KML file, or the first .kml entry inside a .kmz archive, on its own thread. It turns
 * top-level placemarks, then each document's placemarks and ground overlays, into features,
 * resolving KML styles into renderer styles. Results go to a callback in a fixed order:
 * doBeforeParse, kmlDocName per named document, then featuresParsed and parsingComplete once at
 * the end. Any exception calls parsingFailed instead. An optional folder filter limits each
 * document to placemarks and overlays found under the matching folders.
 */
package net.dorroria.ccps.kml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.dorroria.ccps.kml.obj.Document;
import net.dorroria.ccps.kml.obj.GroundOverlay;
import net.dorroria.ccps.kml.obj.IconStyle;
import net.dorroria.ccps.kml.obj.Kml;
import net.dorroria.ccps.kml.obj.LineStyle;
import net.dorroria.ccps.kml.obj.Placemark;
import net.dorroria.ccps.kml.obj.PolyStyle;
import net.dorroria.ccps.kml.obj.Schema;
import net.dorroria.ccps.kml.parser.KMLParser;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public class KmlParsingThread extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger();

	private File kmlFile;
	private KmlFeaturesParsedCallback callback;
	private String folderFilter;
	
	public KmlParsingThread(File kmlFile, KmlFeaturesParsedCallback callback){
		this(kmlFile,null,callback);
	}
	
	public KmlParsingThread(File kmlFile, String folderFilter, KmlFeaturesParsedCallback callback){
		this.kmlFile = kmlFile;
		this.folderFilter = folderFilter;
		this.callback = callback;
		setName("KmlParsingThread");
	}

	public void run() {
		this.callback.doBeforeParse();
		List<KmlFeature> kmlFeatures = new LinkedList<KmlFeature>();
		List<Schema> schemas = new LinkedList<Schema>();
		ZipFile kmzFile = null;
		InputStream is = null;
		try{
			if(kmlFile.getName().endsWith(".kmz")){
				kmzFile = new ZipFile(kmlFile);
				if(kmzFile!=null){
					// Entries are scanned in archive order. Only the first name ending in .kml is
					// parsed, and later ones are ignored.
					for(Enumeration<? extends ZipEntry> zipEntries = kmzFile.entries() ; zipEntries.hasMoreElements();){
				        ZipEntry zipEntry = zipEntries.nextElement();
				        if(zipEntry.getName().endsWith(".kml")){
				        	is = kmzFile.getInputStream(zipEntry);
				        	break;
				        }
					}
				}
			}else{
				is = new FileInputStream(kmlFile);
			}
			// If no .kml entry exists or the parser returns null, no completion or failure
			// callback fires after doBeforeParse.
			if(is!=null){
				Kml kml = KMLParser.parseKML(is);
				if(kml!=null){
					List<Document> documents = kml.getDocuments();
					// Top-level placemarks get a null document, so they use a local sequence
					// counter and cannot resolve shared styles.
					processPlacemarks(kml.getPlacemarks(),null,kmlFeatures);
					if(documents!=null){
						for(Document kmlDoc : documents){
							if(kmlDoc.getName()!=null){
								callback.kmlDocName(kmlDoc.getName());
							}
							List<Placemark> allPlacemarks = null;
							if(folderFilter==null){
								allPlacemarks = kmlDoc.getAllPlacemarksRecursive();
							}else{
								allPlacemarks = kmlDoc.getAllFolderPlacemarksRecursive(folderFilter);
							}
							processPlacemarks(allPlacemarks,kmlDoc,kmlFeatures);	
							List<GroundOverlay> allGroundOverlays = null;
							if(folderFilter==null){
								allGroundOverlays = kmlDoc.getAllGroundOverlaysRecursive();
							}else{
								allGroundOverlays = kmlDoc.getAllFolderGroundOverlaysRecursive(folderFilter);
							}
							if(allGroundOverlays!=null){
								for (GroundOverlay groundOverlay : allGroundOverlays) {
									kmlFeatures.add(new GroundOverlayFeature(groundOverlay,kmlFile));
								}
							}
							schemas.addAll(kmlDoc.getSchemas());
						}
					}
					// Features from all documents are delivered together in one call, not per
					// document.
					callback.featuresParsed(kmlFeatures, schemas);
					callback.parsingComplete();
				}
			}
		}catch(Exception e){
            LOG.error(KmlFeatureOverlay.class, "Failed to read " + kmlFile, e);
			callback.parsingFailed();
		}finally{
			// The stream is closed before the archive it was read from.
			try {
				if(is!=null)
					is.close();
			} catch (IOException e) {
				LOG.warn(KmlFeatureOverlay.class, "Failed to close KML Input Stream", e);
			}
			if(kmzFile!=null){
				try {
					kmzFile.close();
				} catch (IOException e) {
	                LOG.warn(KmlFeatureOverlay.class, "Failed to close KMZ file", e);
				}
			}
		}
	}
	
	private void processPlacemarks(List<Placemark> placemarks, Document kmlDoc, List<KmlFeature> kmlFeatures){
		if(placemarks!=null){
			Integer nextSequenceId = 0;
			// The cache lives for one call, so each shared style id is converted once per
			// placemark list. Later placemarks with the same "#id" reuse the same Style object.
			HashMap<String,Style> styleCache = new HashMap<String, Style>();
			for (Placemark placemark : placemarks) {
				Style style = null;
				String styleUrl = placemark.getStyleUrl();
				// A styleUrl that does not start with '#' is treated like no styleUrl, and the
				// placemark's inline style is used instead.
				if(styleUrl!=null && styleUrl.startsWith("#")){
					String styleId = styleUrl.substring(1);
					if(!styleCache.containsKey(styleId)){
						// top-level placemarks have no document to resolve shared styles from
						net.dorroria.ccps.kml.obj.Style kmlStyle = kmlDoc != null ? kmlDoc.getStyle(styleId) : null;
						if(kmlStyle!=null)
							handleKmlStyle(styleId, kmlStyle, styleCache);
					}
					style = styleCache.get(styleId);
				}else{
					net.dorroria.ccps.kml.obj.Style kmlStyle = placemark.getStyle();
					if(kmlStyle!=null){
						Long sequenceId = kmlStyle.getSequenceId();
						if(sequenceId==null)
							kmlStyle.setSequenceId(kmlDoc==null ? nextSequenceId++ : kmlDoc.getNextSequenceId());
						// A random key gives every inline style its own cache entry, even when two
						// placemarks carry identical styles.
						String styleId = UUID.randomUUID().toString();
						handleKmlStyle(styleId, kmlStyle, styleCache);
						style = styleCache.get(styleId);
					}
				}
				kmlFeatures.add(new PlacemarkFeature(placemark,style));
			}
		}
	}
	
	private void handleKmlStyle(String styleId, net.dorroria.ccps.kml.obj.Style kmlStyle, HashMap<String,Style> styleCache){
		Style style = new Style();
		style.setId(kmlStyle.getSequenceId());
		style.setRenderStrokeInside(true);
		if(kmlStyle.getLineStyle()!=null){
			LineStyle lineStyle = kmlStyle.getLineStyle(); 
			if(lineStyle.getColor()!=null)
				style.setStrokeColor(convertColor(lineStyle.getColor()));
			if(lineStyle.getWidth()!=null)
				style.setStrokeWeight(lineStyle.getWidth());
		}
		if(kmlStyle.getPolyStyle()!=null){
			PolyStyle polyStyle = kmlStyle.getPolyStyle();
			style.setFillColor(convertColor(polyStyle.getColor()));
			// A PolyStyle with fill turned off keeps its colour but becomes fully transparent.
			if(!polyStyle.isFill())
				style.setFillOpacity(0d);
			// Without a LineStyle, the outline takes the fill colour at weight 1, so polygons
			// still get a visible edge.
			if(kmlStyle.getLineStyle()==null){
				style.setStrokeColor(style.getFillColor());
				style.setStrokeWeight(1d);
			}
		}
		if(kmlStyle.getIconStyle()!=null){
			Image img = null;
			IconStyle iconStyle = kmlStyle.getIconStyle();
			if(iconStyle.getIcon()!=null && iconStyle.getIcon().getHREF()!=null){
				if(iconStyle.getIcon().getHREF().matches("http(s?)://.*")){
					img = new Image(new ExternalUrl(iconStyle.getIcon().getHREF(), false));
				}else{
					img = new Image(new ExternalUrl(KmzImageRetriever.constructURI(kmlFile,iconStyle.getIcon().getHREF()), false));
				}
				style.setImage(img);
			}
			if(iconStyle.getScale()!=null){
				style.setImageScale(iconStyle.getScale());
			}
		}
		styleCache.put(styleId, style);
	}

	private static String convertColor(String colorIn) {
		if (colorIn != null) {
			char[] colorChars = colorIn.toCharArray();
			char[] swapChars = new char[2];
			// KML colours are aabbggrr, and swapping the last pair with the pair four places
			// earlier yields aarrggbb. For example, "ff0000ff" becomes "#ffff0000". Only those
			// four characters move. Strings shorter than six characters throw an index exception.
			swapChars[0] = colorChars[colorChars.length - 2]; //R
			swapChars[1] = colorChars[colorChars.length - 1]; //R
			colorChars[colorChars.length - 2] = colorChars[colorChars.length - 6]; //B
			colorChars[colorChars.length - 1] = colorChars[colorChars.length - 5]; //B
			colorChars[colorChars.length - 6] = swapChars[0]; //R
			colorChars[colorChars.length - 5] = swapChars[1]; //R
			return "#" + new String(colorChars);
		}
		return null;
	}
	
	public interface KmlFeaturesParsedCallback {
		void doBeforeParse();
		void kmlDocName(String name);
		void featuresParsed(List<KmlFeature> kmlFeatures, List<Schema> schemas);
		void parsingComplete();
		void parsingFailed();
	}
}
