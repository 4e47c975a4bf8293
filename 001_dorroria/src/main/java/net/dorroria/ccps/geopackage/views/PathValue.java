package net.dorroria.ccps.geopackage.views;

/**
 * One step of a view-visibility path: the path element, its optional expression and value.
 */
public class PathValue {

    private String path;
    private String expression;
    private String value;

    public PathValue(String path, String expression, String value) {
        this.path = path;
        this.expression = expression;
        this.value = value;
    }

    public String getPath() {
        return path;
    }

    public String getExpression() {
        return expression;
    }

    public String getValue() {
        return value;
    }

}
