// Stand-in for LuaScriptCore's LuaContext (cn.vimfung.luascriptcore). LuaScriptCore's Android native
// library cannot load on the JVM, so this stand-in runs Lua for real through LuaJ (Lua 5.2).
// It keeps only what the app calls.
package cn.vimfung.luascriptcore;

import android.content.Context;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * One Lua state. Native methods are Lua globals; a Lua error in a script or a called function goes
 * to the exception handler and the call gives null. Not thread-safe: callers run one call at a time.
 */
public class LuaContext {
    private final Context context;
    private final Globals globals = JsePlatform.standardGlobals();
    private LuaExceptionHandler exceptionHandler;

    private LuaContext(Context context) {
        this.context = context;
    }

    public static LuaContext create(Context context) {
        return new LuaContext(context);
    }

    public void onException(LuaExceptionHandler handler) {
        exceptionHandler = handler;
    }

    /** Runs a chunk; gives its first return value, or null on a Lua error. */
    public LuaValue evalScript(String script) {
        try {
            Varargs result = globals.load(script, "script").invoke();
            return LuaValue.fromLua(result.arg1());
        } catch (RuntimeException e) {
            raise(e);
            return null;
        }
    }

    /** Makes the handler callable from Lua as the global function methodName. */
    public void registerMethod(String methodName, final LuaMethodHandler handler) {
        globals.set(methodName, new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                LuaValue[] arguments = new LuaValue[args.narg()];
                for (int i = 0; i < arguments.length; i++) {
                    arguments[i] = LuaValue.fromLua(args.arg(i + 1));
                }
                LuaValue result;
                try {
                    result = handler.onExecute(arguments);
                } catch (LuaError e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new LuaError(methodName + ": " + e);
                }
                return result == null ? NONE : result.toLuaVarargs();
            }
        });
    }

    public void unregisterMethod(String methodName) {
        globals.set(methodName, org.luaj.vm2.LuaValue.NIL);
    }

    /** Calls the global Lua function methodName; gives its first return value, or null on a Lua error. */
    public LuaValue callMethod(String methodName, LuaValue[] arguments) {
        try {
            org.luaj.vm2.LuaValue[] args = new org.luaj.vm2.LuaValue[arguments == null ? 0 : arguments.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = LuaValue.toLua(arguments[i]);
            }
            Varargs result = globals.get(methodName).invoke(org.luaj.vm2.LuaValue.varargsOf(args));
            return LuaValue.fromLua(result.arg1());
        } catch (RuntimeException e) {
            raise(e);
            return null;
        }
    }

    private void raise(RuntimeException e) {
        String message = e instanceof LuaError ? e.getMessage() : e.toString();
        if (exceptionHandler != null) {
            exceptionHandler.onException(message);
        }
    }
}
