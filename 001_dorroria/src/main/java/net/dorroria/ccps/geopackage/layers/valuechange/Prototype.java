package net.dorroria.ccps.geopackage.layers.valuechange;

/**
 * The signature of a value-change function: its name, result type and parameter types.
 */
public class Prototype {

    private String name;
    private Class<?> returnType;
    private Class<?>[] params;

    public Prototype(String name, Class<?> returnType, Class<?>[] params) {
        this.name = name;
        this.returnType = returnType;
        this.params = params;
    }
}
