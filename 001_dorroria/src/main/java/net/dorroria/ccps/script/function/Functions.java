/*
 * Keeps a static registry of script functions by id and offers script-callable ways to run them at
 * once, after a delay, or on the UI thread. Every call overload ends in callFunction(id, args,
 * asynchronous), which looks up the Function, has it turn the positional args into a name-keyed
 * map, and passes both to ScriptRunner. functionMap starts null, so setFunctions must be given a
 * non-null list before hasFunction is used; callFunction instead returns null while the map is
 * unset or the id is unknown.
 */
package net.dorroria.ccps.script.function;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class Functions implements CCPSLoadable{

  public static HashMap<String, Function> functionMap;


  public static void setFunctions(List<Function> functions) {
    if (functions != null) {
      // LinkedHashMap keeps registration order; with a duplicate id the last function wins but
      // keeps the first one's position. A null list leaves the previous map untouched.
      functionMap = new LinkedHashMap<String, Function>();
      for (Function function : functions) {
        functionMap.put(function.getId(), function);
      }
    }
  }

  public static boolean hasFunction(String functionId) {
    return functionMap.containsKey(functionId);
  }


  @ScriptCallable
  public static Object callFunction(final String functionId) {
    // The cast picks the varargs overload with a null array, not an array holding one null
    // element.
    return callFunction(functionId, (Object[]) null);
  }

  @ScriptCallable
  public static Object callFunction(final String functionId, Object... args) {
    return callFunction(functionId, args, false);
  }

  @ScriptCallable
  public static Object callFunction(final String functionId, List<Object> args) {
    return callFunction(functionId, args == null ? null : args.toArray(new Object[args.size()]), false);
  }

  @ScriptCallable
  public static Object callFunction(final String functionId, Object[] args, final boolean asynchronous) {
    if (functionMap != null) {
      Function function = functionMap.get(functionId);

      if (function != null) {
        HashMap<String, Object> argsMap = function.getArgs(args);

        return ScriptRunner.runFunction(function, argsMap, asynchronous);
      }
    }
    return null;
  }

  @ScriptCallable
  public static void callDeferredFunction(String functionId, Integer delay) {
    callDeferredFunction(functionId, null, delay);
  }

  @ScriptCallable
  public static void callDeferredFunction(final String functionId, final Object[] args, Integer delay) {
    // The id doubles as the deferred-operation key. The delay is unboxed, so it must not be null.
    DeferredOperation.runDeferredOperation(functionId, delay.intValue(), new Runnable() {
      @Override
      public void run() {
        callFunction(functionId, args);
      }
    });
  }

  @ScriptCallable
  public static void callDeferredFunctionWithKey(String functionId, Integer delay, String iOSKey) {
    callDeferredFunction(functionId, delay);
  }

  @ScriptCallable
  public static void callDeferredFunctionWithKey(final String functionId, final Object[] args, Integer delay, String iOSKey) {
    callDeferredFunction(functionId, args, delay);
  }

  @ScriptCallable
  public static Boolean isNull(Object obj) {
    return obj == null;
  }

  @ScriptCallable
  public static void callFunctionOnUIThread(String functionId) {
    callFunctionOnUIThread(functionId, null);
  }

  @ScriptCallable
  public static void callFunctionOnUIThread(final String functionId, final Object[] args) {
    // The call runs synchronously on the UI thread, and its return value is discarded.
    ThreadDispatcher.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        callFunction(functionId, args, false);
      }
    });

  }
}
