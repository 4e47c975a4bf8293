package net.dorroria.ccps.obj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.script.lua.CacheableScript;

/**
 * A named script of {@code <Function id synchronized><Arg name/><Script>}, run by Functions.callFunction.
 */
public class Function {
    private String id;
    private boolean isSynchronized;
    private CacheableScript script;
    private final List<String> argNames = new ArrayList<String>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    public void setSynchronized(boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }

    public CacheableScript getScript() {
        return script;
    }

    public void setScript(CacheableScript script) {
        this.script = script;
    }

    public void addArgName(String argName) {
        argNames.add(argName);
    }

    /**
     * Maps each declared argument name to the value at its position; names without a value get null,
     * values without a name are dropped.
     */
    public HashMap<String, Object> getArgs(Object[] values) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        for (int i = 0; i < argNames.size(); i++) {
            args.put(argNames.get(i), values != null && i < values.length ? values[i] : null);
        }
        return args;
    }
}
