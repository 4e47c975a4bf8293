package net.dorroria.map3d.models.tables;

/**
 * For properties whose per-feature values have a fixed size in a binary body.
 */
public interface FeatureProperty {
	/**
	 * This method returns length of property stored in binary section of subsection of tile file
	 * @return
	 *  - byte length of one value of the property, i.e. byteLength = dataTypeByteLength * componentNumber
	 */
	int getByteLength();
}
