/*
 * Holds one metadata row's fields with its semantic-annotation references and loads the metadata
 * text lazily. The first reference's annotation drives title, description and type checks, which
 * fall back to uri, mime type or false when there are no references. When the text is fetched and
 * the annotation marks an OWS context GeoJSON type, convert parses it, and getConvertedMetadata
 * returns the parsed form or the raw text.
 */
package net.dorroria.ccps.geopackage.metadata;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.context.OWSContextGeoJSONParser;
import net.dorroria.ccps.geopackage.sa.SemanticAnnotationReference;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class GeoPackageMetadata implements CCPSLoadable {
	
	/**
	 * Either annotation type makes isOGCContext true.
	 */
	private static String OWC_DP_CONTEXT_TYPE = "im_metadata_dp_owc_geojson";
	private  static String OWC_COP_CONTEXT_TYPE = "im_metadata_cop_owc_geojson";

	private Long id;
	private String scope;
	private String uri;
	private String mimeType;
	private List<SemanticAnnotationReference> metadataReferences;
	private String metadata;
	private Object convertedMetadata;
	
	public enum MetadataScope{DATASET, UNDEFINED};
	
	public Long getId(){
		return id;
	}
	public void setId(Long id){
		this.id = id;
	}
	
	public String getScope() {
		return scope;
	}
	public void setScope(String scope) {
		this.scope = scope;
	}
	
	@ScriptCallable
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}	
	
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
	/**
	 * Fetches through GeopackageMetadataDao using id only while the cached text is null, then
	 * converts; a null fetch result means the next call fetches again.
	 */
	@ScriptCallable
	public String getMetadata(GeoPackage geoPackage) {
		if(this.metadata == null) {
			this.metadata = GeopackageMetadataDao.getMetadata(id, geoPackage);
			convert();
		}
		return this.metadata;
	}
	
	public List<SemanticAnnotationReference> getMetadataReferences(){
		return metadataReferences;
	}
	public void setMetadataReferences(List<SemanticAnnotationReference> metadataReferences){
		this.metadataReferences = metadataReferences;		
	}
	
	/**
	 * Falls back to the uri when there are no references.
	 */
	@ScriptCallable
	public String getTitle() {
		if (metadataReferences != null && !metadataReferences.isEmpty()) {
			return metadataReferences.get(0).getAnnotation().getTitle();
		}
		return this.uri;
	}
	
	/**
	 * Falls back to the mime type when there are no references.
	 */
	@ScriptCallable
	public String getDescription() {
		if (metadataReferences != null && !metadataReferences.isEmpty()) {
			return metadataReferences.get(0).getAnnotation().getDescription();
		}
		return this.mimeType;
	}
	
	@ScriptCallable
	public boolean isOGCContext() {
		if (metadataReferences != null && !metadataReferences.isEmpty()) {
			return metadataReferences.get(0).getAnnotation().isType(OWC_DP_CONTEXT_TYPE) 
					|| metadataReferences.get(0).getAnnotation().isType(OWC_COP_CONTEXT_TYPE);
		}
		return false;
	}
	/**
	 * Only the first reference's annotation is checked.
	 */
	@ScriptCallable
	public boolean isType(String type) {
		if (metadataReferences != null && !metadataReferences.isEmpty()) {
			return metadataReferences.get(0).getAnnotation().isType(type);
		}
		return false;
	}

	@ScriptCallable
	public boolean hasRenderSupport() {
		if (isOGCContext()) {
			return true;
		}
		return false;
	}

	/**
	 * Conversion reads metadataReferences when it runs, so references set after the fetch leave
	 * convertedMetadata null until convert is called again.
	 */
	public void convert() {
		if (metadata != null) {
			if (isOGCContext()) {
				convertedMetadata = OWSContextGeoJSONParser.parseContext(metadata);
			}
		}
	}

	/**
	 * Returns the raw text, which is null before getMetadata succeeds, whenever no parsed form
	 * exists.
	 */
	@ScriptCallable
	public Object getConvertedMetadata() {
		return convertedMetadata == null ? metadata : convertedMetadata;
	}
}
