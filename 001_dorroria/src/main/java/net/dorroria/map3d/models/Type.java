package net.dorroria.map3d.models;

/**
 * Element type of a glTF accessor or 3D Tiles binary property, with its number of components.
 */
public enum Type {
	SCALAR("SCALAR", 1),
	VEC2("VEC2", 2),
	VEC3("VEC3", 3),
	VEC4("VEC4", 4),
	MAT2("MAT2", 4),
	MAT3("MAT3", 9),
	MAT4("MAT4", 16);

	private String typeName;
	private int numOfComponents;

	Type(String name, int numOfComponents) {
		typeName = name;
		this.numOfComponents = numOfComponents;
	}

	public int getNumOfComponents() {
		return numOfComponents;
	}

	/**
	 * Matching is case-insensitive and returns null when no name matches.
	 */
	public static Type getTypeFromString(String name) {
		for (Type type : Type.values()) {
			if (type.typeName.equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}
}
