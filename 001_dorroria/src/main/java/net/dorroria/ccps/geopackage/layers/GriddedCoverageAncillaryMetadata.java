/*
 * Holds the metadata of one gridded coverage. Seven values are fixed by the constructor, and four
 * optional text attributes are filled in later through setters. The only getter with logic is
 * getDataMissing, which returns the null-data value when no separate missing value was given.
 */
package net.dorroria.ccps.geopackage.layers;

/**
 * A GriddedCoverageAncillaryMetadata stores data defined in the
 * gpkg_2d_gridded_coverage_ancillary table in the GeoPackage.
 */
public class GriddedCoverageAncillaryMetadata {
	
	private String tileMatrixSetName;
	private String datatype;
	private double scale;
	private double offset;
	private double precision;
	/**
	 * Boxed Double, so a null here means no value was recorded.
	 */
	private Double dataNull;
	/**
	 * Null means no separate missing value was given; getDataMissing then reports dataNull
	 * instead.
	 */
	private Double dataMissing;
	/**
	 * This and the three fields below are not set by the constructor, so they stay null until
	 * their setter is called.
	 */
	private String gridCellEncoding;
	private String uom;
	private String fieldName;
	private String quantityDefinition;

	public GriddedCoverageAncillaryMetadata(String tileMatrixSetName,
			String datatype, double scale, double offset, double precision,
			Double dataNull, Double dataMissing) {
		this.tileMatrixSetName = tileMatrixSetName;
		this.datatype = datatype;
		this.scale = scale;
		this.offset = offset;
		this.precision = precision;
		this.dataNull = dataNull;
		this.dataMissing = dataMissing;
	}

	public String getTileMatrixSetName() {
		return tileMatrixSetName;
	}

	public String getDatatype() {
		return datatype;
	}

	public double getScale() {
		return scale;
	}

	public double getOffset() {
		return offset;
	}

	public double getPrecision() {
		return precision;
	}

	public Double getDataNull() {
		return dataNull;
	}

	public Double getDataMissing() {
		// Example: dataNull -9999 and dataMissing null returns -9999. If both are null, the result
		// is null.
		return dataMissing == null ? dataNull : dataMissing;
	}

	public String getGridCellEncoding() {
		return gridCellEncoding;
	}

	public void setGridCellEncoding(String gridCellEncoding) {
		this.gridCellEncoding = gridCellEncoding;
	}

	public String getUom() {
		return uom;
	}

	public void setUom(String uom) {
		this.uom = uom;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getQuantityDefinition() {
		return quantityDefinition;
	}

	public void setQuantityDefinition(String quantityDefinition) {
		this.quantityDefinition = quantityDefinition;
	}

}
