/*
 * Bundles metadata rows keyed by file id with the references that link them to tables and scopes,
 * and answers lookups over both. Each lookup scans the reference list and collects the matching
 * metadata keyed by title.
 */
package net.dorroria.ccps.geopackage.metadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeoPackageMetadataInfo {
	
	private Map<Long, GeoPackageMetadata> metadataMap;
	private List<GeoPackageMetadataReference> metadataReferences;
	
	public GeoPackageMetadataInfo(Map<Long, GeoPackageMetadata> metadataMap, List<GeoPackageMetadataReference> metadataReferences) {
		this.metadataMap = metadataMap;
		this.metadataReferences = metadataReferences;
	}
	
	public Map<Long, GeoPackageMetadata> getMetadataMap(){
		return metadataMap;
	}
	public void setMetadataMap(Map<Long, GeoPackageMetadata> metadataMap){
		this.metadataMap = metadataMap;
	}
	
	public List<GeoPackageMetadataReference> getMetadataReferences(){
		return metadataReferences;
	}
	
	public void setMetadataReferences(List<GeoPackageMetadataReference> metadataReferences){
		this.metadataReferences = metadataReferences;
	}
	
	/**
	 * Table names match exactly and case-sensitively; since results are keyed by getTitle, two
	 * matches with the same title keep only the later one, and a null map is returned when nothing
	 * matches.
	 */
	public Map<String, GeoPackageMetadata> getMetadata(String tableName) {
		Map<String, GeoPackageMetadata> references = new HashMap<>();
		
		if (metadataReferences != null) {
			for (GeoPackageMetadataReference reference : metadataReferences) {
				if (reference.getTableName() != null && reference.getTableName().equals(tableName)            
						&& metadataMap.containsKey(reference.getFileId()) && metadataMap.containsKey(reference.getFileId())) {
					GeoPackageMetadata metadata = metadataMap.get(reference.getFileId());
					references.put(metadata.getTitle(), metadata);
				}
			}
		}
		
		return references.isEmpty() ? null : references ;
	}
	
	/**
	 * Scope is compared ignoring case; the first match returns true.
	 */
	public boolean containsReferenceScope(String scope){
		if(metadataReferences != null) {
			for(GeoPackageMetadataReference reference : metadataReferences) {
				if(reference.getReferenceScope().equalsIgnoreCase(scope)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Like getMetadata but matched on scope ignoring case, and it returns an empty map rather than
	 * null when nothing matches.
	 */
	public Map<String, GeoPackageMetadata> getReferenceByScope(String scope) {
		Map<String, GeoPackageMetadata> references = new HashMap<>();
		
		if (metadataReferences != null) {
			for (GeoPackageMetadataReference reference : metadataReferences) {
				if (reference.getReferenceScope().equalsIgnoreCase(scope ) 
						&& metadataMap.containsKey(reference.getFileId())) {
					GeoPackageMetadata metadata = metadataMap.get(reference.getFileId());
					references.put(metadata.getTitle(), metadata);
				}
			}
		}		
		return references;
	}
}
