/*
 * Reads a unit object: an id, an optional label and a symbol, which is stored in one of two fields
 * depending on its JSON form.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.parameter;

import net.dorroria.ccps.openapi.ogc.coverage.json.i18n.I18NObject;

import org.json.JSONObject;

public class Unit {
    private String id;
    private I18NObject label;
    private String symbolRef;
    private Symbol symbol;

    public Unit(JSONObject json) {
        parse(json);
    }

    private void parse(JSONObject json) {
        id = json.optString("id");
        Object symbol = json.opt("symbol");
        // An object symbol becomes a Symbol and leaves symbolRef null; any other value, such as
        // the string K or the number 5, is kept as text in symbolRef, and a missing symbol leaves
        // both null.
        if (symbol instanceof JSONObject) {
            this.symbol = new Symbol((JSONObject) symbol);
        } else {
            this.symbolRef = symbol == null ? null : symbol.toString();
        }
        label = json.has("label") ? new I18NObject(json.optJSONObject("label")) : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public I18NObject getLabel() {
        return label;
    }

    public void setLabel(I18NObject label) {
        this.label = label;
    }

    public String getSymbolRef() {
        return symbolRef;
    }

    public void setSymbolRef(String symbolRef) {
        this.symbolRef = symbolRef;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

}
