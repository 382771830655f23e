// Stand-in for LuaScriptCore's LuaMethodHandler (cn.vimfung.luascriptcore). LuaScriptCore's Android native
// library cannot load on the JVM; this stand-in keeps only what the app calls. Lua runs through LuaJ.
package cn.vimfung.luascriptcore;

/**
 * A native method that Lua calls by the name it was registered under (LuaContext.registerMethod).
 * The arguments are the Lua call's arguments; the result goes back to Lua (null is no value, a
 * tuple is several values).
 */
public interface LuaMethodHandler {
    LuaValue onExecute(LuaValue[] arguments);
}
