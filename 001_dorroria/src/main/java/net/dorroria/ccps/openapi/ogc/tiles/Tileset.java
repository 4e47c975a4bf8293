/*
 * Holds one tileset description read from a JSON object. The constructor calls parse, which fills
 * the id, tile matrix set URI, definition and data type with optString, so missing keys become
 * empty strings, and builds Link objects from an optional links array. getTilesetLink then picks
 * the first of those links whose type mentions JSON.
 */
package net.dorroria.ccps.openapi.ogc.tiles;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.openapi.ogc.common.Link;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tileset {
	private String tileMatrixSetURI;
	private String tileMatrixSetDefintion;
	private String dataType;
	private String id; 
	private List<Link> links;
	
	private void parse(JSONObject tiles) {
		id = tiles.optString("id");
		tileMatrixSetURI = tiles.optString("tileMatrixSetURI");
		tileMatrixSetDefintion = tiles.optString("tileMatrixSetDefintion");
		dataType = tiles.optString("dataType");
		setLinks(tiles.optJSONArray("links"));
	}
	
	/**
	 * A null array leaves links as it was, which is null when called from the constructor.
	 * Non-object entries reach the Link constructor as null, because optJSONObject returns null
	 * for them.
	 */
	private void setLinks(JSONArray linksArray) {
		if (linksArray!= null) {
			links = new ArrayList<Link>();
			for (int i=0; i < linksArray.length(); i++) {
				links.add(new Link(linksArray.optJSONObject(i)));
			}
		}
	}
	public void setLinks(List<Link> links) {
		this.links = links;
	}

	
	public List<Link> getLinks(){
		return links;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Tileset(JSONObject tiles) {
		parse(tiles);
	}
	
	public String getTileMatrixSetURI() {
		return tileMatrixSetURI;
	}

	public void setTileMatrixSetURI(String tileMatrixSetURI) {
		this.tileMatrixSetURI = tileMatrixSetURI;
	}

	public String getTileMatrixSetDefintion() {
		return tileMatrixSetDefintion;
	}

	public void setTileMatrixSetDefintion(String tileMatrixSetDefintion) {
		this.tileMatrixSetDefintion = tileMatrixSetDefintion;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public Link getTilesetLink() {
		if (links!= null) {
			for (Link link:links) {
				// Links are checked in list order and the first type containing "json" wins, such
				// as application/json. Each link must have a non-null type to be tested.
				if (link.getType().contains("json")) {
					return link;
				}
			}
		}
		return null;
	}
}
