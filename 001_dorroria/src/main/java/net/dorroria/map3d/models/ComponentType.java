/*
 * Lists numeric component types with their names and byte widths; getTypeFromString maps a name
 * back to its constant.
 */
package net.dorroria.map3d.models;

public enum ComponentType {
	BYTE("BYTE", 1), 
	UNSIGNED_BYTE("UNSIGNED_BYTE", 1),
	SHORT("SHORT", 2), 
	UNSIGNED_SHORT("UNSIGNED_SHORT", 2),
	INT("INT", 4),
	UNSIGNED_INT("UNSIGNED_INT", 4),
	FLOAT("FLOAT", 4),
	DOUBLE("DOUBLE", 8);
	
	private String typeName;
	private int numOfBytes;
	
	ComponentType(String name, int numOfBytes) {
		typeName = name;
		
		this.numOfBytes = numOfBytes;
	}
	
	public String getTypeName() {
		return typeName;
	}
	
	public int getNumOfBytes() {
		return numOfBytes;
	}
	
	/**
	 * Scans the constants in order and ignores case, so "float" gives FLOAT. An unknown name gives
	 * null, and a null name throws NullPointerException.
	 */
	public static ComponentType getTypeFromString(String name) {
		ComponentType ret = null;
		
		for (ComponentType type : ComponentType.values()) {
			if (name.equalsIgnoreCase(type.typeName)) {
				ret = type;
				break;
			}
		}
		
		return ret;
	}
}
