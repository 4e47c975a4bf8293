package net.dorroria.ccps.script.lua;

import java.util.HashMap;

/**
 * Statement that wraps a return statement and allows us to mark we are returning
 * in the code
 *
 */
public class Return extends Statement {
    private Statement returnStatement = null;

    public Return(Statement returnStatement) {
        this.returnStatement = returnStatement;
    }

    @Override
    public ReturnValue execute(Object self, HashMap<String, Object> localVariables) {
        // The value is computed only at execution. The ReturnValue wrapper lets callers
        // distinguish it from ordinary results.
        return new ReturnValue(returnStatement.execute(self, localVariables));
    }

    @Override
    public String toString() {
        return "return " + returnStatement;
    }
}
