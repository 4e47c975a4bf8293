/*
 * Holds one map tile's position (zoom level, column and row), its raw tile bytes, and the dcsInfo,
 * keyInfo and dekId values that travel with it. It is a plain mutable bean with no validation.
 */
package net.dorroria.ccps.geopackage.dcs;

public class GeoPackageTileData {

	private int zoomLevel;
	private int tileCol;
	private int tileRow;
	private String dcsInfo;
	private String keyInfo;
	private byte[] tileBytes;
	/**
	 * Boxed, so getDekId returns null until setDekId is called. The setter takes a primitive int,
	 * so a set value can't be cleared back to null through it.
	 */
	private Integer dekId;
	
	public int getZoomLevel() {
		return zoomLevel;
	}
	
	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}
	
	public int getTileCol() {
		return tileCol;
	}
	
	public void setTileCol(int tileCol) {
		this.tileCol = tileCol;
	}
	
	public int getTileRow() {
		return tileRow;
	}
	
	public void setTileRow(int tileRow) {
		this.tileRow = tileRow;	
	}
	
	public String getKeyInfo() {
		return keyInfo;
	}
	
	public void setKeyInfo(String keyInfo) {
		this.keyInfo = keyInfo;	
	}
	
	public byte[] getTileBytes() {
		return tileBytes;
	}
	
	public void setTileBytes(byte[] tileBytes) {
		this.tileBytes = tileBytes;
	}
	
	public String getDcsInfo() {
		return dcsInfo;
	}
	
	public void setDcsInfo(String dcsInfo) {
		this.dcsInfo = dcsInfo;	
	}
	
	public Integer getDekId() {
    return dekId;
  }

  public void setDekId(int dekId) {
    this.dekId = dekId;
  }

}
