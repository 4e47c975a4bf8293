package net.dorroria.ccps.script.function;

import java.io.Serializable;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Serializable, so every element of args must be serializable too, or writing this object fails.
 */
public class FunctionBasedCallback implements CCPSLoadable, Serializable {
	
	private static final long serialVersionUID = -1526175422266537708L;
	

	private String functionId;
	private Object[] args;
	private boolean asynchronous;

	private FunctionBasedCallback(String functionId, Object[] args, boolean asynchronous) {
		this.functionId = functionId;
		this.args = args;
		this.asynchronous = asynchronous;
	}

	/**
	 * Create a callback from the name of a function, whether the function should be run synchronously or
	 * asynchronously, and the arguments.
	 * 
	 * @param functionId
	 *            The function to be called.
	 * @param asynchronous
	 *            whether the function should be run asynchronously.
	 * @param args
	 *            The values for the arguments.
	 * @return an instance of this FunctionBasedCallback.
	 */
	@ScriptCallable
	public static FunctionBasedCallback createCallback(String functionId, boolean asynchronous, Object[] args) {
		return new FunctionBasedCallback(functionId, args, asynchronous);
	}

	/**
	 * Create a callback for a function that does not need arguments.
	 * 
	 * @param functionId
	 *            The function to be called.
	 * @param asynchronous
	 *            whether the function should be run asynchronously.
	 * @return An instance of this FunctionBasedCallback.
	 */
	@ScriptCallable
	public static FunctionBasedCallback createCallback(String functionId, boolean asynchronous) {
		// Null args are allowed. mergeArgs later adopts the first non-null array it is given.
		return createCallback(functionId, asynchronous, null);
	}

	/**
	 * Create a callback from the name of a synchronous function and an array of its arguments.
	 * 
	 * @param functionId
	 *            the id of the function.
	 * @param args
	 *            the parameters for the function.
	 * @return An instance of this FunctionBasedCallback.
	 */
	@ScriptCallable
	public static FunctionBasedCallback createCallback(String functionId, Object[] args) {
		return new FunctionBasedCallback(functionId, args, false);
	}

	/**
	 * Create a callback for a synchronous function that takes no arguments.
	 * 
	 * @param functionId
	 *            the id of the function to be called.
	 * @return An instance of this FunctionBasedCallback.
	 */
	@ScriptCallable
	public static FunctionBasedCallback createCallback(String functionId) {
		// The only two-argument overload taking a reference is the Object[] one, so this call is
		// synchronous with null args.
		return createCallback(functionId, null);
	}

	public Object[] getArgs() {
		return args;
	}

	public void setArgs(Object... args) {
		this.args = args;
	}

	/**
	 * Returns null when no functions are loaded or the id is unknown, the same as a function that
	 * returns null.
	 */
	public Object finished() {
		return Functions.callFunction(functionId, args, asynchronous);
	}

	/**
	 * Runs synchronously on the UI thread and gives no result. The asynchronous flag is not used
	 * here.
	 */
	public void finishedOnUIThread() {
		Functions.callFunctionOnUIThread(functionId, args);
	}

	/**
	 * Equality looks only at the function id; args and the flag are ignored. A null id never
	 * compares equal, not even to the same instance.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof FunctionBasedCallback) {
			FunctionBasedCallback otherFunctionBasedCallback = (FunctionBasedCallback) o;
			if (functionId != null && otherFunctionBasedCallback.functionId != null) {
				return functionId.equals(otherFunctionBasedCallback.functionId);
			}
		}
		return false;
	}

	/**
	 * Overlays the non-null entries of argsIn onto args by position, changing the current array in
	 * place. For example, args {a, b, c} merged with {null, x} gives {a, x, c}. If argsIn is
	 * longer than args, this throws ArrayIndexOutOfBoundsException.
	 */
	public void mergeArgs(Object... argsIn) {
		if (argsIn == null) {
			return;
		}
		if (args == null) {
			args = argsIn;
			return;
		}
		for (int i = 0; i < argsIn.length; i++) {
			if (argsIn[i] != null) {
				args[i] = argsIn[i];
			}
		}

	}
}
