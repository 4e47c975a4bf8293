/*
 * Literal text node whose execute ignores self and locals and returns the stored string, which
 * executeMethod treats as a class name.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;

class StringConstant extends Statement {
    private String str;

    public StringConstant(String str) {
        this.str = str;
    }

    @Override
    public String execute( Object self, HashMap<String, Object> localVariables ) {
        return str;
    }

    @Override
    public String toString() { return str; }
}
