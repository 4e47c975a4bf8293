package net.dorroria.ccps.script.lua;

import java.util.HashMap;

/**
 * A constant used for storing objects (as opposed to primitives)
 *
 */
class ObjectConstant extends Statement {
    private Object object;

    public ObjectConstant(Object object) {
        this.object = object;
    }

    @Override
    public Object execute(Object self, HashMap<String, Object> localVariables) {
        return object;
    }

    @Override
    public String toString() {
        // Null prints as Lua's "nil".
        return object == null ? "nil" : object.toString();
    }
}
